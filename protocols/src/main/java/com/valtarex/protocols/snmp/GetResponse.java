package com.valtarex.protocols.snmp;

/**
 * A response PDU as it came from an agent, with the id of the request it
 * answers.
 */
class GetResponse extends SnmpResponse
{
    /**
     * Id of the request this response answers, for matching the two.
     */
    private int requestId;

    GetResponse(VarBindList varBindList, int requestId, int errorStatus, int errorIndex)
    {
        super(varBindList, errorStatus, errorIndex);
        this.requestId = requestId;
    }

    int getRequestId()
    {
        return requestId;
    }
}
