/*
 * Stand-in for the ColdFusion server's JspWriterIncludeResponse: the response of an included page.
 */
package coldfusion.jsp;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

public class JspWriterIncludeResponse extends HttpServletResponseWrapper {

	public JspWriterIncludeResponse(HttpServletResponse response) {
		super(response);
	}
}
