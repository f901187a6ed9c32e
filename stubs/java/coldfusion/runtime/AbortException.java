/*
 * Stand-in for the ColdFusion server's AbortException: ends the page's processing.
 */
package coldfusion.runtime;

public class AbortException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
