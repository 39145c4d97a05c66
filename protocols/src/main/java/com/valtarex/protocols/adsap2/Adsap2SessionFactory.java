package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.asmp.SessionFactoryAccess;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Observable;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

/**
 * Pool factory for <code>Adsap2Client</code> objects keyed by
 * <code>Adsap2Key</code>. The pool first holds the key; the pool asks the
 * factory for the client when it is borrowed. Observers are notified of
 * clients that fail validation.
 *
 * @see Adsap2ConnectionPool
 */
class Adsap2SessionFactory extends Observable implements KeyedPoolableObjectFactory
{
	Adsap2SessionFactory(SessionFactoryAccess sessionFactoryAccess)
	{
	}

	/**
	 * @return The key, unaltered.
	 */
	public Object makeObject(Object key)
	{
		// The pool stores keys as they are; createSession builds the actual client.
		return key;
	}

	/**
	 * Creates a client for the key's server, establishes its session and
	 * records it in the pool's client map.
	 */
	public Adsap2Client createSession(Adsap2Key key) throws IOException, ExceptionRequestFailed
	{
		Trace.logInfo("Adsap2SessionFactory", "creating a session to " + key.getAddress());
		Adsap2Client client = new Adsap2Client(InetAddress.getByName(key.getAddress()), key.getPrivateKey(),
		    key.getCertificateChain(), key.getTrustedCertificates());
		client.setServerPort(key.getPort());
		// The session is established before the client is recorded, so a failed connect leaves no
		// entry in the map.
		client.establishSession();
		// This is the same lock that destroyObject and validateObject take, so the map and the
		// cleared set are seen together.
		synchronized (Adsap2ConnectionPool.getKeysByClient())
		{
			Adsap2ConnectionPool.getKeysByClient().put(client, key);
		}
		return client;
	}

	/**
	 * Stops a pooled client's session and forgets the client.
	 */
	public void destroyObject(Object key, Object obj)
	{
		if (!(obj instanceof Adsap2Client))
			return;
		// Entries are removed before stopping, so the client is forgotten even if stopSession
		// throws.
		synchronized (Adsap2ConnectionPool.getKeysByClient())
		{
			Adsap2ConnectionPool.getKeysByClient().remove(obj);
			Adsap2ConnectionPool.getClearedClients().remove(obj);
		}
		try
		{
			((Adsap2Client)obj).stopSession();
		}
		catch (Exception e)
		{
			// A failed close is only logged, and destruction still counts as done.
			Trace.logInfo("Adsap2SessionFactory", "closing a session failed: " + e);
		}
	}

	/**
	 * A key is valid; a client is valid while its session is active and the
	 * pool has not cleared it. Observers are told of a client that is not.
	 */
	public boolean validateObject(Object key, Object obj)
	{
		// A key held in place of a client is valid unless it is null.
		if (!(obj instanceof Adsap2Client))
			return obj != null;
		Adsap2Client client = (Adsap2Client)obj;
		synchronized (Adsap2ConnectionPool.getKeysByClient())
		{
			if (client.isSessionActive() && !Adsap2ConnectionPool.getClearedClients().containsKey(client))
				return true;
		}
		// Observers are called outside the lock, with the failed client as the argument.
		notifyObservers(client);
		return false;
	}

	public void activateObject(Object key, Object obj)
	{
	}

	public void passivateObject(Object key, Object obj)
	{
	}

	/**
	 * Marks the change, so that observers are notified.
	 */
	@Override
	public void notifyObservers(Object arg)
	{
		// Observable notifies only when the changed flag is set, so without this call observers
		// would never run.
		setChanged();
		super.notifyObservers(arg);
	}
}
