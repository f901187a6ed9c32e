/*
 * Stand-in for the ColdFusion server's GenericTag: the base of CFML tags, a JSP body tag that
 * takes the request, response, application, writer and request context from its page context.
 */
package coldfusion.tagext;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.NeoPageContext;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.jsp.JspWriter;
import jakarta.servlet.jsp.PageContext;
import jakarta.servlet.jsp.tagext.BodyTagSupport;
import jakarta.servlet.jsp.tagext.TryCatchFinally;

import java.security.Permission;

public abstract class GenericTag extends BodyTagSupport implements TryCatchFinally {
	private static final long serialVersionUID = 1L;

	protected HttpServletRequest request;
	protected HttpServletResponse response;
	protected ServletContext application;
	protected JspWriter out;
	protected FusionContext fContext;

	@Override
	public void setPageContext(PageContext pageContext) {
		super.setPageContext(pageContext);
		this.request = (HttpServletRequest) pageContext.getRequest();
		this.response = (HttpServletResponse) pageContext.getResponse();
		this.application = pageContext.getServletContext();
		this.out = pageContext.getOut();
		if (pageContext instanceof NeoPageContext) {
			this.fContext = ((NeoPageContext) pageContext).getFusionContext();
		}
	}

	protected Permission getPermission() {
		return null;
	}

	protected void onTagStart() {
		SecurityManager securityManager = System.getSecurityManager();
		if (securityManager != null && getPermission() != null) {
			securityManager.checkPermission(getPermission());
		}
	}

	protected void onTagEnd() {
	}

	// HtmlToPdfTag gives cfhtmltopdf
	protected String tagNameFromClass() {
		String name = getClass().getSimpleName();
		if (name.endsWith("Tag")) {
			name = name.substring(0, name.length() - 3);
		}
		return "cf" + name.toLowerCase();
	}

	protected void warning(String message) {
		CFLogs.SERVER_LOG.warn(tagNameFromClass() + ": " + message, null);
	}

	public void doCatch(Throwable t) throws Throwable {
		throw t;
	}

	public void doFinally() {
	}
}
