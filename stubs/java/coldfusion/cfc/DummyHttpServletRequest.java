/*
 * Stand-in for the ColdFusion server's DummyHttpServletRequest: the request of a page that
 * runs outside an HTTP request.
 */
package coldfusion.cfc;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

public class DummyHttpServletRequest extends HttpServletRequestWrapper {

	public DummyHttpServletRequest(HttpServletRequest request) {
		super(request);
	}
}
