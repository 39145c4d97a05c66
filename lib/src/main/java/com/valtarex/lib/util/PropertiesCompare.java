package com.valtarex.lib.util;

import com.valtarex.lib.debug.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;

public class PropertiesCompare
{
	// Display the values for missing or different entries
	private boolean showValues = true;

	// Display when Properties instance1 has entries not found in 2
	private boolean reportOnlyInLeft = true;

	// Display when Properties instance2 has entries not found in 1
	private boolean reportOnlyInRight = true;

	// Display when an entry has different values in the two Properties
	private boolean reportDifferences = true;

	// Path string to the first file to be compared (the left)
	private String leftPath;

	// Path string to the other file to be compared (the right)
	private String rightPath;

	// Cumulative count for the number of differences found
	private int differenceCount = 0;

	private static final String[] strings = {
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
        /* 22 */ decodeString(toCharBuffer("")),
        /* 23 */ decodeString(toCharBuffer("")),
        /* 24 */ decodeString(toCharBuffer("")),
        /* 25 */ decodeString(toCharBuffer("")),
        /* 26 */ decodeString(toCharBuffer("")),
        /* 27 */ decodeString(toCharBuffer("")),
        /* 28 */ decodeString(toCharBuffer("")),
        /* 29 */ decodeString(toCharBuffer("")),
        /* 30 */ decodeString(toCharBuffer("")),
        /* 31 */ decodeString(toCharBuffer("")),
        /* 32 */ decodeString(toCharBuffer("")),
        /* 33 */ decodeString(toCharBuffer(""))
	};
	
	/**
	 * Constructor using default settings
	 */
	public PropertiesCompare()
	{
		this(strings[11], strings[10], true, true, true, true);
	}

	/**
	 * Constructor
	 * 
	 * @param leftPath Path to the left file (for compare)
	 * @param rightPath Path to the right file (for compare)
	 * @param showValues Display the values for missing or different entries
	 * @param reportOnlyInLeft Display when Properties instance1 has entries not
	 *            found in 2
	 * @param reportOnlyInRight Display when Properties instance2 has entries not
	 *            found in 1
	 * @param reportDifferences Display when an entry has different values in the
	 *            two Properties
	 */
	public PropertiesCompare(
		String leftPath,
		String rightPath,
		boolean showValues,
		boolean reportOnlyInLeft,
		boolean reportOnlyInRight,
		boolean reportDifferences)
	{
		this.leftPath = leftPath;
		this.rightPath = rightPath;
		this.showValues = showValues;
		this.reportOnlyInLeft = reportOnlyInLeft;
		this.reportOnlyInRight = reportOnlyInRight;
		this.reportDifferences = reportDifferences;
	}

	/**
	 * This is the main function for this class
	 */
	public void performCompare()
	{
		Properties leftProperties = null;
		Properties rightProperties = null;

		printSettings();

		try
		{
			File leftFile = new File(leftPath);
			try (FileInputStream leftFIS = new FileInputStream(leftFile))
			{
				leftProperties = new Properties();
				leftProperties.load(leftFIS);
			}
		}
		catch (Exception ex)
		{
			Trace.logError(strings[30], strings[33]+ leftPath);
			leftProperties = null;
		}

		try
		{
			File rightFile = new File(rightPath);
			try (FileInputStream rightFIS = new FileInputStream(rightFile))
			{
				rightProperties = new Properties();
				rightProperties.load(rightFIS);
			}
		}
		catch (Exception ex)
		{
			Trace.logError(strings[32], strings[29] + rightPath);
			rightProperties = null;
		}

		if (checkLoaded(leftProperties, rightProperties) == true)
		{
			compareLeftKeys(leftProperties, rightProperties);
			compareRightKeys(leftProperties, rightProperties);
			
			if (differenceCount > 0)
			{
				System.out.println(strings[31] + differenceCount);
			}
			else
			{
				System.out.println(strings[28]);
			}
		}
	}

	/**
	 * Output the current settings
	 */
	private void printSettings()
	{
		System.out.println(strings[19]);
		System.out.println(strings[25]);
		System.out.println(strings[26] + leftPath);
		System.out.println(strings[20] + rightPath);
		System.out.println(strings[27] + String.valueOf(showValues));
		System.out.println(strings[23] + String.valueOf(reportOnlyInLeft));
		System.out.println(strings[24] + String.valueOf(reportOnlyInRight));
		System.out.println(strings[21] + String.valueOf(reportDifferences));
		System.out.println(strings[22]);
	}

