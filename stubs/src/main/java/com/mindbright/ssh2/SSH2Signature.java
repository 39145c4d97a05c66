/*
 * Stand-in for MindTerm (com.mindbright), which no registry serves: only what
 * SSHHelper and HelperSSH2TransportEventAdapter call. SSH2Transport hands the
 * key exchange to JSch (com.github.mwiede:jsch).
 */
package com.mindbright.ssh2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

/**
 * The host key a server signed its key exchange with, as the SSH key blob.
 */
public class SSH2Signature
{
    private final byte[] keyBlob;

    public SSH2Signature(byte[] keyBlob)
    {
        this.keyBlob = keyBlob;
    }

    /**
     * @return the RSA public key of an ssh-rsa blob.
     * @throws IOException if the blob is malformed or holds another kind of key.
     */
    public PublicKey getPublicKey() throws IOException, GeneralSecurityException
    {
        DataInputStream blob = new DataInputStream(new ByteArrayInputStream(keyBlob));
        String type = new String(readString(blob));
        if (!type.equals("ssh-rsa"))
            throw new IOException("not an RSA host key: " + type);
        BigInteger exponent = new BigInteger(readString(blob));
        BigInteger modulus = new BigInteger(readString(blob));
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
    }

    private static byte[] readString(DataInputStream blob) throws IOException
    {
        byte[] value = new byte[blob.readInt()];
        blob.readFully(value);
        return value;
    }
}
