/*
 * Stand-in for the ColdFusion server's LocalScope: the local variables of the active function.
 */
package coldfusion.runtime;

import java.util.HashMap;

public class LocalScope extends HashMap<Object, Object> {
	private static final long serialVersionUID = 1L;
}
