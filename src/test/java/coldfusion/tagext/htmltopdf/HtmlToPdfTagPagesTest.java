package coldfusion.tagext.htmltopdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.standin.ColdFusionStandIn;
import coldfusion.standin.PDFServiceManagerStandIn;
import coldfusion.standin.TestRoot;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HtmlToPdfTagPagesTest {
	private static Path root;
	private static PDFServiceManagerStandIn serviceManager;
	private static ColdFusionStandIn coldfusion;

	@BeforeAll
	static void start() throws Exception {
		// This must run first, because TestRoot.serviceManagerPort only holds the free port once
		// create() has written it into the copied jetty.xml.
		root = TestRoot.create();
		serviceManager = PDFServiceManagerStandIn.start("127.0.0.1", TestRoot.serviceManagerPort);
		coldfusion = ColdFusionStandIn.start(root.toFile());
	}

	@AfterAll
	static void stop() throws Exception {
		coldfusion.stop();
		serviceManager.stop();
	}

	/**
	 * Writes the page under the given name in wwwroot, overwriting an earlier page of that name,
	 * and fetches it from the running server.
	 */
	private static HttpResponse<byte[]> run(String page, String cfml) throws Exception {
		return TestRoot.runPage(root, coldfusion, page, cfml);
	}

	/**
	 * Loads the PDF bytes and returns the text of one 1-based page, closing the document before
	 * returning.
	 */
	private static String text(byte[] pdf, int page) throws Exception {
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			return TestRoot.pageText(doc, page);
		}
	}

	/**
	 * Every refusal reuses refused.cfm. The body is also passed as the failure message, so a
	 * failing assertion shows the server's error page.
	 */
	private static void assertRefused(String exception, String cfml) throws Exception {
		HttpResponse<byte[]> response = run("refused.cfm", cfml);
		assertEquals(500, response.statusCode());
		assertTrue(new String(response.body()).contains(exception), new String(response.body()));
	}

	@Test
	void destinationBesideThePageOnlyOnce() throws Exception {
		String cfml = "<cfhtmltopdf destination=\"out.pdf\"><p>Saved body</p></cfhtmltopdf>done";
		// A relative destination is written beside the page in wwwroot, and the page answers 200
		// with its own output.
		assertEquals(200, run("dest.cfm", cfml).statusCode());
		assertTrue(text(Files.readAllBytes(root.resolve("wwwroot/out.pdf")), 1).contains("Saved body"));
		// The same page run again finds out.pdf from the first run and is refused.
		assertRefused("HtmlToPdfFileExistsException", cfml);
		// Inserting overwrite="yes" after the destination value lets the same file be replaced.
		assertEquals(200, run("dest.cfm", cfml.replace("out.pdf\"", "out.pdf\" overwrite=\"yes\"")).statusCode());
		// A tag with no body is refused even with a destination that does not exist yet.
		assertRefused("EmptyBodyException", "<cfhtmltopdf destination=\"empty.pdf\"></cfhtmltopdf>");
	}

	@Test
	void sourcePageAndAbsoluteFile() throws Exception {
		Files.writeString(root.resolve("wwwroot/plain.html"), "<html><body><p>Plain page</p></body></html>");
		// With no destination or name, the PDF is the response body. A relative source is found
		// beside the page in wwwroot.
		assertTrue(text(run("src.cfm", "<cfhtmltopdf source=\"plain.html\"/>").body(), 1).contains("Plain page"));
		Path file = Files.writeString(root.resolve("absolute.html"), "<html><body><p>Absolute file</p></body></html>");
		// An absolute path to a file in the root, outside wwwroot, is also accepted as a source.
		assertTrue(text(run("abs.cfm", "<cfhtmltopdf source=\"" + file + "\"/>").body(), 1).contains("Absolute file"));
		// A relative source that does not exist is refused before any conversion.
		assertRefused("HtmlToPdfInvalidSrcException", "<cfhtmltopdf source=\"missing.html\"/>");
		// the service manager cannot fetch this page: the conversion fails and the page says so
		assertRefused("ServiceManagerConversionException", "<cfhtmltopdf source=\"http://127.0.0.1:1/none.html\"/>");
	}

	@Test
	void streamedOrKeptInAVariable() throws Exception {
		HttpResponse<byte[]> response = run("stream.cfm", "before<cfhtmltopdf saveAsName=\"a.pdf\"><p>Streamed</p></cfhtmltopdf>after");
		// Without destination or name, the response is served as a PDF and saveAsName becomes the
		// inline filename in Content-disposition.
		assertTrue(response.headers().firstValue("Content-Type").get().startsWith("application/pdf"));
		assertEquals("inline; filename=a.pdf", response.headers().firstValue("Content-disposition").get());
		assertTrue(text(response.body(), 1).contains("Streamed"));
		// With name, the PDF is stored in the variable v instead of being output, so the page
		// starts with "[" and then the PDF's %PDF- header.
		String page = new String(run("name.cfm", "<cfhtmltopdf name=\"v\"><p>Kept</p></cfhtmltopdf>[#v#]").body());
		assertTrue(page.startsWith("[%PDF-"), page);
	}

	@Test
	void pageSizesAndTheirRefusals() throws Exception {
		// The margin in centimetres is accepted. A5 landscape must measure 8.27 by 5.83 inches,
		// that is 595.44 by 419.76 points at 72 points per inch, within 1 point.
		byte[] pdf = run("a5.cfm", "<cfhtmltopdf pagetype=\"A5\" orientation=\"landscape\" margintop=\"2\" unit=\"cm\"><p>x</p></cfhtmltopdf>").body();
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			PDRectangle box = doc.getPage(0).getMediaBox();
			assertEquals(8.27 * 72, box.getWidth(), 1);
			assertEquals(5.83 * 72, box.getHeight(), 1);
		}
		// A custom page takes pagewidth and pageheight as given: 4 by 6 inches is 288 by 432
		// points.
		pdf = run("custom.cfm", "<cfhtmltopdf pagetype=\"custom\" pagewidth=\"4\" pageheight=\"6\"><p>x</p></cfhtmltopdf>").body();
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			assertEquals(4 * 72, doc.getPage(0).getMediaBox().getWidth(), 1);
			assertEquals(6 * 72, doc.getPage(0).getMediaBox().getHeight(), 1);
		}
		// Each unknown value of pagetype, orientation, unit and conformance is refused with its
		// own exception class.
		assertRefused("HtmlToPdfInvalidPageTypeException", "<cfhtmltopdf pagetype=\"A0\"><p>x</p></cfhtmltopdf>");
		assertRefused("HtmlToPdfInvalidOrientationException", "<cfhtmltopdf orientation=\"up\"><p>x</p></cfhtmltopdf>");
		assertRefused("HtmlToPdfInvalidUnitException", "<cfhtmltopdf unit=\"mm\"><p>x</p></cfhtmltopdf>");
		assertRefused("HtmlToPdfInvalidConformanceException", "<cfhtmltopdf conformance=\"PDFA9\"><p>x</p></cfhtmltopdf>");
		// Left and right margins summing to 9 are refused through the tag as
		// HtmlToPdfInvalidMarginSizeException.
		assertRefused("HtmlToPdfInvalidMarginSizeException", "<cfhtmltopdf marginleft=\"5\" marginright=\"4\"><p>x</p></cfhtmltopdf>");
	}

	@Test
	void headerPageBreakAndItemRefusals() throws Exception {
		// The header item appears once in the markup. The pagebreak item splits "One" and "Two"
		// onto separate pages.
		byte[] pdf = run("items.cfm", "<cfhtmltopdf><cfhtmltopdfitem type=\"header\"><b>Top line</b></cfhtmltopdfitem>"
				+ "<p>One</p><cfhtmltopdfitem type=\"pagebreak\"/><p>Two</p></cfhtmltopdf>").body();
		assertTrue(text(pdf, 1).contains("Top line") && text(pdf, 1).contains("One"));
		// The header is drawn on page 2 as well as page 1, so it repeats on every page.
		assertTrue(text(pdf, 2).contains("Top line") && text(pdf, 2).contains("Two"));
		// An align value outside the accepted set and a numberformat value outside the accepted
		// set both give the same InvalidValueException.
		assertRefused("InvalidValueException", "<cfhtmltopdf><cfhtmltopdfitem type=\"footer\" align=\"middle\">f</cfhtmltopdfitem>x</cfhtmltopdf>");
		assertRefused("InvalidValueException", "<cfhtmltopdf><cfhtmltopdfitem type=\"footer\" numberformat=\"hex\">f</cfhtmltopdfitem>x</cfhtmltopdf>");
		// An opacity of 11 is refused with its own exception.
		assertRefused("HtmlToPdfInvalidOpacityException", "<cfhtmltopdf><cfhtmltopdfitem type=\"footer\" opacity=\"11\">f</cfhtmltopdfitem>x</cfhtmltopdf>");
		// An item outside a cfhtmltopdf tag is refused for lacking its parent.
		assertRefused("HtmlToPdfMissingParentTagException", "<cfhtmltopdfitem type=\"pagebreak\"/>");
	}
}
