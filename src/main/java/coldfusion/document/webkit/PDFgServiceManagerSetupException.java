/*
 * Carries a setup message and an optional cause in public fields of its own, set by its two
 * constructors.
 */
package coldfusion.document.webkit;

import coldfusion.runtime.ApplicationException;

/**
 * Exception to inform resolution of PDFg ServiceManager setup
 * 
 */
public class PDFgServiceManagerSetupException extends ApplicationException {
	
	private static final long serialVersionUID = 1L;

	public String message;
	
	public Throwable e;

	public PDFgServiceManagerSetupException(String message) {
		this.message = message;
	}

	public PDFgServiceManagerSetupException(String mesage, Throwable e) {
		this.message = mesage;
		this.e = e;
	}
}
