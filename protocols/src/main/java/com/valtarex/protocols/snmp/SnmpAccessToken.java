package com.valtarex.protocols.snmp;

/**
 * Access token for the package constructor of the SNMP dispatcher.
 */
final class SnmpAccessToken
{
    /**
     * No instance can be made, so the dispatcher constructor only ever receives null.
     */
    private SnmpAccessToken()
    {
    }
}
