package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * The reply to a PreAuthorize request (command 131): a status (field 1) and,
 * when the server grants it, an authorization token (field 2), the
 * certificate that a later Authorize request presents.
 */
public class Adsap2PreauthorizeReply extends Adsap2StatusReply
{
	protected Adsap2PreauthorizeReply(Vector fields)
	{
		// Command id 131 is what Adsap2Message.createMessage maps back to this class when a reply
		// is read.
		super(131, fields);
	}
	public X509Certificate getAuthorizationToken() throws ExceptionRequestFailed
	{
		return getFieldDataX509Cert(2);
	}
	public static Adsap2PreauthorizeReply createPreauthorizeReply(int status) throws ExceptionRequestFailed
	{
		// Without a token, only the status field is built.
		return createPreauthorizeReply(status, null);
	}
	public static Adsap2PreauthorizeReply createPreauthorizeReply(int status, X509Certificate authorizationToken)
	    throws ExceptionRequestFailed
	{
		return new Adsap2PreauthorizeReply(createFields(status, authorizationToken));
	}
}
