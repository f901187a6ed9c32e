/*
 * Checks page layout rules without starting a server. Page types and orientations set through
 * HtmlToPdfTag give the expected width and height in inches, and unknown values are refused at the
 * setter. PDFgRequestUtil.validateMargins then accepts or refuses margins against a default
 * HtmlToPdfPageLayout.
 */
package coldfusion.tagext.htmltopdf;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import coldfusion.document.webkit.PDFgRequestUtil;
import coldfusion.document.webkit.core.HtmlToPdfMargin;
import coldfusion.document.webkit.core.HtmlToPdfPageLayout;
import coldfusion.standin.TestRoot;

import org.junit.jupiter.api.Test;

class HtmlToPdfPageLayoutTest {

	@Test
	void pageTypesAndLandscapeThroughTheTag() {
		HtmlToPdfTag tag = new HtmlToPdfTag();
		tag.setPagetype("legal");
		// Legal is 8.5 by 14, read back from the layout the tag builds, so the setter must update
		// getPagelayout() at once.
		assertEquals(8.5, tag.getPagelayout().getPagewidth());
		assertEquals(14, tag.getPagelayout().getPageheight());
		tag.setPagetype("B5-JIS");
		// With landscape set after the page type, the B5-JIS width and height come back as 10.12
		// by 7.17, the longer side being the width.
		tag.setOrientation("landscape");
		assertEquals(10.12, tag.getPagelayout().getPagewidth());
		assertEquals(7.17, tag.getPagelayout().getPageheight());
		// An unknown page type or orientation throws from the setter itself, not later when the
		// tag runs.
		assertThrows(HtmlToPdfTag.HtmlToPdfInvalidPageTypeException.class, () -> tag.setPagetype("A3"));
		assertThrows(HtmlToPdfTag.HtmlToPdfInvalidOrientationException.class, () -> tag.setOrientation("sideways"));
	}

	@Test
	void marginsLargerThanThePageAreRefused() throws Exception {
		// create() copies the server root and sets the coldfusion.rootDir property and the port
		// properties before PDFgRequestUtil is used.
		TestRoot.create();
		HtmlToPdfPageLayout letter = new HtmlToPdfPageLayout();
		HtmlToPdfMargin margin = new HtmlToPdfMargin();
		margin.setTop(5);
		margin.setBottom(6);
		// Top 5 plus bottom 6 makes 11 and is accepted, and no left or right margin is set yet.
		assertDoesNotThrow(() -> PDFgRequestUtil.validateMargins(letter, margin));
		margin.setLeft(4.5);
		margin.setRight(4.5);
		// Left and right margins of 4.5 each make 9, more than the 8.5 width, and the exception
		// names the width it compared against.
		HtmlToPdfMargin.InvalidMarginException e = assertThrows(HtmlToPdfMargin.InvalidMarginException.class,
				() -> PDFgRequestUtil.validateMargins(letter, margin));
		assertEquals("pagewidth=8.5", e.getPagesize());
		margin.setBottom(6.5);
		// With bottom at 6.5 the top and bottom sum to 11.5, and the width is still exceeded, so
		// the call must still throw.
		assertThrows(HtmlToPdfMargin.InvalidMarginException.class, () -> PDFgRequestUtil.validateMargins(letter, margin));
	}
}
