/*
 * Stand-in for the ColdFusion server's PDFDocException: the base of PDF attribute errors.
 */
package coldfusion.pdf.core;

import coldfusion.runtime.ApplicationException;

public class PDFDocException extends ApplicationException {
	private static final long serialVersionUID = 1L;
}
