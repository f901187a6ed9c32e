/*
 * Stand-in for the ColdFusion server's Flex assembler service: it hands out the Flex message
 * broker servlet, which registers itself here when its context initialises it.
 */
package coldfusion.server;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;

public class FlexAssemblerService {
	private volatile HttpServlet brokerServlet;

	public HttpServlet getColdFusionMessageBrokerServletInstance() {
		return brokerServlet;
	}

	public void setColdFusionMessageBrokerServletInstance(HttpServlet brokerServlet) {
		this.brokerServlet = brokerServlet;
	}

	public Map<String, Object> getContextAttributes() {
		// the broker stand-in needs no context attributes
		return new HashMap<String, Object>();
	}
}
