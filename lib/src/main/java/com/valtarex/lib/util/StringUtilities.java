package com.valtarex.lib.util;

import java.util.Base64;

/**
 * String helpers.
 */
public class StringUtilities
{
    private StringUtilities()
    {
    }

    /**
     * @param data the bytes to encode.
     * @return the Base64 text of the bytes.
     */
    public static String encodeAsBase64(byte[] data)
    {
        // Standard Base64 alphabet with '=' padding and no line breaks.
        return Base64.getEncoder().encodeToString(data);
    }
}
