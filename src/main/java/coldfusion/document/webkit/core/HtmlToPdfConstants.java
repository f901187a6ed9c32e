/*
 * Holds the default character set name for HTML-to-PDF conversion.
 */
package coldfusion.document.webkit.core;

public final class HtmlToPdfConstants {

	public static final String DEFAULT_CHARSET = "UTF-8";

	private HtmlToPdfConstants() {
	}
}
