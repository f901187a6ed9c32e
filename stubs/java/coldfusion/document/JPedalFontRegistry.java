/*
 * Stand-in for the ColdFusion server's JPedalFontRegistry: records the fonts registered.
 */
package coldfusion.document;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class JPedalFontRegistry {
	private static final Set<String> fonts = new CopyOnWriteArraySet<String>();

	private JPedalFontRegistry() {
	}

	public static void init() {
	}

	public static void register(String path) {
		fonts.add(path);
	}

	public static void registerDirectory(String path) {
		fonts.add(path);
	}
}
