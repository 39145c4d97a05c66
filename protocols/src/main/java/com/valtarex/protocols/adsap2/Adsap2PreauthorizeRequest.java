/*
 * Builds and checks the preauthorize request, command 3, whose one required field, id 1, carries
 * an X.509 certificate. createPreauthorizeRequest wraps a non-null certificate into field 1, and
 * isValid checks that the field is present. isReplyValid accepts only a non-null reply with
 * command id 131 and then defers to that reply's own isValid. getSessionCertificate reads field 1
 * back through the base class lookup.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.cert.X509Certificate;
import java.util.Vector;

public class Adsap2PreauthorizeRequest extends Adsap2Message
{
	protected Adsap2PreauthorizeRequest(Vector fields)
    {
	    // Command id 3 is the case that the base class createMessage maps back to this class when
	    // parsing.
	    super(3,fields);
    }
	public X509Certificate getSessionCertificate() throws ExceptionRequestFailed
	{
		// Throws ExceptionRequestFailed when field 1 is absent or does not yield a certificate.
		return getFieldDataX509Cert(1);
	}
	@Override
	public boolean isValid()
    {
		if (!isFieldAvailable(1))
		{
			Trace.logError(encodedStrings[2], encodedStrings[3]);
			return false ;
		}
		return true;			
    }
	@Override
	public boolean isReplyValid(Adsap2Message reply)
    {
		Trace.logInfo(encodedStrings[4], encodedStrings[6]);
		
		if (reply == null)
		{
			Trace.logError(encodedStrings[9], encodedStrings[5]);
			return false ;
		}
		// 131 is the id that createMessage parses as Adsap2PreauthorizeReply, so a status reply
		// with id 129 or 130 is rejected here.
		if (reply.getCommandId() != 131)
		{
			Trace.logError(encodedStrings[8], encodedStrings[7]+reply.getCommandId()+"");
			return false ;
		}
		return reply.isValid();
	}
	public static Adsap2PreauthorizeRequest createPreauthorizeRequest(
	    X509Certificate x509cert)throws ExceptionRequestFailed
	{
		if (x509cert == null)
		{
			Trace.logError(encodedStrings[1], encodedStrings[0]);
		    throw new ExceptionRequestFailed() ;
		}
		Vector fields = new Vector() ;
		// Field id 1 is the same id that isValid and getSessionCertificate look for.
		fields.add(MessageField.createMessageFieldX509Cert(1, x509cert));
		return new Adsap2PreauthorizeRequest(fields);
	}	
	private static final String[] encodedStrings = {
						decodeString(toXorChars(""))
						,decodeString(toXorChars(""))
						,decodeString(toXorChars(""))
						,decodeString(toXorChars(""))
						,decodeString(toXorChars(""))
						,decodeString(toXorChars(""))
						,decodeString(toXorChars(""))
						,decodeString(toXorChars(""))
						,decodeString(toXorChars(""))
						,decodeString(toXorChars(""))
						};
	private static char[] toXorChars(final String strToBeEncoded)
	{
		final char[] tmp = strToBeEncoded.toCharArray();		
		if(tmp.length== 1)
			tmp[0] = (char)(tmp[0]^126);
		return tmp;  
	} 
	/**
	 * XORs each char in place with a key chosen by its position modulo 5, so index 7 uses 44, and
	 * returns the interned result.
	 */
	private static String decodeString(char[] encodedString)
	{
		char[] ret = encodedString;
		for(int i=0,len=ret.length; len>i; i++){
			char retval = ret[i];
			int index = i%5;
	      	int tmp;
	    	switch(index){
	    		case 0:
	    			tmp = 122;
	    		break;
	    		case 1:
	    			tmp = 99;
	    		break;
	    		case 2:
	    			tmp = 44;
	    		break;
	    		case 3:
	    			tmp = 75;
	    		break;
	    		default:
	    			tmp = 126;
	    		break;
	    	}
	    	ret[i] = (char)(retval^tmp);
		}
		String clearText = new String(ret);
	    return clearText.intern();
	}	
}
