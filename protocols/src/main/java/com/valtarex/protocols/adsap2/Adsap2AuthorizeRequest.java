/*
 * Builds and checks Authorize messages through three public factories. The token form puts field 1
 * alone. The key form and the request-data form pass their field 3 or 6 to one private builder,
 * which adds the subject, the issuer and the extensions. isValid checks the fields of a message,
 * and isReplyValid accepts only a valid command 132 reply.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * An Authorize request (command 4), in one of two forms: the authorization
 * token that a PreAuthorize reply gave (field 1); or the subject (field 2)
 * and issuer (field 4) of the certificate to sign and authorize, with its
 * public key (field 3) or request data (field 6), and its extensions (field
 * 5, one field each). Its reply is an <code>Adsap2AuthorizeReply</code>.
 */
public class Adsap2AuthorizeRequest extends Adsap2Message
{
	protected Adsap2AuthorizeRequest(Vector fields)
	{
		super(4, fields);
	}
	public X509Certificate getAuthorizationToken() throws ExceptionRequestFailed
	{
		return getFieldDataX509Cert(1);
	}
	public String getSubject() throws ExceptionRequestFailed
	{
		return getFieldDataUTF(2);
	}
	public PublicKey getPublicKey() throws ExceptionRequestFailed
	{
		return getFieldDataPublicKey(3);
	}
	public String getIssuer() throws ExceptionRequestFailed
	{
		return getFieldDataUTF(4);
	}
	public String getRequestData() throws ExceptionRequestFailed
	{
		return getFieldDataUTF(6);
	}
	@Override
	public boolean isValid()
	{
		// Accepts either form: field 1 alone is enough, and otherwise fields 2 and 4 are both
		// required plus field 3 or field 6. For example, fields 2, 4 and 6 pass, while fields 2
		// and 3 without 4 fail and log an error.
		if (isFieldAvailable(1)
		    || (isFieldAvailable(2) && isFieldAvailable(4) && (isFieldAvailable(3) || isFieldAvailable(6))))
			return true;
		Trace.logError("Adsap2AuthorizeRequest", "neither a token nor a subject, issuer and key or data");
		return false;
	}
	@Override
	public boolean isReplyValid(Adsap2Message reply)
	{
		// A null reply, or a reply to another command, fails before the reply's own isValid is
		// consulted.
		if (reply == null || reply.getCommandId() != 132)
		{
			Trace.logError("Adsap2AuthorizeRequest", "no Authorize reply");
			return false;
		}
		return reply.isValid();
	}
	public static Adsap2AuthorizeRequest createAuthorizeRequest(X509Certificate authorizationToken)
	    throws ExceptionRequestFailed
	{
		// A null token is rejected here, before any field is built.
		if (authorizationToken == null)
		{
			Trace.logError("Adsap2AuthorizeRequest", "no token");
			throw new ExceptionRequestFailed();
		}
		Vector fields = new Vector();
		fields.add(MessageField.createMessageFieldX509Cert(1, authorizationToken));
		return new Adsap2AuthorizeRequest(fields);
	}
	public static Adsap2AuthorizeRequest createAuthorizeRequest(String subject, PublicKey publicKey, String issuer,
	    String[] extensions) throws ExceptionRequestFailed
	{
		// The key is wrapped as field 3 here, so both subject-based forms share the one private
		// builder.
		return createAuthorizeRequest(subject, MessageField.createMessageFieldPublicKey(3, publicKey), issuer,
		    extensions);
	}
	public static Adsap2AuthorizeRequest createAuthorizeRequest(String subject, String requestData, String issuer,
	    String[] extensions) throws ExceptionRequestFailed
	{
		return createAuthorizeRequest(subject, MessageField.createMessageFieldUTF(6, requestData), issuer,
		    extensions);
	}
	private static Adsap2AuthorizeRequest createAuthorizeRequest(String subject, MessageField keyOrData,
	    String issuer, String[] extensions) throws ExceptionRequestFailed
	{
		// Fields are added in the order subject, key or data, issuer, then one field 5 per
		// extension. A null or empty extensions array adds none, so two extensions give five
		// fields in all.
		Vector fields = new Vector();
		fields.add(MessageField.createMessageFieldUTF(2, subject));
		fields.add(keyOrData);
		fields.add(MessageField.createMessageFieldUTF(4, issuer));
		for (int i = 0; extensions != null && i < extensions.length; i++)
			fields.add(MessageField.createMessageFieldUTF(5, extensions[i]));
		return new Adsap2AuthorizeRequest(fields);
	}
}
