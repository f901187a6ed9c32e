/*
 * Stand-in for the ColdFusion server's PageNoCallbackHandler: told the page being printed.
 */
package coldfusion.document.spi;

public interface PageNoCallbackHandler {

	void setCurrentPageNumber(int currentPageNumber);

	void setTotalPageCount(int totalPageCount);
}
