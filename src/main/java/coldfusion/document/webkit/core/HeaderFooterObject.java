/*
 * Holds one header or footer item as plain state with no checks: its kind, alignment, four
 * margins, page number format, opacity, an optional image and an optional provider that supplies
 * its text page by page. Callers fill it through the setters, and readers take the values back
 * through the getters.
 */
package coldfusion.document.webkit.core;

/**
 * A header or footer of the PDF, as set by cfhtmltopdfitem; margins in inches
 */
public class HeaderFooterObject {
	/**
	 * True for a header item and false for a footer, so one class serves both.
	 */
	private boolean header;
	private boolean base64;
	private String align;
	private double topMargin;
	private double bottomMargin;
	private double leftMargin;
	private double rightMargin;
	private String numberFormat;
	private int opacity;
	private boolean showOnPrint;
	/**
	 * Typed as Object, so whatever the caller sets is kept as it is, with no conversion.
	 */
	private Object image;
	/**
	 * When set, this provider is asked for the item's text with the current page number and the
	 * total page count, and its getContent may throw any Throwable.
	 */
	private PDFgHFContentProvider contentProvider;

	public boolean isHeader() {
		return header;
	}

	public void setHeader(boolean header) {
		this.header = header;
	}

	public void setBase64(boolean base64) {
		this.base64 = base64;
	}

	public String getAlign() {
		return align;
	}

	public void setAlign(String align) {
		this.align = align;
	}

	public double getTopMargin() {
		return topMargin;
	}

	public void setTopMargin(double topMargin) {
		this.topMargin = topMargin;
	}

	public double getBottomMargin() {
		return bottomMargin;
	}

	public void setBottomMargin(double bottomMargin) {
		this.bottomMargin = bottomMargin;
	}

	public double getLeftMargin() {
		return leftMargin;
	}

	public void setLeftMargin(double leftMargin) {
		this.leftMargin = leftMargin;
	}

	public double getRightMargin() {
		return rightMargin;
	}

	public void setRightMargin(double rightMargin) {
		this.rightMargin = rightMargin;
	}

	public String getNumberFormat() {
		return numberFormat;
	}

	public void setNumberFormat(String numberFormat) {
		this.numberFormat = numberFormat;
	}

	public int getOpacity() {
		return opacity;
	}

	public void setOpacity(int opacity) {
		this.opacity = opacity;
	}

	public void setShowOnPrint(boolean showOnPrint) {
		this.showOnPrint = showOnPrint;
	}

	public Object getImage() {
		return image;
	}

	public void setImage(Object image) {
		this.image = image;
	}

	public PDFgHFContentProvider getContentProvider() {
		return contentProvider;
	}

	public void setContentProvider(PDFgHFContentProvider contentProvider) {
		this.contentProvider = contentProvider;
	}
}
