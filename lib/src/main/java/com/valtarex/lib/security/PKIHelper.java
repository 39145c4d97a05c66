/*
 * Builds X.509 certificates, PKCS#10 certificate requests and PEM text for RSA private keys, and
 * hands out key pairs from two buffers. A static table of strings, filled once when the class
 * loads, supplies the attribute names, algorithm names, charset names, patterns and log text that
 * the methods use. Each method reads its own slots of that table. The certificate methods assemble
 * an X509CertInfo, add optional extensions and sign it, logging and returning null on failure. The
 * PEM method writes DER bytes by hand through writeInteger and writeLength.
 */
package com.valtarex.lib.security;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.util.StringUtilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sun.security.pkcs10.PKCS10;
import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateExtensions;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.Extension;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

public class PKIHelper
{
    /**
     * One generator is made when the class loads and is handed to the package through getRandom.
     */
    private static SecureRandom random;
    /**
     * Set once from a system property whose name comes from a decoded string, and handed out
     * through getPoolSize. Integer.getInteger falls back to 10 when the property is absent or does
     * not parse as an integer.
     */
    private static final int poolSize;
    private static KeyPairBuffer1024 keyPairPool;
    private static KeyPairBuffer2048 keyPair2048Pool;
    public static int controlState;
    /**
     * Filled in the static block before any method can run. Every method indexes it with fixed
     * positions, so reordering entries changes which name each call receives.
     */
    private static final String[] strings;

    /**
     * All members are static, so instances are never needed.
     */
    private PKIHelper()
    {
    }

