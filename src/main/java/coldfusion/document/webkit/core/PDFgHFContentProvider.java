package coldfusion.document.webkit.core;

/**
 * Provides the content of a header or footer for a given page
 */
public interface PDFgHFContentProvider {

	String getContent(int currPageNo, int totalPageCount) throws Throwable;
}
