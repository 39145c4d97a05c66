package com.valtarex.protocols.asmp;

/**
 * Access token for the package constructors of the session factories (ASMP and ADSAP2).
 */
public final class SessionFactoryAccess
{
    /**
     * Private, so no instance can be made outside this class.
     */
    private SessionFactoryAccess()
    {
    }
}
