package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observer;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

public class AsmpConnectionPool extends GenericKeyedObjectPool
{
	private static final String[] labels =
	{
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
	};

	// default active connections/MA
	private static final int maxActive = Integer.parseInt(System.getProperty(decodeString(encodeChars("")), Integer.toString(4)));
	// default idle connections/MA
	private static final int maxIdle = Integer.parseInt(System.getProperty(decodeString(encodeChars("")), Integer.toString(1)));
	// default maximum total pooled
	private static final int maxTotal = Integer.parseInt(System.getProperty(decodeString(encodeChars("")), Integer.toString(50)));
	// default wait time while session is checking out, in case of exhaust
	private static final long maxWait = Long.parseLong(System.getProperty(decodeString(encodeChars("")), Long.toString(5000)));
	// default time between evictor checks
	private static final long timeBetweenEvictionRunsMillis = Long.parseLong(System.getProperty(decodeString(encodeChars("")), Long.toString(5000)));
	// default time to keep an idle connection in the pool before expiry
	private static final long minEvictableIdleTimeMillis = Long.parseLong(System.getProperty(decodeString(encodeChars("")), Long.toString(60000)));
	// default retry count
    private static final int retryCount = Integer.parseInt(System.getProperty(decodeString(encodeChars("")), Integer.toString(0)));
	// default delay in milliseconds between retries
	private static final int retryDelay = Integer.parseInt(System.getProperty(decodeString(encodeChars("")), Integer.toString(500)));
	
    private static AsmpKeySessionFactory factory = null;
    
    // session to key maps
    private static HashMap sessionMap = new HashMap();
    private static HashMap clearedSessionMap = new HashMap();
    
	private static AsmpConnectionPool instance = new AsmpConnectionPool();

	private AsmpConnectionPool()
	{
		super();
		
		factory = new AsmpKeySessionFactory(null);
		
		// session factory
		setFactory(factory);
		
		// active sessions per endpoint
		setMaxActive(maxActive);
		
		// idle sessions per endpoint
		setMaxIdle(maxIdle);
		
		// total pooled sessions, and wait for a session to be available/checked in if exhausted
		setMaxTotal(maxTotal);
		setMaxWait(maxWait);

		Trace.logInfo(labels[4], labels[2] + maxActive);
		Trace.logInfo(labels[8], labels[11] + maxIdle);
		Trace.logInfo(labels[9], labels[5] + maxTotal);
		Trace.logInfo(labels[10], labels[7] + maxWait);
		Trace.logInfo(labels[3], labels[0] + timeBetweenEvictionRunsMillis);
		Trace.logInfo(labels[1], labels[6] + minEvictableIdleTimeMillis);
		
		// test on borrow, return, and when idle
		setTestOnBorrow(true);
		setTestOnReturn(true);
		setTestWhileIdle(true);
		
		// setup evictor
		setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
		setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);
		
		setWhenExhaustedAction(GenericKeyedObjectPool.WHEN_EXHAUSTED_BLOCK);
	}
	
	public static AsmpConnectionPool getInstance()
	{
		return(instance);
	}
	
	@Override
	public Object borrowObject(Object key) throws UnknownHostException, IOException, Exception
	{
		Object borrowed = super.borrowObject(key);
		// if a key (AsmpKey) is returned instead of a session, create the session
		if(borrowed instanceof AsmpKey)
		{
			try
			{
				borrowed = factory.createSession((AsmpKey)borrowed);
			}
			catch(UnknownHostException uhe)
			{
				// since the session couldn't be created, return the key and re-throw the exception
				returnObject(key, null);
				throw(uhe);
			}
			catch(IOException ioe)
			{
				// since the session couldn't be created, return the key and re-throw the exception
				returnObject(key, null);
				throw(ioe);
			}
			catch(RuntimeException re)
			{
				// since the session couldn't be created, return the key and re-throw the exception
				returnObject(key, null);
				throw(re);
			}
			catch(Error e)
			{
				// since the session couldn't be created, return the key and re-throw the exception
				returnObject(key, null);
				throw(e);
			}
		}
	
		return(borrowed);
	}

	public static void addObserver(Observer o)
	{
		factory.addObserver(o);
	}
	
	public static void deleteObserver(Observer o)
	{
		factory.deleteObserver(o);
	}
	
	/**
	 * Marks all ASMP sessions with a given address as cleared by copying
	 * them into the cleared session map.
	 * 
	 * @param address the address of the sessions to clear
	 */
	public static void clearByAddress(String address)
	{
		int loopGuard = ThreadAsmpSession.loopGuard;
		synchronized(sessionMap)
		{
			Iterator it = sessionMap.entrySet().iterator();
			while(it.hasNext())
			{
				Map.Entry entry = (Map.Entry)it.next();
				ThreadAsmpSession session = (ThreadAsmpSession)entry.getKey();
				AsmpKey key = (AsmpKey)entry.getValue();
				try
				{
					if(key.getAddress().equals(address))
					{
						clearedSessionMap.put(session, key);
					}
				}
				catch(RuntimeException e)
				{
					throw(e);
				}
				// a non-zero guard stops after the first entry
				if(loopGuard != 0)
				{
					break;
				}
			}
		}
	}

	static int getRetryCount()
	{
	    return(retryCount);
	}
	
	static int getRetryDelay()
	{
	    return(retryDelay);
	}
	
	static HashMap getSessionMap()
	{
		return(sessionMap);
	}

	static HashMap getClearedSessionMap()
	{
		return(clearedSessionMap);
	}
	
    // string decoding helpers
    
    private static char[] encodeChars(String s)
    {
        char[] ca = s.toCharArray();
        if(ca.length == 1)
        {
            ca[0] = (char)(ca[0] ^ 0x4F);
        }
        return(ca);
    }
    
    private static String decodeString(char[] ca)
    {
        char mask;
        
        for(int i = 0, n = ca.length ; i < n ; i++)
        {
            switch(i % 5)
            {
                case 3:
                {
                    mask = 0x04;
                    break;
                }
                case 2:
                {
                    mask = 0x16;
                    break;
                }
                case 1:
                {
                    mask = 0x12;
                    break;
                }
                case 0:
                {
                    mask = 0x58;
                    break;
                }
                default:
                {
                    mask = 0x4F;
                    break;
                }
            }
            
            ca[i] = (char)(ca[i] ^ mask);
        }
        
        return(new String(ca).intern());
    }
}
