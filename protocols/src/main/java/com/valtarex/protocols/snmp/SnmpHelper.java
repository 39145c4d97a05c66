package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;

import java.net.SocketException;

/**
 * Sends SNMPv1 get, get-next and set requests to an agent through the
 * process's SNMP dispatcher and returns the responses. A request whose tries
 * all time out ends with the error status <code>SnmpErrorStatus.TIMEOUT</code>.
 */
public class SnmpHelper
{
    private SnmpHelper()
    {
    }

    public static SnmpResponse get(VarBindList varBindList, SnmpPeer peer)
    {
        // get and getNext use the read community; only set uses the write community.
        return request(varBindList, peer, peer.getReadCommunity(), AsnSequence.GET_REQUEST);
    }

    public static SnmpResponse getNext(VarBindList varBindList, SnmpPeer peer)
    {
        return request(varBindList, peer, peer.getReadCommunity(), AsnSequence.GET_NEXT_REQUEST);
    }

    public static SnmpResponse set(VarBindList varBindList, SnmpPeer peer)
    {
        return request(varBindList, peer, peer.getWriteCommunity(), AsnSequence.SET_REQUEST);
    }

    private static SnmpResponse request(VarBindList varBindList, SnmpPeer peer, String community, int pduType)
    {
        SnmpRequest request = new SnmpRequest(varBindList, peer.getAddress(), community, pduType,
            peer.getTimeout(), peer.getRetries());
        try
        {
            // Blocks this thread through all retries. The boolean result is not needed because the
            // outcome is carried in the request's status.
            ThreadSnmpService.getDispatcher().request(request);
        }
        catch (SocketException e)
        {
            Trace.logError("SnmpHelper", "no SNMP service", e);
            // No dispatcher means nothing was sent, so the caller sees NORESOURCE instead of
            // TIMEOUT.
            request.setErrorStatus(SnmpErrorStatus.NORESOURCE);
        }
        return new SnmpResponse(request.getVarBindList(), request.getErrorStatus(), request.getErrorIndex());
    }
}