    static
    {
        // Each entry goes through toXorChars and then decodeXor, which yields an interned string.
        strings = new String[] {
                decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
                decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
                decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
                decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
                decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
                decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
                decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
                decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
                decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
                decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
                decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")) };
        PKIHelper.random = new SecureRandom();
        poolSize = Integer.getInteger(decodeXor(toXorChars("")), 10);
        PKIHelper.keyPairPool = new KeyPairBuffer1024(null);
        PKIHelper.keyPair2048Pool = new KeyPairBuffer2048(null);
    }

    /**
     * Always draws from the first buffer, whatever size the caller needs.
     */
    public static KeyPair getKeyPair() {
        return KeyPairBuffer1024.takeKeyPair(PKIHelper.keyPairPool);
    }

    /**
     * Only exactly 2048 selects the second buffer. Any other value, for example 4096 or 512, falls
     * through to the first buffer.
     */
    public static KeyPair getKeyPair(final int keySize) {
        if (keySize == 2048) {
            return KeyPairBuffer2048.takeKeyPair(PKIHelper.keyPair2048Pool);
        }
        return KeyPairBuffer1024.takeKeyPair(PKIHelper.keyPairPool);
    }

    public static KeyPair getKeyPairFor2048() {
        return KeyPairBuffer2048.takeKeyPair(PKIHelper.keyPair2048Pool);
    }

    /**
     * Every pair goes back into the first buffer, including pairs taken from the 2048 buffer.
     */
    public static void recycleKeyPair(final KeyPair keyPair) {
        KeyPairBuffer1024.addKeyPair(PKIHelper.keyPairPool, keyPair);
    }

    /**
     * The pair's own private key signs, and the subject name is also used as the issuer name, so
     * the result is self-signed.
     */
    public static X509Certificate generateCertificate(final String subject, final KeyPair keyPair) {
        return generateSignedCertificate(subject, keyPair, keyPair.getPrivate(), null);
    }

    public static X509Certificate generateCertificate(final String subject, final KeyPair keyPair, final Map map) {
        return generateSignedCertificate(subject, keyPair, keyPair.getPrivate(), map);
    }

    /**
     * The certificate carries keyPair's public key but is signed by privateKey. The subject name
     * is still written into both name attributes.
     */
    public static X509Certificate generateSignedCertificate(final String subject, final KeyPair keyPair, final PrivateKey privateKey) {
        return generateSignedCertificate(subject, keyPair, privateKey, null);
    }

    /**
     * Calling initSign first makes an unusable key fail before any certificate fields are built.
     * Both checked exception types are logged, and the method then returns null.
     */
    public static X509Certificate generateSignedCertificate(final String subject, final KeyPair keyPair, final PrivateKey privateKey, final Map map) {
        try {
            final X500Name x500Name = new X500Name(subject);
            final Signature signature = Signature.getInstance(PKIHelper.strings[8]);
            signature.initSign(privateKey);
            // The certificate is valid from now for 315360000000 ms, which is 315360000000 /
            // 86400000 = 3650 days.
            final CertificateValidity certificateValidity = new CertificateValidity(new Date(), new Date(System.currentTimeMillis() + 315360000000L));
            final X509CertInfo x509CertInfo = new X509CertInfo();
            // Per the X.509 library's numbering, version value 2 denotes a v3 certificate, which
            // allows extensions.
            x509CertInfo.set(PKIHelper.strings[15], new CertificateVersion(2));
            // The serial number is the current time in whole seconds, so certificates made within
            // the same second share a serial number.
            x509CertInfo.set(PKIHelper.strings[2], new CertificateSerialNumber((int)(System.currentTimeMillis() / 1000L)));
            final AlgorithmId algorithmId = AlgorithmId.get(signature.getAlgorithm());
            x509CertInfo.set(PKIHelper.strings[3], new CertificateAlgorithmId(algorithmId));
            x509CertInfo.set(PKIHelper.strings[4], x500Name);
            x509CertInfo.set(PKIHelper.strings[9], new CertificateX509Key(keyPair.getPublic()));
            x509CertInfo.set(PKIHelper.strings[1], certificateValidity);
            // The same X500Name goes under a second attribute name here, so the subject and issuer
            // positions hold one name.
            x509CertInfo.set(PKIHelper.strings[13], x500Name);
            // Map keys must be dotted OID strings, and values must be byte[] or String. Any other
            // value type causes a ClassCastException. A null value causes a NullPointerException
            // on getBytes. Neither is caught.
            if (map != null && map.size() > 0) {
                final CertificateExtensions extensions = new CertificateExtensions();
                for (final Map.Entry extension : (Set<Map.Entry>) map.entrySet()) {
                    final DerOutputStream derOutputStream = new DerOutputStream();
                    if (extension.getValue() instanceof byte[]) {
                        // The value is wrapped in a DER octet string, and each extension is marked
                        // non-critical.
                        derOutputStream.putOctetString((byte[])extension.getValue());
                    }
                    if (!(extension.getValue() instanceof byte[])) {
                        // String values are first turned into bytes with the charset named in
                        // strings[10].
                        derOutputStream.putOctetString(((String)extension.getValue()).getBytes(PKIHelper.strings[10]));
                    }
                    // The OID string serves both as the extension's name in the set and as its
                    // identifier. A repeated key would overwrite the earlier entry.
                    extensions.set((String)extension.getKey(), new Extension(ObjectIdentifier.of((String)extension.getKey()), false, derOutputStream.toByteArray()));
                }
                x509CertInfo.set(PKIHelper.strings[11], extensions);
            }
            final X509CertImpl x509CertImpl = new X509CertImpl(x509CertInfo);
            // The final signature uses the algorithm named in strings[14]. The Signature object
            // built above only supplies the algorithm id stored inside the certificate.
            x509CertImpl.sign(privateKey, PKIHelper.strings[14]);
            return x509CertImpl;
        }
        catch (GeneralSecurityException e) {
            Trace.logError(PKIHelper.strings[12], PKIHelper.strings[7], e);
        }
        catch (IOException e) {
            Trace.logError(PKIHelper.strings[5], PKIHelper.strings[6], e);
        }
        return null;
    }

    public static X509Certificate generateCertificate(final String subject, final KeyPair keyPair, final String algorithm) {
        return generateSignedCertificate(subject, keyPair, keyPair.getPrivate(), null, algorithm);
    }

    /**
     * Works like the four-argument overload, except that the caller's algorithm name drives both
     * the early initSign check and the final signing.
     */
    public static X509Certificate generateSignedCertificate(final String subject, final KeyPair keyPair, final PrivateKey privateKey, final Map map, final String algorithm) {
        try {
            final X500Name x500Name = new X500Name(subject);
            final Signature signature = Signature.getInstance(algorithm);
            signature.initSign(privateKey);
            final CertificateValidity certificateValidity = new CertificateValidity(new Date(), new Date(System.currentTimeMillis() + 315360000000L));
            final X509CertInfo x509CertInfo = new X509CertInfo();
            x509CertInfo.set(PKIHelper.strings[32], new CertificateVersion(2));
            x509CertInfo.set(PKIHelper.strings[42], new CertificateSerialNumber((int)(System.currentTimeMillis() / 1000L)));
            final AlgorithmId algorithmId = AlgorithmId.get(signature.getAlgorithm());
            x509CertInfo.set(PKIHelper.strings[38], new CertificateAlgorithmId(algorithmId));
            x509CertInfo.set(PKIHelper.strings[40], x500Name);
            x509CertInfo.set(PKIHelper.strings[41], new CertificateX509Key(keyPair.getPublic()));
            x509CertInfo.set(PKIHelper.strings[33], certificateValidity);
            x509CertInfo.set(PKIHelper.strings[34], x500Name);
            if (map != null && map.size() > 0) {
                final CertificateExtensions extensions = new CertificateExtensions();
                for (final Map.Entry extension : (Set<Map.Entry>) map.entrySet()) {
                    final DerOutputStream derOutputStream = new DerOutputStream();
                    if (extension.getValue() instanceof byte[]) {
                        derOutputStream.putOctetString((byte[])extension.getValue());
                    }
                    if (!(extension.getValue() instanceof byte[])) {
                        derOutputStream.putOctetString(((String)extension.getValue()).getBytes(PKIHelper.strings[35]));
                    }
                    extensions.set((String)extension.getKey(), new Extension(ObjectIdentifier.of((String)extension.getKey()), false, derOutputStream.toByteArray()));
                }
                x509CertInfo.set(PKIHelper.strings[31], extensions);
            }
            final X509CertImpl x509CertImpl = new X509CertImpl(x509CertInfo);
            x509CertImpl.sign(privateKey, algorithm);
            return x509CertImpl;
        }
        catch (GeneralSecurityException e) {
            Trace.logError(PKIHelper.strings[30], PKIHelper.strings[37], e);
        }
        catch (IOException e) {
            Trace.logError(PKIHelper.strings[36], PKIHelper.strings[39], e);
        }
        return null;
    }

    /**
     * The signature algorithm is picked from the private key's algorithm. Two names map to the
     * fixed name in strings[28]. A third name uses requestedAlgorithm. Any other key algorithm
     * throws NoSuchAlgorithmException.
     */
    public static PKCS10 generateCSR(final X509Certificate x509Certificate, final PrivateKey privateKey, final String requestedAlgorithm) throws NoSuchAlgorithmException, CertificateException, InvalidKeyException, SignatureException, IOException {
        Trace.logInfo(PKIHelper.strings[27], PKIHelper.strings[23]);
        final String algorithm = privateKey.getAlgorithm();
        String signatureAlgorithm = "";
        boolean found = false;
        if (algorithm.equalsIgnoreCase(PKIHelper.strings[24]) || algorithm.equalsIgnoreCase(PKIHelper.strings[22])) {
            signatureAlgorithm = PKIHelper.strings[28];
            found = true;
        }
        if (!found && algorithm.equalsIgnoreCase(PKIHelper.strings[20])) {
            signatureAlgorithm = requestedAlgorithm;
            found = true;
        }
        if (!found) {
            throw new NoSuchAlgorithmException(PKIHelper.strings[29] + signatureAlgorithm);
        }
        Trace.logInfo(PKIHelper.strings[25], PKIHelper.strings[19] + algorithm);
        final PKCS10 pkcs10 = new PKCS10(x509Certificate.getPublicKey());
        Trace.logInfo(PKIHelper.strings[21], PKIHelper.strings[26]);
        // Creating and initialising this Signature makes an unknown algorithm or an unsuitable key
        // fail before encoding. The instance itself is not passed on, because encodeAndSign signs
        // with its own.
        final Signature signature = Signature.getInstance(signatureAlgorithm);
        signature.initSign(privateKey);
        // The request's subject is re-parsed from the certificate's subject DN text, and the
        // public key comes from the certificate rather than from privateKey.
        pkcs10.encodeAndSign(new X500Name(x509Certificate.getSubjectDN().toString()), privateKey, signatureAlgorithm);
        return pkcs10;
    }

    public static byte[] getCertificateExtensionValue(final X509Certificate x509Certificate, final String oid) throws IOException {
        // getExtensionValue returns the extension's value wrapped in a DER octet string, or null
        // when the certificate lacks that OID.
        final byte[] extensionValue = x509Certificate.getExtensionValue(oid);
        if (extensionValue == null) {
            return null;
        }
        // Unwrapping the outer octet string once yields the raw extnValue bytes.
        return new DerInputStream(extensionValue).getOctetString();
    }

    public static String getCertificateExtensionUTFValue(final X509Certificate x509Certificate, final String oid) throws IOException {
        final byte[] certificateExtensionValue = getCertificateExtensionValue(x509Certificate, oid);
        if (certificateExtensionValue == null) {
            return null;
        }
        // Returns null for a missing extension. Otherwise the bytes are decoded with the charset
        // named in strings[16].
        return new String(certificateExtensionValue, PKIHelper.strings[16]);
    }

    public static String getCertificateSubjectCommonName(final X509Certificate x509Certificate) {
        // The pattern from strings[0] must match the whole DN name because of matches().
        // Concatenating with "" turns a null name into the text "null" instead of failing.
        final Matcher matcher = Pattern.compile(PKIHelper.strings[0]).matcher("" + x509Certificate.getSubjectDN().getName());
        if (matcher.matches()) {
            String commonName;
            // Group 3 is preferred, and group 4 is used only when group 3 did not take part in the
            // match.
            if (matcher.group(3) == null) {
                commonName = matcher.group(4);
            }
            else {
                commonName = matcher.group(3);
            }
            return commonName;
        }
        // A DN that the pattern does not fully match yields null.
        return null;
    }

    /**
     * Same flow as the three-argument form, but each accepted key algorithm maps to a fixed
     * signature algorithm from the table.
     */
    public static PKCS10 generateCSR(final X509Certificate x509Certificate, final PrivateKey privateKey) throws NoSuchAlgorithmException, CertificateException, InvalidKeyException, SignatureException, IOException {
        Trace.logInfo(PKIHelper.strings[49], PKIHelper.strings[53]);
        final String algorithm = privateKey.getAlgorithm();
        String signatureAlgorithm = "";
        boolean found = false;
        if (algorithm.equalsIgnoreCase(PKIHelper.strings[45]) || algorithm.equalsIgnoreCase(PKIHelper.strings[54])) {
            signatureAlgorithm = PKIHelper.strings[50];
            found = true;
        }
        if (!found && algorithm.equalsIgnoreCase(PKIHelper.strings[46])) {
            signatureAlgorithm = PKIHelper.strings[52];
            found = true;
        }
        if (!found) {
            throw new NoSuchAlgorithmException(PKIHelper.strings[44] + signatureAlgorithm);
        }
        Trace.logInfo(PKIHelper.strings[43], PKIHelper.strings[51] + algorithm);
        final PKCS10 pkcs10 = new PKCS10(x509Certificate.getPublicKey());
        Trace.logInfo(PKIHelper.strings[47], PKIHelper.strings[48]);
        final Signature signature = Signature.getInstance(signatureAlgorithm);
        signature.initSign(privateKey);
        final X500Name x500Name = new X500Name(x509Certificate.getSubjectDN().toString());
        pkcs10.encodeAndSign(x500Name, privateKey, signatureAlgorithm);
        return pkcs10;
    }

    /**
     * Writes a DER length. Values up to 127 use the one-byte short form. Larger values write 0x80
     * plus the byte count, then the big-endian bytes. For example, 300 gives [0x01,0x2C], so the
     * output is 0x82 0x01 0x2C.
     */
    private static void writeLength(final OutputStream outputStream, final int length) throws IOException {
        if (length <= 127) {
            outputStream.write(length);
            return;
        }
        final byte[] byteArray = new BigInteger(length + "").toByteArray();
        // BigInteger prepends a zero sign byte when the top bit is set, and DER lengths must not
        // include it. For example, 200 gives [0x00,0xC8], which is written as 0x81 0xC8.
        if (byteArray[0] == 0) {
            outputStream.write(0x80 | (0xFF & byteArray.length - 1));
            outputStream.write(byteArray, 1, byteArray.length - 1);
            return;
        }
        outputStream.write(0x80 | (0xFF & byteArray.length));
        outputStream.write(byteArray);
    }

    /**
     * toByteArray gives minimal two's-complement bytes, including a leading zero for positive
     * values whose top bit is set. That is exactly the content a DER INTEGER needs, so the length
     * is simply the array length.
     */
    private static void writeInteger(final OutputStream outputStream, final BigInteger bigInteger) throws IOException {
        final byte[] byteArray = bigInteger.toByteArray();
        outputStream.write(DerValue.tag_Integer);
        writeLength(outputStream, byteArray.length);
        outputStream.write(byteArray);
    }

    /**
     * Produces the PKCS#1 RSAPrivateKey structure. getKeySpec throws InvalidKeySpecException when
     * the key cannot yield CRT parameters.
     */
    public static String createRSAPrivateKeyPEM(final RSAPrivateKey rsaPrivateKey) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException {
        final RSAPrivateCrtKeySpec keySpec = KeyFactory.getInstance(rsaPrivateKey.getAlgorithm()).getKeySpec(rsaPrivateKey, RSAPrivateCrtKeySpec.class);
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The version is 0, and the eight key values follow in the PKCS#1 order: n, e, d, p, q,
        // dP, dQ, qInv. Changing this order produces an unreadable key.
        writeInteger(byteArrayOutputStream, BigInteger.ZERO);
        writeInteger(byteArrayOutputStream, keySpec.getModulus());
        writeInteger(byteArrayOutputStream, keySpec.getPublicExponent());
        writeInteger(byteArrayOutputStream, keySpec.getPrivateExponent());
        writeInteger(byteArrayOutputStream, keySpec.getPrimeP());
        writeInteger(byteArrayOutputStream, keySpec.getPrimeQ());
        writeInteger(byteArrayOutputStream, keySpec.getPrimeExponentP());
        writeInteger(byteArrayOutputStream, keySpec.getPrimeExponentQ());
        writeInteger(byteArrayOutputStream, keySpec.getCrtCoefficient());
        // The fields are written first so that their total length is known. The buffer is then
        // reset and reused for the SEQUENCE tag, the length and the body.
        final byte[] byteArray = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.reset();
        byteArrayOutputStream.write(DerValue.tag_Sequence);
        writeLength(byteArrayOutputStream, byteArray.length);
        byteArrayOutputStream.write(byteArray);
        final char[] charArray = StringUtilities.encodeAsBase64(byteArrayOutputStream.toByteArray()).toCharArray();
        final StringBuffer sb = new StringBuffer();
        // The text starts with the header in strings[18] and ends with the footer in strings[17].
        sb.append(PKIHelper.strings[18]);
        final int lineLength = 64;
        int i = 0;
        // The strict comparison leaves the last 1 to 64 characters for the final append. For 100
        // characters, this gives one line of 64 followed by one of 36. For exactly 128, it gives
        // two lines of 64 and no empty line.
        while (i + lineLength < charArray.length) {
            sb.append(charArray, i, lineLength);
            sb.append('\n');
            i += lineLength;
        }
        sb.append(charArray, i, charArray.length - i);
        sb.append('\n');
        sb.append(PKIHelper.strings[17]);
        return sb.toString();
    }

    static SecureRandom getRandom() {
        return PKIHelper.random;
    }

    static int getPoolSize() {
        return PKIHelper.poolSize;
    }

    /**
     * Only a one-character string has its character XORed with 0x6b. Empty and longer strings pass
     * through unchanged. Since decodeXor then XORs index 0 with 117, a single character ends up
     * XORed with 107 ^ 117 = 30.
     */
    private static char[] toXorChars(final String s) {
        final char[] charArray = s.toCharArray();
        if (charArray.length == 1) {
            charArray[0] ^= '\u006b';
        }
        return charArray;
    }

    // XORs each character with a repeating five-value key
    private static String decodeXor(final char[] array) {
        for (int length = array.length, i = 0; i < length; ++i) {
            int key;
            // The key depends on the index modulo 5. For example, index 7 gives 7 % 5 = 2 and key
            // 118. The array is changed in place.
            switch (i % 5) {
                case 0:
                    key = 117;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 118;
                    break;
                case 3:
                    key = 113;
                    break;
                default:
                    key = 107;
                    break;
            }
            array[i] = (char)(array[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(array).intern();
    }
}
