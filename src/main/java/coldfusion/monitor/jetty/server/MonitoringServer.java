/*
 * Runs one embedded Jetty server built from jetty.xml in the runtime lib directory, and reports
 * its port, protocol and host. startServer builds the server through configureServer, which reads
 * the first connector's host, takes the port from the XML handler, swaps in an OS-chosen port when
 * that one cannot be bound, and sets it on the connector before the server starts. The single
 * instance keeps the server, port and host in fields, so getPort and getHost reflect the running
 * connector only after startServer has configured it.
 */
package coldfusion.monitor.jetty.server;

import coldfusion.log.CFLogs;
import coldfusion.monitor.jetty.xml.JettyXmlHandler;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.PathResourceFactory;
import org.eclipse.jetty.xml.XmlConfiguration;

public class MonitoringServer 
{	
	/**
	 * Created lazily by getInstance; every caller shares this one server and its cached port.
	 */
	private static MonitoringServer instance = null;
	/**
	 * Zero means unknown, so getPort reads the XML value; after configureServer it holds the port
	 * actually given to the connector, which can differ from jetty.xml.
	 */
	private int serverPort = 0;
	private String protocol;
	private org.eclipse.jetty.server.Server server;
	/**
	 * Resolved once at construction; configureServer returns null when this file is absent.
	 */
	private File jettyFile = new File(ServiceFactory.getRuntimeService().getLibDir(), MonitoringServerSettings.JETTY_XML);
	private JettyXmlHandler xmlHandler;
	private String serverHost;
	
	public static MonitoringServer getInstance() 
	{
		if (instance == null)
		{
			instance = new MonitoringServer();
		}
		return instance;
	}
	private MonitoringServer() 
	{ 
		// The handler is bound to the same jetty.xml that configureServer parses, so the port and
		// protocol it reports come from that file.
		if(xmlHandler == null)
			xmlHandler = JettyXmlHandler.getInstance(jettyFile);
	}
	
	public void startServer() throws Exception 
	{
		// Returns early while starting as well as running, so a repeated call does not build a
		// second server.
		if (isRunning())
			return;
		
		server = configureServer();
		
		// Logged before the null check, so the port shown is whatever configureServer left in
		// serverPort.
		CFLogs.MONITOR_LOG.info(RB.getString(this, "startServerMsg", String.valueOf(serverPort)));

		try {
			// A null server means jetty.xml was missing; this becomes a logged exception rather
			// than a silent no-op.
			if (server == null){
				String error = RB.getString(this, "errorServerStart");
				CFLogs.SERVER_LOG.error(error);
				throw new Exception(error);
			}
			server.start();
		} 
		catch (Exception e) 
		{
			CFLogs.SERVER_LOG.error(e);
			throw e;
		}
		
	}
	
	private org.eclipse.jetty.server.Server configureServer() throws Exception
	{
		org.eclipse.jetty.server.Server server = null;
		
		try {
				if ((jettyFile != null)  && jettyFile.exists())
				{
					PathResourceFactory pathResourceFactory = new PathResourceFactory();
					XmlConfiguration configuration = new XmlConfiguration(
							pathResourceFactory.newResource(jettyFile.getPath())
							);
					if (configuration != null) 
					{ 
						// configure() builds whatever the XML root describes; the cast requires it
						// to be a Jetty Server.
						server = (org.eclipse.jetty.server.Server) configuration.configure();
						Connector[] connectors = server.getConnectors();

						if (connectors != null && connectors.length > 0) 
						{
	                        // Only the first connector is read and repointed; if it is not a
	                        // ServerConnector the cast throws, which is logged and rethrown below.
	                        ServerConnector serverConnector 
	                        		= (ServerConnector) connectors[0];
	                        
	                        //host comes from jetty.xml; it is only read here, not set.
	                        serverHost = serverConnector.getHost();
	                        
							// Passing true forces a fresh read from the XML handler, replacing any
							// port cached from an earlier run.
							int port = getPort(true);
							serverPort = getPortToRun(port);
							serverConnector.setPort(serverPort);
						}
					}
				}
			} 
		catch (Exception e) 
		{
			CFLogs.SERVER_LOG.error(e);
			throw e;
		}
		
		return server;
		
	}

