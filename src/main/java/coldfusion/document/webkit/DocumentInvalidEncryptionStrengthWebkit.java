package coldfusion.document.webkit;

import coldfusion.runtime.ApplicationException;

/**
 * This class is to throw if someone passes an unsupported value for encryptionStrength
 *
 */
public class DocumentInvalidEncryptionStrengthWebkit extends ApplicationException{
	private static final long serialVersionUID = 1L;
	
	public String strength  = "";
	
    /**
     * Stores the rejected encryptionStrength value as given, including null. The empty-string
     * default is always overwritten here.
     */
    public DocumentInvalidEncryptionStrengthWebkit(String strength){
        this.strength = strength;
    }	
}
