/*
 * Provides AES/CBC encryption of strings under a key built from a seed string, with Base64 output,
 * and RSA/PKCS1 encryption through the BouncyCastle provider. The string encrypt pads or truncates
 * the seed to a 16-byte AES key and carries it Base64-encoded to processCipherWork, which decodes
 * it back through retrieveSecretKey. processCipherWork puts a random IV in front of the
 * ciphertext, and decrypt reads the IV back from those first bytes. The RSA methods register the
 * provider before each operation and remove it in finally, so they change the JVM-wide provider
 * list. A single static SecureRandom supplies generateRandom.
 */
package coldfusion.document.webkit;

import coldfusion.util.KeystoreUtils;
import coldfusion.util.RB;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 
 * Utility class for AES encryption/decryption & RSA encryption/decryption
 *
 */
public class PDFgCryptoUtils
{
	/**
	 * Provider name that addBCProvider and removeBCProvider check in the Security provider list.
	 */
	private static final String BC = "BC";

	private static final String AES = "AES";

	/**
	 * Charset used to get bytes from Strings.
	 */
	public static final String CHARSET = "UTF-8";

	static final private String BASEENCODING = "Base64";

	/**
	 * Fills the unused tail of a seed shorter than 16 bytes when the AES key is built.
	 */
	static final private char PADCHAR = '#';

	public static final String AES_CBC_PKCS5_ALGORITHM = "AES/CBC/PKCS5Padding";
	public static final String RSA_ALGORITHM = "RSA/ECB/PKCS1Padding";

	public static final String RSA = "RSA";
	public static final String PROVIDER = "BC";

	/*
	 * key to get the KEYS_LOAD_ERROR message 
	 */
	public static final String KEYS_LOAD_ERROR = "KEYS_LOAD_ERROR";
	
	
	/**
	 * Shared by every caller of generateRandom. IVs use their own SecureRandom instances.
	 */
	private static Random secRandom = new SecureRandom();

	/**
	 * Reads the 8 bytes big-endian, which is ByteBuffer's default, so {0,0,0,0,0,0,1,0} gives 256.
	 * The assert runs only with assertions enabled, and a shorter array then throws
	 * BufferUnderflowException.
	 */
	public static long byteToLong(byte[] buff) {
		assert buff.length == 8;
		ByteBuffer bb = ByteBuffer.wrap(buff);
		return bb.getLong();
	}

	public static long generateRandom() {
		return secRandom.nextLong();
	}

	/**
	 * Requests the cipher by provider name, so the provider must be registered first. Any failure
	 * becomes a PDFgCryptoException that carries no cause.
	 */
	public static byte[] rsaEncrypt(byte[] cipherData, PublicKey publicKey)	throws PDFgCryptoException {
		byte[] data = null;

		try {
			// Add the BouncyCastle Provider
			KeystoreUtils.addBCProvider();

			Cipher cipher = Cipher.getInstance(RSA_ALGORITHM, PROVIDER);
			cipher.init(Cipher.ENCRYPT_MODE,publicKey);
			data = cipher.doFinal(cipherData);

		}
		catch (Exception e) {
			throw new PDFgCryptoException();
		}
		
		finally {
			KeystoreUtils.removeBCProvider();
		}

		return data;
	}

	
	public static byte[] rsaDecrypt(byte[] cipherData, PrivateKey privateKey) {
		byte[] data = null;

		try {
			// Add the BouncyCastle Provider
			KeystoreUtils.addBCProvider();

			Cipher cipher = Cipher.getInstance(RSA_ALGORITHM, PROVIDER);
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			data = cipher.doFinal(cipherData);

		}
		catch (Exception e) {
			// Unlike rsaEncrypt, decryption failures surface as a setup exception that keeps the
			// cause, with the keys-load message.
			throw new PDFgServiceManagerSetupException(RB.getString(PDFgCryptoUtils.class, PDFgCryptoUtils.KEYS_LOAD_ERROR), e);
		}
		
		finally {
			KeystoreUtils.removeBCProvider();
		}
		return data;
	}
	
