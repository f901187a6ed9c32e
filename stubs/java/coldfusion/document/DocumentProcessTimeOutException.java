/*
 * Stand-in for the ColdFusion server's DocumentProcessTimeOutException: a conversion ran past
 * the request timeout.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;

public class DocumentProcessTimeOutException extends ApplicationException {
	private static final long serialVersionUID = 1L;
	public long timeout;

	public DocumentProcessTimeOutException(long timeout) {
		this.timeout = timeout;
	}
}
