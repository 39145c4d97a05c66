/*
 * Builds and checks SetCertificates messages, which carry a product certificate, an intermediate
 * certificate and a private key in fields 1, 2 and 3. The factory refuses a null part with an
 * exception, isValid rejects a message missing any field, and isReplyValid accepts only a valid
 * command 129 reply.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * A SetCertificates request (command 1): the new product certificate (field
 * 1), the intermediate certificate (field 2) and the new private key (field
 * 3). Its reply is an <code>Adsap2StatusReply</code> with command 129.
 */
public class Adsap2SetCertificatesRequest extends Adsap2Message
{
	protected Adsap2SetCertificatesRequest(Vector fields)
	{
		super(1, fields);
	}
	public X509Certificate getProductCertificate() throws ExceptionRequestFailed
	{
		return getFieldDataX509Cert(1);
	}
	public X509Certificate getIntermediateCertificate() throws ExceptionRequestFailed
	{
		return getFieldDataX509Cert(2);
	}
	public PrivateKey getPrivateKey() throws ExceptionRequestFailed
	{
		return getFieldDataPrivateKey(3);
	}
	@Override
	public boolean isValid()
	{
		// All three fields are required; a message with only fields 1 and 2 fails and logs an
		// error.
		if (!isFieldAvailable(1) || !isFieldAvailable(2) || !isFieldAvailable(3))
		{
			Trace.logError("Adsap2SetCertificatesRequest", "a certificate or the key is missing");
			return false;
		}
		return true;
	}
	@Override
	public boolean isReplyValid(Adsap2Message reply)
	{
		// The command check comes first, so a reply to any other command fails without its own
		// validation.
		if (reply == null || reply.getCommandId() != 129)
		{
			Trace.logError("Adsap2SetCertificatesRequest", "no SetCertificates reply");
			return false;
		}
		return reply.isValid();
	}
	public static Adsap2SetCertificatesRequest createSetCertificatesRequest(X509Certificate productCertificate,
	    X509Certificate intermediateCertificate, PrivateKey privateKey) throws ExceptionRequestFailed
	{
		// Checking all three parts before building means no partly built message is ever returned.
		if (productCertificate == null || intermediateCertificate == null || privateKey == null)
		{
			Trace.logError("Adsap2SetCertificatesRequest", "a certificate or the key is missing");
			throw new ExceptionRequestFailed();
		}
		// Fields are added in the order 1, 2, 3, the same numbers the getters read.
		Vector fields = new Vector();
		fields.add(MessageField.createMessageFieldX509Cert(1, productCertificate));
		fields.add(MessageField.createMessageFieldX509Cert(2, intermediateCertificate));
		fields.add(MessageField.createMessageFieldPrivateKey(3, privateKey));
		return new Adsap2SetCertificatesRequest(fields);
	}
}