	/**
	 * Check whether either of the properties is null
	 * 
	 * This may occur due to a failure to read or parse an invalid file
	 * 
	 * @param leftProperties Properties instance
	 * @param rightProperties Properties instance
	 * @return boolean True when both are not null
	 */
	private boolean checkLoaded(
		Properties leftProperties,
		Properties rightProperties)
	{
		System.out.println(" ");

		if (leftProperties != null)
		{
			System.out.println(strings[18] + leftProperties.size());
		}

		if (rightProperties != null)
		{
			System.out.println(strings[15] + rightProperties.size());
		}

		if (leftProperties != null && rightProperties == null)
		{
			System.out.println(strings[16]);
		}

		if (leftProperties == null && rightProperties != null)
		{
			System.out.println(strings[17]);
		}

		if (leftProperties == null && rightProperties == null)
		{
			System.out.println(strings[14]);
		}

		if (leftProperties == null || rightProperties == null)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Compare the keys that exist in the left Properties
	 * 
	 * @param leftProperties Properties instance
	 * @param rightProperties Properties instance
	 */
	private void compareLeftKeys(
		Properties leftProperties,
		Properties rightProperties)
	{
		String leftKey;
		String leftValue;
		String rightValue;
		Enumeration left = leftProperties.keys();

		while (left.hasMoreElements())
		{
			leftKey = (String) left.nextElement();

			leftValue = (String) leftProperties.get(leftKey);
			if (leftValue == null)
			{
				System.out.println(leftKey + strings[13]);
				break;
			}
			rightValue = (String) rightProperties.get(leftKey);

			compareEntry(leftKey, leftValue, rightValue);
		}
	}

	/**
	 * Compare the keys that exist in the right Properties if they are not
	 * already compared
	 * 
	 * @param leftProperties Properties instance
	 * @param rightProperties Properties instance
	 */
	private void compareRightKeys(
		Properties leftProperties,
		Properties rightProperties)
	{
		String rightKey;
		String leftValue;
		String rightValue;
		Enumeration right = rightProperties.keys();

		while (right.hasMoreElements())
		{
			rightKey = (String) right.nextElement();

			rightValue = (String) rightProperties.get(rightKey);
			if (rightValue == null)
			{
				System.out.println(rightKey + strings[12]);
				break;
			}
			leftValue = (String) leftProperties.get(rightKey);

			if (leftValue != null) { // The key was already compared
				continue;
			}

			compareEntry(rightKey, leftValue, rightValue);
		}
	}

	/**
	 * Display an entry from one of the properties, if it matches a user filter
	 * 
	 * @param key String
	 * @param leftValue String value for the left properties (or null)
	 * @param rightValue String value for the right properties (or null)
	 */
	private void compareEntry(String key, String leftValue, String rightValue)
	{
		if (leftValue != null)
		{
			leftValue = leftValue.replaceAll("\n", strings[1]);
		}
		if (rightValue != null)
		{
			rightValue = rightValue.replaceAll("\n", strings[6]);
		}

		if (leftValue == null)
		{
			differenceCount++;
			if (reportOnlyInRight == true)
			{
				if (showValues == true)
				{
					System.out.println(strings[2] + key + "" + rightValue);
				}
				else
				{
					System.out.println(strings[9] + key);
				}
			}
			return;
		}

		if (rightValue == null)
		{
			differenceCount++;
			if (reportOnlyInLeft == true)
			{
				if (showValues == true)
				{
					System.out.println(strings[7] + key + "" + leftValue);
				}
				else
				{
					System.out.println(strings[8] + key);
				}
			}
			return;
		}

		if (leftValue.equals(rightValue) == false)
		{
			differenceCount++;
			if (reportDifferences == true)
			{
				if (showValues == true)
				{
					System.out.println(strings[3] + key);
					System.out.println(strings[0] + leftValue + "");
					System.out.println(strings[5] + rightValue + "");
				}
				else
				{
					System.out.println(strings[4] + key);
				}
			}
		}
	}

	public static void main(String[] args)
	{
		PropertiesCompare propComp = null;
		
		if (args != null && args.length == 6)
		{
			propComp = new PropertiesCompare(args[0], args[1],
					Boolean.valueOf(args[2]).booleanValue(),
					Boolean.valueOf(args[3]).booleanValue(),
					Boolean.valueOf(args[4]).booleanValue(),
					Boolean.valueOf(args[5]).booleanValue());
		}
		else if (args != null && args.length == 3)
		{
			propComp = new PropertiesCompare(args[0], args[1],
					Boolean.valueOf(args[2]).booleanValue(), true, true, true);
		}
		else if (args != null && args.length == 2)
		{
			propComp = new PropertiesCompare(args[0], args[1],
					true, true, true, true);
		}
		else if (args != null && args.length > 0)
		{
			return;
		}
		else
		{
			propComp = new PropertiesCompare();
		}

		propComp.performCompare();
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
			chars[0] = (char) (chars[0] ^ 3);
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
			char yy = 3;
			switch (ii % 5) {
			case 0:
				yy = 15;
				break;
			case 1:
				yy = 27;
				break;
			case 2:
				yy = 49;
				break;
			case 3:
				yy = 102;
				break;
			case 4:
				yy = 3;
				break;
			default:
				yy = 3;
				break;
			}
			chars[ii] = (char) (chars[ii] ^ yy);
		}
		return ((new String(chars)).intern()); // return a decoded String based
												// on the input.
    }

}