	public static String encrypt(String pKey, String seed) throws PDFgCryptoException
	{
		byte[] bytes = null;
		String strResult = null;
		try
		{
			bytes = pKey.getBytes(CHARSET);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new PDFgCryptoException();
		}

		// The seed becomes a Base64 AES key, and the output is the IV followed by the ciphertext,
		// Base64-encoded as a whole.
		byte[] enc = encrypt(bytes, generateAesKey(seed), AES_CBC_PKCS5_ALGORITHM);

		strResult = binaryEncode(enc, BASEENCODING);

		return strResult;
	}

	/**
	 * @param encryptedPassword encrypted pssword to be decrypted into plain text
	 * @return plain text
	 * @throws PDFgCryptoException
	 */
	public static String decrypt(String encryptedPassword, String seedval) throws PDFgCryptoException
	{
		String strResult = null;
		try
		{
			// The input must be Base64 of IV plus ciphertext, as produced by encrypt with the same
			// seed.
			byte[] decoded = binaryDecode(encryptedPassword, BASEENCODING);
			byte[] decrypted = decrypt(decoded, generateAesKey(seedval), AES_CBC_PKCS5_ALGORITHM);
			strResult = new String(decrypted, CHARSET);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new PDFgCryptoException();
		}
		return strResult;
	}

	private static String generateAesKey(String seed)
	{
		// A null or empty seed yields a null key string instead of a key.
		if ((seed == null) || ((seed != null) && (seed.length() == 0)))
			return null;
		byte[] seedBytes = null;
		try
		{
			seedBytes = seed.getBytes(CHARSET);
		}
		catch (UnsupportedEncodingException e1)
		{
    		// Falls back to the platform default charset if UTF-8 is refused.
    		seedBytes = seed.getBytes();
		}
    	int seedLen = seedBytes.length;
		//AES key of 16 bytes (128 bits).
    	//now change null with padChar
    	seedBytes = Arrays.copyOf(seedBytes, 16);
		if (seedLen < 16)
		{
			for (int i = seedLen; i < 16; i++)
			{
				seedBytes[i] = PADCHAR;
			}
		}

		SecretKey secretKey = new SecretKeySpec(seedBytes, AES);
		// The raw key bytes are Base64-encoded so they can travel as a String, and
		// retrieveSecretKey decodes them again.
		return Base64Encoder.encode(secretKey.getEncoded());
	}

	private static String binaryEncode(byte[] inputbinary, String encoding) throws PDFgCryptoException
	{
		 return Base64Encoder.encode(inputbinary);

	}

	/**
	 * Malformed Base64 is reported as PDFgCryptoException.
	 */
	private static byte[] binaryDecode(String string, String encoding) throws PDFgCryptoException {
		try {
			return Base64Encoder.decode(string);
		} catch (Exception e) {
			throw new PDFgCryptoException();
		}
	}

	private static byte[] encrypt(byte[] bytes, String key, String algorithm) throws PDFgCryptoException {
		byte[] enc = null;
		try {
			// Passing no prefix makes processCipherWork generate a fresh random IV for each
			// encryption.
			enc = processCipherWork(bytes, null, key, algorithm, Cipher.ENCRYPT_MODE, null, 0);
		} catch (NoSuchAlgorithmException nsae) {
			throw new PDFgCryptoException();
		}

		return enc;
	}

	private static byte[] decrypt(byte[] bytes, String key, String algorithm) throws PDFgCryptoException {
		byte[] decrypted = null;
		try {
			// The original bytes are passed as null because decryption reads only the decoded
			// array.
			decrypted = processCipherWork(null, bytes, key, algorithm, Cipher.DECRYPT_MODE, null, 0);
		} catch (NoSuchAlgorithmException nsae) {
			throw new PDFgCryptoException();
		}

		return decrypted;
	}
	
