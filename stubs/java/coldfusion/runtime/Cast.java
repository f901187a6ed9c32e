/*
 * Stand-in for the ColdFusion server's Cast: conversion of setting values.
 */
package coldfusion.runtime;

public final class Cast {

	private Cast() {
	}

	public static int _int(Object value) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return Integer.parseInt(String.valueOf(value).trim());
	}

	public static boolean _boolean(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		String s = String.valueOf(value).trim();
		// Only true, yes and 1 give true in this stub, and any other text gives false; ColdFusion
		// also counts any nonzero number as true and throws on text that is not a boolean.
		return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1");
	}
}
