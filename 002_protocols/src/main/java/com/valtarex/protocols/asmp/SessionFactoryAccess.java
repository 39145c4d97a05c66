package com.valtarex.protocols.asmp;

/**
 * Access token for the package constructors of the session factories.
 */
final class SessionFactoryAccess
{
    private SessionFactoryAccess()
    {
    }
}
