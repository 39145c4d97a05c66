/*
 * A LinkedHashMap keyed by OID strings. Plain keys passed to get, put and remove are normalized by
 * formatOid, while keys ending in delimiters[3] are treated as patterns. A pattern get or remove
 * walks entries in insertion order, uses matchSuffix to pick keys that begin with the pattern's
 * parts, and returns a new MibMap from the remaining suffixes to their values. A pattern put
 * expects a Map and stores each entry under the pattern joined with that entry's key. When
 * AbstractMibAccess.abortFlag is set, the loops stop after their first step.
 */
package com.valtarex.protocols.snmp;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings({"HardCodedStringLiteral", "RedundantComparison", "unchecked"})

public class MibMap extends LinkedHashMap
{
	// These are decoded once at class load. Each method splits or tests keys with the entry at a
	// fixed index, so reordering this array changes how keys are parsed.
	private final static String[] delimiters = new String[]{
		decode(toXorChars("")),
		decode(toXorChars("")),
		decode(toXorChars("")),
		decode(toXorChars("")),
		decode(toXorChars("")),
		decode(toXorChars("")),
		decode(toXorChars("")),
		decode(toXorChars(""))
	};

	public Object get(Object key)
	{
		boolean abort = AbstractMibAccess.abortFlag;
		if (!isPattern((String)key))
			return super.get(formatOid((String) key, 0));
		String[] patternParts = ((String)key).split(delimiters[2]);
		MibMap result = new MibMap();

		// with the abort flag set only the first entry is looked at
		for (Iterator it = entrySet().iterator(); it.hasNext();)
		{
			Map.Entry entry = (Map.Entry) it.next();
			String matchedGroup = matchSuffix((String) entry.getKey(), patternParts);
			if (matchedGroup != null)
				result.put(matchedGroup, entry.getValue());
			if (abort)
				break;
		}
		return result;
	}

	public Object remove(Object key)
	{
		boolean abort = AbstractMibAccess.abortFlag;
		if (!isPattern((String)key))
			return super.remove(formatOid((String) key, 0));
		String[] patternParts = ((String)key).split(delimiters[7]);
		MibMap result = new MibMap();

		for (Iterator it = entrySet().iterator(); it.hasNext();)
		{
			Map.Entry entry = (Map.Entry) it.next();
			String matchedGroup = matchSuffix((String) entry.getKey(), patternParts);
			if (matchedGroup != null)
			{
				result.put(matchedGroup, entry.getValue());
				// Removing through the iterator keeps the ongoing entrySet walk valid. Calling
				// super.remove here would make the next it.next() throw
				// ConcurrentModificationException.
				it.remove();
			}
			if (abort)
				break;
		}
		return result;
	}

	public Object put(Object keyPattern, Object valuePattern)
	{
		boolean abort = AbstractMibAccess.abortFlag;
		if (!isPattern((String)keyPattern))
			return super.put(formatOid((String) keyPattern, 0), valuePattern);
		String[] keyParts = ((String)keyPattern).split(delimiters[1]);
		MibMap result = new MibMap();

		// When the key is a pattern, valuePattern must be a Map, or the cast throws
		// ClassCastException. Each entry's key is appended to the pattern, normalized, and stored
		// by a recursive put, and the result records whatever that inner put returned.
		for (Iterator it = ((Map) valuePattern).entrySet().iterator(); it.hasNext();)
		{
			Map.Entry entry = (Map.Entry) it.next();
			String formattedKey = formatOid((String) keyPattern + (String) entry.getKey(), 0);
			result.put(formattedKey, put(formattedKey, entry.getValue()));
			if (abort)
				break;
		}
		return result;
	}

	// returns the rest of the oid once all key parts have matched its start
	private String matchSuffix(String oid, String[] keyParts)
	{
		boolean abort = AbstractMibAccess.abortFlag;

		// Empty parts on either side, such as those from a leading delimiter, are skipped without
		// moving the other index. For example, OID parts 1,3,6,1 against key parts 1,3 end with
		// i=2 and j=2, so the suffix is formatted from part 2.
		String[] oidParts = oid.split(delimiters[0]);
		int i = 0;
		int j = 0;

		while (
				i < oidParts.length 
				&& j < keyParts.length)
		{
			if (oidParts[i].length() == 0)
			{
				i++;
				if (!abort)
					continue;
			}
			if (keyParts[j].length() == 0)
			{
				j++;
				if (!abort)
					continue;
			}
			if (!oidParts[i].equals(keyParts[j]))
				return null;
			i++;
			j++;
			if (abort)
				return null;
		}
		// An OID whose parts are all used up by the pattern gives null rather than an empty
		// suffix, so an exact match is not included.
		if (i != oidParts.length && j == keyParts.length)
			return formatOid(oid, i);
		return null;
	}

	private boolean isPattern(String key)
	{
		return key.endsWith(delimiters[3]);
	}

	private String formatOid(String key, int startFrom)
	{
		boolean abort = AbstractMibAccess.abortFlag;

		String[] keyParts = key.split(delimiters[4]);
		StringBuffer formattedOid = new StringBuffer();
		// endOid moves back over trailing parts that match the regex delimiters[6], marking where
		// a trailing index starts. If parts a,b,c end with two matches, endOid is 1 and the output
		// is "a[b.c]". If none match, delimiters[5] is appended instead of a closing bracket.
		int endOid = keyParts.length;
		while ( 
				endOid > startFrom 
				&& keyParts[endOid - 1].matches(delimiters[6]))
		{
			endOid--;
			if (abort)
				break;
		}
		for (int i = startFrom; i < keyParts.length; i++)
		{
			// Skipping empty parts makes doubled or leading delimiters collapse in the normalized
			// key.
			if (keyParts[i].length() == 0 && !abort)
				continue;
			// the trailing index part opens a bracket instead of a dot
			if (endOid == i)
				formattedOid.append('[');
			// The checks on the start index and the buffer length keep a dot from coming before
			// the first appended part.
			if ((endOid != i || abort) && i > startFrom && formattedOid.length() > 0)
				formattedOid.append('.');
			formattedOid.append(keyParts[i]);
			if (abort)
				break;
		}
		if (endOid < keyParts.length)
			formattedOid.append(']');
		if (endOid == keyParts.length)
			formattedOid.append(delimiters[5]);
		return formattedOid.toString();
	}
	private static char[] toXorChars(String plainText) {char[] chars = plainText.toCharArray(); if (chars.length == 1) {chars[0] ^= ((int)']');} return chars;}
	// XORs the characters in place with a five-value key
	private static String decode(char[] encryptedChars) {int foo = 0; int limit = encryptedChars.length; int mod = 0;for (; limit > foo; foo += 1){switch (foo % 5){case 0:{mod = '\u0012';break;}case 1:{mod = 'h';break;}case 2:{mod = '{';break;}case 3:{mod = 'Z';break;}default:{mod = ']';}}encryptedChars[foo] = (char)(((int)encryptedChars[foo]) ^ mod);}return (new String(encryptedChars)).intern();}




}