	/**
	 *  tries the passed in port, 
	 *  if that is not free, gets a free port from a socket.
	 * 
	 * return port
	 */
	private int getPortToRun(int defaultPort) throws Exception
	{
		// Example: if the XML gives 9000 and another process holds it, the bind fails, the error
		// is logged, and an OS-chosen port such as 51234 is returned; a failure there too
		// propagates.
		int port = defaultPort;
		
		try {
			//check whether the port is free
			checkIfPortFree(defaultPort);
		}
		catch(Exception e) {
			
			CFLogs.SERVER_LOG.error(e);
			//get free port
            try {
				port =  getFreeSocketPort(0);
			}
            catch(Exception ex) {
				CFLogs.SERVER_LOG.error(ex);
				throw ex;
			}
		}
		
		return port;
	}
	
	private synchronized void checkIfPortFree(final int portToTry) throws Exception
	{
		// With a security manager the bind runs inside doPrivileged, and the
		// PrivilegedActionException is unwrapped so callers see the original bind error.
		if(System.getSecurityManager() == null ) {
			portCheck(portToTry);
		}
		else {
			try {
	            AccessController.doPrivileged( new PrivilegedExceptionAction() {   
	            	public Object run() throws Exception {
	            		
	            		portCheck(portToTry);
	        			return 0;
	        		}
	            } ); 
	        }
			catch( java.security.PrivilegedActionException ex ) {  
	        	throw ex.getException();
	        }
		}
			
	}
	
	private void portCheck(int portToTry) throws IOException
	{
		// The constructor throws if the port is taken; binding and closing shows only that it was
		// free at that moment.
		ServerSocket soc = new ServerSocket( portToTry );
		soc.close();
	}
	
	/**
	 * Port 0 asks the OS for any free port, read back through getLocalPort before the socket
	 * closes.
	 */
	public int getFreeSocketPort(final int portToTry) throws Exception
	{
		if(System.getSecurityManager() == null ) {
			
			ServerSocket soc =  new ServerSocket( portToTry );
			int serverPort  = soc.getLocalPort();
			soc.close();	
			return serverPort;
		}
		else {
			
			try {
	            return ((Integer) AccessController.doPrivileged( new PrivilegedExceptionAction() {   
	            	
	            	public Object run() throws Exception {
	            		
	            		ServerSocket soc =  new ServerSocket( portToTry );
	        			int serverPort  = soc.getLocalPort();
	        			soc.close();
	        			return serverPort;
	        		}
	            } ) ).intValue(); 
	        }
			catch( java.security.PrivilegedActionException ex ) {  
	        	throw ex.getException();
	        }
			
		}
	}
	
	public boolean isRunning()
	{	
		if(server != null && (server.isRunning() || server.isStarted() || server.isStarting())) 
			return true;
		return false;
	}
 	
	public void stopServer() 
	{	
        try 
        {  
        	
        	// Does nothing before the first start; stop failures are logged, not thrown.
        	if(server != null) {

        		CFLogs.MONITOR_LOG.info(RB.getString(this, "stopServerMsg"));
	        	server.stop();
        	}
        }
        catch(Exception e)
        {
        	CFLogs.SERVER_LOG.error(e);
        }
	}
	
	public int getPort() 
	{
		return getPort(false);
	}
	
	private int getPort(boolean readXML)
	{
		// Once configureServer has run, the cached value is the running port, not the one in
		// jetty.xml.
		if(serverPort == 0 || readXML)
			serverPort = xmlHandler.getPortValue();
		
		return serverPort;
	}
	
	public String getProtocol() 
	{
		// Read once from the XML handler and cached; later edits to jetty.xml are not seen.
		if(protocol == null)
			protocol = xmlHandler.getProtocol();
		
		return protocol;
	}
	
	public String getHost()
	{
		// Null until configureServer has read the first connector.
		return serverHost;
	}
}
