/*
 * Holds a username and password together with a table of named attributes. The username and
 * password live in a UsernamePassword object, and all other attributes go in a Hashtable.
 * setAttribute and getAttribute compare the key against entries of the strings table to send some
 * keys to the UsernamePassword object and the rest to the table. clone copies both parts into a
 * new instance, and clearCredentials resets both. The public key-name constants and the lookup
 * table are all computed once in the static initializer.
 */
package com.valtarex.lib.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * holds a commonly used credentials object
 */
public class Credentials
{
    /**
     * Public key-name constants; their values come from unscramble in the static block, not from
     * literals.
     */
    public static final String USERNAME;
    public static final String PASSWORD;
    public static final String SSH2_PRIVATE_KEY;
    public static final String SSH2_PASS_PHRASE;

    /**
     * Attributes other than the routed username and password keys; Hashtable rejects null keys and
     * values with NullPointerException.
     */
    private Hashtable attributes= new Hashtable();
    /**
     * Starts as a fresh holder but can be replaced by setCredentials with a caller's object.
     */
    private UsernamePassword usernamePassword= new UsernamePassword();

    private static final String strings[];

    static {
        // The array must be allocated before the strings[] assignments below; the constants are
        // assigned first, but each line is independent.
        strings= new String[4];
        SSH2_PASS_PHRASE= unscramble(scrambleChars(""));
        SSH2_PRIVATE_KEY= unscramble(scrambleChars(""));
        USERNAME= unscramble(scrambleChars(""));
        PASSWORD= unscramble(scrambleChars(""));
        strings[0]= unscramble(scrambleChars(""));
        strings[1]= unscramble(scrambleChars(""));
        strings[2]= unscramble(scrambleChars(""));
        strings[3]= unscramble(scrambleChars(""));
    }

    public Credentials()
    {
    }

    public Credentials(String strUserName, String strPassword)
    {
        // Stores both values in the holder created by the field initializer; the attribute table
        // starts empty.
        usernamePassword.setUsernamePassword(strUserName, strPassword);
    }

    /**
     * makes a copy of the given credentials object within String Attributes - does
     * not make a deep clone of non String data elements
     *
     * @return a copy of this credentials object
     */
    @Override
    public Object clone()
    {
        // The flag is read once, and this copy decides how the loop below behaves.
        boolean flag= ThreadContinuous.controlFlag;
        // Copies username and password with new String, so both must be non-null here.
        Credentials rval= new Credentials(new String(getUsername()),
            new String(getPassword()));

        Enumeration enumeration= attributes.keys();

        while (enumeration.hasMoreElements()) {
            Object key= enumeration.nextElement();
            Object value= attributes.get(key);

            // With the flag false, a String value is stored as a new String copy and the loop
            // continues, while any other value is stored as the same reference. With the flag
            // true, the copy is overwritten by the original value and the loop stops after the
            // first key.
            if (value != null && value instanceof String) {
                rval.setAttribute((String)key, new String((String)value));
                if (!flag) {
                    continue;
                }
            }
            rval.setAttribute((String)key, value);
            if (flag) {
                break;
            }
        }
        return rval;
    }

    public void setAttribute(String strKey, Object value)
    {
        // Captured once; when false, the routed keys below return without entering the attribute
        // table.
        boolean flag= ThreadContinuous.controlFlag;
        // A key equal to strings[2] updates the username from value.toString(), so a null value
        // throws NullPointerException.
        if (strKey.equals(strings[2])) {
            usernamePassword.setUsername(value.toString());
            if (!flag) {
                return;
            }
        }
        if (strKey.equals(strings[3])) {
            usernamePassword.setPassword(value.toString());
            if (!flag) {
                return;
            }
        }
        // Reached for all other keys, and also for the routed keys when the flag is true; in that
        // case the value is stored in the table as well.
        attributes.put(strKey, value);
    }

    public Object getAttribute(String strKey)
    {
        // Lookup routing uses strings[0] and strings[1]; any other key is read from the table, and
        // a missing key gives null.
        if (strKey.equals(strings[0])) {
            return getUsername();
        } else if (strKey.equals(strings[1])) {
            return getPassword();
        }
        return attributes.get(strKey);
    }

    public String getAttributeAsString(String strKey)
    {
        String rval= null;

        Object obj= getAttribute(strKey);

        if (obj != null) {
            // Converts any stored object with toString; an absent key yields null.
            rval= obj.toString();
        }

        return rval;
    }

    public String getAttributeAsString(String strKey, String strDefault)
    {
        String rval= getAttributeAsString(strKey);

        if (rval == null) {
            // The default replaces only a null result, so a stored value that prints as blank text
            // is still returned.
            rval= strDefault;
        }

        return rval;
    }

    public void setCredentials(UsernamePassword up)
    {
        // Keeps the caller's object itself, so later changes made through either reference are
        // seen by both.
        usernamePassword= up;
    }

    public UsernamePassword getUsernamePassword()
    {
        // Returns the held object itself, so callers can change the credentials through it.
        return usernamePassword;
    }

    public String getUsername()
    {
        return usernamePassword.getUsername();
    }

    public String getPassword()
    {
        return usernamePassword.getPassword();
    }

    public void setUsernamePassword(String strUserName, String strPassword)
    {
        usernamePassword.setUsernamePassword(strUserName, strPassword);
    }

    public void clearCredentials()
    {
        // Resets username and password through the same holder and then empties the attribute
        // table; a holder set through setCredentials is kept.
        usernamePassword.setUsernamePassword("", "");
        attributes.clear();
    }

    private static char []scrambleChars(String plaintext)
    {
        // The literal becomes a char array, and its character is XORed with 11 only when the array
        // has exactly one element.
        char []rval= plaintext.toCharArray();

        if (rval.length == 1) {
            rval[0] ^= 11;
        }

        return rval;
    }

    private static String unscramble(char []ciphertext)
    {
        char []rval= ciphertext;
        int mask;

        // XORs each character in place with a mask picked by index modulo 5, e.g. index 6 gives 6
        // % 5 = 1 and mask 1; the result is interned.
        for (int i= 0; i < rval.length; i++) {
            switch (i % 5) {
                case 0:
                    mask= 85;
                    break;
                case 1:
                    mask= 1;
                    break;
                case 2:
                    mask= 88;
                    break;
                case 3:
                    mask= 69;
                    break;
                default:
                    mask= 11;
                    break;
            }
            rval[i] ^= mask;
        }
        return (new String(rval).intern());
    }
}
