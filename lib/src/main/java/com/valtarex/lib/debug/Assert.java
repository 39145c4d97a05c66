package com.valtarex.lib.debug;

import javax.swing.SwingUtilities;

public class Assert
{

    /**
     * Logs an assertion failure if assertions are enabled and the caller is
     * running on the event dispatch thread.
     */
    public static void isNotEventDispatchThread()
    {
        if (m_bIsEnabled && SwingUtilities.isEventDispatchThread())
        {
            logFailure(DECODED_STRING_1);
        }
    }

    protected static boolean m_bIsEnabled = false;
    private final static String DECODED_STRING_1 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_2 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_3 = decodeString(encodeChars(""));

    /**
     * Logs the assertion info together with the current stack trace
     * 
     * @param expression the message describing the failed assertion, may be null
     */
    private static void logFailure(Object expression)
    {
        Trace.logError(DECODED_STRING_2, String.valueOf(expression),
                new Throwable());
    }

    /**
     * Checks if the expression is true, if it is not true and assertions are
     * enabled an error is logged.
     * 
     * @param expression -- expression that should be true
     */
    public static void assertion(boolean expression)
    {
        if (m_bIsEnabled && !expression)
        {
            logFailure(null);
        }
    }

    /**
     * Checks if the expression is true, if it is not true and assertions are
     * enabled an error is logged.
     * 
     * @param expression -- expression that should be true
     * @param msg the message to show with this assertion
     */
    public static void assertion(boolean expression, Object msg)
    {
        if (m_bIsEnabled && !expression)
        {
            logFailure(msg);
        }
    }

    /**
     * Logs an assertion failure if assertions are enabled and the caller is
     * not running on the event dispatch thread.
     */
    public static void isEventDispatchThread()
    {
        if (m_bIsEnabled && !SwingUtilities.isEventDispatchThread())
        {
            logFailure(DECODED_STRING_3);
        }
    }

    /**
     * Turn on or off assertions
     * 
     * @param bEnabled if it is true then assertion is enabled
     */
    public static void setEnabled(boolean bEnabled)
    {
        m_bIsEnabled = bEnabled;
    }
    
    public final static String TRACE_CONTEXT = decodeString(encodeChars(""));
    
    public static boolean traceEnabled = false;

    public static boolean flag = false;
    
    private static char[] encodeChars(String s) {
        char[] c = s.toCharArray();
        if(c.length == 1) {
            c[0] = (char)(c[0]^(char)86);
        }
        return c;
    }
    
    private static String decodeString(char[] c) {
        for(int i=0, l=c.length; i<l; i++) {
            char c1;
            switch(i%5) {
                case 0: c1=(char)125;
                break;
                case 1: c1=(char)17;
                break;
                case 2: c1=(char)93;
                break;
                case 3: c1=(char)2;
                break;
                default: c1=(char)86;
                break;
            }
            c[i] = (char)(c[i]^c1);
        }
        return new String(c).intern();
    }
}
