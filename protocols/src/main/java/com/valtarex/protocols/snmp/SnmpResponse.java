package com.valtarex.protocols.snmp;

/**
 * What a get, get-next or set returns: the varbinds of the response, its
 * error status (see <code>SnmpErrorStatus</code>) and the 1-based index of the
 * varbind in error.
 */
public class SnmpResponse
{
    private VarBindList varBindList;
    private int errorStatus;
    private int errorIndex;

    /**
     * Values are stored as given. The list may be null, and SnmpOperationException allows for
     * that.
     */
    public SnmpResponse(VarBindList varBindList, int errorStatus, int errorIndex)
    {
        this.varBindList = varBindList;
        this.errorStatus = errorStatus;
        this.errorIndex = errorIndex;
    }

    public VarBindList getVarBindList()
    {
        return varBindList;
    }

    public int getErrorStatus()
    {
        return errorStatus;
    }

    public int getErrorIndex()
    {
        return errorIndex;
    }

    /**
     * Any status other than NOERROR counts as an error, whatever the error index.
     */
    public boolean hasError()
    {
        return errorStatus != SnmpErrorStatus.NOERROR;
    }
}
