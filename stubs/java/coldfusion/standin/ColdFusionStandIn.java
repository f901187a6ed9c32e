/*
 * Stand-in for the ColdFusion server that hosts this plug-in: it boots the OSGi framework
 * (Felix), starts the htmltopdf bundle's Activator, starts the PDFG service that the bundle
 * registered and waits for its initialisation, turns monitoring on and starts the Server
 * Monitor's server, and serves the web root on 127.0.0.1 port coldfusion.port (default 8500):
 * static files, and .cfm pages run by CfmPageServlet.
 * Usage: ColdFusionStandIn [root folder, default cfusion]
 */
package coldfusion.standin;

import coldfusion.monitor.Configuration;
import coldfusion.monitor.jetty.server.MonitoringServer;
import coldfusion.pdfg.activate.Activator;
import coldfusion.server.PDFGService;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.eclipse.jetty.ee10.servlet.DefaultServlet;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

public class ColdFusionStandIn {
	private final Framework framework;
	private final Activator activator = new Activator();
	private final Server server = new Server();

	private ColdFusionStandIn(Framework framework) {
		this.framework = framework;
	}

	public static ColdFusionStandIn start(File rootDir) throws Exception {
		System.setProperty("coldfusion.rootDir", rootDir.getAbsolutePath());
		new File(rootDir, "tmp").mkdirs();

		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, new File(rootDir, "felix-cache").getAbsolutePath());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		Framework framework = new FrameworkFactory().newFramework(config);
		framework.start();
		ColdFusionStandIn coldfusion = new ColdFusionStandIn(framework);

		BundleContext context = framework.getBundleContext();
		ServiceFactory.setBundleContext(context);
		coldfusion.activator.start(context);
		PDFGService pdfgService = ServiceFactory.getPDFGService();
		pdfgService.start();
		pdfgService.waitForInitialization();

		Configuration.INSTANCE.getMonitorSettings().setMonitoringEnabled(true);
		MonitoringServer.getInstance().startServer();

		ServerConnector connector = new ServerConnector(coldfusion.server);
		connector.setHost("127.0.0.1");
		connector.setPort(Integer.getInteger("coldfusion.port", 8500));
		coldfusion.server.addConnector(connector);
		File wwwroot = new File(rootDir, "wwwroot").getAbsoluteFile();
		ServletContextHandler webroot = new ServletContextHandler("/") {
			// as the ColdFusion server, a path maps under the web root whether or not its file is there
			@Override
			public ServletContextApi newServletContextApi() {
				return new ServletContextApi() {
					@Override
					public String getRealPath(String path) {
						String realPath = super.getRealPath(path);
						return realPath != null ? realPath : new File(wwwroot, path).getPath();
					}
				};
			}
		};
		webroot.setBaseResourceAsString(wwwroot.getPath());
		webroot.addServlet(CfmPageServlet.class, "*.cfm");
		webroot.addServlet(DefaultServlet.class, "/");
		coldfusion.server.setHandler(webroot);
		coldfusion.server.start();
		return coldfusion;
	}

	public int getPort() {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	// stopping the bundle unregisters the PDFG service
	public void stopBundle() {
		activator.stop(framework.getBundleContext());
	}

	public void stop() throws Exception {
		server.stop();
		MonitoringServer.getInstance().stopServer();
		stopBundle();
		framework.stop();
	}

	public static void main(String[] args) throws Exception {
		ColdFusionStandIn coldfusion = start(new File(args.length > 0 ? args[0] : "cfusion"));
		System.out.println("ColdFusion stand-in: http://127.0.0.1:" + coldfusion.getPort() + "/");
		coldfusion.server.join();
	}
}
