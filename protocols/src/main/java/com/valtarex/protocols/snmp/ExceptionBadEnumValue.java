/*
 * An exception that reports a rejected enumeration value. The constructor stores the value, and
 * getMessage appends it after two fixed text parts that are decoded once when the class loads.
 */
package com.valtarex.protocols.snmp;

@SuppressWarnings({"HardCodedStringLiteral", "RedundantComparison"})
	

public class ExceptionBadEnumValue extends Exception
{
	String m_szEnumValue;

	public ExceptionBadEnumValue(String szEnumValue)
	{
		m_szEnumValue = szEnumValue;
	}

	// The parts are decoded in declaration order during static initialization, and getMessage
	// joins index 0 and then index 1.
	private final static String[] messageParts = {
		decode(toXorChars("")),
		decode(toXorChars(""))
	};

	public String getMessage() 
	{
		// StringBuffer appends a null value as the text "null", so getMessage still works if the
		// constructor was given null.
		StringBuffer message = new StringBuffer();
		message.append(messageParts[0]);
		message.append(messageParts[1]);
		message.append(m_szEnumValue);
		return message.toString();
	}
	// Only a one-character input is changed here, with an extra XOR using decode's key value for
	// positions 4, 9 and so on.
	private static char[] toXorChars(String plainText) {char[] chars = plainText.toCharArray(); if (chars.length == 1) {chars[0] ^= ((int)'2');} return chars;}
	// XORs the characters in place with a five-value key
	private static String decode(char[] encryptedChars) {int foo = 0; int limit = encryptedChars.length; int mod = 0;for (; limit > foo; foo += 1){switch (foo % 5){case 0:{mod = '>';break;}case 1:{mod = 25;break;}case 2:{mod = 30;break;}case 3:{mod = 22;break;}default:{mod = '2';}}encryptedChars[foo] = (char)(((int)encryptedChars[foo]) ^ mod);}return (new String(encryptedChars)).intern();}
}
