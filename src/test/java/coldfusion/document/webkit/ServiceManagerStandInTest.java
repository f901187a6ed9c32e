/*
 * Drives a registered PDFgServiceManager against a PDFServiceManagerStandIn on loopback: a full
 * conversion checked with PDFBox for page size, numbered header and watermark, a refused request
 * carrying a token from another session, and verification after the server goes away. The root,
 * helper and key pair are shared by all tests, while each test gets its own server on a free port
 * and its own registered manager, started before it and stopped after it.
 */
package coldfusion.document.webkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.document.webkit.core.DocumentSettingsWebkit;
import coldfusion.document.webkit.core.HeaderFooterObject;
import coldfusion.document.webkit.core.HtmlToPdfPageLayout;
import coldfusion.standin.PDFServiceManagerStandIn;
import coldfusion.standin.TestRoot;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The service manager client of the first commit against the PDF service manager stand-in.
 */
class ServiceManagerStandInTest {
	private static Path root;
	private static PDFgServiceManagerHelper helper;
	private PDFServiceManagerStandIn standIn;
	private PDFgServiceManager serviceManager;

	@BeforeAll
	static void setUpRoot() throws Exception {
		root = TestRoot.create();
		helper = PDFgServiceManagerHelper.getInstance();
		// Generated once, before startStandIn registers any manager.
		helper.generateKeyPair();
	}

	@BeforeEach
	void startStandIn(org.junit.jupiter.api.TestInfo info) throws Exception {
		int port = TestRoot.freePort();
		standIn = PDFServiceManagerStandIn.start("127.0.0.1", port);
		// The display name gives each test a distinct manager name; weight 2, engine pdfReactor.
		serviceManager = helper.createRegisterPDFgServiceManager(info.getDisplayName(), "127.0.0.1", port, 2, false, "pdfReactor");
	}

	@AfterEach
	void stopStandIn() {
		standIn.stop();
	}

	@Test
	void convertsAtTheRequestedSizeWithANumberedHeaderAndTheWatermarkOnEachPage() throws Exception {
		assertTrue(serviceManager.isEnabled() && serviceManager.isRegistered());
		Path page = root.resolve("tmp/page.html");
		Files.createDirectories(page.getParent());
		// The page-break style splits the body into exactly two pages.
		Files.writeString(page, "<html><body><p>Page one</p><p style='page-break-before: always'>Page two</p></body></html>");
		HtmlToPdfPageLayout layout = new HtmlToPdfPageLayout();
		layout.setPagetype("A4");
		// Landscape swaps the A4 sides, so the media box should be 11.69 * 72 = 841.68 points wide
		// and 8.27 * 72 = 595.44 high, checked within half a point.
		layout.setOrientation("Landscape");
		layout.getMargin().setTop(1);
		layout.getMargin().setBottom(1);
		DocumentSettingsWebkit settings = new DocumentSettingsWebkit();
		settings.setPageURL("file:///" + page.toAbsolutePath());
		settings.setPageLayout(layout);
		settings.setHeader(new HeaderFooterObject());
		settings.setAddDevWatermark(true);
		HashMap<String, String> other = new HashMap<>();
		other.put("Header", "true");
		other.put("Header_Content", "<b>Stand-in header</b> _PAGENUMBER of _LASTPAGENUMBER");
		// Lower-case roman numbering makes page 1 read "i of ii" and page 2 "ii of ii".
		other.put("Header_NumberFormat", "lowercaseroman");

		byte[] pdf = HttpPDFRequestHandler.requestPDFGeneration(serviceManager,
				PDFgServiceRequestCreator.buildConvertPDFRequest(settings, other, serviceManager.getEngine())).toByteArray();

		try (PDDocument doc = Loader.loadPDF(pdf)) {
			assertEquals(2, doc.getNumberOfPages());
			for (int i = 1; i <= doc.getNumberOfPages(); i++) {
				PDRectangle box = doc.getPage(i - 1).getMediaBox();
				assertEquals(11.69 * 72, box.getWidth(), 0.5);
				assertEquals(8.27 * 72, box.getHeight(), 0.5);
				PDFTextStripper stripper = new PDFTextStripper();
				stripper.setStartPage(i);
				stripper.setEndPage(i);
				// the renderer writes the counted page numbers after the rest of the header
				stripper.setSortByPosition(true);
				String text = stripper.getText(doc);
				// Repeating "i" gives the right numeral only for pages 1 to 3, which covers this
				// two-page document.
				assertTrue(text.contains("Stand-in header " + "i".repeat(i) + " of ii"), text);
				PDResources resources = doc.getPage(i - 1).getResources();
				boolean watermark = false;
				for (COSName name : resources.getXObjectNames()) {
					// Any image XObject of 612 by 792 pixels on the page counts as the watermark.
					watermark |= resources.getXObject(name) instanceof PDImageXObject image
							&& image.getWidth() == 612 && image.getHeight() == 792;
				}
				assertTrue(watermark, "watermark on page " + i);
			}
		}
	}

	@Test
	void aForgedAuthTokenAsksToRegisterAgain() {
		String otherSessionId = String.valueOf(PDFgCryptoUtils.generateRandom());
		// Token and session id agree with each other but come from a fresh random session instead
		// of the one registration produced, so the service must answer with a request to register
		// again.
		serviceManager.setRegisterState(PDFgCryptoUtils.encrypt("12345", otherSessionId), otherSessionId);
		DocumentSettingsWebkit settings = new DocumentSettingsWebkit();
		// The page is never fetched because the request is refused first.
		settings.setPageURL("file:///never-read.html");
		settings.setPageLayout(new HtmlToPdfPageLayout());
		String request = PDFgServiceRequestCreator.buildConvertPDFRequest(settings, new HashMap<>(), serviceManager.getEngine());

		assertThrows(PDFgErrorHandler.ServiceManagerReRegisterException.class,
				() -> HttpPDFRequestHandler.requestPDFGeneration(serviceManager, request));
	}

	@Test
	void verifyFailsAndDisablesOnceTheStandInIsStopped() {
		assertTrue(helper.verifyServiceManager(serviceManager));
		standIn.stop();

		assertThrows(PDFgErrorHandler.ConnectionVerificationFailedException.class,
				() -> helper.verifyServiceManager(serviceManager));
		// A failed verification also disables the manager as a side effect.
		assertFalse(serviceManager.isEnabled());
	}
}
