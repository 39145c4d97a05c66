package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.snmp.AsnObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

public class Adsap2Message implements InterfaceAdsap2
{
	private int commandId = 0;
	private Vector fields = null ;
	public static boolean stopAfterFirst = false;
	public static boolean fallThrough = false;
	protected Adsap2Message(int commandId, Vector fields)
    {
		this.commandId = commandId;
		this.fields = fields;
		if (this.fields == null)
			this.fields = new Vector() ;
    }
	public int getCommandId()
    {
		return commandId;
    }
	public int getRecordLength()
    {
		int length = 0 ;
		MessageField field = null ;
		for ( Enumeration e = fields.elements() ; e.hasMoreElements() ; )
		{
			field = (MessageField)e.nextElement() ;
			length += field.getFieldData().length + 1 + 2 ;
			if (stopAfterFirst)
				break;
		}
		if (length != 0)
			length++ ;
		return length ;
    }
	public boolean isFieldAvailable(int fieldId)
    {
		MessageField field = null ;
		for ( Enumeration e = fields.elements() ; e.hasMoreElements() ; )
		{
			field = (MessageField)e.nextElement() ; 
			if (field.getFieldId() == fieldId)
				return true ;
		}
		return false ;
    }
	public int getNumberOfFields()
    {
		return fields.size() ;
    }
	private MessageField findField(int fieldId)
	{
		MessageField field = null ;
		for ( Enumeration e = fields.elements() ; e.hasMoreElements() ; )
		{
			field = (MessageField)e.nextElement() ; 
			if (field.getFieldId() == fieldId)
				return field ;
		}
		return null ;
	}
	public int getFieldDataShort(int fieldId)throws ExceptionRequestFailed
    {	
			int retVal = -1;
			MessageField field = findField(fieldId);
			if(field==null)
				{
					Trace.logError(encodedStrings[49], encodedStrings[50]+fieldId+"");
					throw new ExceptionRequestFailed() ;
				}
			Short value = field.getShort();
			if(value==null)
				{
					Trace.logError(encodedStrings[51], encodedStrings[48]);
					throw new ExceptionRequestFailed() ;
				}
			retVal = value.intValue();
			return retVal;
    }
	public long getFieldDataLong(int fieldId)throws ExceptionRequestFailed
    {
    	long retval=0l;
    	MessageField field = findField(fieldId);
		if(field==null)
			{
				Trace.logError(encodedStrings[0], encodedStrings[2]+fieldId+"");
				throw new ExceptionRequestFailed() ;
			}
		Long value = field.getLong();
		if(value==null)
			{
				Trace.logError(encodedStrings[3], encodedStrings[1]);
				throw new ExceptionRequestFailed() ;
			}
		retval = value.longValue();
		return retval;
    }
	public int getFieldDataByte(int fieldId) throws ExceptionRequestFailed
    {
    	int retVal = -1;			
			MessageField field = findField(fieldId);
			if(field==null)
				{
					Trace.logError(encodedStrings[64], encodedStrings[66]+fieldId+"");
					throw new ExceptionRequestFailed() ;
				}
			Byte value = field.getByte();
			if(value==null)
				{
					Trace.logError(encodedStrings[65], encodedStrings[67]);
					throw new ExceptionRequestFailed() ;
				}
			retVal = value.intValue();
			return retVal;
    }	
	public String getFieldDataUTF(int fieldId) throws ExceptionRequestFailed
    {
		String value = null ;
		MessageField field = findField(fieldId);
		if(field==null)
		{
			Trace.logError(encodedStrings[53], encodedStrings[55]+fieldId+"");
			throw new ExceptionRequestFailed() ;
		}
		value = field.getUTF();			
		if(value==null)
		{
			Trace.logError(encodedStrings[52], encodedStrings[54]);
			throw new ExceptionRequestFailed() ;
		}
		return value ;
    }
	public X509Certificate getFieldDataX509Cert(int fieldId)throws ExceptionRequestFailed
    {
    	X509Certificate retval = null;
			MessageField field = findField(fieldId);
			if (field == null) {
				Trace.logError(encodedStrings[56], encodedStrings[59]+fieldId+"");
				throw new ExceptionRequestFailed();
			}
			retval = field.getX509Cert();
			if (retval == null) {
				Trace.logError(encodedStrings[57], encodedStrings[58]);
				throw new ExceptionRequestFailed();
			}
		return retval;
    }	
	public PublicKey getFieldDataPublicKey(int fieldId)throws ExceptionRequestFailed
	{
		PublicKey retval = null;
		MessageField field = findField(fieldId);
		if (field == null) {
			Trace.logError(encodedStrings[62], encodedStrings[61] + fieldId + "");
			throw new ExceptionRequestFailed();
		}
		retval = field.getRSAPublicKey();
		if (retval == null) {
			Trace.logError(encodedStrings[60], encodedStrings[63]);
			throw new ExceptionRequestFailed();
		}
		return retval;
	}
	public PrivateKey getFieldDataPrivateKey(int fieldId) throws ExceptionRequestFailed
	{
		PrivateKey retVal =null;
		MessageField field = findField(fieldId);
		if (field == null) {
			Trace.logError(encodedStrings[72], encodedStrings[74] + fieldId + "");
			throw new ExceptionRequestFailed();
		}
		retVal = field.getPrivateKey();
		if (retVal == null) {
			Trace.logError(encodedStrings[73], encodedStrings[71]);
			throw new ExceptionRequestFailed();
		}
		return retVal;
	}
	public boolean isReplyValid(Adsap2Message reply)
    {
		Trace.logInfo(encodedStrings[47],encodedStrings[46]);
		return false;
    }
	public boolean isValid()
    {
		Trace.logInfo(encodedStrings[78],encodedStrings[77]);
		return true;
    }
	public byte[] toByteArray()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream() ;
		DataOutputStream os = new DataOutputStream(out);
		try
		{
			os.write(1); // sof
			os.writeBytes(encodedStrings[70]) ;
			os.write(getCommandId()); // command id
			int recordLength = getRecordLength() ;
			os.writeInt(recordLength);
			MessageField field = null ;
			for ( Enumeration e = fields.elements() ; e.hasMoreElements() ; )
			{
				field = (MessageField)e.nextElement();
				os.write(field.getFieldId());
				os.writeShort(field.getFieldData().length);
				os.write(field.getFieldData());
				
				if (stopAfterFirst)
					break;
			}
			if (fields.size() > 0)
				os.write(255);
			os.write((byte)0x0d);				
		}
		catch (IOException e)
		{
			Trace.logError(encodedStrings[68], encodedStrings[69],e);
			return null ;
		}
		return out.toByteArray();
	}
	private static Adsap2Message createMessage(int commandId, Vector fields)throws ExceptionNotSupported
	{
		try
		{
			switch (commandId)
			{
			case 1:
				return new Adsap2SetCertificatesRequest(fields);
			case 2:
				return new Adsap2ClearCertificatesRequest(fields);
			case 3:
				return new Adsap2PreauthorizeRequest(fields);
			case 4:
				return new Adsap2AuthorizeRequest(fields);
			case 131:
				return new Adsap2PreauthorizeReply(fields);
			case 132:
				return new Adsap2AuthorizeReply(fields);
			case 129:
				return new Adsap2StatusReply(commandId,fields) ;
			case 130:
				return new Adsap2StatusReply(commandId,fields) ;
			default:
				Trace.logError(encodedStrings[76], encodedStrings[75]+commandId+"");
				throw new ExceptionNotSupported();
			}			
		}
		catch (ExceptionNotSupported e)
		{
			throw e;
		}
	}
	public static Adsap2Message readMessage(DataInputStream is)throws ExceptionRequestFailed, IOException
	{
		int command =0, len =0;
		Vector fields = new Vector() ;
		MessageField field = null;
		Trace.logInfo(encodedStrings[39], encodedStrings[30]);
		byte sof = 0;
		try
		{				
			Trace.logInfo(encodedStrings[27], encodedStrings[45]);
			sof = is.readByte();
			if (sof != '\u0001')
			{
				Trace.logError(encodedStrings[21], encodedStrings[22]+(int)sof+"");
				throw new ExceptionRequestFailed() ;
			}
			Trace.logInfo(encodedStrings[41], encodedStrings[36]);
			byte[] text = new byte[6];
			is.readFully(text,0,6);
			String s = new String(text) ;	
			Trace.logInfo(encodedStrings[38], encodedStrings[8]+s);
			if (!s.equalsIgnoreCase(encodedStrings[ 13]))
			{
				Trace.logError(encodedStrings[28], encodedStrings[18]);
				throw new ExceptionRequestFailed() ;
			}
			Trace.logInfo(encodedStrings[7], encodedStrings[15]);
			command = is.readUnsignedByte();
			Trace.logInfo(encodedStrings[4], encodedStrings[31]+command);
			Trace.logInfo(encodedStrings[35], encodedStrings[42]);
			len = is.readInt();	
			Trace.logInfo(encodedStrings[19], encodedStrings[6]+len);
			if (len > 8192 || len < 0)
			{
				Trace.logError(encodedStrings[43], encodedStrings[44]);
				throw new ExceptionRequestFailed() ; 
			}
			Trace.logInfo(encodedStrings[11], encodedStrings[29]);
			byte[] datagram = new byte[len] ;
			is.readFully(datagram,0,len);						
			Trace.logInfo(encodedStrings[16], encodedStrings[9]);
			Trace.logInfo(encodedStrings[17], encodedStrings[32]);
			byte eof = is.readByte();
			if (eof != '\r')
			{
				Trace.logError(encodedStrings[12], encodedStrings[33]+eof);
				throw new ExceptionRequestFailed() ;
			}							
			Trace.logInfo(encodedStrings[25], encodedStrings[20]);
			if (len > 0)
			{
				Trace.logInfo(encodedStrings[10], encodedStrings[34]);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(datagram));
				while (dis.available() > 1 )//1 byte eof
				{
					int fieldId =dis.readUnsignedByte();
					int fieldLen = dis.readUnsignedShort();	
					Trace.logInfo(encodedStrings[26],encodedStrings[ 23] + fieldId + encodedStrings[ 14] + fieldLen);
					datagram = new byte[fieldLen] ;
					dis.readFully(datagram,0,fieldLen);
					field = new MessageField(fieldId,datagram) ;
					fields.add(field);
					if (stopAfterFirst)
					{
						AsnObject.counter++;
						break;
					}
				}
			}
			if (len <= 0 || stopAfterFirst)
			{
				Trace.logInfo(encodedStrings[5], encodedStrings[24]);
			}
			return createMessage(command,fields);
		}
		catch (ExceptionNotSupported e)
		{
			Trace.logError(encodedStrings[37], encodedStrings[40],e);
			throw new ExceptionRequestFailed() ;
		}
		catch (IOException e)
		{
			throw e;
		}	
	} 
	private static final String[] encodedStrings = { decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))
			, decodeString(toXorChars(""))};
	private static char[] toXorChars(final String strToBeEncoded)
	{
		final char[] tmp = strToBeEncoded.toCharArray();		
		if(tmp.length== 1)
			tmp[0] = (char)(tmp[0]^5);
		return tmp;  
	} 
	private static String decodeString(char[] encodedString)
	{
		char[] ret = encodedString;
		for(int i=0,len=ret.length; len>i; i++){
			char retval = ret[i];
			int index = i%5;
	      	int tmp;
	    	switch(index){
	    		case 0:
	    			tmp = 31;
	    		break;
	    		case 1:
	    			tmp = 32;
	    		break;
	    		case 2:
	    			tmp = 106;
	    		break;
	    		case 3:
	    			tmp = 1;
	    		break;
	    		default:
	    			tmp = 5;
	    		break;
	    	}
	    	ret[i] = (char)(retval^tmp);
		}
		String clearText = new String(ret);
	    return clearText.intern();
	}	
}
