package com.valtarex.protocols.asmp;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Observer;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

public class AnonymousAsmpConnectionPool extends GenericKeyedObjectPool
{
	// default value for active connections/client/endpoint
	private static final int maxActive = Integer.parseInt(System.getProperty(decodeString(encodeChars("")), Integer.toString(4)));
	
	// default value for idle connections/client/endpoint
	private static final int maxIdle = Integer.parseInt(System.getProperty(decodeString(encodeChars("")), Integer.toString(1))); 
	
	//default value for maximum total pooled
	private static final int maxTotal = Integer.parseInt(System.getProperty(decodeString(encodeChars("")), Integer.toString(-1)));
	// default wait time while session is checking out
	private static final long maxWait = Long.parseLong(System.getProperty(decodeString(encodeChars("")), Long.toString(100)));
	// default time between evictor checks
	private static final long timeBetweenEvictionRunsMillis = Long.parseLong(System.getProperty(decodeString(encodeChars("")), Long.toString(10000)));
	// default time to keep idle connections in the pool
	private static final long minEvictableIdleTimeMillis = Long.parseLong(System.getProperty(decodeString(encodeChars("")), Long.toString(600000)));
    // default max number of connection retries
    private static final int retryCount = Integer.parseInt(System.getProperty(decodeString(encodeChars("")), Integer.toString(0)));
    // default delay in milliseconds between retries 
    private static final int retryDelay = Integer.parseInt(System.getProperty(decodeString(encodeChars("")), Integer.toString(500)));
	
	private static AsmpSessionFactory factory = null;
	private static AnonymousAsmpConnectionPool instance = new AnonymousAsmpConnectionPool();
	
	private AnonymousAsmpConnectionPool()
	{
		super();
		
		factory = new AsmpSessionFactory(null);
		
		// session factory
		setFactory(factory);
		
		// active sessions per endpoint
		setMaxActive(maxActive);
		
		// idle sessions per endpoint
		setMaxIdle(maxIdle);
		
		// total pooled sessions
		setMaxTotal(maxTotal);
		
		// wait for a session to be available/checked in if exhausted
		setMaxWait(maxWait);
		
		// test on borrow, return, and when idle
		setTestOnBorrow(true);
		setTestOnReturn(true);
		setTestWhileIdle(true);
		
		// setup evictor
		setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
		setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);
		
		setWhenExhaustedAction(GenericKeyedObjectPool.WHEN_EXHAUSTED_BLOCK);
	}
	
	public static AnonymousAsmpConnectionPool getInstance()
	{
		return(instance);
	}
	
	@Override
	public Object borrowObject(Object key) throws UnknownHostException, IOException, Exception
	{
		Object borrowed = super.borrowObject(key);
		
		// if a key (String) is returned instead of a session, create the session
		if(borrowed instanceof String)
		{
			try
			{
                borrowed = factory.createSession((String)borrowed);
			}
			catch(UnknownHostException uhe)
			{
				returnObject(key, null);
				throw(uhe);
			}
			catch(IOException ioe)
			{
				returnObject(key, null);
				throw(ioe);
			}
			catch(RuntimeException re)
			{
				returnObject(key, null);
				throw(re);
			}
			catch(Error e)
            {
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
	
	static int getRetryCount()
	{
	    return(retryCount);
	}
	
	static int getRetryDelay()
	{
	    return(retryDelay);
	}
	
    // string decoding helpers
    
    private static char[] encodeChars(String s)
    {
        char[] ca = s.toCharArray();
        if(ca.length == 1)
        {
            ca[0] = (char)(ca[0] ^ 0x3E);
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
                    mask = 0x53;
                    break;
                }
                case 2:
                {
                    mask = 0x5D;
                    break;
                }
                case 1:
                {
                    mask = 0x5E;
                    break;
                }
                case 0:
                {
                    mask = 0x7F;
                    break;
                }
                default:
                {
                    mask = 0x3E;
                    break;
                }
            }
            
            ca[i] = (char)(ca[i] ^ mask);
        }
        
        return(new String(ca).intern());
    }
}
