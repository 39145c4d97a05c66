/*
 * Runs single SNMP get, get-next and set operations over an ASMP session and returns the outcome
 * as an AsmpSnmpResponse. Each public overload either takes a VarBindList or wraps one VarBind in
 * a new one-element list. It then passes the list and a PDU type to sendRequest. sendRequest
 * builds an SnmpRequest, hands it to the session's snmpRequest, and packs the var binds, status
 * and error index into the response.
 */
package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.snmp.AsnSequence;
import com.valtarex.protocols.snmp.SnmpRequest;
import com.valtarex.protocols.snmp.VarBind;
import com.valtarex.protocols.snmp.VarBindList;

public class AsmpSnmpHelper {
	/**
	 * Private, so the class is used only through its static methods.
	 */
	private AsmpSnmpHelper() {
		// No Public or protected constructors for this helper
	}

	public static AsmpSnmpResponse get(VarBindList varBindList, ThreadAsmpSession asmpSession) {
		return sendRequest(varBindList, asmpSession, AsnSequence.GET_REQUEST);
	}

	public static AsmpSnmpResponse get(VarBind varBind, ThreadAsmpSession asmpSession) {
		// A fresh one-element list is built for each call, so the given VarBind is the only entry
		// sent.
		VarBindList varBindList = new VarBindList();
		varBindList.addVarBind(varBind);
		return get(varBindList, asmpSession);
	}

	public static AsmpSnmpResponse getNext(VarBindList varBindList, ThreadAsmpSession asmpSession) {
		return sendRequest(varBindList, asmpSession, AsnSequence.GET_NEXT_REQUEST);
	}

	public static AsmpSnmpResponse getNext(VarBind varBind, ThreadAsmpSession asmpSession) {
		VarBindList varBindList = new VarBindList();
		varBindList.addVarBind(varBind);
		return getNext(varBindList, asmpSession);
	}

	public static AsmpSnmpResponse set(VarBindList varBindList, ThreadAsmpSession asmpSession) {
		return sendRequest(varBindList, asmpSession, AsnSequence.SET_REQUEST);
	}

	public static AsmpSnmpResponse set(VarBind varBind, ThreadAsmpSession asmpSession) {
		VarBindList varBindList = new VarBindList();
		varBindList.addVarBind(varBind);
		return sendRequest(varBindList, asmpSession, AsnSequence.SET_REQUEST);
	}

	private static AsmpSnmpResponse sendRequest(VarBindList varBindList, ThreadAsmpSession asmpSession,
	        int pduType) {
		SnmpRequest request = null;
		try {
			// The two nulls and two zeros go straight to SnmpRequest; only the PDU type differs
			// between the get, get-next and set paths.
			request = new SnmpRequest(varBindList, null, null, pduType, 0, 0);
			// The status returned by the session, not one read back from the request, becomes the
			// response's error status.
			int errorStatus = asmpSession.snmpRequest(request);
			VarBindList responseVarBindList = null;

			// Response var binds are taken only when the request reports one available; otherwise
			// the response carries a null list with the returned status.
			if (request.isResponseAvailable()) {
				responseVarBindList = request.getVarBindList();
			}
			return new AsmpSnmpResponse(responseVarBindList, errorStatus, request.getErrorIndex());
		} catch (ExceptionRequestFailed e) {
			Trace.logError(strings[0], strings[1], e);
			// A failed request becomes a REQUEST_TIMEOUT response with no var binds instead of
			// passing the exception to the caller.
			return new AsmpSnmpResponse(null, AsmpErrorStatus.REQUEST_TIMEOUT, request.getErrorIndex());
		}
	}

    /**
     * A one-character input has its single char XORed with 0x2a before decode runs; longer inputs
     * pass through unchanged.
     */
    private static char[] toChars(final String encode) {
        char[] chars = encode.toCharArray();
        if (chars.length == 1) chars[0] ^= 0x2a;
        return chars;
    }

    /**
     * Each char is XORed in place with the key pepper gives for its position, and the result is
     * interned.
     */
    private static String decode(final char stuff[])
    {

        @SuppressWarnings("hiding")
        int MAX = stuff.length;

        for(int i=0; MAX>i; i++)
            stuff[i] ^= pepper(i);

        return new String(stuff).intern();
    }

    /**
     * Keys repeat every five positions, so positions 0 and 5 share one key.
     */
    private static int pepper(final int pos)
    {
        int key=0;
        switch(pos%5)
        {
            case 0: key=0x59; break;
            case 1: key=0x6e; break;
            case 2: key=0x19; break;
            case 3: key=0x73; break;
            default: key=0x2a; break;
        }
        return key;
    }
    
    /**
     * Declared after the methods but filled during class initialisation, before any static method
     * runs; sendRequest uses both entries as its trace arguments.
     */
    private static final String strings[] = {
    	decode(toChars("")),
    	decode(toChars(""))
    };
}
