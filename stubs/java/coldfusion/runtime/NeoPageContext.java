/*
 * Stand-in for the ColdFusion server's NeoPageContext: the page context of one request, with
 * the page, its variables, the active function's local scope, the page scope attributes and
 * nested bodies (Jasper's BodyContentImpl). Members nothing calls are not supported.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;

import jakarta.el.ELContext;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.jsp.JspWriter;
import jakarta.servlet.jsp.PageContext;
import jakarta.servlet.jsp.el.ExpressionEvaluator;
import jakarta.servlet.jsp.el.VariableResolver;
import jakarta.servlet.jsp.tagext.BodyContent;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.jasper.runtime.BodyContentImpl;

public class NeoPageContext extends PageContext {
	private final HttpServletRequest request;
	private final HttpServletResponse response;
	private final ServletContext servletContext;
	private final FusionContext fusionContext;
	private final Map<String, Object> pageScope = new HashMap<String, Object>();
	private final VariableScope variableScope = new VariableScope();
	private LocalScope activeFunctionLocalScope;
	private JspWriter out;
	private Object page;
	private String pageEncoding;
	private boolean flushOutput = true;

	public NeoPageContext(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext,
			FusionContext fusionContext, JspWriter out) {
		this.request = request;
		this.response = response;
		this.servletContext = servletContext;
		this.fusionContext = fusionContext;
		this.out = out;
	}

	public FusionContext getFusionContext() {
		return fusionContext;
	}

	public void setPage(Object page) {
		this.page = page;
	}

	@Override
	public Object getPage() {
		return page;
	}

	public VariableScope getVariableScope() {
		return variableScope;
	}

	public LocalScope getActiveFunctionLocalScope() {
		return activeFunctionLocalScope;
	}

	public void setActiveFunctionLocalScope(LocalScope scope) {
		this.activeFunctionLocalScope = scope;
	}

	public String getPageEncoding() {
		return pageEncoding;
	}

	public void setPageEncoding(String pageEncoding) {
		this.pageEncoding = pageEncoding;
	}

	public boolean isFlushOutput() {
		return flushOutput;
	}

	public void setFlushOutput(boolean flushOutput) {
		this.flushOutput = flushOutput;
	}

	@Override
	public BodyContent pushBody() {
		BodyContent body = new BodyContentImpl(out, false, 512);
		out = body;
		return body;
	}

	@Override
	public JspWriter popBody() {
		out = ((BodyContent) out).getEnclosingWriter();
		return out;
	}

	@Override
	public JspWriter getOut() {
		return out;
	}

	@Override
	public ServletRequest getRequest() {
		return request;
	}

	@Override
	public ServletResponse getResponse() {
		return response;
	}

	@Override
	public ServletContext getServletContext() {
		return servletContext;
	}

	@Override
	public void setAttribute(String name, Object value) {
		if (value == null) {
			pageScope.remove(name);
		} else {
			pageScope.put(name, value);
		}
	}

	@Override
	public Object getAttribute(String name) {
		return pageScope.get(name);
	}

	@Override
	public Object findAttribute(String name) {
		// Searches only the page scope, whereas the JSP PageContext contract has findAttribute
		// look through the page, request, session and application scopes in turn.
		return pageScope.get(name);
	}

	@Override
	public void removeAttribute(String name) {
		pageScope.remove(name);
	}

	@Override
	public int getAttributesScope(String name) {
		// Checks only the page scope, whereas JSP's getAttributesScope would also report the
		// request, session or application scope.
		return pageScope.containsKey(name) ? PAGE_SCOPE : 0;
	}

	@Override
	public Enumeration<String> getAttributeNamesInScope(int scope) {
		// The scope argument is ignored and page-scope names are always returned, whereas JSP
		// enumerates the names of the scope that was asked for.
		return Collections.enumeration(pageScope.keySet());
	}

	@Override
	public void release() {
		pageScope.clear();
	}

	@Override
	public void setAttribute(String name, Object value, int scope) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object getAttribute(String name, int scope) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeAttribute(String name, int scope) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void initialize(Servlet servlet, ServletRequest request, ServletResponse response, String errorPageURL,
			boolean needsSession, int bufferSize, boolean autoFlush) {
		throw new UnsupportedOperationException();
	}

	@Override
	public HttpSession getSession() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Exception getException() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ServletConfig getServletConfig() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void forward(String relativeUrlPath) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void include(String relativeUrlPath) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void include(String relativeUrlPath, boolean flush) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void handlePageException(Exception e) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void handlePageException(Throwable t) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ExpressionEvaluator getExpressionEvaluator() {
		throw new UnsupportedOperationException();
	}

	@Override
	public VariableResolver getVariableResolver() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ELContext getELContext() {
		throw new UnsupportedOperationException();
	}
}
