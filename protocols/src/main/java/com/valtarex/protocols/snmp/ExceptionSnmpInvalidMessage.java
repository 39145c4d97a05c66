/*
 * An exception whose getMessage returns a single fixed text. The text is produced at class load by
 * toXorChars followed by decode, and no caller input affects it.
 */
package com.valtarex.protocols.snmp;

@SuppressWarnings({"HardCodedStringLiteral", "RedundantComparison"})
	

public class ExceptionSnmpInvalidMessage extends Exception
{		
	private final static String defaultMessage = decode(toXorChars(""));

	public String getMessage() {return defaultMessage;}
	// Inputs longer than one character are returned unchanged. A single character gets an extra
	// XOR with the value decode applies at positions 4, 9 and so on.
	private static char[] toXorChars(String plainText) {char[] chars = plainText.toCharArray(); if (chars.length == 1) {chars[0] ^= ((int)',');} return chars;}
	// XORs the characters in place with a five-value key
	private static String decode(char[] encryptedChars) {int foo = 0; int limit = encryptedChars.length; int mod = 0;for (; limit > foo; foo += 1){switch (foo % 5){case 0:{mod = '-';break;}case 1:{mod = 'C';break;}case 2:{mod = '^';break;}case 3:{mod = 'p';break;}default:{mod = ',';}}encryptedChars[foo] = (char)(((int)encryptedChars[foo]) ^ mod);}return (new String(encryptedChars)).intern();}

}
