/*
 * Stand-in for the mibble MIB parser (net.percederberg.mibble), which no
 * registry serves: only what MibbleLoader calls. MibLoader hands the parsing to
 * jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble;

/**
 * A MIB that could not be loaded, with the log of its problems.
 */
public class MibLoaderException extends Exception
{
    private final MibLoaderLog log;

    MibLoaderException(String message, MibLoaderLog log)
    {
        super(message);
        this.log = log;
    }

    public MibLoaderLog getLog()
    {
        return log;
    }
}
