/*
 * Wraps one protocol field: an int id plus its raw bytes. The static create methods turn a typed
 * value (short, long, byte, text, certificate or key) into bytes and throw ExceptionRequestFailed
 * after logging when they fail. The instance getters turn the bytes back into a typed value and
 * return null after logging when a failure they catch occurs. Every log message, charset name,
 * certificate type, key algorithm and key format comes from the shared strings table, which is
 * built once when the class is initialized.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.security.RSAEncodedPublicKeySpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class MessageField
{

    /**
     * Id chosen by the caller at construction; no range or uniqueness rule is enforced here.
     */
    private int fieldId;
    /**
     * Holds the caller's array itself, and getFieldData hands back that same reference, so later
     * changes to the array by either side show up in the field.
     */
    private byte fieldData[];

    public int getFieldId()
    {
        return fieldId;
    }

    public byte[] getFieldData()
    {
        return fieldData;
    }

    /**
     * Nothing is validated; every getter reads data directly, so callers are expected to pass a
     * non-null array.
     */
    public MessageField(int id, byte data[])
    {
        fieldId = id;
        fieldData = data;
    }

    /**
     * Reads the first two bytes as a big-endian signed short and ignores any bytes after them;
     * {0x01,0x02} gives 258 and {0xFF,0xFF} gives -1. With fewer than two bytes, readShort throws
     * an EOFException, and the method logs the length and returns null.
     */
    public Short getShort()
    {
        Short sh = null;
        DataInputStream din = new DataInputStream(new ByteArrayInputStream(fieldData));
        try
        {
            sh = new Short(din.readShort());
        }
        catch(IOException ioe)
        {
            Trace.logInfo(strings[46], strings[47] + fieldData.length + "");
        }
        return sh;
    }

    /**
     * Reads the first eight bytes as a big-endian signed long; seven zero bytes followed by 0x01
     * give 1. A shorter array makes readLong throw, and the method logs the length and returns
     * null.
     */
    public Long getLong()
    {
        Long l = null;
        DataInputStream din = new DataInputStream(new ByteArrayInputStream(fieldData));
        try
        {
            l = new Long(din.readLong());
        }
        catch(IOException ioe)
        {
            Trace.logInfo(strings[1], strings[0] + fieldData.length + "");
        }
        return l;
    }

    /**
     * Uses only the first byte, so longer arrays are not rejected; an empty array is logged with
     * its length and yields null.
     */
    public Byte getByte()
    {
        Byte b = null;
        if(fieldData.length > 0)
            b = new Byte(fieldData[0]);
        else
            Trace.logInfo(strings[22], strings[23] + fieldData.length + "");
        return b;
    }

    /**
     * Decodes the whole array with the charset named by strings[12]; if the platform does not know
     * that name, the failure is logged and null is returned.
     */
    public String getUTF()
    {
        String str = null;
        try
        {
            str = new String(fieldData, strings[12]);
        }
        catch(UnsupportedEncodingException udee)
        {
            Trace.logInfo(strings[11], strings[10]);
        }
        return str;
    }

    /**
     * Parses the bytes with a CertificateFactory of the type named by strings[17]; a parse or
     * factory failure is logged with its exception and gives null.
     */
    public X509Certificate getX509Cert()
    {
        X509Certificate cert = null;
        CertificateFactory factory;
        try
        {
            factory = CertificateFactory.getInstance(strings[17]);
            cert = (X509Certificate)factory.generateCertificate(new ByteArrayInputStream(fieldData));
        }
        catch(CertificateException ce)
        {
            Trace.logError(strings[16], strings[15], ce);
        }
        return cert;
    }

    /**
     * Treats the bytes as an X.509 SubjectPublicKeyInfo encoding for the algorithm named by
     * strings[38]. An unknown algorithm and a malformed encoding are logged separately, and both
     * return null.
     */
    public PublicKey getX509PublicKey()
    {
        PublicKey key = null;
        X509EncodedKeySpec encodedKeySpec;
        KeyFactory keyFactory;
        try
        {
            encodedKeySpec = new X509EncodedKeySpec(fieldData);
            keyFactory = KeyFactory.getInstance(strings[38]);
            key = keyFactory.generatePublic(encodedKeySpec);
        }
        catch(NoSuchAlgorithmException e)
        {
            Trace.logError(strings[36], strings[40], e);
        }
        catch(InvalidKeySpecException e)
        {
            Trace.logError(strings[37], strings[39], e);
        }
        return key;
    }

    /**
     * Unlike getX509PublicKey, the bytes are first wrapped in RSAEncodedPublicKeySpec, and its
     * getKeySpec result is what the KeyFactory (algorithm from strings[34]) turns into a key;
     * failures return null.
     */
    public PublicKey getRSAPublicKey()
    {
        PublicKey key = null;
        RSAEncodedPublicKeySpec encodedKeySpec;
        KeyFactory keyFactory;
        try
        {
            encodedKeySpec = new RSAEncodedPublicKeySpec(fieldData);
            keyFactory = KeyFactory.getInstance(strings[34]);
            key = keyFactory.generatePublic(encodedKeySpec.getKeySpec());
        }
        catch(NoSuchAlgorithmException e)
        {
            Trace.logError(strings[31], strings[32], e);
        }
        catch(InvalidKeySpecException e)
        {
            Trace.logError(strings[35], strings[33], e);
        }
        return key;
    }

    /**
     * Treats the bytes as a PKCS#8 encoding, the form createMessageFieldPrivateKey accepts, using
     * the algorithm named by strings[24]; either failure is logged and gives null.
     */
    public PrivateKey getPrivateKey()
    {
        PrivateKey key = null;
        PKCS8EncodedKeySpec encodedKeySpec;
        KeyFactory keyFactory;
        try
        {
            encodedKeySpec = new PKCS8EncodedKeySpec(fieldData);
            keyFactory = KeyFactory.getInstance(strings[24]);
            key = keyFactory.generatePrivate(encodedKeySpec);
        }
        catch(NoSuchAlgorithmException e)
        {
            Trace.logError(strings[27], strings[26], e);
        }
        catch(InvalidKeySpecException e)
        {
            Trace.logError(strings[25], strings[28], e);
        }
        return key;
    }

    /**
     * Null is rejected up front because getBytes would otherwise throw a NullPointerException that
     * is never turned into ExceptionRequestFailed; both failure paths log the field id before
     * throwing.
     */
    public static MessageField createMessageFieldUTF(int fieldId, String fieldValue)
        throws ExceptionRequestFailed
    {
        byte buffer[] = null;
        if(fieldValue == null)
        {
            Trace.logError(strings[42], strings[43] + fieldId + "");
            throw new ExceptionRequestFailed();
        }
        try
        {
            buffer = fieldValue.getBytes(strings[41]);
        }
        catch(UnsupportedEncodingException udee)
        {
            Trace.logError(strings[45], strings[44] + fieldId + "", udee);
            throw new ExceptionRequestFailed();
        }
        return new MessageField(fieldId, buffer);
    }

    /**
     * writeShort keeps only the low 16 bits in big-endian order, so the field is always two bytes;
     * for example, 70000 (0x11170) is stored as 0x11,0x70, and getShort then returns 4464.
     */
    public static MessageField createMessageFieldShort(int fieldId, int fieldValue)
        throws ExceptionRequestFailed
    {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        try
        {
            dout.writeShort(fieldValue);
        }
        catch(IOException ioe)
        {
            Trace.logError(strings[8], strings[9] + fieldId + "", ioe);
            throw new ExceptionRequestFailed();
        }
        return new MessageField(fieldId, bout.toByteArray());
    }

    /**
     * Always produces exactly eight big-endian bytes, the layout getLong reads back.
     */
    public static MessageField createMessageFieldLong(int fieldId, long fieldValue)
        throws ExceptionRequestFailed
    {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        try
        {
            dout.writeLong(fieldValue);
        }
        catch(IOException ioe)
        {
            Trace.logError(strings[14], strings[13] + fieldId + "", ioe);
            throw new ExceptionRequestFailed();
        }
        return new MessageField(fieldId, bout.toByteArray());
    }

    /**
     * writeByte keeps only the low 8 bits, so 300 is stored as 44, and 255 comes back from getByte
     * as -1.
     */
    public static MessageField createMessageFieldByte(int fieldId, int fieldValue)
        throws ExceptionRequestFailed
    {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        try
        {
            dout.writeByte(fieldValue);
        }
        catch(IOException ioe)
        {
            Trace.logError(strings[7], strings[6] + fieldId + "", ioe);
            throw new ExceptionRequestFailed();
        }
        return new MessageField(fieldId, bout.toByteArray());
    }

    /**
     * Stores the certificate's getEncoded bytes, which getX509Cert can parse back; an encoding
     * failure is logged with the field id and rethrown as ExceptionRequestFailed.
     */
    public static MessageField createMessageFieldX509Cert(int fieldId, X509Certificate fieldValue)
        throws ExceptionRequestFailed
    {
        byte buffer[] = null;
        try
        {
            buffer = fieldValue.getEncoded();
        }
        catch(CertificateEncodingException e)
        {
            Trace.logError(strings[30], strings[29] + fieldId + "", e);
            throw new ExceptionRequestFailed();
        }
        return new MessageField(fieldId, buffer);
    }

    /**
     * The key's format name must match one of the two accepted private formats before its encoded
     * bytes are stored; on a mismatch the log does not include the field id.
     */
    public static MessageField createMessageFieldPrivateKey(int fieldId, PrivateKey fieldValue)
        throws ExceptionRequestFailed
    {
        if(!isPrivateKeyFormat(fieldValue.getFormat()))
        {
            Trace.logError(strings[20], strings[21]);
            throw new ExceptionRequestFailed();
        } else
        {
            return new MessageField(fieldId, fieldValue.getEncoded());
        }
    }

    /**
     * Same guard as the private-key factory, checked against the public-key formats in strings[2]
     * and strings[3].
     */
    public static MessageField createMessageFieldPublicKey(int fieldId, PublicKey fieldValue)
        throws ExceptionRequestFailed
    {
        if(!isPublicKeyFormat(fieldValue.getFormat()))
        {
            Trace.logError(strings[18], strings[19]);
            throw new ExceptionRequestFailed();
        } else
        {
            return new MessageField(fieldId, fieldValue.getEncoded());
        }
    }

    /**
     * Compares without regard to case; a key that reports a null format is rejected.
     */
    private static boolean isPublicKeyFormat(String format)
    {
        return format != null && (format.equalsIgnoreCase(strings[2]) || format.equalsIgnoreCase(strings[3]));
    }

    /**
     * Compares without regard to case, against strings[4] and strings[5]; a null format gives
     * false.
     */
    private static boolean isPrivateKeyFormat(String format)
    {
        return format != null && (format.equalsIgnoreCase(strings[4]) || format.equalsIgnoreCase(strings[5]));
    }

    /**
     * Forty-eight entries, built in order during class initialization; every method finds its text
     * by index, so inserting or reordering entries shifts every lookup.
     */
    private static final String strings[] = {
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))
    };
    

    // Single-character strings get an extra XOR before the main decoding step.
    private static char[] toXorChars(String string) {
        // toCharArray returns a fresh copy, so the in-place changes in decodeString never touch
        // the literal.
        char[] chars = string.toCharArray();
        // Only arrays of exactly one character take this extra step; empty and longer inputs pass
        // through unchanged.
        if (chars.length == 1) {
            chars[0] ^= 0x28;
        }
        return chars;
    }

    // XORs each character in place with a repeating five-value key.
    private static String decodeString(char[] encodedString) {
        int length = encodedString.length;
        // Aliases the input rather than copying it, which is acceptable only because toXorChars
        // always supplies a new array.
        char[] decodedString = encodedString;
        for(int i = 0; i < length; i++) {
            // The position modulo five selects the key value; index 7, for example, gives 7 % 5 =
            // 2 and uses the third value, and the pattern repeats every five characters.
            switch(i % 5) {
            case 0:
                decodedString[i] = ((char) (decodedString[i] ^ 0x4f));
                break;
            case 1:
                decodedString[i] = ((char) (decodedString[i] ^ 0x62));
                break;
            case 2:
                decodedString[i] = ((char) (decodedString[i] ^ 38));
                break;
            case 3:
                decodedString[i] = ((char) (decodedString[i] ^ 32));
                break;
            default:
                decodedString[i] = ((char) (decodedString[i] ^ 0x28));
            }
        }
        // Interning returns one shared instance for equal text, so matching table entries are the
        // same object.
        return new String(decodedString).intern();
    }
}
