/*
 * Supplies header or footer text for each PDF page by calling a named user-defined function on the
 * current page and capturing what it writes. Before each call it reports the page numbers to the
 * callback handler and stores them as page variables, so the function can read them while it
 * renders.
 */
package coldfusion.document.webkit;

import coldfusion.document.spi.PageNoCallbackHandler;
import coldfusion.document.webkit.core.PDFgHFContentProvider;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.LocalScope;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.VariableScope;
import coldfusion.util.Key;

import jakarta.servlet.jsp.PageContext;
import jakarta.servlet.jsp.tagext.BodyContent;

import java.util.HashMap;
import java.util.Map;

public class PDFgHFContentProviderImpl implements PDFgHFContentProvider {

	private String headerFooterFunc = null;
	private Map attrs = null;
	private PageNoCallbackHandler callbackHandler;
	public static final String PAGENUMBER = "_PAGENUMBER";
	public static final String CURRENTPAGENUMBER = "_CURRENTPAGENUMBER";
	public static final String LAST_PAGENUMBER = "_LASTPAGENUMBER";
	public static final String TOTALPAGECOUNT = "_TOTALPAGECOUNT";
	
	public PDFgHFContentProviderImpl(PageContext pageContext, String headerFooterFunc, 
			Map attrs, PageNoCallbackHandler callbackHandler) {
		this.pageContext = pageContext;
		this.headerFooterFunc = headerFooterFunc;
		this.attrs = attrs;
		this.callbackHandler = callbackHandler;		
	}

	private PageContext pageContext;
	
	@Override
	public String getContent(int currPageNo, int totalPageCount) throws Throwable {
		
		// adding 1 to make it 1 based
		currPageNo++;
		
		// Example: a 0-based page 0 of 5 is reported here as page 1 of 5.
		callbackHandler.setCurrentPageNumber(currPageNo);
		callbackHandler.setTotalPageCount(totalPageCount);
		if(headerFooterFunc != null) {
			return invokeFunction(headerFooterFunc, attrs, currPageNo, totalPageCount);			
		}
		// With no function name there is no content, though the handler has still been told the
		// page numbers.
		return null;
	}		

	private String invokeFunction(String funcName, Map args, int currPageNo, int totalPageCount) throws Throwable {
		
		CFPage cfpage = (CFPage) this.pageContext.getPage();
		args = (args == null) ? new HashMap() : args;
		
		LocalScope funcScope = cfpage.pageContext.getActiveFunctionLocalScope();
		
		if (funcScope != null) {
			Object obj = funcScope.get(Key.ATTRIBUTE);
			if (obj != null && obj instanceof Map) {
				Map attributes = (Map) obj;
				// Arguments passed in override same-named entries from the active function's
				// ATTRIBUTE map, because they are put in last.
				Map tmp = new HashMap(attributes);
				tmp.putAll(args);
				args = tmp;
			}
		}	
		VariableScope varScope = cfpage.pageContext.getVariableScope();
		// Values are stored as strings, and each number is set under two names.
		varScope.put(PAGENUMBER, String.valueOf(currPageNo));
		varScope.put(CURRENTPAGENUMBER, String.valueOf(currPageNo));
		varScope.put(LAST_PAGENUMBER, String.valueOf(totalPageCount));
		varScope.put(TOTALPAGECOUNT, String.valueOf(totalPageCount));
		UDFMethod meth = (UDFMethod) cfpage._get(funcName);
		
		try {
			
			// The function's output goes into a fresh body that is read back as the header or
			// footer text; popBody in the finally block restores the previous output even when the
			// function throws.
			BodyContent bodyContent = pageContext.pushBody();
			CFPage._invokeUDF (meth, funcName, cfpage, new Object[] { args });
			return bodyContent.getString();
		} finally {
			pageContext.popBody();
		}
	}
	
}
