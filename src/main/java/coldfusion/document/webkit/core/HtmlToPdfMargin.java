/*
 * Holds the top, bottom, left and right page margins, each of which keeps its unset marker until
 * its setter is called. It also defines InvalidMarginException, which reports a margin that does
 * not fit a page size.
 */
package coldfusion.document.webkit.core;

/**
 * Page margins in inches; -1 means the margin is not set
 */
public class HtmlToPdfMargin {
	private double top = -1;
	private double bottom = -1;
	private double left = -1;
	private double right = -1;

	public double getTop() {
		return top;
	}

	public void setTop(double top) {
		this.top = top;
	}

	public double getBottom() {
		return bottom;
	}

	public void setBottom(double bottom) {
		this.bottom = bottom;
	}

	public double getLeft() {
		return left;
	}

	public void setLeft(double left) {
		this.left = left;
	}

	public double getRight() {
		return right;
	}

	public void setRight(double right) {
		this.right = right;
	}

	/**
	 * Unchecked, so callers need not declare it; it keeps both strings, and marginsize "5" with
	 * pagesize "A5" gives the message "5 does not fit A5".
	 */
	public static class InvalidMarginException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		private final String marginsize;
		private final String pagesize;

		public InvalidMarginException(String marginsize, String pagesize) {
			super(marginsize + " does not fit " + pagesize);
			this.marginsize = marginsize;
			this.pagesize = pagesize;
		}

		public String getMarginsize() {
			return marginsize;
		}

		public String getPagesize() {
			return pagesize;
		}
	}
}