	private static byte[] processCipherWork(byte[] original, byte[] decoded, String key, String algorithm, int CRYPT_MODE, byte[] prefix, int iter)
			throws NoSuchAlgorithmException, PDFgCryptoException {

		int offset = 0;
		try {
			// Splits off the base algorithm for the key. "AES/CBC/PKCS5Padding" gives "AES" and
			// the non-ECB mode "CBC/PKCS5Padding", so an IV is used, while a name without a slash
			// or with ECB gets none.
			int slshIndx = algorithm.indexOf('/');
			String algName = algorithm;
			boolean feedbackMode = false;
			if (slshIndx != -1) {
				algName = algorithm.substring(0, slshIndx);
				String mode = algorithm.substring(slshIndx + 1);
				if (!mode.startsWith("ECB"))
					feedbackMode = true;
			}

			// No provider is named, so the JVM's default provider order selects the
			// implementation.
			Cipher cipher = Cipher.getInstance(algorithm);
			SecretKey recreatedSecretKey = retrieveSecretKey(key, algName);
			byte[] enc = null;
			if (feedbackMode) {
				if (prefix == null) {
					// The IV is prepended to the cipher text
					prefix = new byte[cipher.getBlockSize()];
					offset = prefix.length;
					if (CRYPT_MODE == Cipher.ENCRYPT_MODE) {
						new SecureRandom().nextBytes(prefix);
					} else {
						// When decrypting, the IV is the first block of the decoded input.
						System.arraycopy(decoded, 0, prefix, 0, offset);
					}
				}
				IvParameterSpec ivParamSpec = new IvParameterSpec(prefix);
				cipher.init(CRYPT_MODE, recreatedSecretKey, ivParamSpec);
			} else {
				cipher.init(CRYPT_MODE, recreatedSecretKey);
			}

			if (CRYPT_MODE == Cipher.DECRYPT_MODE) {
				// Decrypts everything after the IV prefix.
				enc = cipher.doFinal(decoded, offset, (decoded.length - offset));
			} else {
				// The output holds the IV plus the padded ciphertext. A 5-byte plaintext gives an
				// output size of 16 under PKCS5 padding, so the array is 32 bytes.
				enc = new byte[cipher.getOutputSize(original.length) + offset];
				if (offset != 0)
					System.arraycopy(prefix, 0, enc, 0, offset);

				cipher.doFinal(original, 0, original.length, enc, offset);
			}
			return enc;
		} catch (NoSuchAlgorithmException nsae) {
			throw nsae;
		} catch (InvalidKeyException ike) {
			throw new PDFgCryptoException();
		} catch (Exception e) {
			throw new PDFgCryptoException();
		} catch (ExceptionInInitializerError initerr) {
			throw new PDFgCryptoException();
		} catch (Error err) {
			throw new PDFgCryptoException();
		}
	}

	/**
	 * Turns the Base64 key string from generateAesKey back into raw key bytes for the named
	 * algorithm.
	 */
	private static SecretKey retrieveSecretKey(String key, String algorithm) throws PDFgCryptoException	{

		byte[] encodedkey = Base64Encoder.decode(key);

		SecretKey recreatedSecretKey = new SecretKeySpec(encodedkey, algorithm);
		return recreatedSecretKey;
	}
	
	/**
	 *  Adds the BouncyCastle Provider
	 */
	protected static boolean addBCProvider() {
		// Returns true only when this call installed the provider, and false if one named "BC" was
		// already registered.
		if (Security.getProvider(BC) == null) {
			final BouncyCastleProvider bouncyCastleProvider = new BouncyCastleProvider();
			Security.addProvider(bouncyCastleProvider);
			return true;
		}
		else
			return false;
	}

	/**
	 * Removes any provider named "BC", whoever registered it.
	 */
	protected static void removeBCProvider() {
		if (Security.getProvider(BC) != null)
			Security.removeProvider(BC);
	}
}
