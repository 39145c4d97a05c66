package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Pool factory for <code>ThreadAsmpSession</code> objects keyed by
 * <code>AsmpKey</code>: each session logs in with its key's credentials and
 * is recorded in the pool's session map. A session that the pool has cleared
 * no longer validates. Observers are notified of sessions that fail
 * validation, as by <code>AsmpSessionFactory</code>.
 *
 * @see AsmpConnectionPool
 */
class AsmpKeySessionFactory extends AsmpSessionFactory
{
    AsmpKeySessionFactory(SessionFactoryAccess sessionFactoryAccess)
    {
        super(sessionFactoryAccess);
    }

    /**
     * Creates and starts a <code>ThreadAsmpSession</code> to the key's agent,
     * logged in with the key's credentials.
     * @param key The agent and the credentials.
     * @return The <code>ThreadAsmpSession</code> created.
     */
    public ThreadAsmpSession createSession(AsmpKey key)
            throws UnknownHostException, IOException
    {
        Trace.logInfo("AsmpKeySessionFactory", "creating a session to " + key.getAddress());

        InetAddress address = InetAddress.getByName(key.getAddress());
        // Retry count and delay come from the pool's system properties.
        ThreadAsmpSession session = new ThreadAsmpSession(address, false,
                30000,
                AsmpConnectionPool.getRetryCount(),
                AsmpConnectionPool.getRetryDelay());
        session.setCredentials(key.getCredentials());

        // A session that fails to start is closed, which stops its thread, before the exception
        // propagates.
        try
        {
            // attempt to start the session, but close if this fails
            if (session.startSession() == false)
            {
                throw new IOException("no ASMP session with " + key.getAddress());
            }
        }
        catch (IOException ex)
        {
            closeSession(session);
            throw ex;
        }

        // Recorded only after a successful start, under the lock that guards both maps.
        synchronized (AsmpConnectionPool.getSessionMap())
        {
            AsmpConnectionPool.getSessionMap().put(session, key);
        }
        return session;
    }

    /**
     * Closes a pooled session and forgets it.
     */
    public void destroyObject(Object k, Object o)
    {
        // Keys and the null from a failed borrowObject hold no connection. The superclass version
        // is bypassed because it casts the key to String.
        if (o == null || o instanceof AsmpKey)
            return;

        // Forgotten before closing, so clearByAddress no longer sees a closing session.
        synchronized (AsmpConnectionPool.getSessionMap())
        {
            AsmpConnectionPool.getSessionMap().remove(o);
            AsmpConnectionPool.getClearedSessionMap().remove(o);
        }
        closeSession((ThreadAsmpSession) o);
    }

    /**
     * A key is valid; a session is not once the pool has cleared it, and
     * otherwise as <code>AsmpSessionFactory</code> validates it.
     */
    public boolean validateObject(Object key, Object obj)
    {
        // Checked before the superclass, which would cast an AsmpKey to ThreadAsmpSession and
        // fail.
        if (obj instanceof AsmpKey)
            return true;
        synchronized (AsmpConnectionPool.getSessionMap())
        {
            // A cleared session is rejected here without notifying observers.
            if (AsmpConnectionPool.getClearedSessionMap().containsKey(obj))
            {
                return false;
            }
        }
        return super.validateObject(key, obj);
    }

    public void passivateObject(Object key, Object obj)
    {
        // Skipped for the same cast reason as in validateObject.
        if (obj instanceof AsmpKey)
            return;
        super.passivateObject(key, obj);
    }
}
