/*
 * Stand-in for the ColdFusion server's per-request context: the hidden scope that tags share.
 */
package coldfusion.filter;

import java.util.HashMap;
import java.util.Map;

public class FusionContext {
	public final Map<String, Object> hiddenScope = new HashMap<String, Object>();
}
