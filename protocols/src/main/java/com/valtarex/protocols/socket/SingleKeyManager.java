/*
 * Hands TLS one fixed private key and certificate chain, whatever alias is requested. The choose
 * and list methods return fixed entries of the string table and ignore key types, issuers and
 * socket. getCertificateChain and getPrivateKey ignore the alias, so every alias yields the same
 * material.
 */
package com.valtarex.protocols.socket;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

class SingleKeyManager implements X509KeyManager
{
    /**
     * Four alias texts, decoded once at class initialisation. The client and server methods each
     * use different entries.
     */
    private static final String[] encodedStrings = {xorDecode(xorPrepare("")), xorDecode(xorPrepare("")), xorDecode(xorPrepare("")),
            xorDecode(xorPrepare(""))};
    private X509Certificate[] certificates;
    private PrivateKey key;

    SingleKeyManager(PrivateKey key, X509Certificate[] certificates)
    {
        this.certificates = certificates;
        this.key = key;
    }

    public X509Certificate[] getCertificateChain(String alias)
    {
        // A null chain is reported as an empty array rather than null.
        return certificates == null ? new X509Certificate[0] : certificates;
    }

    public PrivateKey getPrivateKey(String alias)
    {
        // Returned exactly as given to the constructor, so it can be null.
        return this.key;
    }

    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket)
    {
        return encodedStrings[2];
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
    {
        return encodedStrings[3];
    }

    public String[] getClientAliases(String keyType, Principal[] issuers)
    {
        return new String[] { encodedStrings[1] };
    }

    public String[] getServerAliases(String keyType, Principal[] issuers)
    {
        return new String[] { encodedStrings[0] };
    }

    /**
     * Same scheme as in SSHHelper, but a one-character input is XORed with 0x20.
     */
    private static char[] xorPrepare(String string) {
        char[] preparedString = string.toCharArray();
        if (preparedString.length == 1) {
            preparedString[0] ^= 0x20;
        }
        return preparedString;
    }

    /**
     * Repeats five constants by index modulo 5, using a different set from SSHHelper's, and
     * interns the output.
     */
    private static String xorDecode(char[] string) {
        int length = string.length;
        for (int i = 0; i < length; ++i) {
            char c;
            switch (i % 5) {
                case 0:
                    c = 37;
                    break;
                case 1:
                    c = 104;
                    break;
                case 2:
                    c = 21;
                    break;
                case 3:
                    c = 63;
                    break;
                default:
                    c = 32;
                    break;
            }
            string[i] = (char) (string[i] ^ c);
        }
        return new String(string).intern();
    }
}
