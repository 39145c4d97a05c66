package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * The reply to a SetCertificates request (command 129) or a ClearCertificates
 * request (command 130): a status (field 1). The other replies extend it.
 */
public class Adsap2StatusReply extends Adsap2Message
{
	protected Adsap2StatusReply(int commandId, Vector fields)
	{
		super(commandId, fields);
	}
	public int getStatus() throws ExceptionRequestFailed
	{
		return getFieldDataShort(1);
	}
	@Override
	public boolean isValid()
	{
		// Only the status is required; the certificate in field 2 is optional.
		if (!isFieldAvailable(1))
		{
			Trace.logError("Adsap2StatusReply", "no status in reply " + getCommandId());
			return false;
		}
		return true;
	}
	public static Adsap2StatusReply createSetCertificatesReply(int status) throws ExceptionRequestFailed
	{
		return new Adsap2StatusReply(129, createFields(status, null));
	}
	public static Adsap2StatusReply createClearCertificatesReply(int status) throws ExceptionRequestFailed
	{
		return new Adsap2StatusReply(130, createFields(status, null));
	}
	// the fields of a reply: its status (field 1) and a certificate (field 2), if any
	static Vector createFields(int status, X509Certificate certificate) throws ExceptionRequestFailed
	{
		Vector fields = new Vector();
		// writeShort keeps only the low 16 bits, so a status of 70000 is sent as 4464.
		fields.add(MessageField.createMessageFieldShort(1, status));
		// With no certificate, field 2 is left out rather than sent empty.
		if (certificate != null)
			fields.add(MessageField.createMessageFieldX509Cert(2, certificate));
		return fields;
	}
}
