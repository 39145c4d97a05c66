/*
 * Tests two RSA helpers against DER data that the JDK's internal DER classes build or parse: one
 * helper decodes a public key sequence, the other writes a private key as PEM.
 */
package com.valtarex.lib.security;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;

class SecurityTest
{
    @Test
    void encodedPublicKeySpecReadsModulusAndExponent() throws Exception
    {
        BigInteger modulus = new BigInteger("00c3a5f1e2d4b6978877665544332211ffeeddccbbaa99887766554433221100ab", 16);
        // Builds a DER SEQUENCE of two INTEGERs, the modulus and then the exponent 65537, and
        // feeds it to the spec's constructor.
        DerOutputStream fields = new DerOutputStream();
        fields.putInteger(modulus);
        fields.putInteger(BigInteger.valueOf(65537));
        DerOutputStream sequence = new DerOutputStream();
        sequence.write(DerValue.tag_Sequence, fields);

        RSAEncodedPublicKeySpec spec = new RSAEncodedPublicKeySpec(sequence.toByteArray());
        assertEquals(modulus, spec.getModulus());
        assertEquals(BigInteger.valueOf(65537), spec.getPublicExponent());
        // getKeySpec must carry the same modulus as the spec itself.
        assertEquals(modulus, spec.getKeySpec().getModulus());
    }

    @Test
    void privateKeyPemHoldsTheKeyInPkcs1() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();

        String pem = PKIHelper.createRSAPrivateKeyPEM(key);
        StringBuilder body = new StringBuilder();
        // Only lines made entirely of Base64 characters count as body; lines with other
        // characters, such as the PEM boundary lines, are skipped, and each body line may be at
        // most 64 characters.
        for (String line : pem.split("\n"))
            if (line.matches("[A-Za-z0-9+/=]+")) {
                assertTrue(line.length() <= 64);
                body.append(line);
            }
        // A PKCS#1 RSAPrivateKey is a sequence of nine integers: version, modulus, public
        // exponent, private exponent, two primes, two prime exponents and the CRT coefficient.
        // Indices 1, 3 and 8 therefore hold the modulus, the private exponent and the coefficient.
        DerValue[] values = new DerInputStream(Base64.getDecoder().decode(body.toString())).getSequence(9);
        assertEquals(9, values.length);
        assertEquals(key.getModulus(), values[1].getBigInteger());
        assertEquals(key.getPrivateExponent(), values[3].getBigInteger());
        assertEquals(key.getCrtCoefficient(), values[8].getBigInteger());
    }
}
