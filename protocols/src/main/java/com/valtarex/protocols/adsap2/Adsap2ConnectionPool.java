package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observer;
import java.util.Set;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

public class Adsap2ConnectionPool extends GenericKeyedObjectPool
{
	// Default pooling configuration values
	private static final int maxActive = Integer.parseInt(System
			    .getProperty(decodeString(decodeChars("")), Integer
	                    .toString(4)));
	private static final int maxIdle = Integer.parseInt(System
			    .getProperty(decodeString(decodeChars("")), Integer
	                    .toString(1)));
	private static final int maxTotal = Integer.parseInt(System
			    .getProperty(decodeString(decodeChars("")), Integer
	                    .toString(-1)));
	private static final long maxWaitMillis = Long.parseLong(System
			    .getProperty(decodeString(decodeChars("")),
					        Long.toString(100L)));
	private static final long timeBetweenEvictionRunsMillis = Long
			    .parseLong(System
					        .getProperty(decodeString(decodeChars("")),
							            Long.toString(10000L)));
	private static final long minEvictableIdleTimeMillis = Long
			    .parseLong(System
					        .getProperty(decodeString(decodeChars("")), Long
	                    .toString(600000L)));
	private static final int minIdle = Integer.parseInt(System
			    .getProperty(decodeString(decodeChars("")), Integer
	                    .toString(0)));
	private static final int initialPoolSize = Integer.parseInt(System
			    .getProperty(decodeString(decodeChars("")), Integer
	                     .toString(500)));	
	
	// The Singular Instance of the Factory
	private static Adsap2SessionFactory factory = null;
	
	// Stores useful data based on the clients that are using ADSAP2 sessions
	private static HashMap keysByClient = new HashMap();
	private static HashMap clearedClients = new HashMap();
	
	// The single instance of the connection pool
	private static Adsap2ConnectionPool instance = new Adsap2ConnectionPool();
	
	// Method for returning the instance of this class
	public static Adsap2ConnectionPool getInstance()
	{
		return instance;
	}
	
	// Constructor for this class
	private Adsap2ConnectionPool()
	{
		// Factory for creating the objects
		factory = new Adsap2SessionFactory(null);
		setFactory(factory);
		// Maximum number of sessions connections per source
		setMaxActive(maxActive);
		// Maximum number of idle sessions
		setMaxIdle(maxIdle);
		// Maximum number of total connections
		setMaxTotal(maxTotal);
		// Maximum time to wait for a pooled object to be available
		setMaxWait(maxWaitMillis);
		// Validate a connection when it is borrowed from the pool
		setTestOnBorrow(true);
		// Validate a connection the moment an object is returned to the idle pool
		setTestOnReturn(true);
		// Validate idle connections during eviction runs
		setTestWhileIdle(true);
		// Time between idle object evictions
		setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
		// Time an object can remain idle in the pool before it is evicted
		setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);
		// Block callers while the pool is exhausted
		setWhenExhaustedAction(GenericKeyedObjectPool.WHEN_EXHAUSTED_BLOCK);
	}
	
	// Method for borrowing an object / session from the connection pool
	@Override
	public Object borrowObject(Object key) throws UnknownHostException, IOException,
			    ExceptionRequestFailed, Exception
	{
		Object obj = super.borrowObject(key);
		if (obj instanceof Adsap2Key)
		{
			try
			{
				// Replace the pooled key with a live session
				obj = factory.createSession((Adsap2Key)obj);
			}
			catch (Exception e)
			{
				// must return the key, since it was never given to caller, but
				// is ref counted by the pool
				this.returnObject(key,null);
				throw e;
			}
			catch (Error err)
			{
				// must return the key, since it was never given to caller, but
				// is ref counted by the pool
				this.returnObject(key,null);
				throw err;
			}
		}
		return obj;
	}
	
	// Registers an observer with the session factory
	public static void addObserver(Observer o)
	{
		factory.addObserver(o);
	}
	
	// Removes an observer from the session factory
	public static void deleteObserver(Observer o)
	{
		factory.deleteObserver(o);
	}
	
	// Handles the clearing of all clients with a certain IP address
	public static void clearByAddress(String address)
	{
		boolean breakAtFirst = Adsap2Message.stopAfterFirst;
		synchronized (keysByClient)
		{
			Set entrySet = keysByClient.entrySet();
			Iterator iterator = entrySet.iterator();
			while (iterator.hasNext())
			{
			        Map.Entry entry = (Map.Entry)iterator.next();
			        Adsap2Client client = (Adsap2Client)entry.getKey();
			        Adsap2Key key = (Adsap2Key)entry.getValue();
				if (key.getAddress().equals(address))
				{
					clearedClients.put(client, key);
					
					// Stop after the first match when stopAfterFirst is set
					if (breakAtFirst)
					{
						break;
					}
				}
			}
		}
	}
	
	static HashMap getKeysByClient()
	{
		return keysByClient;
	}
	
	static HashMap getClearedClients()
	{
		return clearedClients;
	}

    /**
     * Decode an array of chars back into a string
     */
    private static String decodeString( char[] in ) {
        StringBuffer sb = new StringBuffer(in.length);

        for (int i=0; i<in.length; i++) {
            int key;
            switch( i % 5 ) {
                case 0: key = 64; break;
                case 1: key = 37; break;
                case 2: key = 48; break;
                case 3: key = 84; break;
                default: key = 26; break;
            }
            sb.append((char) (in[i] ^ key));
        }

        return sb.toString().intern();
    }

    private static char[] decodeChars( String in ) {
        // Strings shorter than two chars get an extra XOR on the first char
        char[] ca = in.toCharArray();

        if(ca.length == 1) {
            ca[0] ^= 26;
        }

        return ca;
    }
}
