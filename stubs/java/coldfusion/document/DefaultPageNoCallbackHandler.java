/*
 * Stand-in for the ColdFusion server's DefaultPageNoCallbackHandler: puts the page being
 * printed in the document scope.
 */
package coldfusion.document;

import coldfusion.document.spi.PageNoCallbackHandler;

public class DefaultPageNoCallbackHandler implements PageNoCallbackHandler {
	private final DocumentScope scope;

	public DefaultPageNoCallbackHandler(DocumentScope scope) {
		this.scope = scope;
	}

	public void setCurrentPageNumber(int currentPageNumber) {
		scope.put("CURRENTPAGENUMBER", currentPageNumber);
	}

	public void setTotalPageCount(int totalPageCount) {
		scope.put("TOTALPAGECOUNT", totalPageCount);
	}
}
