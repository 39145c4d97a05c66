/*
 * An exception for a bad index. It carries either a message supplied by the caller or, through the
 * no-argument constructor, a fixed text decoded at class load.
 */
package com.valtarex.protocols.snmp;

@SuppressWarnings({"HardCodedStringLiteral", "RedundantComparison"})
	
public class ExceptionInvalidIndex extends Exception
{
	public ExceptionInvalidIndex(String message)
	{
		super(message);
	}
	
    // Static initialization finishes before any instance is built, so the no-argument constructor
    // always passes the decoded value to super.
    private final static String defaultMessage = decode(toXorChars(""));
	public ExceptionInvalidIndex()
	{
		super(ExceptionInvalidIndex.defaultMessage);
	}

	// Only a one-character input is changed here, XORed once more with the value decode uses for
	// positions 4, 9 and so on.
	private static char[] toXorChars(String plainText) {char[] chars = plainText.toCharArray(); if (chars.length == 1) {chars[0] ^= ((int)'`');} return chars;}
	// XORs the characters in place with a five-value key
	private static String decode(char[] encryptedChars) {int foo = 0; int limit = encryptedChars.length; int mod = 0;for (; limit > foo; foo += 1){switch (foo % 5){case 0:{mod = 'r';break;}case 1:{mod = ' ';break;}case 2:{mod = ' ';break;}case 3:{mod = 'a';break;}default:{mod = '`';}}encryptedChars[foo] = (char)(((int)encryptedChars[foo]) ^ mod);}return (new String(encryptedChars)).intern();}
}
