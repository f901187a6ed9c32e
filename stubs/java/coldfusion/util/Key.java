/*
 * Stand-in for the ColdFusion server's Key: a case-insensitive scope key.
 */
package coldfusion.util;

public final class Key {
	public static final Key ATTRIBUTE = new Key("ATTRIBUTE");

	private final String name;

	public Key(String name) {
		this.name = name.toUpperCase();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Key && ((Key) obj).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
