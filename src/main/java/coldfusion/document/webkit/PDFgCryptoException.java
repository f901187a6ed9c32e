package coldfusion.document.webkit;

import coldfusion.runtime.ApplicationException;

/**
 * This class is thrown on failing to create the key & when encryption/decryption fails
 *
 */
public class PDFgCryptoException extends ApplicationException{
	/**
	 * Declares nothing of its own. Every throw in PDFgCryptoUtils uses the no-argument
	 * constructor, so no message or cause is attached.
	 */
	private static final long serialVersionUID = 1L;
}
