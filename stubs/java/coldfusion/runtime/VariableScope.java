/*
 * Stand-in for the ColdFusion server's VariableScope: the variables of a page.
 */
package coldfusion.runtime;

import java.util.HashMap;

public class VariableScope extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
