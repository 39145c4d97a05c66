package com.valtarex.protocols.snmp;

@SuppressWarnings({"HardCodedStringLiteral", "RedundantComparison"})
	


public class ExceptionVarBindInvalidSyntax extends Exception
{
	private int m_nInvalidSyntax;

	public ExceptionVarBindInvalidSyntax(int nInvalidSyntax)
	{
		m_nInvalidSyntax = nInvalidSyntax;
	}

	private final static String[] messageParts = new String[]{
		decode(toXorChars("")),
		decode(toXorChars(""))	
	};	
	

	public String getMessage() 
	{
		StringBuffer message = new StringBuffer();
		message.append(messageParts[0]);
		message.append(messageParts[1]);
		message.append(m_nInvalidSyntax);
		return message.toString();
	}

	private static char[] toXorChars(String plainText) {char[] chars = plainText.toCharArray(); if (chars.length == 1) {chars[0] ^= ((int)'@');} return chars;}
	// XORs the characters in place with a five-value key
	private static String decode(char[] encryptedChars) {int foo = 0; int limit = encryptedChars.length; int mod = 0;for (; limit > foo; foo += 1){switch (foo % 5){case 0:{mod = '\u0004';break;}case 1:{mod = '\u0003';break;}case 2:{mod = 'm';break;}case 3:{mod = '\f';break;}default:{mod = '@';}}encryptedChars[foo] = (char)(((int)encryptedChars[foo]) ^ mod);}return (new String(encryptedChars)).intern();}
}
