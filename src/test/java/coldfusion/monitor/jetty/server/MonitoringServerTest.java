/*
 * Runs the monitoring server singleton on a loopback port and checks over HTTP which paths it
 * serves, sends elsewhere or refuses, how it answers when monitoring is off or the edition is
 * Standard, and how it picks its port. The server, the jetty.port system property, the default
 * locale, the monitoring flag and the license edition are shared by all tests; each test that
 * changes one puts it back, and AfterAll undoes the class-wide changes.
 */
package coldfusion.monitor.jetty.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.monitor.Configuration;
import coldfusion.server.LicenseService;
import coldfusion.server.ServiceFactory;
import coldfusion.standin.TestRoot;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Server Monitor's server and servlet, over HTTP on a free loopback port
 */
class MonitoringServerTest {

	private static final String MONITOR = "/CFIDE/administrator/monitor/";
	private static final HttpClient client = HttpClient.newHttpClient();
	/**
	 * Saved so AfterAll can restore the locale that createRoot replaces.
	 */
	private static final Locale defaultLocale = Locale.getDefault();
	private static Path webroot;
	private static MonitoringServer server;

	@BeforeAll
	static void createRoot() throws Exception {
		webroot = TestRoot.create().resolve("wwwroot");
		// the servlet picks the resource file by the server's language
		Locale.setDefault(Locale.ENGLISH);
		Configuration.INSTANCE.getMonitorSettings().setMonitoringEnabled(true);
		// Binding port 0 yields a free port, which is released again before the server reads it
		// from jetty.port.
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("jetty.port", String.valueOf(socket.getLocalPort()));
		}
		server = MonitoringServer.getInstance();
	}

	@BeforeEach
	void start() throws Exception {
		server.startServer();
	}

	@AfterAll
	static void stop() {
		server.stopServer();
		Configuration.INSTANCE.getMonitorSettings().setMonitoringEnabled(false);
		System.clearProperty("jetty.port");
		Locale.setDefault(defaultLocale);
	}

	private static HttpResponse<String> get(String path) throws Exception {
		// Uses the port the server actually bound, which differs from jetty.port when that port
		// was taken.
		URI uri = URI.create("http://127.0.0.1:" + server.getPort() + path);
		return client.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static void assertServes(String path, String file, String contentType) throws Exception {
		HttpResponse<String> response = get(path);
		assertEquals(200, response.statusCode(), path);
		assertEquals(Files.readString(Path.of(webroot + file)), response.body(), path);
		// Only the prefix is compared, so a charset parameter after the media type does not
		// matter.
		assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith(contentType), path);
	}

	@Test
	void servesTheMonitorPagesAndResources() throws Exception {
		// Extensionless launch paths are answered with the matching .html file.
		assertServes(MONITOR + "launch-monitor", MONITOR + "launch-monitor.html", "text/html");
		assertServes(MONITOR + "launch-multiservermonitor", MONITOR + "launch-multiservermonitor.html", "text/html");
		// The .cfm resource paths answer with the English XML resource files picked by the locale.
		assertServes(MONITOR + "localisedvariables.cfm", MONITOR + "smresource_en.xml", "text/xml");
		assertServes(MONITOR + "localisedvariables-multiserver.cfm", MONITOR + "multiserver_resource_en.xml", "text/xml");
		assertServes("/crossdomain.xml", "/crossdomain.xml", "text/xml");
	}

	@Test
	void sendsAdministratorPagesAwayAndRemotingToTheBroker() throws Exception {
		for (String path : new String[] { MONITOR + "display_snapshot.cfm", "/CFIDE/administrator/help/index.html" }) {
			HttpResponse<String> response = get(path);
			assertEquals(200, response.statusCode(), path);
			// Other administrator pages still return 200, but with a body saying they cannot be
			// served.
			assertTrue(response.body().contains("cannot be served"), path);
		}
		HttpResponse<String> response = get("/flex2gateway/");
		assertEquals(200, response.statusCode());
		// The remoting path is handed to the broker, whose reply echoes the method and path.
		assertTrue(response.body().startsWith("Flex message broker stand-in: GET /flex2gateway/"), response.body());
	}

	@Test
	void refusesOtherPathsTypesAndClimbs() throws Exception {
		// Each gives 400: a path outside the monitor, a file type the monitor does not serve, and
		// a ../ climb that would reach crossdomain.xml, which is served only at its own path.
		for (String path : new String[] { "/index.html", MONITOR + "notes.txt", MONITOR + "../../../crossdomain.xml" }) {
			assertEquals(400, get(path).statusCode(), path);
		}
	}

	@Test
	void answersNothingWhenOffAndTheEditionMessageInStandard() throws Exception {
		Configuration.INSTANCE.getMonitorSettings().setMonitoringEnabled(false);
		try {
			HttpResponse<String> response = get(MONITOR + "launch-monitor");
			assertEquals(200, response.statusCode());
			assertEquals("", response.body());
		} finally {
			// Restored in finally so the edition check below and the later tests run with
			// monitoring on.
			Configuration.INSTANCE.getMonitorSettings().setMonitoringEnabled(true);
		}
		ServiceFactory.getLicenseService().setEdition(LicenseService.STANDARD);
		try {
			assertTrue(get(MONITOR + "launch-monitor").body().contains("not available in this edition"));
		} finally {
			ServiceFactory.getLicenseService().setEdition(LicenseService.DEVELOPER);
		}
	}

	@Test
	void fallsBackToAFreePortAndStops() throws Exception {
		server.stopServer();
		assertFalse(server.isRunning());
		// The socket holds its port for the whole block, so the server cannot bind jetty.port and
		// must fall back to another free port.
		try (ServerSocket taken = new ServerSocket(0)) {
			System.setProperty("jetty.port", String.valueOf(taken.getLocalPort()));
			server.startServer();
			assertTrue(server.isRunning());
			assertNotEquals(taken.getLocalPort(), server.getPort());
			assertEquals(200, get(MONITOR + "launch-monitor").statusCode());
		}
	}

	@Test
	void takesThePortOfAPropertyDefault() throws Exception {
		Path jettyXml = webroot.resolveSibling("lib/jetty.xml");
		String xml = Files.readString(jettyXml);
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Stopped first so the next start reads the rewritten jetty.xml.
		server.stopServer();
		// The jetty.xml beside wwwroot now names a Property whose default is the free port, so the
		// server must take that default.
		Files.writeString(jettyXml, xml.replace("<SystemProperty name=\"jetty.port\" default=\"5500\"/>",
				"<Property name=\"monitor.port\" default=\"" + port + "\"/>"));
		try {
			server.startServer();
			assertEquals(port, server.getPort());
			assertEquals(200, get(MONITOR + "launch-monitor").statusCode());
		} finally {
			// Restores the original file even when an assertion fails.
			Files.writeString(jettyXml, xml);
		}
	}
}
