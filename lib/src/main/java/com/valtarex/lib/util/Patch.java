package com.valtarex.lib.util;

import com.valtarex.lib.debug.Trace;

import javax.swing.JDialog;

public class Patch
{
	private static final String[] strings = {
        /* 0 */ decodeString(toCharBuffer("")),
        /* 1 */ decodeString(toCharBuffer("")),
		};
                                            
	public void fixNonResizableDlg(JDialog dlg)
	{
		try
		{			
			boolean savedState = dlg.isResizable();
			dlg.setResizable(true);
			dlg.pack();
			dlg.setResizable(savedState);
		}
		catch (Exception ex)
		{
			Trace.logInfo(strings[1], strings[0]);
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
			chars[0] = (char) (chars[0] ^ 31);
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
			char yy = 31;
			switch (ii % 5) {
			case 0:
				yy = 25;
				break;
			case 1:
				yy = 6;
				break;
			case 2:
				yy = 101;
				break;
			case 3:
				yy = 124;
				break;
			case 4:
				yy = 31;
				break;
			default:
				yy = 31;
				break;
			}
			chars[ii] = (char) (chars[ii] ^ yy);
		}
		return ((new String(chars)).intern()); // return a decoded String based
												// on the input.
    }
}
