/*
 * Checks that an auth token decrypts only with the session id it was encrypted under, and that a
 * service manager keeps its fields through serialization to a settings map and back.
 */
package coldfusion.document.webkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import coldfusion.standin.TestRoot;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PDFgServiceManagerHelperTest {

	@BeforeAll
	static void root() throws Exception {
		TestRoot.create();
	}

	@Test
	void authTokenReadsBackOnlyWithItsSessionId() {
		String token = PDFgCryptoUtils.encrypt("1234567890", "4242");
		assertEquals("1234567890", PDFgCryptoUtils.decrypt(token, "4242"));
		String other;
		try {
			other = PDFgCryptoUtils.decrypt(token, "4243");
		} catch (PDFgCryptoException e) {
			other = null;
		}
		assertNotEquals("1234567890", other);
	}

	@Test
	void serviceManagerSurvivesItsSettingsMap() {
		PDFgServiceManagerHelper helper = PDFgServiceManagerHelper.getInstance();
		PDFgServiceManager manager = new PDFgServiceManager("remote", "127.0.0.2", 9000, 3, true, "webkit");
		manager.setEnabled(false);
		PDFgServiceManager loaded = helper.loadFromConfigMap(helper.serializeToMap(manager));
		assertEquals("remote", loaded.getName());
		assertEquals("127.0.0.2", loaded.getHostname());
		assertEquals(9000, loaded.getPort());
		assertEquals(3, loaded.getWeight());
		assertEquals("webkit", loaded.getEngine());
		// The URL is built from hostname and port with an https scheme and the /PDFgServlet/ path.
		assertEquals("https://127.0.0.2:9000/PDFgServlet/", loaded.getURL());
		assertFalse(loaded.isEnabled());
		assertFalse(loaded.isLocal());
	}
}
