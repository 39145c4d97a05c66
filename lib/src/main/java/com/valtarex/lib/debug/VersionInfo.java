/*
 * Reads key/value pairs from one entry inside a jar archive into a table when constructed, then
 * serves them through named getters that each log a trace line and hand off to a shared lookup.
 * The jar is opened with try-with-resources, so it is closed on every exit path. Any exception
 * while opening or reading is logged and ends construction, leaving the table with whatever was
 * parsed so far. Nearly every string the class uses comes from the strings table, filled once at
 * class load by passing each literal through toXorChars and then decodeString. main builds an
 * instance, starts logging, logs each field and stops logging.
 */
package com.valtarex.lib.debug;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class VersionInfo {
	/**
	 * Maps each key read from the archive entry to its trimmed value. It is a raw Hashtable, so
	 * lookup casts each value back to String.
	 */
	private Hashtable entries;
	/**
	 * Slots are addressed by fixed index from the constructor, every getter and main, so
	 * reordering or removing an entry shifts the meaning of every index after it.
	 */
	private static final String[] strings = { decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")) };

	public VersionInfo(String jarPath) {
		boolean traceEnabled = Assert.traceEnabled;
		this.entries = new Hashtable();
		try (JarFile jarFile = new JarFile(jarPath)) {
			// getJarEntry returns null when the entry is absent, and getInputStream then throws,
			// so the catch below logs it and the table stays empty.
			JarEntry jarEntry = jarFile.getJarEntry(strings[33]);
			// The reader is not declared in the try header. Closing the JarFile also closes the
			// streams it handed out.
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(jarFile.getInputStream(jarEntry)));
			// each line holds a key and a value around a separator
			while (true) {
				String line = bufferedReader.readLine();
				if (line == null && !traceEnabled) {
					return;
				}
				int n = line.indexOf("");
				if (n == -1 && !traceEnabled) {
					continue;
				}
				// A later line with the same key replaces the earlier value. Trimming keeps
				// surrounding spaces out of both the key and the value.
				String key = line.substring(0, n).trim();
				String value = line.substring(n + 1).trim();
				this.entries.put(key, value);
				if (traceEnabled) {
					return;
				}
			}
		} catch (Exception jarException) {
			// Failure is not rethrown. Callers still get an object, and each of its lookups falls
			// back to the default value.
			Trace.logError(strings[34], jarException.getMessage());
			return;
		}
	}

	/**
	 * Shared by every getter and by main. A missing key yields strings[0] and an error log naming
	 * the key, so the result is never null.
	 */
	private String lookup(String key) {
		Trace.logInfo(strings[1], strings[4]);
		String value = (String) this.entries.get(key);
		if (value == null) {
			value = strings[0];
			Trace.logError(strings[3], strings[2] + key);
		}
		return value;
	}

	public String getCompanyName() {
		Trace.logInfo(strings[12], strings[13]);
		return lookup(strings[11]);
	}

	public String getArchiveName() {
		Trace.logInfo(strings[35], strings[36]);
		return lookup(strings[37]);
	}

	public String getPackage() {
		Trace.logInfo(strings[38], strings[39]);
		return lookup(strings[40]);
	}

	public String getFilename() {
		Trace.logInfo(strings[7], strings[5]);
		return lookup(strings[6]);
	}

	public String getVersion() {
		Trace.logInfo(strings[32], strings[30]);
		return lookup(strings[31]);
	}

	public String getDateBuilt() {
		Trace.logInfo(strings[9], strings[10]);
		return lookup(strings[8]);
	}

	public static void main(String[] args) {
		// The constructor, and any error it logs, runs before startLogging is called.
		VersionInfo info = new VersionInfo(strings[14]);
		Trace.startLogging(null);
		Trace.logInfo(strings[24], strings[21] + info.getCompanyName());
		Trace.logInfo(strings[25], strings[29] + info.getArchiveName());
		Trace.logInfo(strings[17], strings[20] + info.getPackage());
		Trace.logInfo(strings[16], strings[18] + info.getFilename());
		Trace.logInfo(strings[28], strings[27] + info.getVersion());
		// This field has no public getter, so main calls the private lookup with its key directly.
		Trace.logInfo(strings[26], strings[19] + info.lookup(strings[15]));
		Trace.logInfo(strings[23], strings[22] + info.getDateBuilt());
		Trace.stopLogging();
	}

	/**
	 * Leaves the characters unchanged unless s has exactly one character, which is XORed with
	 * xorChar. decodeString then modifies the same array in place.
	 */
	private static char[] toXorChars(String s) {
		int goodLen = 2;
		byte xorChar = 'e';
		char[] chars = s.toCharArray();
		// strings shorter than two characters get their first character flipped
		int len = chars.length;
		if (len == 1)
			chars[0] = (char) (chars[0] ^ xorChar);
		return chars;
	}

	/**
	 * The key value is chosen by index mod 5, so index 7 uses the case 2 value, as index 2 does.
	 * Interning lets equal results share one String instance.
	 */
	private static String decodeString(char[] chars) {
		char[] xorStringChars = chars;
		// XOR each character with a five-value repeating key
		for (int i = 0; i < xorStringChars.length; i++) {
			int xor;
			switch (i % 5) {
			case 0:
				xor = 46;
				break;
			case 1:
				xor = 117;
				break;
			case 2:
				xor = 118;
				break;
			case 3:
				xor = 52;
				break;
			default:
				xor = 101;
				break;
			}
			xorStringChars[i] = (char) (xorStringChars[i] ^ xor);
		}
		return new String(xorStringChars).intern();
	}
}
