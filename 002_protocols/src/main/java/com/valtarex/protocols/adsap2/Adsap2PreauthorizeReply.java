package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * The reply to a PreAuthorize request (command 131): a status (field 1) and,
 * when the server grants it, an authorization token (field 2), the
 * certificate that a later Authorize request presents.
 */
public class Adsap2PreauthorizeReply extends Adsap2Message
{
	protected Adsap2PreauthorizeReply(Vector fields)
	{
		super(131, fields);
	}
	public int getStatus() throws ExceptionRequestFailed
	{
		return getFieldDataShort(1);
	}
	public X509Certificate getAuthorizationToken() throws ExceptionRequestFailed
	{
		return getFieldDataX509Cert(2);
	}
	@Override
	public boolean isValid()
	{
		if (!isFieldAvailable(1))
		{
			Trace.logError("Adsap2PreauthorizeReply", "no status");
			return false;
		}
		return true;
	}
	public static Adsap2PreauthorizeReply createPreauthorizeReply(int status) throws ExceptionRequestFailed
	{
		return createPreauthorizeReply(status, null);
	}
	public static Adsap2PreauthorizeReply createPreauthorizeReply(int status, X509Certificate authorizationToken)
	    throws ExceptionRequestFailed
	{
		Vector fields = new Vector();
		fields.add(MessageField.createMessageFieldShort(1, status));
		if (authorizationToken != null)
			fields.add(MessageField.createMessageFieldX509Cert(2, authorizationToken));
		return new Adsap2PreauthorizeReply(fields);
	}
}
