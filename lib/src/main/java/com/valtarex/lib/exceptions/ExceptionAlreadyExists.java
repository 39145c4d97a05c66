/*
 * Checked exception that carries either a caller's message or one of two built-in messages decoded
 * once at class load. The no-argument form uses messages[1] and the cause-only form uses
 * messages[0]. The other two forms pass the caller's text straight to Exception.
 */
package com.valtarex.lib.exceptions;

public class ExceptionAlreadyExists extends Exception {
	private static final String[] messages = { decodeString(toXorChars("")),
		decodeString(toXorChars("")) };

	public ExceptionAlreadyExists(String message) {
		super(message);
	}

	public ExceptionAlreadyExists() {
		super(messages[1]);
	}

	public ExceptionAlreadyExists(String message, Throwable cause) {
		super(message, cause);
	}

	public ExceptionAlreadyExists(Throwable cause) {
		super(messages[0], cause);
	}
	/**
	 * Only a one-character input changes, by XOR with this class's own xorChar. Empty or longer
	 * input passes through as is.
	 */
	private static char[] toXorChars(String s) {
		int goodLen = 2;
		byte xorChar = 'd';
		char[] chars = s.toCharArray();
		// strings shorter than two characters get their first character flipped
		int len = chars.length;
		if (len == 1)
			chars[0] = (char) (chars[0] ^ xorChar);
		return chars;
	}

	/**
	 * Each character is XORed in place with the key value for its index mod 5, so index 6 reuses
	 * the index 1 value.
	 */
	private static String decodeString(char[] chars) {
		char[] xorStringChars = chars;
		// XOR each character with a five-value repeating key
		for (int i = 0; i < xorStringChars.length; i++) {
			int xor;
			switch (i % 5) {
			case 0:
				xor = 31;
				break;
			case 1:
				xor = 77;
				break;
			case 2:
				xor = 52;
				break;
			case 3:
				xor = 16;
				break;
			default:
				xor = 100;
				break;
			}
			xorStringChars[i] = (char) (xorStringChars[i] ^ xor);
		}
		return new String(xorStringChars).intern();
	}
}
