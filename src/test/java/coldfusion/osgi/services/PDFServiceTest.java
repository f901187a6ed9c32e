/*
 * Renders cfhtmltopdf pages on a ColdFusionStandIn backed by a PDFServiceManagerStandIn and
 * inspects the PDFs with PDFBox: encryption strength, passwords and permissions, rejection of bad
 * encryption attributes, numbered headers and footers, image headers and the developer watermark.
 * Both servers start once for the class, the service manager first, and stop after all tests; each
 * test runs its own named page.
 */
package coldfusion.osgi.services;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.server.ServiceFactory;
import coldfusion.standin.ColdFusionStandIn;
import coldfusion.standin.PDFServiceManagerStandIn;
import coldfusion.standin.TestRoot;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The PDF module stand-in, through the cfhtmltopdf tag on the server stand-in. */
class PDFServiceTest {
	/**
	 * The pagebreak item splits the output into exactly two pages.
	 */
	private static final String TWO_PAGES = "<p>One</p><cfhtmltopdfitem type=\"pagebreak\"/><p>Two</p>";
	private static Path root;
	private static PDFServiceManagerStandIn serviceManager;
	private static ColdFusionStandIn server;

	@BeforeAll
	static void start() throws Exception {
		root = TestRoot.create();
		serviceManager = PDFServiceManagerStandIn.start("127.0.0.1", TestRoot.serviceManagerPort);
		server = ColdFusionStandIn.start(root.toFile());
	}

	@AfterAll
	static void stop() throws Exception {
		// The null checks let cleanup run even when start failed before both servers were up.
		if (server != null) {
			server.stop();
		}
		if (serviceManager != null) {
			serviceManager.stop();
		}
	}

	private static byte[] get(String name, String page) throws Exception {
		return TestRoot.runPage(root, server, name + ".cfm", page).body();
	}

	private static PDDocument pdf(String name, String page) throws Exception {
		byte[] body = get(name, page);
		// At most five bytes are read, so a short body cannot overflow; when the body is not a
		// PDF, the failure message shows it as text.
		assertTrue(new String(body, 0, Math.min(5, body.length)).startsWith("%PDF"), () -> new String(body));
		return Loader.loadPDF(body);
	}

	private static boolean hasImage(PDPage page, int width, int height) throws IOException {
		for (COSName name : page.getResources().getXObjectNames()) {
			PDXObject x = page.getResources().getXObject(name);
			// Matches on pixel width and height only, so any image of that size counts.
			if (x instanceof PDImageXObject && ((PDImageXObject) x).getWidth() == width && ((PDImageXObject) x).getHeight() == height) {
				return true;
			}
		}
		return false;
	}

	@ParameterizedTest
	@CsvSource({ "AES_128, 128", "RC4_40, 40", "RC4_128, 128" })
	void encryptsWithPasswordsAndPermissions(String strength, int keyLength) throws Exception {
		byte[] body = get("encrypt", "<cfhtmltopdf encryption=\"" + strength
				+ "\" ownerpassword=\"owner\" userpassword=\"user\" permissions=\"AllowPrinting\"><p>Secret</p></cfhtmltopdf>");
		// With a user password set, opening without one must fail.
		assertThrows(InvalidPasswordException.class, () -> Loader.loadPDF(body).close());
		try (PDDocument doc = Loader.loadPDF(body, "user")) {
			// The key length follows the strength: AES_128 and RC4_128 give 128 bits, RC4_40 gives
			// 40.
			assertEquals(keyLength, doc.getEncryption().getLength());
			// Only AES should produce encryption version 4.
			assertEquals(strength.startsWith("AES"), doc.getEncryption().getVersion() == 4);
			AccessPermission access = doc.getCurrentAccessPermission();
			assertFalse(access.isOwnerPermission());
			assertTrue(access.canPrint());
			// AllowPrinting alone leaves every other permission off for the user password.
			assertFalse(access.canModify() || access.canExtractContent() || access.canModifyAnnotations()
					|| access.canFillInForm() || access.canAssembleDocument());
			assertTrue(TestRoot.pageText(doc, 1).contains("Secret"));
		}
		try (PDDocument doc = Loader.loadPDF(body, "owner")) {
			// The owner password opens the document with full owner rights.
			assertTrue(doc.getCurrentAccessPermission().isOwnerPermission());
		}
	}

