/*
 * Checks the settings XML that buildConvertPDFRequest produces for the pdfReactor and webkit
 * engines: the units of margins and page size, and how header content is carried.
 */
package coldfusion.document.webkit;

import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.document.webkit.core.DocumentSettingsWebkit;
import coldfusion.document.webkit.core.HeaderFooterObject;
import coldfusion.document.webkit.core.HtmlToPdfMargin;
import coldfusion.document.webkit.core.HtmlToPdfPageLayout;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class PDFgServiceRequestCreatorTest {

	private static DocumentSettingsWebkit a4WithMargins() {
		HtmlToPdfMargin margin = new HtmlToPdfMargin();
		margin.setLeft(1);
		margin.setTop(0.5);
		HtmlToPdfPageLayout layout = new HtmlToPdfPageLayout();
		layout.setPagetype("A4");
		layout.setMargin(margin);
		DocumentSettingsWebkit settings = new DocumentSettingsWebkit();
		settings.setPageURL("http://127.0.0.1/page.cfm");
		settings.setPageLayout(layout);
		settings.setHeader(new HeaderFooterObject());
		return settings;
	}

	private static HashMap<String, String> headerSettings() {
		HashMap<String, String> other = new HashMap<String, String>();
		other.put("Header", "true");
		other.put("Header_Content", "<b>Head</b>");
		other.put("PageType", "A4");
		return other;
	}

	@Test
	void pdfReactorRequestHasInchesAndEncodedHeader() {
		String xml = PDFgServiceRequestCreator.buildConvertPDFRequest(a4WithMargins(), headerSettings(), "pdfReactor");
		assertTrue(xml.contains("<Setting name='MarginLeft' value='1.0'/>"), xml);
		assertTrue(xml.contains("<Setting name='MarginTop' value='0.5'/>"), xml);
		// Only left and top were set, so the unset right margin must be left out rather than sent
		// as zero.
		assertTrue(!xml.contains("name='MarginRight'"), xml);
		// For pdfReactor the page size stays in inches: A4 gives 8.27 by 11.69.
		assertTrue(xml.contains("<Setting name='PageWidth' value='8.27'/>"), xml);
		assertTrue(xml.contains("<Setting name='PageHeight' value='11.69'/>"), xml);
		// Header content is expected as Base64 of its UTF-8 bytes, inside the single-quoted value
		// attribute.
		String encoded = Base64.getEncoder().encodeToString("<b>Head</b>".getBytes(StandardCharsets.UTF_8));
		assertTrue(xml.contains("<Setting name='Header_Content' value='" + encoded + "'/>"), xml);
		assertTrue(xml.contains("<Setting name='HeaderFooter' value='true'/>"), xml);
		// A null settings map is accepted; the page size still comes from the layout.
		xml = PDFgServiceRequestCreator.buildConvertPDFRequest(a4WithMargins(), null, "pdfReactor");
		assertTrue(xml.contains("<Setting name='PageWidth' value='8.27'/>"), xml);
	}

	@Test
	void webkitRequestHasPoints() {
		String xml = PDFgServiceRequestCreator.buildConvertPDFRequest(a4WithMargins(), headerSettings(), "webkit");
		// For webkit inches become points at 72 per inch: left 1 becomes 72.0 and top 0.5 becomes
		// 36.0.
		assertTrue(xml.contains("<Setting name='MarginLeft' value='72.0'/>"), xml);
		assertTrue(xml.contains("<Setting name='MarginTop' value='36.0'/>"), xml);
		// The expected width uses the same double multiplication, so its string form matches
		// whatever Java prints for 8.27 * 72.0.
		assertTrue(xml.contains("<Setting name='PageWidth' value='" + 8.27 * 72.0 + "'/>"), xml);
		// The webkit request carries no header content at all.
		assertTrue(!xml.contains("Header_Content"), xml);
	}
}
