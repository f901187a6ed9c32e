/*
 * Starts ColdFusionStandIn three times on one root to check that the local service manager is
 * created from the port in jetty/etc/jetty.xml and saved to lib/neo-document.xml, read back from
 * that file on later starts, and rebuilt from jetty.xml when the file cannot be parsed.
 */
package coldfusion.pdfg.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.document.webkit.PDFgServiceManagerHelper;
import coldfusion.server.ServiceFactory;
import coldfusion.standin.ColdFusionStandIn;
import coldfusion.standin.PDFServiceManagerStandIn;
import coldfusion.standin.TestRoot;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class PDFGServiceStartTest {

	@Test
	void localServiceManagerIsCreatedStoredReadBackAndRecovered() throws Exception {
		Path root = TestRoot.create();
		Path neo = root.resolve("lib/neo-document.xml");
		Path smJetty = root.resolve("jetty/etc/jetty.xml");
		String smJettyXml = Files.readString(smJetty);
		// Runs for the whole test and is stopped in finally whatever fails.
		PDFServiceManagerStandIn serviceManager = PDFServiceManagerStandIn.start("127.0.0.1", TestRoot.serviceManagerPort);
		try {
			ColdFusionStandIn coldfusion = ColdFusionStandIn.start(root.toFile());
			// On the first start the port comes from the jetty.xml default, which equals the fixed
			// service manager port.
			assertEquals(TestRoot.serviceManagerPort, ServiceFactory.getPDFGService().getServiceManager("localhost").get("port"));
			assertTrue(PDFgServiceManagerHelper.getInstance().getServiceManager("localhost").isRegistered());
			assertTrue(Files.readString(neo).contains("<string>localhost</string>"));
			coldfusion.stop();

			// the second start reads the stored one, not the port that jetty.xml gives now
			Files.writeString(smJetty, smJettyXml.replace("default=\"" + TestRoot.serviceManagerPort + "\"", "default=\"1\""));
			coldfusion = ColdFusionStandIn.start(root.toFile());
			assertEquals(TestRoot.serviceManagerPort, ServiceFactory.getPDFGService().getServiceManager("localhost").get("port"));
			coldfusion.stop();

			Files.writeString(smJetty, smJettyXml);
			// A truncated neo-document.xml, with jetty.xml restored, must still yield localhost at
			// the jetty.xml port.
			Files.writeString(neo, "<?xml version=\"1.0\"?><java><object class=");
			coldfusion = ColdFusionStandIn.start(root.toFile());
			assertEquals(TestRoot.serviceManagerPort, ServiceFactory.getPDFGService().getServiceManager("localhost").get("port"));

			// stopping the bundle unregisters the service
			coldfusion.stopBundle();
			assertNull(ServiceFactory.getPDFGService());
			coldfusion.stop();
		} finally {
			serviceManager.stop();
		}
	}
}
