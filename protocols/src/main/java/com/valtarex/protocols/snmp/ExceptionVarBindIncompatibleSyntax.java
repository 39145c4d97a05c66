/*
 * An exception carrying an integer syntax code. getMessage writes two fixed parts, decoded at
 * class load, followed by the code in decimal.
 */
package com.valtarex.protocols.snmp;

@SuppressWarnings({"HardCodedStringLiteral", "RedundantComparison"})
	

public class ExceptionVarBindIncompatibleSyntax extends Exception
{
	private int m_nSyntax;

	public ExceptionVarBindIncompatibleSyntax(int nSyntax)
	{
		m_nSyntax = nSyntax;
	}

	private final static String[] messageParts = {decode(toXorChars("")), decode(toXorChars(""))};

	public String getMessage() 
	{
		StringBuffer message = new StringBuffer();
		// The parts are appended in reverse array order, index 1 and then index 0. The int code is
		// then written as decimal text, so a code of 4 ends the message with "4".
		message.append(messageParts[1]);
		message.append(messageParts[0]);
		message.append(m_nSyntax);
		return message.toString();
	}
	// Only a one-character input is changed here, with an extra XOR using decode's key for
	// positions 4, 9 and so on.
	private static char[] toXorChars(String plainText) {char[] chars = plainText.toCharArray(); if (chars.length == 1) {chars[0] ^= ((int)'1');} return chars;}
	// XORs the characters in place with a five-value key
	private static String decode(char[] encryptedChars) {int foo = 0; int limit = encryptedChars.length; int mod = 0;for (; limit > foo; foo += 1){switch (foo % 5){case 0:{mod = 'K';break;}case 1:{mod = 'e';break;}case 2:{mod = '#';break;}case 3:{mod = '?';break;}default:{mod = '1';}}encryptedChars[foo] = (char)(((int)encryptedChars[foo]) ^ mod);}return (new String(encryptedChars)).intern();}
}
