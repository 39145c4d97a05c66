package com.valtarex.lib.security;

/**
 * Access token for the package constructors of the key pair buffers.
 */
final class KeyPairBufferAccess
{
    /**
     * No instance can be created, so the only value callers can pass is null.
     */
    private KeyPairBufferAccess()
    {
    }
}
