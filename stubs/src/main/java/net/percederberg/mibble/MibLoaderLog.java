/*
 * Stand-in for the mibble MIB parser (net.percederberg.mibble), which no
 * registry serves: only what MibbleLoader calls. MibLoader hands the parsing to
 * jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble;

import java.io.PrintWriter;

/**
 * The problems found while loading a MIB.
 */
public class MibLoaderLog
{
    private final String text;

    MibLoaderLog(String text)
    {
        this.text = text;
    }

    public void printTo(PrintWriter output)
    {
        // Prints the text unformatted, unlike mibble's entry-by-entry log.
        output.print(text);
    }
}
