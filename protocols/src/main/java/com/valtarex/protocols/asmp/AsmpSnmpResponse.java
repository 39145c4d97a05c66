package com.valtarex.protocols.asmp;

import com.valtarex.protocols.snmp.SnmpResponse;
import com.valtarex.protocols.snmp.VarBindList;

/**
 * The response to an SNMP request carried over ASMP; its error status is an
 * <code>AsmpErrorStatus</code>.
 */
public class AsmpSnmpResponse extends SnmpResponse
{
    /**
     * Passes the three values through unchanged; errorStatus holds an AsmpErrorStatus value.
     */
    public AsmpSnmpResponse(VarBindList varBindList, int errorStatus, int errorIndex)
    {
        super(varBindList, errorStatus, errorIndex);
    }
}
