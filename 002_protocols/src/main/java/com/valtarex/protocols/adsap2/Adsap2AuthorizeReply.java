package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * The reply to an Authorize request (command 132): a status (field 1) and,
 * when the server authorizes it, the signed certificate (field 2).
 */
public class Adsap2AuthorizeReply extends Adsap2Message
{
	protected Adsap2AuthorizeReply(Vector fields)
	{
		super(132, fields);
	}
	public int getStatus() throws ExceptionRequestFailed
	{
		return getFieldDataShort(1);
	}
	public X509Certificate getCertificate() throws ExceptionRequestFailed
	{
		return getFieldDataX509Cert(2);
	}
	@Override
	public boolean isValid()
	{
		if (!isFieldAvailable(1))
		{
			Trace.logError("Adsap2AuthorizeReply", "no status");
			return false;
		}
		return true;
	}
	public static Adsap2AuthorizeReply createAuthorizeReply(int status) throws ExceptionRequestFailed
	{
		return createAuthorizeReply(status, null);
	}
	public static Adsap2AuthorizeReply createAuthorizeReply(int status, X509Certificate certificate)
	    throws ExceptionRequestFailed
	{
		Vector fields = new Vector();
		fields.add(MessageField.createMessageFieldShort(1, status));
		if (certificate != null)
			fields.add(MessageField.createMessageFieldX509Cert(2, certificate));
		return new Adsap2AuthorizeReply(fields);
	}
}
