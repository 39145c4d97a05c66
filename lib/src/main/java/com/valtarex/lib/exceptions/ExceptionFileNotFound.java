/*
 * Checked exception that records the File involved and returns it from getFile, with a built-in
 * default message for the File-only form. The File-and-cause form copies the cause's message, so a
 * cause without one leaves this exception without one, and a null cause throws
 * NullPointerException there. That form also raises the shared ExceptionRequestFailed.failureCount
 * by one, but only while Trace.verbose is set.
 */
package com.valtarex.lib.exceptions;

import com.valtarex.lib.debug.Trace;

import java.io.File;

public class ExceptionFileNotFound extends Exception {
	private File m_fFile = null;
	private static final String defaultMessage = decodeString(toXorChars(""));

	public ExceptionFileNotFound(String message, File fFile, Throwable cause) {
		super(message, cause);
		m_fFile = fFile;
	}

	public ExceptionFileNotFound(String message, File fFile) {
		super(message);
		m_fFile = fFile;
	}

	public ExceptionFileNotFound(File fFile) {
		super(defaultMessage);
		m_fFile = fFile;
	}

	public ExceptionFileNotFound(File fFile, Throwable cause) {
		super(cause.getMessage(), cause);
		// Counter is read into a local first and written back as that copy plus one.
		int temp = ExceptionRequestFailed.failureCount;
		m_fFile = fFile;
		if (Trace.verbose)
			ExceptionRequestFailed.failureCount = temp + 1;
	}

	public File getFile() {
		return m_fFile;
	}
	/**
	 * Alters only a single-character input, XORing it with this class's xorChar.
	 */
	private static char[] toXorChars(String s) {
		int goodLen = 2;
		byte xorChar = '\r';
		char[] chars = s.toCharArray();
		// strings shorter than two characters get their first character flipped
		int len = chars.length;
		if (len == 1)
			chars[0] = (char) (chars[0] ^ xorChar);
		return chars;
	}

	/**
	 * Each position is XORed with the key value for i % 5, in place, and the result is interned.
	 */
	private static String decodeString(char[] chars) {
		char[] xorStringChars = chars;
		// XOR each character with a five-value repeating key
		for (int i = 0; i < xorStringChars.length; i++) {
			int xor;
			switch (i % 5) {
			case 0:
				xor = 11;
				break;
			case 1:
				xor = 26;
				break;
			case 2:
				xor = 14;
				break;
			case 3:
				xor = 123;
				break;
			default:
				xor = 13;
				break;
			}
			xorStringChars[i] = (char) (xorStringChars[i] ^ xor);
		}
		return new String(xorStringChars).intern();
	}
}
