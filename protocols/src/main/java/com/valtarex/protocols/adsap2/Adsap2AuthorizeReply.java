package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * The reply to an Authorize request (command 132): a status (field 1) and,
 * when the server authorizes it, the signed certificate (field 2).
 */
public class Adsap2AuthorizeReply extends Adsap2StatusReply
{
	protected Adsap2AuthorizeReply(Vector fields)
	{
		super(132, fields);
	}
	public X509Certificate getCertificate() throws ExceptionRequestFailed
	{
		return getFieldDataX509Cert(2);
	}
	public static Adsap2AuthorizeReply createAuthorizeReply(int status) throws ExceptionRequestFailed
	{
		// Passes a null certificate, so the reply carries only the status.
		return createAuthorizeReply(status, null);
	}
	public static Adsap2AuthorizeReply createAuthorizeReply(int status, X509Certificate certificate)
	    throws ExceptionRequestFailed
	{
		return new Adsap2AuthorizeReply(createFields(status, certificate));
	}
}
