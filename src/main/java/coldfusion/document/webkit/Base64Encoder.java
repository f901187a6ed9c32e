package coldfusion.document.webkit;

import java.util.Base64;

/**
 * Standard Base64 encoding and decoding of binary data
 */
public final class Base64Encoder {

	private Base64Encoder() {
	}

	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String data) {
		return Base64.getDecoder().decode(data);
	}
}
