package com.valtarex.protocols.snmp;

import java.net.InetAddress;

/**
 * An SNMPv1 request: its varbinds, the agent, the community, the PDU type
 * (0xA0 get, 0xA1 get-next, 0xA3 set), how long to wait for a response and how
 * often to try again. Each request gets its own request id. Once the response
 * is in, the request holds its varbinds, error status and error index.
 */
public class SnmpRequest
{
    /**
     * Seeded from the low 30 bits of the clock, so ids differ between runs and start non-negative.
     */
    private static int lastRequestId = (int)(System.currentTimeMillis() & 0x3FFFFFFF);

    private int requestId;
    private VarBindList varBindList;
    private InetAddress address;
    private String community;
    private int requestType;
    private int timeout;
    private int retries;
    private boolean responseAvailable = false;
    /**
     * Until a response arrives, the status is NOERROR and the index is 0.
     */
    private int errorStatus = SnmpErrorStatus.NOERROR;
    private int errorIndex = 0;

    public SnmpRequest(VarBindList varBindList, InetAddress address, String community, int requestType,
        int timeout, int retries)
    {
        this.requestId = nextRequestId();
        this.varBindList = varBindList;
        this.address = address;
        this.community = community;
        this.requestType = requestType;
        this.timeout = timeout;
        this.retries = retries;
    }

    /**
     * Synchronized so two threads never take the same id.
     */
    private static synchronized int nextRequestId()
    {
        // The mask keeps ids in 0..0x7FFFFFFF. After 0x7FFFFFFF the sum overflows to 0x80000000
        // and the mask turns it into 0. A seed below 0x40000000 leaves at least 2^30 ids before
        // that wrap.
        lastRequestId = (lastRequestId + 1) & 0x7FFFFFFF;
        return lastRequestId;
    }

    public int getRequestId()
    {
        return requestId;
    }

    public VarBindList getVarBindList()
    {
        return varBindList;
    }

    public InetAddress getAddress()
    {
        return address;
    }

    public String getCommunity()
    {
        return community;
    }

    public int getRequestType()
    {
        return requestType;
    }

    public int getTimeout()
    {
        return timeout;
    }

    public int getRetries()
    {
        return retries;
    }

    public synchronized boolean isResponseAvailable()
    {
        return responseAvailable;
    }

    /**
     * Fills the request from its response.
     */
    public synchronized void setResponse(SnmpResponse response)
    {
        // The response's varbinds replace the request's. The flag is set last under the same lock
        // that isResponseAvailable takes, so a thread that sees true afterwards reads the new
        // status and index.
        varBindList = response.getVarBindList();
        errorStatus = response.getErrorStatus();
        errorIndex = response.getErrorIndex();
        responseAvailable = true;
    }

    public int getErrorStatus()
    {
        return errorStatus;
    }

    public void setErrorStatus(int errorStatus)
    {
        this.errorStatus = errorStatus;
    }

    public int getErrorIndex()
    {
        return errorIndex;
    }
}
