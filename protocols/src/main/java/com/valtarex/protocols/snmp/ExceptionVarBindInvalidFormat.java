/*
 * An exception carrying an integer format code. getMessage writes two fixed parts, decoded at
 * class load, followed by the code in decimal.
 */
package com.valtarex.protocols.snmp;

@SuppressWarnings({"HardCodedStringLiteral", "RedundantComparison"})
	

public class ExceptionVarBindInvalidFormat extends Exception
{
	private int m_nFormat;

	public ExceptionVarBindInvalidFormat(int nFormat)
	{
		m_nFormat = nFormat;
	}

	private final static String[] messageParts = {decode(toXorChars("")), decode(toXorChars(""))};

	public String getMessage() 
	{
		StringBuffer message = new StringBuffer();
		// The parts are appended in array order. StringBuffer writes the int in decimal with a
		// sign, so a code of -2 ends the message with "-2".
		message.append(messageParts[0]);
		message.append(messageParts[1]);
		message.append(m_nFormat);
		return message.toString();
	}

	// Only a one-character input is changed here, with an extra XOR using decode's key for
	// positions 4, 9 and so on.
	private static char[] toXorChars(String plainText) {char[] chars = plainText.toCharArray(); if (chars.length == 1) {chars[0] ^= ((int)'\'');} return chars;}
	// XORs the characters in place with a five-value key
	private static String decode(char[] encryptedChars) {int foo = 0; int limit = encryptedChars.length; int mod = 0;for (; limit > foo; foo += 1){switch (foo % 5){case 0:{mod = 'l';break;}case 1:{mod = '\u007f';break;}case 2:{mod = 'O';break;}case 3:{mod = '4';break;}default:{mod = '\'';}}encryptedChars[foo] = (char)(((int)encryptedChars[foo]) ^ mod);}return (new String(encryptedChars)).intern();}
}
