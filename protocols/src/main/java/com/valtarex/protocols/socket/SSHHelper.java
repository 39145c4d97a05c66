/*
 * Connects to an SSH server only long enough to learn its host key, then returns that key inside
 * an X.509 certificate. getSshServerPubKeyCertificate builds SSH2Preferences from
 * buildSshProperties, seeds or reseeds the shared random source, opens the connection, and drives
 * an SSH2Transport through boot and key exchange with an event adapter attached. The RSA key read
 * from the adapter is rebuilt through a KeyFactory, paired with the private half of
 * PKIHelper.getKeyPair(), and passed to PKIHelper.generateCertificate. The seed source and the
 * generator are static: they are created on the first call and reused by every later call.
 */
package com.valtarex.protocols.socket;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.security.PKIHelper;
import com.mindbright.nio.NetworkConnection;
import com.mindbright.ssh2.SSH2;
import com.mindbright.ssh2.SSH2Preferences;
import com.mindbright.ssh2.SSH2Transport;
import com.mindbright.util.RandomSeed;
import com.mindbright.util.SecureRandomAndPad;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Properties;

public class SSHHelper {
    /**
     * Property names and values, log tags, log messages and the algorithm name below are read from
     * this table by index, so reordering entries changes the text each call site gets. Each entry
     * passes through xorPrepare and then xorDecode during class initialisation.
     */
    private static final String[] encodedStrings = {xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")), xorDecode(xorPrepare("")), xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")), xorDecode(xorPrepare("")), xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")), xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")), xorDecode(xorPrepare("")), xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")), xorDecode(xorPrepare("")), xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")), xorDecode(xorPrepare("")), xorDecode(xorPrepare("")), xorDecode(xorPrepare("")), xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")), xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")), xorDecode(xorPrepare("")), xorDecode(xorPrepare("")), xorDecode(xorPrepare("")), xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")), xorDecode(xorPrepare("")), xorDecode(xorPrepare("")), xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")), xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")), xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")), xorDecode(xorPrepare("")), xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")), xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")), xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")), xorDecode(xorPrepare("")), xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")), xorDecode(xorPrepare("")), xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")), xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")), xorDecode(xorPrepare("")), xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")), xorDecode(xorPrepare("")), xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")), xorDecode(xorPrepare("")), xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")), xorDecode(xorPrepare("")), xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")), xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")), xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")), xorDecode(xorPrepare("")), xorDecode(xorPrepare("")), xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")), xorDecode(xorPrepare("")), xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")), xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")), xorDecode(xorPrepare("")), xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")), xorDecode(xorPrepare("")), xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")),
            xorDecode(xorPrepare("")), xorDecode(xorPrepare(""))};
    /**
     * Shared by all calls. It is built on first use and afterwards only reseeded, never replaced.
     */
    public static SecureRandomAndPad m_secureRandom;
    public static RandomSeed m_randomSeed;

    public SSHHelper() {
    }

    private static RandomSeed getRandomSeed () {
        if (m_randomSeed == null) {
            m_randomSeed = new RandomSeed(encodedStrings[69], encodedStrings[70]);
        }

        return m_randomSeed;
    }

    private static void seedSecureRandom () {
        RandomSeed rSeed = getRandomSeed();
        int randomBytesNeededForSeed = 20;
        if (m_secureRandom == null) {
            // The first seed is drawn with getBytesBlocking for the full 20 bytes and wrapped in a
            // new SecureRandom.
            byte [] seed = rSeed.getBytesBlocking(
                    randomBytesNeededForSeed, false);
            m_secureRandom =
                    new SecureRandomAndPad(new SecureRandom(seed));
        } else {
            // Reseed from the available entropy, at most 20 bytes
            int bytesAvailable = rSeed.getAvailableBits() / 8;
            // Available bits become whole bytes, capped at 20. For example, 100 bits give 12
            // bytes, while 400 bits give 50, which is capped to 20.
            if(bytesAvailable > randomBytesNeededForSeed) {
                bytesAvailable = randomBytesNeededForSeed;
            }
            byte [] smallerSeed = rSeed.getBytesBlocking(bytesAvailable);
            // Later calls keep the same generator object and only feed it these extra seed bytes.
            m_secureRandom.setSeed(smallerSeed);
        }

        // Set pad seed
        byte [] seed = rSeed.getBytes(randomBytesNeededForSeed);
        // The pad seed is refreshed on every call, first or later, from another 20 bytes read with
        // getBytes.
        m_secureRandom.setPadSeed(seed);
    }

    /**
     * A fresh Properties object is built for each connection. The only per-call value is the host,
     * and the version entry comes from SSH2.getPackageVersion.
     */
    private static Properties buildSshProperties(final String host) {

        Properties sshProperties = new Properties();
        sshProperties.put(encodedStrings[62], encodedStrings[22]);
        sshProperties.put(encodedStrings[41], encodedStrings[34]);
        sshProperties.put(encodedStrings[35], encodedStrings[13]);
        sshProperties.put(encodedStrings[8], encodedStrings[1]);
        sshProperties.put(encodedStrings[66], encodedStrings[21]);
        sshProperties.put(encodedStrings[49], encodedStrings[39]);
        sshProperties.put(encodedStrings[56], encodedStrings[36]);
        sshProperties.put(encodedStrings[47], encodedStrings[25]);
        sshProperties.put(encodedStrings[33], "");
        sshProperties.put(encodedStrings[37], "");
        sshProperties.put(encodedStrings[53], SSH2.getPackageVersion(encodedStrings[6], 1, 0, encodedStrings[40]));
        sshProperties.put(encodedStrings[68], encodedStrings[23]);
        sshProperties.put(encodedStrings[2], host);
        sshProperties.put(encodedStrings[54], encodedStrings[61]);
        sshProperties.put(encodedStrings[3], encodedStrings[17]);
        sshProperties.put(encodedStrings[15], encodedStrings[16]);
        sshProperties.put(encodedStrings[57], encodedStrings[30]);
        sshProperties.put(encodedStrings[45], encodedStrings[52]);
        sshProperties.put(encodedStrings[9], encodedStrings[31]);
        sshProperties.put(encodedStrings[58], encodedStrings[7]);
        sshProperties.put(encodedStrings[0], encodedStrings[50]);
        sshProperties.put(encodedStrings[26], "");
        sshProperties.put(encodedStrings[63], encodedStrings[64]);
        sshProperties.put(encodedStrings[43], encodedStrings[32]);
        sshProperties.put(encodedStrings[60], encodedStrings[12]);
        sshProperties.put(encodedStrings[18], "");
        sshProperties.put(encodedStrings[27], "");
        sshProperties.put(encodedStrings[5], "");

        sshProperties.put(encodedStrings[65], encodedStrings[67]);
        sshProperties.put(encodedStrings[28], encodedStrings[55]);
        sshProperties.put(encodedStrings[46], encodedStrings[11]);
        sshProperties.put(encodedStrings[24], encodedStrings[42]);
        sshProperties.put(encodedStrings[29], encodedStrings[14]);
        sshProperties.put(encodedStrings[20], encodedStrings[19]);
        sshProperties.put(encodedStrings[4], "");
        sshProperties.put(encodedStrings[51], "");
        sshProperties.put(encodedStrings[59], encodedStrings[44]);
        sshProperties.put(encodedStrings[10], encodedStrings[48]);

        // One extra setting is added while tracing is enabled, so traced and untraced runs use
        // different SSH settings.
        if(Trace.isTraceEnabled()) {
            sshProperties.put(encodedStrings[38], "");
        }
        return sshProperties;
    }

    /**
     * helper method to get the X.509 certificate.
     * @param hostname name put into the certificate subject
     * @param scanHost host of the SSH server to connect to
     * @param scanPort port of the SSH server
     * @return X509Certificate holding the server's RSA public key, or null on failure
     */

    public static X509Certificate getSshServerPubKeyCertificate(final String hostname,final String scanHost,final int scanPort) {

        NetworkConnection networkConnection = null;
        SSH2Transport sshTransport = null;
        Socket socket = null;
        X509Certificate certificate = null;

        try {

            // The settings use the scan host, not the hostname that later goes into the
            // certificate subject.
            SSH2Preferences preferences = new SSH2Preferences(buildSshProperties(scanHost));

            // Seed secure random or reseed it
            seedSecureRandom();

            Trace.logFine(encodedStrings[90], encodedStrings[76] + hostname + encodedStrings[73] + scanHost + "" + scanPort);

            // Any IOException in this outer block reaches the outer catch, which logs it, and the
            // method returns null.
            networkConnection = NetworkConnection.open(scanHost, scanPort);
            // The transport draws on the shared m_secureRandom, so seedSecureRandom must run
            // before this line.
            sshTransport = new SSH2Transport(networkConnection, preferences, m_secureRandom);

            Trace.logFine(encodedStrings[82], encodedStrings[79] + hostname);

            HelperSSH2TransportEventAdapter transportEventAdapter = new HelperSSH2TransportEventAdapter();
            // The handler is attached before boot so it is in place during key exchange. Its
            // getPublicKey is read only after waitForKEXComplete returns.
            sshTransport.setEventHandler(transportEventAdapter);

            try {
                Trace.logFine(encodedStrings[80], encodedStrings[89]);
                sshTransport.boot();

                Trace.logFine(encodedStrings[85], encodedStrings[86]);
                sshTransport.waitForKEXComplete();

                // If the server's host key is not RSA, this cast throws ClassCastException. The
                // inner catch logs it and the method returns null.
                RSAPublicKey rsaKey = (RSAPublicKey) transportEventAdapter.getPublicKey();

                // Copying the modulus and exponent into a spec and regenerating through KeyFactory
                // produces a PublicKey made by the installed provider, not the SSH library's own
                // key object.
                RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(rsaKey.getModulus(), rsaKey.getPublicExponent());
                KeyFactory keyFactory = KeyFactory.getInstance(encodedStrings[87]);
                PublicKey publicKey = keyFactory.generatePublic(rsaPublicKeySpec);

                // Only the private half of this pair is used. generateCertificate receives the
                // server's public key together with that locally held private key.
                KeyPair keyPair = PKIHelper.getKeyPair();
                KeyPair rsaKeyPair = new KeyPair (publicKey, keyPair.getPrivate());
                // The subject is a fixed table prefix followed by the hostname argument.
                certificate = PKIHelper.generateCertificate(encodedStrings[93] + hostname, rsaKeyPair);

                Trace.logFine(encodedStrings[71], encodedStrings[88]);

            } catch (Exception e) {
                // Any failure from boot through certificate creation lands here. The certificate
                // stays null and the finally block still runs.
                Trace.logError(encodedStrings[97], encodedStrings[77] + hostname + encodedStrings[81] + e.getMessage(), e);
            }

        } catch (IOException e) {
            Trace.logError(encodedStrings[96], encodedStrings[91] + e.getMessage(), e);

        } finally {

            try {
                if(sshTransport != null) {
                    // Runs whenever the transport was created, including after failures, so a
                    // disconnect is sent on every path that got that far.
                    sshTransport.normalDisconnect(encodedStrings[74]);
                }

                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        Trace.logError(encodedStrings[75], encodedStrings[95] + e.getMessage(), e);
                    }
                }

            } catch (Exception closeEx) {
                throw closeEx;
            }

        }

        // Non-null only when every step through generateCertificate succeeded.
        return certificate;
    }

    /**
     * A one-character array gets an extra XOR with 0x16 before xorDecode; arrays of any other
     * length pass through unchanged.
     */
    private static char[] xorPrepare(String string) {
        char[] preparedString = string.toCharArray();
        if (preparedString.length == 1) {
            preparedString[0] ^= 0x16;
        }
        return preparedString;
    }

    /**
     * Each character is XORed with one of five constants picked by its index modulo 5, so the key
     * repeats every five characters. The result is interned, so equal entries share one String
     * instance.
     */
    private static String xorDecode(char[] string) {
        int length = string.length;
        for (int i = 0; i < length; ++i) {
            char c;
            switch (i % 5) {
                case 0:
                    c = 14;
                    break;
                case 1:
                    c = 15;
                    break;
                case 2:
                    c = 103;
                    break;
                case 3:
                    c = 46;
                    break;
                default:
                    c = 22;
                    break;
            }
            string[i] = (char) (string[i] ^ c);
        }
        return new String(string).intern();
    }
}