	/**
	 * Each row pairs tag attributes with the exception name that must appear in the error page:
	 * equal owner and user passwords, an owner password with no encryption, the unsupported DES_56
	 * strength, and AllowAll permissions.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"encryption=\"AES_128\" ownerpassword=\"same\" userpassword=\"same\"|HtmlToPdfInvalidPasswordException",
			"ownerpassword=\"owner\"|HtmlToPdfMissingEncryptionAttribute",
			"encryption=\"DES_56\" ownerpassword=\"owner\"|DocumentInvalidEncryptionStrengthWebkit",
			"encryption=\"AES_128\" ownerpassword=\"owner\" permissions=\"AllowAll\"|HtmlToPdfInvalidEncryptionPermission" })
	void refusesBadEncryptionAttributes(String attributes, String exception) throws Exception {
		String body = new String(get("badencrypt", "<cfhtmltopdf " + attributes + "><p>Secret</p></cfhtmltopdf>"));
		assertTrue(body.contains(exception), body);
	}

	@Test
	void stampsPlainTextHeaderAndFooterPerPage() throws Exception {
		// The header takes upper-case roman numbers from the cfhtmltopdf scope, while the
		// evalAtPrint footer uses _PAGENUMBER with arabic digits, so page 2 reads "Sheet II of II"
		// and "Page 2 of 2".
		try (PDDocument doc = pdf("pagenumbers", "<cfhtmltopdf>"
				+ "<cfhtmltopdfitem type=\"header\" numberformat=\"upperCaseRoman\">"
				+ "Sheet #cfhtmltopdf.currentpagenumber# of #cfhtmltopdf.totalpagecount#</cfhtmltopdfitem>"
				+ "<cfhtmltopdfitem type=\"footer\" evalAtPrint=\"true\">Page #_PAGENUMBER# of #_LASTPAGENUMBER#</cfhtmltopdfitem>"
				+ TWO_PAGES + "</cfhtmltopdf>")) {
			assertEquals(2, doc.getNumberOfPages());
			for (int page = 1; page <= 2; page++) {
				String text = TestRoot.pageText(doc, page);
				assertTrue(text.contains("Page " + page + " of 2"), text);
				// "I" repeated page times is right only for pages 1 to 3, enough for two pages.
				assertTrue(text.contains("Sheet " + "I".repeat(page) + " of II"), text);
			}
		}
	}

	@Test
	void drawsImageHeader() throws Exception {
		// An all-black 40 by 20 PNG in wwwroot serves as the header image, found on the page by
		// its pixel size.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", root.resolve("wwwroot/head.png").toFile());
		try (PDDocument doc = pdf("imageheader", "<cfhtmltopdf>"
				+ "<cfhtmltopdfitem type=\"header\" image=\"head.png\"/><p>Body</p></cfhtmltopdf>")) {
			assertTrue(hasImage(doc.getPage(0), 40, 20));
		}
	}

	@Test
	void developerEditionDrawsWatermarkOnEveryPage() throws Exception {
		try (PDDocument doc = pdf("watermark", "<cfhtmltopdf>" + TWO_PAGES + "</cfhtmltopdf>")) {
			assertEquals(2, doc.getNumberOfPages());
			for (PDPage page : doc.getPages()) {
				// The default Developer edition must put a 612 by 792 image on every page.
				assertTrue(hasImage(page, 612, 792));
			}
		}
	}

	@Test
	void standardEditionDrawsNoWatermark() throws Exception {
		ServiceFactory.getLicenseService().setEdition("Standard");
		try (PDDocument doc = pdf("nowatermark", "<cfhtmltopdf>" + TWO_PAGES + "</cfhtmltopdf>")) {
			for (PDPage page : doc.getPages()) {
				assertFalse(hasImage(page, 612, 792));
			}
		} finally {
			// Restores the edition even on failure so later tests keep the watermark.
			ServiceFactory.getLicenseService().setEdition("Developer");
		}
	}
}
