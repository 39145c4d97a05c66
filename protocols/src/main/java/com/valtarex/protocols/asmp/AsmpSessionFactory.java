package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Observable;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

/**
 * Pool factory for <code>ThreadAsmpSession</code> objects. Observers are
 * notified of sessions that fail validation.
 * 
 * @see org.apache.commons.pool.KeyedPoolableObjectFactory
 * @see java.util.Observable
 */
class AsmpSessionFactory extends Observable implements
        KeyedPoolableObjectFactory
{
    /**
     * As expected, this constructor does nothing.
     */
    private AsmpSessionFactory()
    {
    }

    /**
     * Make a new object for the given <code>key</code> parameter.  This will just
     * be returned without informational translation.
     * @param key The <code>Object</code> that serves as a key for the given
     *            session to be made.
     * @return The key, unaltered.
     */
    public Object makeObject(Object key)
    {
        return key;
    }

    /**
     * Creates and starts a <code>ThreadAsmpSession</code> to the given host.
     * @param targetName The host name of the target.
     * @return The <code>ThreadAsmpSession</code> created.
     */
    public ThreadAsmpSession createSession(String targetName)
            throws UnknownHostException, IOException
    {
        ThreadAsmpSession session;

        // log this attempted session creation
        Trace.logInfo(strings[4], strings[5] + targetName + "");

        // get an inet address from this DNS name
        InetAddress address = InetAddress.getByName(targetName);

        // create a new session
        session = new ThreadAsmpSession(address, false,
                30000,
                AnonymousAsmpConnectionPool.getRetryCount(),
                AnonymousAsmpConnectionPool.getRetryDelay());

        try
        {
            // attempt to start the session, but close if this fails
            if (session.startSession() == false)
            {
                throw new IOException(strings[6]);
            }
        }
        catch (IOException ex)
        {
            // close the session, and just leave
            closeSession(session);
            throw ex;
        }

        return session;
    }

    /**
     * Closes a pooled <code>ThreadAsmpSession</code>.
     * @param k Key denoting object, most likely the object's name.
     * @param o <code>ThreadAsmpSession</code> object in the pool.
     */
    public void destroyObject(Object k, Object o)
    {
        if (o == null || o instanceof String)
            return;

        ThreadAsmpSession session = (ThreadAsmpSession) o;
        Trace.logInfo(strings[8], strings[7] + (String) k + "");
        closeSession(session);
    }

    /**
     * Checks that the pooled <code>ThreadAsmpSession</code> has session status 2.
     * Otherwise the session is passed to the observers and reported invalid.
     * @param key  Pool key of the object.
     * @param obj  Pooled object.
     * @return <code>true</code> if the object is usable, <code>false</code> otherwise
     * @see ThreadAsmpSession
     */
    public boolean validateObject(Object key, Object obj)
    {
        if (obj == null || obj instanceof String)
            return (obj != null);
        ThreadAsmpSession session = (ThreadAsmpSession) obj;
        if (session == null || key == null)
        {
            Trace.logInfo(strings[1], strings[3]);
            return false;
        }
        if (session.getSessionStatus() == 2)
        {
            return true;
        }

        Trace.logInfo(strings[0], strings[2]
                + session.getTargetAddress().getHostAddress() + "");

        // notify interested parties that this session is no longer usable
        notifyObservers(session);

        return false;
    }

    /**
     * Nothing is done on activation.
     * @param key Pool key of the object.
     * @param obj Pooled object.
     */
    public void activateObject(Object key, Object obj)
    {
        // nothing to do here
    }

    /**
     * Empties the 'username' entry of the passed session before returning to
     * the pool.
     * @param key Pool key of the object.
     * @param obj Pooled object.
     */
    public void passivateObject(Object key, Object obj)
    {
        if (obj == null || obj instanceof String)
            return;
        ThreadAsmpSession session = (ThreadAsmpSession) obj;
        session.setUsername(null);
    }

    /**
     * Specifies that this class must notify registered observers about changes
     * in state.
     */
    @Override
    public void notifyObservers(Object arg)
    {
        // set the changed flag so the change is accepted
        setChanged();

        // now notify observers
        super.notifyObservers(arg);
    }

    /**
     * Logs the session out and stops its thread.
     * @param session Connected AMP session.
     */
    static void closeSession(ThreadAsmpSession session)
    {
        if (session != null)
        {
            try
            {
                session.logout();
            }
            catch (ExceptionRequestFailed ex)
            {
                Trace.logInfo(strings[10], strings[9]);
            }
            finally
            {
                // ensure the thread is stopped
                session.stopThread();
            }
        }
    }

    AsmpSessionFactory(SessionFactoryAccess sessionFactoryAccess)
    {
        this();
    }

    private static char[] toXorChars(String str)
    {
        char[] tmp = str.toCharArray();
        if (tmp.length == 1)
        {
            tmp[0] ^= 0x34;
        }
        return tmp;
    }

    private static String xorDecode(char[] str)
    {
        for (int i = 0, len = str.length; i < len; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 67;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 52;
                    break;
            }
            str[i] = (char) (str[i] ^ key);
        }
        return new String(str).intern();
    }

    private static final String[] strings = { xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")) };
}
