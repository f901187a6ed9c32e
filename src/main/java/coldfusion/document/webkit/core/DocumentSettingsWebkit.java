/*
 * Holds the settings of one HTML-to-PDF conversion: the page URL and base URL, the overwrite and
 * watermark flags, a page layout, and optional header and footer items, each kept in a field and
 * filled through plain setters. The remaining getters return fixed values rather than fields, so
 * the output file, MIME type, scale, font embedding, bookmarks and credentials cannot be changed
 * through this class.
 */
package coldfusion.document.webkit.core;

/**
 * Settings of one HTML to PDF conversion, read by the request creator
 */
public class DocumentSettingsWebkit {
	private String pageURL;
	private String baseURL;
	private boolean overwrite;
	private boolean addDevWatermark;
	private HtmlToPdfPageLayout pageLayout;
	private HeaderFooterObject header;
	private HeaderFooterObject footer;

	public String getPageURL() {
		return pageURL;
	}

	public void setPageURL(String pageURL) {
		this.pageURL = pageURL;
	}

	public String getBaseURL() {
		return baseURL;
	}

	public void setBaseURL(String baseURL) {
		this.baseURL = baseURL;
	}

	public boolean isOverwrite() {
		return overwrite;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	public boolean isAddDevWatermark() {
		return addDevWatermark;
	}

	public void setAddDevWatermark(boolean addDevWatermark) {
		this.addDevWatermark = addDevWatermark;
	}

	public HtmlToPdfPageLayout getPageLayout() {
		return pageLayout;
	}

	public void setPageLayout(HtmlToPdfPageLayout pageLayout) {
		this.pageLayout = pageLayout;
	}

	public HeaderFooterObject getHeader() {
		return header;
	}

	public void setHeader(HeaderFooterObject header) {
		this.header = header;
	}

	public HeaderFooterObject getFooter() {
		return footer;
	}

	public void setFooter(HeaderFooterObject footer) {
		this.footer = footer;
	}

	public boolean isShowHeader() {
		// A footer alone is enough to make this true; it is false only when both header and footer
		// are null.
		return header != null || footer != null;
	}

	// settings that the tag does not set keep their defaults

	public String getOutputFile() {
		return null;
	}

	public String getMimeType() {
		return "text/html";
	}

	public int getScale() {
		return 100;
	}

	public boolean isFontEmbed() {
		return true;
	}

	public boolean isBookmark() {
		return false;
	}

	public String getAuthUser() {
		return null;
	}

	public String getAuthPassword() {
		return null;
	}
}
