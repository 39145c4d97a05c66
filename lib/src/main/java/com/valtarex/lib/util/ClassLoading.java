package com.valtarex.lib.util;

import com.valtarex.lib.debug.Trace;

/**
 * A simple class to handle loading classes.
 */
public class ClassLoading
{
    private static final String strings[]= {
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars(""))
    };

    /**
     * Search for a Class by its name.  First it tries Class.forName(String) to link the class.
     * Failing that, it tries Class.forName(String, boolean, ClassLoader) with the defining
     * ClassLoader being the current thread's context ClassLoader.
     *
     *
     * @param className the name of a class to link.
     *
     * @return the Class corresponding to the given name.
     *
     * @throws ClassNotFoundException if we can't load the Class by any means.
     *
     * @see java.lang.Class#forName(java.lang.String)
     * @see java.lang.Class#forName(java.lang.String, boolean, java.lang.ClassLoader)
     */
    public static Class forName(String className)
        throws ClassNotFoundException
    {
        Class rval= null;

        try {
            rval= Class.forName(className);
        } catch(Exception e) {
            Trace.logInfo(strings[2], strings[3] + className + strings[1]);
        }
        if (rval == null) {
            try {
                rval= Class.forName(className, true,
                    Thread.currentThread().getContextClassLoader());
            } catch (Exception e2) {
                Trace.logInfo(strings[4], strings[0] + className);
                throw new ClassNotFoundException(className);
            }
        }

        return rval;
    }

    private static char []scrambleChars(String plaintext)
    {
        char []rval= plaintext.toCharArray();

        if (rval.length == 1) {
            rval[0] ^= ';';
        }

        return rval;
    }

    private static String unscramble(char []ciphertext)
    {
        char []rval= ciphertext;
        int mask;

        for (int i= 0; i < rval.length; i++) {
            switch (i % 5) {
                case 0:
                    mask= 82;
                    break;
                case 1:
                    mask= 96;
                    break;
                case 2:
                    mask= 72;
                    break;
                case 3:
                    mask= 118;
                    break;
                default:
                    mask= 59;
                    break;
            }
            rval[i] ^= mask;
        }
        return (new String(rval).intern());
    }
}
