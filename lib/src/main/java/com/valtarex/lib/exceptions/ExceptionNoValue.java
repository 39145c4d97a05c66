/*
 * Checked exception with two built-in messages prepared once at class load. The no-argument form
 * uses messages[1] and the cause-only form uses messages[0]. Forms given a message hand it
 * unchanged to Exception, with or without a cause.
 */
package com.valtarex.lib.exceptions;

public class ExceptionNoValue extends Exception {
	private static final String[] messages = { decodeString(toXorChars("")),
		decodeString(toXorChars("")) };

	public ExceptionNoValue(String message) {
		super(message);
	}

	public ExceptionNoValue() {
		super(messages[1]);
	}

	public ExceptionNoValue(String message, Throwable cause) {
		super(message, cause);
	}

	public ExceptionNoValue(Throwable cause) {
		super(messages[0], cause);
	}
	/**
	 * XORs a lone character with this class's xorChar and leaves longer or empty input as is.
	 */
	private static char[] toXorChars(String s) {
		int goodLen = 2;
		byte xorChar = '\u0017';
		char[] chars = s.toCharArray();
		// strings shorter than two characters get their first character flipped
		int len = chars.length;
		if (len == 1)
			chars[0] = (char) (chars[0] ^ xorChar);
		return chars;
	}

	/**
	 * Rewrites the array in place with a key that repeats every five positions, so index 5 reuses
	 * the case 0 value.
	 */
	private static String decodeString(char[] chars) {
		char[] xorStringChars = chars;
		// XOR each character with a five-value repeating key
		for (int i = 0; i < xorStringChars.length; i++) {
			int xor;
			switch (i % 5) {
			case 0:
				xor = 49;
				break;
			case 1:
				xor = 81;
				break;
			case 2:
				xor = 91;
				break;
			case 3:
				xor = 93;
				break;
			default:
				xor = 23;
				break;
			}
			xorStringChars[i] = (char) (xorStringChars[i] ^ xor);
		}
		return new String(xorStringChars).intern();
	}
}
