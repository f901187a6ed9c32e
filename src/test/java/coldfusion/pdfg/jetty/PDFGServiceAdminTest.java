package coldfusion.pdfg.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.document.webkit.PDFgErrorHandler;
import coldfusion.document.webkit.PDFgServiceManagerHelper;
import coldfusion.server.PDFGService;
import coldfusion.server.ServiceFactory;
import coldfusion.standin.ColdFusionStandIn;
import coldfusion.standin.PDFServiceManagerStandIn;
import coldfusion.standin.TestRoot;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// the administrator's calls, in the order an administrator makes them, through the service the start registers
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PDFGServiceAdminTest {
	private static Path root;
	private static int remotePort;
	private static PDFServiceManagerStandIn local;
	private static PDFServiceManagerStandIn remote;
	private static ColdFusionStandIn coldfusion;
	private static PDFGService service;

	@BeforeAll
	static void start() throws Exception {
		root = TestRoot.create();
		// the PDFG file server on a loopback address that is not 127.0.0.1 (see DESIGN.md 8)
		System.setProperty("jetty.host", "127.0.0.3");
		remotePort = TestRoot.freePort();
		local = PDFServiceManagerStandIn.start("127.0.0.1", TestRoot.serviceManagerPort);
		remote = PDFServiceManagerStandIn.start("127.0.0.2", remotePort);
		coldfusion = ColdFusionStandIn.start(root.toFile());
		service = ServiceFactory.getPDFGService();
	}

	@AfterAll
	static void stop() throws Exception {
		coldfusion.stop();
		local.stop();
		// Stops whichever remote instance is current, since tests replace it after stopping it.
		remote.stop();
	}

	private static HttpResponse<byte[]> convert(String body) throws Exception {
		return TestRoot.runPage(root, coldfusion, "page.cfm", "<cfhtmltopdf><p>" + body + "</p></cfhtmltopdf>no pdf");
	}

	private static String text(HttpResponse<byte[]> response) throws Exception {
		try (PDDocument doc = Loader.loadPDF(response.body())) {
			return new PDFTextStripper().getText(doc);
		}
	}

	@Test
	@Order(1)
	void addRemoteAndConvertThroughItsFileServer() throws Exception {
		service.addServiceManager("remote", "127.0.0.2", remotePort, 1, false, "pdfReactor");
		// Adding also registers the manager, saves it in lib/neo-document.xml and leaves the PDFG
		// server running.
		assertTrue(PDFgServiceManagerHelper.getInstance().getServiceManager("remote").isRegistered());
		assertTrue(Files.readString(root.resolve("lib/neo-document.xml")).contains("<string>remote</string>"));
		assertTrue(service.isPDFGServerRunning());
		// A second manager on localhost is refused whatever its name, and a repeated name is
		// refused too.
		assertThrows(PDFGServiceImpl.LocalServiceManagerException.class,
				() -> service.addServiceManager("other", "localhost", remotePort, 1, false, "pdfReactor"));
		assertThrows(PDFGServiceImpl.ServiceManagerExistsException.class,
				() -> service.addServiceManager("remote", "127.0.0.2", remotePort, 1, false, "pdfReactor"));

		// With localhost disabled the conversion must go through the remote manager, which fetches
		// the page through the file server; the _cf_pdf directory is empty afterwards, so no
		// temporary file is left behind.
		service.disableServiceManager("localhost");
		assertTrue(text(convert("Fetched by the remote one")).contains("Fetched by the remote one"));
		try (var files = Files.list(root.resolve("tmp/CFPDFServiceFileServlet/_cf_pdf"))) {
			assertEquals(0, files.count());
		}
		// Re-enabled so test 2 starts with both managers on.
		service.enableServiceManager("localhost");
	}

	@Test
	@Order(2)
	void conversionsShareByWeightRetryAndNeedAnEnabledOne() throws Exception {
		PDFgServiceManagerHelper helper = PDFgServiceManagerHelper.getInstance();
		// weights 2 (local) and 1 (remote): two of every three conversions go to the local one
		int localPicks = 0;
		for (int i = 0; i < 30; i++) {
			localPicks += helper.getPDFgServiceManager(false).isLocal() ? 1 : 0;
		}
		// Weights 2 and 1 give 30 * 2 / 3 = 20 local picks out of 30, with one pick either way
		// allowed.
		assertEquals(20, localPicks, 1);

		// With the remote manager down each conversion must still succeed, retried on the local
		// one.
		remote.stop();
		for (int i = 0; i < 3; i++) {
			assertTrue(text(convert("Retried " + i)).contains("Retried " + i));
		}
		// Restarted on the same port so the remote manager's stored address stays valid for later
		// tests.
		remote = PDFServiceManagerStandIn.start("127.0.0.2", remotePort);

		service.disableServiceManager("localhost");
		service.disableServiceManager("remote");
		HttpResponse<byte[]> refused = convert("Nowhere");
		// With no enabled manager the page fails with status 500 naming
		// NoServiceManagerFoundException.
		assertEquals(500, refused.statusCode());
		assertTrue(new String(refused.body()).contains("NoServiceManagerFoundException"));
	}

	@Test
	@Order(3)
	void standardEditionEnablesOneOnly() {
		// Both managers come disabled from test 2; the Standard edition allows enabling localhost
		// but not a second manager.
		ServiceFactory.getLicenseService().setEdition("Standard");
		try {
			service.enableServiceManager("localhost");
			assertThrows(PDFGServiceImpl.LicenseRestrictionServiceManagerException.class,
					() -> service.enableServiceManager("remote"));
		} finally {
			// Restores Developer even on failure so test 4 can enable the remote manager.
			ServiceFactory.getLicenseService().setEdition("Developer");
		}
	}

	@Test
	@Order(4)
	void editVerifyEnableDisableAndRemove() throws Exception {
		service.editServiceManager("remote", "127.0.0.2", remotePort, 3, false, "pdfReactor");
		assertEquals(3, service.getServiceManager("remote").get("weight"));
		service.enableServiceManager("remote");
		assertTrue(service.verifyServiceManager("remote"));

		remote.stop();
		// A failed verification disables the manager, and enabling fails while the server is
		// unreachable, so enabling verifies first.
		assertThrows(PDFgErrorHandler.ConnectionVerificationFailedException.class, () -> service.verifyServiceManager("remote"));
		assertEquals(false, service.getServiceManager("remote").get("isenabled"));
		assertThrows(PDFgErrorHandler.ConnectionVerificationFailedException.class, () -> service.enableServiceManager("remote"));
		remote = PDFServiceManagerStandIn.start("127.0.0.2", remotePort);
		service.enableServiceManager("remote");
		assertEquals(true, service.getServiceManager("remote").get("isenabled"));

		service.disableServiceManager("remote");
		// Once the only remote manager is disabled, the PDFG server no longer runs.
		assertFalse(service.isPDFGServerRunning());
		// Removal drops the manager from the map and from lib/neo-document.xml; localhost cannot
		// be removed and an unknown name throws NoSuchServiceManagerException.
		service.removeServiceManager("remote");
		assertFalse(service.getAllServiceManagers().containsKey("remote"));
		assertFalse(Files.readString(root.resolve("lib/neo-document.xml")).contains("<string>remote</string>"));
		assertThrows(PDFGServiceImpl.NoSuchServiceManagerException.class, () -> service.getServiceManager("remote"));
		assertThrows(PDFGServiceImpl.LocalServiceManagerException.class, () -> service.removeServiceManager("localhost"));
		assertThrows(PDFGServiceImpl.NoSuchServiceManagerException.class, () -> service.removeServiceManager("nowhere"));
	}
}
