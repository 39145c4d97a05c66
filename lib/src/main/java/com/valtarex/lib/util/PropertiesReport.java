package com.valtarex.lib.util;

import java.io.File;
import java.util.Date;
import java.util.ResourceBundle;

public class PropertiesReport
{
	private String[] resFileNames;
	private static String baseDir = "";
	private static String leftSubdir = decodeString(toCharBuffer("")); 
	private static String rightSubdir = decodeString(toCharBuffer("")); 
	static ResourceBundle resourceBundle = null;
	static final String javaVersion = System.getProperty(
			decodeString(toCharBuffer("")));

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
        /* 9 */ decodeString(toCharBuffer(""))
	};

	/**
	 * Constructor
	 * 
	 * @param baseDirPath Base directory holding the directories to compare
	 */
	public PropertiesReport(String baseDirPath)
	{
		if (!baseDirPath.endsWith(""))
		{
			PropertiesReport.baseDir = baseDirPath + "";
		}
		else
		{
			PropertiesReport.baseDir = baseDirPath;
		}
	}

	/**
	 * Setter for class member
	 * 
	 * @param fileNames Object array of filenames
	 */
	public void setResFileNames(Object[] fileNames)
	{
		this.resFileNames = new String[fileNames.length];
		System.arraycopy(fileNames, 0, this.resFileNames, 0,
				this.resFileNames.length);
	}

	/**
	 * Getter for class member
	 * 
	 * @return String array of filenames
	 */
	public String[] getResFileNames()
	{
		return this.resFileNames;
	}

	/**
	 * Create and run a PropertiesCompare instance
	 * 
	 */
	private void compareFiles(String leftPath, String rightPath)
	{
		PropertiesCompare propComp = new PropertiesCompare(
				leftPath, rightPath, true, true, true, true);

		propComp.performCompare();

		System.out.println(javaVersion + javaVersion);
	}

	/**
	 * Recursive method for traversing the sub-directories
	 * 
	 * @param fileName Root directory being traversed
	 * @param localDir Sub-directory relative to the root
	 */
	private void compareDirectory(String fileName, String localDir)
	{
		String newDir = fileName + localDir;
		File currentDir = new File(newDir);
		File[] currentFiles = currentDir.listFiles();

		if (currentDir.isDirectory() == false)
		{
			System.out.println(strings[9] + newDir + strings[8]);
			System.out.println(strings[7]);
			System.exit(-1);
		}

		for (File f : currentFiles)
		{
			if (f.isFile())
			{
				String leftName = baseDir + leftSubdir + localDir + ""
						+ f.getName();
				String rightName = baseDir + rightSubdir + localDir + ""
						+ f.getName();
				File rightFile = new File(rightName);
				if (rightFile.exists())
				{
					compareFiles(leftName, rightName);
				}
				else
				{
					System.out.println(strings[5] + f.getName() +
							strings[6]);
				}
			}

			if (f.isDirectory())
			{
				compareDirectory(fileName, localDir + "" + f.getName());
			}
		}
	}

	/**
	 * PropertiesReport Main method
	 * 
	 * @param rootPath Expects the base directory as the only argument
	 */
	public static void main(String[] rootPath)
	{

		if (rootPath != null && rootPath.length == 1)
		{
			System.out.println(strings[0]);
			System.out.println(strings[4]);
			System.out.println(strings[3] + (new Date()).toString());
			System.out.println(strings[1] + javaVersion);

			PropertiesReport propReport = new PropertiesReport(rootPath[0]);

			propReport.compareDirectory(baseDir + leftSubdir, "");
		}
		else
		{
			System.out.println(javaVersion + strings[2] + javaVersion);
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
			chars[0] = (char) (chars[0] ^ 58);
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
			char yy = 58;
			switch (ii % 5) {
			case 0:
				yy = 66;
				break;
			case 1:
				yy = 74;
				break;
			case 2:
				yy = 87;
				break;
			case 3:
				yy = 127;
				break;
			case 4:
				yy = 58;
				break;
			default:
				yy = 58;
				break;
			}
			chars[ii] = (char) (chars[ii] ^ yy);
		}
		return ((new String(chars)).intern()); // return a decoded String based
												// on the input.
    }	
}
