/*
 * Stand-in for the Flex message broker servlet of the ColdFusion server (a remoting engine,
 * not rebuilt here). Its context initialises it, and it registers itself with the
 * FlexAssemblerService; the requests MonitoringServlet forwards get a plain answer.
 */
package coldfusion.flex;

import coldfusion.server.ServiceFactory;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MessageBrokerServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	public void init() throws ServletException {
		ServiceFactory.getFlexAssemblerService().setColdFusionMessageBrokerServletInstance(this);
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/plain");
		response.getWriter().println("Flex message broker stand-in: " + request.getMethod() + " " + request.getRequestURI());
	}
}
