package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.util.Vector;

/**
 * The reply to a SetCertificates request (command 129) or a ClearCertificates
 * request (command 130): a status (field 1).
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
		if (!isFieldAvailable(1))
		{
			Trace.logError("Adsap2StatusReply", "no status");
			return false;
		}
		return true;
	}
	public static Adsap2StatusReply createSetCertificatesReply(int status) throws ExceptionRequestFailed
	{
		return createStatusReply(129, status);
	}
	public static Adsap2StatusReply createClearCertificatesReply(int status) throws ExceptionRequestFailed
	{
		return createStatusReply(130, status);
	}
	private static Adsap2StatusReply createStatusReply(int commandId, int status) throws ExceptionRequestFailed
	{
		Vector fields = new Vector();
		fields.add(MessageField.createMessageFieldShort(1, status));
		return new Adsap2StatusReply(commandId, fields);
	}
}
