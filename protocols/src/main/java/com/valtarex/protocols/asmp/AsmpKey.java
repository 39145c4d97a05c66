/*
 * Identifies a pooled session by agent address and login credentials, so sessions to one agent
 * under different logins stay apart.
 */
package com.valtarex.protocols.asmp;

import com.valtarex.lib.util.Credentials;

/**
 * The key of a pooled ASMP session: the agent's address and the credentials
 * the session logs in with.
 */
public class AsmpKey
{
    private final String address;
    private final Credentials credentials;

    public AsmpKey(String address, Credentials credentials)
    {
        this.address = address;
        this.credentials = credentials;
    }

    public String getAddress()
    {
        return address;
    }

    public Credentials getCredentials()
    {
        return credentials;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof AsmpKey))
            return false;
        AsmpKey key = (AsmpKey)obj;
        // Equal only when address, username and password all match.
        return address.equals(key.address) && credentials.getUsername().equals(key.credentials.getUsername())
            && credentials.getPassword().equals(key.credentials.getPassword());
    }

    @Override
    public int hashCode()
    {
        // The password stays out of the hash; equal keys still hash alike, and keys differing only
        // by password share a bucket.
        return address.hashCode() ^ credentials.getUsername().hashCode();
    }
}
