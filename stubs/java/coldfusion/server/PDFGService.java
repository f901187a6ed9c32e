/*
 * Stand-in for the ColdFusion server's PDFGService interface: what the server and its
 * administrator call on the service that the htmltopdf bundle registers.
 */
package coldfusion.server;

public interface PDFGService {

	void start() throws ServiceException;

	void waitForInitialization() throws InterruptedException;

	void startJettyServer() throws ServiceException;

	void stopJettyServer() throws ServiceException;

	boolean isPDFGServerRunning();

	int getJettyServerPort();

	String getJettyServerProtocol();

	String getServerIPAddress();

	String getServerHostName();

	void enableServiceManager(String name);

	void disableServiceManager(String name);

	void removeServiceManager(String name);

	void editServiceManager(String name, String hostname, int port, int weight, boolean isHttps, String engine);

	boolean verifyServiceManager(String name);

	void addServiceManager(String name, String hostname, int port, int weight, boolean isHttps, String engine);

	ConfigMap getServiceManager(String name);

	ConfigMap getAllServiceManagers();

	boolean isInstanceOfPDFGService(Object obj);

	String getOSName();
}
