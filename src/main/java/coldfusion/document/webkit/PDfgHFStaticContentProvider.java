package coldfusion.document.webkit;

import coldfusion.document.webkit.core.PDFgHFContentProvider;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.LocalScope;
import coldfusion.runtime.UDFMethod;
import coldfusion.util.Key;

import jakarta.servlet.jsp.PageContext;
import jakarta.servlet.jsp.tagext.BodyContent;

import java.util.HashMap;
import java.util.Map;

/**
 * class enclosing details for content generation for HTMl Header and Footer
 * It also declares overridable method for content generation
 */
public class PDfgHFStaticContentProvider implements PDFgHFContentProvider {

    private String content;
    private PageContext pageContext;

    /**
     * Calculation of h/f content happens once, in the constructor, irrespective of the page number
     * The content is stored and then retrieved directly on further requests
     *
     * @param pageContext page context
     * @param func        function to be called
     * @param attrs       arguments to funtion provided in header footer
     * @throws Throwable
     */
    public PDfgHFStaticContentProvider(PageContext pageContext, String func, Map attrs) throws Throwable {
        // This must be set before invokeFunction, which reads the page and body from it.
        this.pageContext = pageContext;
        content = invokeFunction(func, attrs);
    }

    /**
     * Content is computed in constructor of class
     * It is directly returned as content on each request
     */
    @Override
    public String getContent(int currPageNo, int totalPageCount) throws Throwable {
        // The same text is returned for every page; both page arguments are ignored.
        return content;
    }

    /*
     * method that does actual function call
     * @param funcName - function name
     * @param args - arguments to function
     */
    private String invokeFunction(String funcName, Map args) throws Throwable {

        CFPage cfpage = (CFPage) pageContext.getPage();

        //if local.attribute and args both have same attributes, later should supercede
        //that of local.attribute
        args = (args == null) ? new HashMap() : args;
        final LocalScope funcScope = cfpage.pageContext.getActiveFunctionLocalScope();
        if (funcScope != null) {
            Object obj = funcScope.get(Key.ATTRIBUTE);
            // A non-Map attribute value is ignored, and only args are passed.
            if (obj != null && obj instanceof Map) {
                Map attributes = (Map) obj;
                // Merging into a copy leaves the local scope's attribute map unchanged.
                Map tmp = new HashMap(attributes);
                tmp.putAll(args);
                args = tmp;
            }
        }


        UDFMethod meth = (UDFMethod) cfpage._get(funcName);
        String content = null; //NOPMD
        BodyContent bodyContent = null; //NOPMD
        try {
            // Output of the UDF is written into this pushed body. popBody in finally restores the
            // writer even when the UDF throws.
            bodyContent = pageContext.pushBody();
            // invoke the UDF directly; its output is captured in the pushed body
            CFPage._invokeUDF(meth, funcName, cfpage, new Object[] { args });
            // Only the printed output becomes content; the UDF's return value is discarded.
            content = bodyContent.getString();
        } finally {
            pageContext.popBody();
        }

        return content;
    }
}
