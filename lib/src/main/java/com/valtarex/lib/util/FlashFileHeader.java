/*
 * Parses the fixed-layout header of a flash image from a stream in a single constructor pass, then
 * exposes the results through getters. It reads up to 1024 bytes, extracts text fields, a date and
 * time, and two big-endian 32-bit lengths at fixed offsets. It then reads the data block located
 * headerLength bytes from the start and walks it as type/length blocks to find the product OEM and
 * product family codes. Finally it classifies the file type byte. Missing codes, bad lengths or an
 * unknown type byte end construction with StreamCorruptedException.
 */
package com.valtarex.lib.util;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FlashFileHeader
{
	private final int			versionOffset		= 120;
	private final int			versionLength		= 32;

	private final int			dateOffset			= 6;
	private final int			dateLength			= 10;

	private final int			timeOffset			= 16;
	private final int			timeLength			= 10;

	private final int			fileTypeOffset		= 56;
	private final int			fileTypeLength		= 1;

	private final int			headerLengthOffset	= 152;
	private final int			headerLengthSize	= 4;

	private final int			dataLengthOffset	= 156;
	private final int			dataLengthSize		= 4;

	/**
	 * Cap enforced by readField on any single field read.
	 */
	private final int			maxFieldLength		= 160;

	private final int			countryOffset		= 59;
	private final int			countryLength		= 2;

	private final int			languageOffset		= 61;
	private final int			languageLength		= 3;

	private final int			reservedA			= 1;

	private final int			productFamilyLength	= 2;
	private final int			productOEMLength	= 3;

	private final int			reservedB			= 4;
	private final int			reservedC			= 0;

	private final String	reservedD			= "";
	private final String	reservedE			= "";
	private final String	reservedF			= "";
	private final String	reservedG			= "";
	private final String	reservedH			= "";
	private final String	reservedI			= "";

	private final int			revisionMajor		= 1;
	private final int			revisionMinor		= 2;

	private String		version;
	private String		country;
	private String		language;
	private Date			createDateTime;

	/**
	 * A value of -1 means not yet found; the constructor rejects the stream unless both codes are
	 * replaced by block values.
	 */
	private int			productFamilyCode	= -1;
	private int			productOEMCode		= -1;

	private int			flashCode			= -1;

	/**
	 * Holds the first 1024 bytes at first, then is repointed to the data block once parsing
	 * reaches it.
	 */
	private byte[]		buffer;

	private boolean		digitalSignatureOK	= false;
	private String		digitalSignatureMsg	= "";
	private int			flashFileType;

	private int			headerLength;
	private int			dataLength;

	private static final String[] messages = new String[] { decodeXor(toCharArrayXor("")),
			decodeXor(toCharArrayXor("")),
			decodeXor(toCharArrayXor("")),
			decodeXor(toCharArrayXor("")),
			decodeXor(toCharArrayXor("")),
			decodeXor(toCharArrayXor("")), decodeXor(toCharArrayXor("")),
			decodeXor(toCharArrayXor("")), decodeXor(toCharArrayXor("")),
			decodeXor(toCharArrayXor("")), decodeXor(toCharArrayXor("")),
			decodeXor(toCharArrayXor("")),
			decodeXor(toCharArrayXor("")),
			decodeXor(toCharArrayXor("")), decodeXor(toCharArrayXor("")),
			decodeXor(toCharArrayXor("")),
			decodeXor(toCharArrayXor("")), decodeXor(toCharArrayXor("")), decodeXor(toCharArrayXor("")),
			decodeXor(toCharArrayXor("")),
			decodeXor(toCharArrayXor("")), decodeXor(toCharArrayXor("")),
			decodeXor(toCharArrayXor("")), decodeXor(toCharArrayXor("")),
			decodeXor(toCharArrayXor("")), decodeXor(toCharArrayXor("")),
			decodeXor(toCharArrayXor("")), decodeXor(toCharArrayXor("")),
			decodeXor(toCharArrayXor("")),
			decodeXor(toCharArrayXor("")), decodeXor(toCharArrayXor("")),
			decodeXor(toCharArrayXor("")), decodeXor(toCharArrayXor("")),
			decodeXor(toCharArrayXor("")), decodeXor(toCharArrayXor("")),
			decodeXor(toCharArrayXor("")), decodeXor(toCharArrayXor("")),
			decodeXor(toCharArrayXor("")), decodeXor(toCharArrayXor("")),
			decodeXor(toCharArrayXor("")), decodeXor(toCharArrayXor("")),
			decodeXor(toCharArrayXor("")),
			decodeXor(toCharArrayXor("")), decodeXor(toCharArrayXor("")),
			decodeXor(toCharArrayXor("")), decodeXor(toCharArrayXor("")),
			decodeXor(toCharArrayXor("")), decodeXor(toCharArrayXor("")), decodeXor(toCharArrayXor("")),
			decodeXor(toCharArrayXor("")), decodeXor(toCharArrayXor("")),
			decodeXor(toCharArrayXor("")), decodeXor(toCharArrayXor("")) };

	/**
	 * Log calls take a category and a message from the messages table. The stream is consumed up
	 * to the end of the data block, and callers get a fully populated object or an exception.
	 */
	public FlashFileHeader(InputStream input) throws IOException
	{
		Trace.logInfo(messages[35], messages[44]);

		// fill the buffer to read the fixed header fields
		int bytesAvailable = input.available();
		Trace.logInfo(messages[13], messages[12] + bytesAvailable);

		buffer = new byte[1024];
		// A single read; the fixed fields are then taken from this buffer.
		int bytesRead = input.read(buffer);

		version = decodeTrimmed(readField(versionOffset, versionLength, buffer));
		Trace.logInfo(messages[48], messages[18] + version);

		country = decodeTrimmed(readField(countryOffset, countryLength, buffer));
		Trace.logInfo(messages[20], messages[46] + country);

		language = decodeTrimmed(readField(languageOffset, languageLength, buffer));
		Trace.logInfo(messages[26], messages[14] + language);

		String date = readCString(buffer, dateOffset, dateLength);
		String time = readCString(buffer, timeOffset, timeLength);
		String datetime = date.trim() + " " + time.trim();
		// With a ParsePosition, SimpleDateFormat returns null instead of throwing when the text
		// does not match the pattern.
		createDateTime = new SimpleDateFormat(messages[23]).parse(datetime, new ParsePosition(0));

		Trace.logInfo(messages[9], messages[41]);
		headerLength = readInt32(readField(headerLengthOffset, headerLengthSize, buffer));
		Trace.logInfo(messages[32], messages[6] + headerLength);

		dataLength = readInt32(readField(dataLengthOffset, dataLengthSize, buffer));
		Trace.logInfo(messages[36], messages[21] + dataLength);

		// The sum is computed as a long so two large lengths cannot overflow past the
		// available-byte check.
		if ((dataLength < 0) || (headerLength < 0) || ((long) headerLength + dataLength > bytesAvailable))
		{
			throw new StreamCorruptedException();
		}

		// determine product family and product oem codes
		byte[] header = new byte[dataLength];

		// read data into the header buffer
		if (headerLength + dataLength <= bytesAvailable)
		{
			try
			{
				// the data block may begin inside the bytes already read
				int buffered = Math.max(0, Math.min(bytesRead - headerLength, dataLength));
				if (buffered > 0)
					System.arraycopy(buffer, headerLength, header, 0, buffered);
				input.skip(Math.max(0, headerLength - bytesRead));
				bytesRead = buffered + input.read(header, buffered, dataLength - buffered);

				Trace.logInfo(messages[25], messages[42] + bytesRead);
			}
			catch (Exception ex)
			{
				Trace.logInfo(messages[7], messages[15]);
				throw ex;
			}
		}

		headerLength = 0;
		byte[] firstBuffer = buffer;
		buffer = header;

		int blockType; // 1 = product OEM block, 2 = product family block
		int blockLength;
		int nextBlock = 0; // beginning location of next block

		// Each block is a 2-byte big-endian type and a 2-byte length, followed by a payload that
		// starts 4 bytes in.
		while (nextBlock + 4 < dataLength)
		{
			Trace.logInfo(messages[10], messages[22] + nextBlock);
			blockType = ((header[nextBlock] & 0xff) << 8) + (header[nextBlock + 1] & 0xff);
			Trace.logInfo(messages[37], messages[39] + blockType);

			// Types 1 and 2 use a fixed 2-byte payload whatever their stored length says; other
			// types use their stored length.
			blockLength = 2;
			if ((blockType != 1) && (blockType != 2))
			{
				blockLength = ((header[nextBlock + 2] & 0xff) << 8) + (header[nextBlock + 3] & 0xff);
			}
			Trace.logInfo(messages[47], messages[38] + blockLength);

			// Types 1 and 2 need both code bytes at +4 and +5 inside the block.
			if (((blockType == 1) || (blockType == 2)) && (nextBlock + 5 >= dataLength))
			{
				throw new StreamCorruptedException();
			}

			if (blockType == 1)
			{
				productOEMCode = ((header[nextBlock + 4] & 0xff) << 8) + (header[nextBlock + 5] & 0xff);
				Trace.logInfo(messages[24], messages[16] + productOEMCode);
			}

			if (blockType == 2)
			{
				productFamilyCode = ((header[nextBlock + 4] & 0xff) << 8) + (header[nextBlock + 5] & 0xff);
				Trace.logInfo(messages[8], messages[33] + productFamilyCode);
				Trace.logInfo(messages[30], messages[19]);
			}

			// Example: a type 1 block at 0 moves to 6, and a type 7 block there with length 10
			// moves to 20. A repeated type overwrites the earlier code.
			nextBlock = nextBlock + blockLength + 4;
			Trace.logInfo(messages[27], messages[17] + nextBlock + messages[40] + nextBlock);
		}

		// verify that prod family and prod oem codes were found
		if ((productOEMCode == -1) || (productFamilyCode == -1))
		{ // error: missing header info
			Trace.logInfo(messages[43], messages[28] + productOEMCode + messages[45] + productFamilyCode);
			throw new StreamCorruptedException();
		}

		// file type byte from the first header buffer
		String type = decodeTrimmed(readField(fileTypeOffset, fileTypeLength, firstBuffer));
		System.out.println(messages[49] + type);

		// The byte is matched case-insensitively against two groups of accepted codes, giving type
		// 2 or 1.
		if (type.equalsIgnoreCase("") || type.equalsIgnoreCase("") || type.equalsIgnoreCase(""))
		{
			flashFileType = 2;
		}
		else if (type.equalsIgnoreCase("") || type.equalsIgnoreCase("") || type.equalsIgnoreCase(""))
		{
			flashFileType = 1;
		}
		else
		{
			Trace.logInfo(messages[31], messages[11]);
			throw new StreamCorruptedException();
		}
		Trace.logInfo(messages[29], messages[34] + flashFileType);
	}

	public String getVersion() throws IOException
	{
		return version;
	}

	public String getCountry() throws IOException
	{
		return country;
	}

	public String getLanguage() throws IOException
	{
		return language;
	}

	public Date getCreateDateTime() throws IOException
	{
		return createDateTime;
	}

	public int getProductFamilyCode() throws IOException
	{
		return productFamilyCode;
	}

	public int getProductOEMCode() throws IOException
	{
		return productOEMCode;
	}

	public int getFlashFileType() throws IOException
	{
		return flashFileType;
	}

	public boolean isDigitalSignatureOK() throws IOException
	{
		return digitalSignatureOK;
	}

	public String getDigitalSignatureMsg() throws IOException
	{
		return digitalSignatureMsg;
	}

	/**
	 * Reads up to size bytes, stopping early at the first zero byte, and decodes them with the
	 * charset named in the messages table.
	 */
	private String readCString(byte[] bytes, int offset, int size) throws IOException
	{
		int length = 0;
		while ((length < size) && (bytes[offset + length] != 0))
		{
			length++;
		}
		Trace.logInfo(messages[52], messages[50] + new String(bytes, offset, length));
		return new String(bytes, offset, length, messages[51]);
	}

	/**
	 * Copies size bytes from offset; System.arraycopy throws IndexOutOfBoundsException if the
	 * field runs past buf.
	 */
	private byte[] readField(int offset, int size, byte[] buf) throws IOException
	{
		Trace.logInfo(messages[4], messages[2] + size + messages[0] + offset);
		if (size > maxFieldLength)
		{
			Trace.logInfo(messages[3], messages[1]);
			throw new StreamCorruptedException();
		}
		byte[] field = new byte[size];
		System.arraycopy(buf, offset, field, 0, size);
		return field;
	}

	private String decodeTrimmed(byte[] bytes) throws IOException
	{
		return new String(bytes, messages[5]).trim();
	}

	/**
	 * Big-endian: bytes 00 00 01 2C give 300; a set top bit gives a negative result, which the
	 * constructor rejects for lengths.
	 */
	private int readInt32(byte[] bytes) throws IOException
	{
		return ((bytes[0] & 0xff) << 24) + ((bytes[1] & 0xff) << 16) + ((bytes[2] & 0xff) << 8) + (bytes[3] & 0xff);
	}
	
	private static char[] toCharArrayXor(String s)
	{
		char[] chars = s.toCharArray();
		if (chars.length == 1)
			chars[0] ^= 0x46;
		return chars;
	}
	
	/**
	 * XORs each char in place with one of five fixed keys, chosen by its position modulo 5, and
	 * returns the interned string.
	 */
	private static String decodeXor(char[] chars)
	{
		int here = 0;
		int length = chars.length;
		while (length > here)
		{
			switch(here % 5)
			{
				case 0:	chars[here] ^= 111; break;
				case 1:	chars[here] ^= 69; break;
				case 2:	chars[here] ^= 30; break;
				case 3:	chars[here] ^= 47; break;
				default:	chars[here] ^= 70; break;
			}
			
			here++;
		}
		
		return new String(chars).intern();
	}

}
