/*
 * Stand-in for the ColdFusion server's RB: messages of a package, read from the RB.properties
 * beside its classes (MessageFormat arguments {0}, {1}, ...).
 */
package coldfusion.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public final class RB {

	private RB() {
	}

	public static String getString(Object obj, String key, Object... args) {
		Class<?> cls = obj instanceof Class ? (Class<?>) obj : obj.getClass();
		String pattern = ResourceBundle.getBundle(cls.getPackageName() + ".RB").getString(key);
		return args.length == 0 ? pattern : MessageFormat.format(pattern, args);
	}
}
