package com.valtarex.lib.util;

/**
 * Class OS is used to determine the Operating System that the current
 * JVM is running on.
 */
public class OS
{
	public static final String WINDOWS;
	public static final String LINUX;
	public static final String SOLARIS;
	public static final String MACINTOSH;
	public static final String UNKNOWN;

	protected static String m_szOsName = null;
	protected static String m_szOsId = null;

	private static final String strings[] = {
        /* 0 */ decodeString(toCharBuffer("")),
        /* 1 */ decodeString(toCharBuffer("")),
        /* 2 */ decodeString(toCharBuffer("")),
        /* 3 */ decodeString(toCharBuffer("")),
        /* 4 */ decodeString(toCharBuffer("")),
        /* 5 */ decodeString(toCharBuffer("")),
        /* 6 */ decodeString(toCharBuffer("")),
        /* 7 */ decodeString(toCharBuffer("")),
        /* 8 */ decodeString(toCharBuffer("")),
        /* 9 */ decodeString(toCharBuffer("")),
        /* 10 */ decodeString(toCharBuffer("")),
        /* 11 */ decodeString(toCharBuffer("")),
        /* 12 */ decodeString(toCharBuffer("")),
        /* 13 */ decodeString(toCharBuffer("")),
        /* 14 */ decodeString(toCharBuffer("")),
        /* 15 */ decodeString(toCharBuffer("")),
        /* 16 */ decodeString(toCharBuffer("")),
        /* 17 */ decodeString(toCharBuffer("")),
        /* 18 */ decodeString(toCharBuffer("")),
        /* 19 */ decodeString(toCharBuffer("")),
        /* 20 */ decodeString(toCharBuffer("")),
        /* 21 */ decodeString(toCharBuffer("")),
		};

	static
	{
		UNKNOWN = decodeString(toCharBuffer(""));
		LINUX = decodeString(toCharBuffer(""));
		MACINTOSH = decodeString(toCharBuffer(""));
		SOLARIS = decodeString(toCharBuffer(""));
		WINDOWS = decodeString(toCharBuffer(""));
	}

	public static Object getOsId()
	{
		if (m_szOsId == null)
		{ 
			final String osName = System.getProperty(strings[21]).toLowerCase();
	  
			if (osName.indexOf(strings[13]) != -1)
				m_szOsId = strings[14];
			else if (osName.indexOf(strings[19]) != -1)
				m_szOsId = strings[16];
			else if (osName.indexOf(strings[18]) != -1)
				m_szOsId = strings[12];
			else if (osName.indexOf(strings[15]) != -1)
				m_szOsId = strings[17];
			else if (osName.indexOf(strings[11]) != -1)
				m_szOsId = strings[20];
		}
		return m_szOsId;
	}

	public static Object getOsName()
	{
		if (m_szOsName == null)
		{
			String osName = System.getProperty(strings[3]);
			
			if (osName.equalsIgnoreCase(strings[5]))
				m_szOsName = strings[8];
			else if (osName.equalsIgnoreCase(strings[9]))
				m_szOsName = strings[7];
			else if (osName.equalsIgnoreCase(strings[4]))
				m_szOsName = strings[6];

		}
		return m_szOsName;
	}

	public static boolean isWindows()
	{
		try
		{
			return getOsId().equals(strings[0]);
		}
		catch (NullPointerException e)
		{
			return false;
		}
	}

	public static boolean isSolaris()
	{
		try
		{
			return getOsId().equals(strings[10]);
		}
		catch (NullPointerException e)
		{
			return false;
		}
	}

	public static boolean isLinux()
	{
		try
		{
			return getOsId().equals(strings[1]);
		}
		catch (NullPointerException e)
		{
			return false;
		}
	}

	public static boolean isMacIntosh()
	{
		try
		{
			return getOsId().equals(strings[2]);
		}
		catch (NullPointerException e)
		{
			return false;
		}
	}

    /**
     * Converts an encoded String to a character buffer, altering the first
     * character when the input is shorter than two characters.
     * 
     * @param text Encoded input String
     * @return The character array to be decoded by decodeString
     */
    private static char[] toCharBuffer(String text) {
		char[] chars = text.toCharArray();
		if ((chars.length) == 1) {
			chars[0] = (char) (chars[0] ^ 7);
		}
		return chars; // return char array based on the input.
    }

    /**
     * Decodes a character buffer produced by toCharBuffer into the
     * interned String.
     * 
     * @param chars The character array to decode in place
     * @return The decoded String
     */
    private static String decodeString(char[] chars) {
		for (int ii = 0; ii < chars.length; ii++) {
			char yy = 7;
			switch (ii % 5) {
			case 0:
				yy = 123;
				break;
			case 1:
				yy = 1;
				break;
			case 2:
				yy = 63;
				break;
			case 3:
				yy = 124;
				break;
			case 4:
				yy = 7;
				break;
			default:
				yy = 7;
				break;
			}
			chars[ii] = (char) (chars[ii] ^ yy);
		}
		return ((new String(chars)).intern()); // return a decoded String based
												// on the input.
    }
}
