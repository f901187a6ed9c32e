/*
 * Holds the page layout of the PDF. setPagetype maps a named paper size to a stored portrait width
 * and height, the orientation decides whether the width and height getters swap them, and the
 * margins live in a separate HtmlToPdfMargin. The constructor and clean reset to a portrait Letter
 * page with unset margins, and CUSTOM keeps the current sizes, so setPagewidth and setPageheight
 * must come after it.
 */
package coldfusion.document.webkit.core;

import java.util.Locale;

/**
 * Page type, orientation, size (in inches) and margins of the PDF
 */
public class HtmlToPdfPageLayout {
	private String pagetype;
	private String orientation;
	private double pagewidth;
	private double pageheight;
	private HtmlToPdfMargin margin;

	public HtmlToPdfPageLayout() {
		clean();
	}

	public String getPagetype() {
		return pagetype;
	}

	public void setPagetype(String pagetype) {
		// Matching ignores case but stores the spelling as given; null throws
		// NullPointerException, and an unknown name throws IllegalArgumentException before any
		// field changes.
		switch (pagetype.toUpperCase(Locale.ROOT)) {
		case "LETTER": setSize(8.5, 11); break;
		case "LEGAL": setSize(8.5, 14); break;
		case "A4": setSize(8.27, 11.69); break;
		case "A5": setSize(5.83, 8.27); break;
		case "B4": setSize(9.84, 13.9); break;
		case "B5": setSize(6.93, 9.84); break;
		case "B4-JIS": setSize(10.12, 14.33); break;
		case "B5-JIS": setSize(7.17, 10.12); break;
		case "CUSTOM": break; // sizes are set later
		default: throw new IllegalArgumentException(pagetype);
		}
		this.pagetype = pagetype;
	}

	private void setSize(double width, double height) {
		this.pagewidth = width;
		this.pageheight = height;
	}

	public String getOrientation() {
		return orientation;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	private boolean isLandscape() {
		// Any value other than Landscape, in any case, counts as portrait.
		return "Landscape".equalsIgnoreCase(orientation);
	}

	// the width of the page as printed
	public double getPagewidth() {
		// Example: A4 in Landscape stores 8.27 by 11.69 and reports a width of 11.69.
		return isLandscape() ? pageheight : pagewidth;
	}

	public void setPagewidth(double pagewidth) {
		this.pagewidth = pagewidth;
	}

	// the height of the page as printed
	public double getPageheight() {
		return isLandscape() ? pagewidth : pageheight;
	}

	public void setPageheight(double pageheight) {
		this.pageheight = pageheight;
	}

	public HtmlToPdfMargin getMargin() {
		return margin;
	}

	public void setMargin(HtmlToPdfMargin margin) {
		this.margin = margin;
	}

	public void clean() {
		setPagetype("LETTER");
		orientation = "Portrait";
		// A new margin object, so a margin passed to setMargin earlier is dropped rather than
		// reset.
		margin = new HtmlToPdfMargin();
	}
}
