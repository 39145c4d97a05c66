/*
 * Keeps a combo box list of unique, trimmed, non-empty strings that can be loaded from and saved
 * to a text file with one entry per line. Every add and insert path, including file loading, goes
 * through insertString, which drops blanks, resolves duplicates and enforces the optional size
 * cap. read replaces the whole list with the file's contents, and write overwrites the file with
 * the current list. Public mutators are synchronized on the model, so file I/O and edits do not
 * interleave.
 */
package com.valtarex.lib.util;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.DefaultComboBoxModel;

public class DefaultComboBoxModelStringStore extends DefaultComboBoxModel
{
	/**
	 * Upper bound on entries; zero or negative means unlimited.
	 */
	private int		m_nMaxStrings	= 0;
	private File	m_File		= null;
	
	/**
	 * Log texts for the read and write error paths: read uses indexes 0 to 2 and write uses 3 to
	 * 5.
	 */
	private static final String[] messages = new String[] { decodeXor(toCharArrayXor("")), decodeXor(toCharArrayXor("")), decodeXor(toCharArrayXor("")), decodeXor(toCharArrayXor("")), decodeXor(toCharArrayXor("")), decodeXor(toCharArrayXor("")) };
	
	public DefaultComboBoxModelStringStore(String sFilename, boolean bReadFromFile) throws ExceptionInvalidArgument, IOException
	{
		this(sFilename, bReadFromFile, 0);
	}
	
	public DefaultComboBoxModelStringStore(String sFilename, boolean bReadFromFile, int nMaxStrings) throws ExceptionInvalidArgument, IOException
	{
		super();
		
		if (sFilename == null)
			throw new ExceptionInvalidArgument();
		
		String sFN = sFilename.trim();
		
		// A blank name after trimming is rejected just like null, so m_File always refers to a
		// non-empty path.
		if (sFN.equals(""))
			throw new ExceptionInvalidArgument();
		
		m_nMaxStrings = nMaxStrings;
		
		m_File = new File(sFN);
		if (bReadFromFile)
			read();
	}
	
	/**
	 * Clears the list before reading, so a missing file (FileNotFoundException is swallowed)
	 * yields an empty list and a return of 0. Lines are trimmed and appended through insertString,
	 * so repeated lines keep their first position and lines past the cap are ignored.
	 */
	public synchronized int read() throws IOException
	{
		FileReader reader = null;
		BufferedReader bufReader = null;
		String sData;
		
		removeAllElements();
		
		try
		{
			String sTemp = "";
			reader = new FileReader(m_File);
			bufReader = new BufferedReader(reader);
			
			while ((sTemp = bufReader.readLine()) != null)
			{
				sData = sTemp.trim();
				if (sData.equals("") == false)
				{
					insertString(sData, -1);
				}
			}
		}
		catch (FileNotFoundException ex)
		{}
		catch (IOException ex)
		{
			Trace.logError(messages[1], messages[2] + m_File.getName() + messages[0]);

			if (bufReader != null)
			{
				bufReader.close();
				bufReader = null;
			}

			if (reader != null)
			{
				reader.close();
				reader = null;
			}

			throw ex;
		}
		finally
		{
			if (bufReader != null)
			{
				bufReader.close();
				bufReader = null;
			}

			if (reader != null)
			{
				reader.close();
				reader = null;
			}
		}
		
		return getSize();
	}
	
	/**
	 * Truncates and rewrites the file, writing each element's toString followed by a platform line
	 * separator, in list order.
	 */
	public synchronized void write() throws IOException
	{
		FileWriter writer = null;
		BufferedWriter bufWriter = null;
		
		try
		{
			writer = new FileWriter(m_File);
			bufWriter = new BufferedWriter(writer);
			
			for (int iIndex = 0; iIndex < getSize(); iIndex++)
			{
				bufWriter.write((getElementAt(iIndex)).toString());
				bufWriter.newLine();
			}
		}
		catch (IOException ex)
		{
			Trace.logError(messages[3], messages[5] + m_File.getName() + messages[4]);

			if (bufWriter != null)
			{
				bufWriter.close();
				bufWriter = null;
			}

			if (writer != null)
			{
				writer.close();
				writer = null;
			}

			throw ex;
		}
		finally
		{
			if (bufWriter != null)
			{
				bufWriter.close();
				bufWriter = null;
			}

			if (writer != null)
			{
				writer.close();
				writer = null;
			}
		}
	}
	
	@Override
	public synchronized void addElement(Object obj)
	{
		if (obj == null)
			return;
		
		insertString(obj.toString(), -1);
	}

	@Override
	public synchronized void insertElementAt(Object obj, int iIndex)
	{
		if (obj == null)
			return;
		
		insertString(obj.toString(), iIndex);
	}

	/**
	 * Matches by text, so any object whose toString equals a stored string removes that entry.
	 */
	@Override
	public synchronized void removeElement(Object obj)
	{
		if (obj == null)
			return;
		
		int nIndex = findIndex(obj.toString());
		
		if (nIndex >= 0)
			removeElementAt(nIndex);
	}

	/**
	 * The cast holds because elements enter only through insertString, which stores Strings.
	 */
	private synchronized int findIndex(String sObj)
	{
		for (int iIndex = 0; iIndex < getSize(); iIndex++)
		{
			if (sObj.equals((String)getElementAt(iIndex)))
				return iIndex;
		}
		
		return -1;
	}
	
	/**
	 * Returns false only for null or blank input. Appending (-1) an existing string keeps it where
	 * it is. Moving an existing string to an index happens only when its current index is at or
	 * after the target; with [a,b,c], inserting c at 0 yields [c,a,b], while inserting a at 2
	 * leaves the list unchanged.
	 */
	private synchronized boolean insertString(String sData, int iIndex)
	{
		if (sData == null)
			return false;
		
		String sTemp = sData.trim();
		
		if (sTemp.equals(""))
			return false;

		int iFoundIndex = findIndex(sTemp);
		
		if (iFoundIndex >= 0)
		{
			if (iIndex < 0)
				return true;
			
			if (iFoundIndex < iIndex)
				return true;

			removeElementAt(iFoundIndex);
		}
		
		// When the list is at the cap, an append is dropped, but an indexed insert first removes
		// the entry at position cap-1 to make room.
		if ((m_nMaxStrings > 0) && (getSize() >= m_nMaxStrings))
		{
			if (iIndex < 0)
				return true;
			
			removeElementAt(m_nMaxStrings - 1);
		}
		
		if (iIndex < 0)
		{
			super.addElement(sTemp);
			return true;
		}
		
		super.insertElementAt(sTemp, iIndex);
		return true;
	}

	@Override
	public synchronized String toString()
	{
		// The result is the file's name followed by the superclass description.
		return m_File.getName() + "" + super.toString();
	}
	
	private static char[] toCharArrayXor(String s)
	{
		char[] chars = s.toCharArray();
		if (chars.length == 1)
			chars[0] ^= 0x66;
		return chars;
	}
	
	/**
	 * XORs each char in place with one of five fixed keys, chosen by its position modulo 5, and
	 * returns the interned result.
	 */
	private static String decodeXor(char[] chars)
	{
		int here = 0;
		int length = chars.length;
		while (length > here)
		{
			switch(here % 5)
			{
				case 0:	chars[here] ^= 23; break;
				case 1:	chars[here] ^= 34; break;
				case 2:	chars[here] ^= 39; break;
				case 3:	chars[here] ^= 61; break;
				default:	chars[here] ^= 102; break;
			}
			
			here++;
		}
		
		return new String(chars).intern();
	}
}
