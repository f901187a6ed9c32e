/*
 * Stand-in for the ColdFusion server's ServiceException: a service failed to start, load or store.
 */
package coldfusion.server;

public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServiceException(Throwable cause) {
		super(cause);
	}
}
