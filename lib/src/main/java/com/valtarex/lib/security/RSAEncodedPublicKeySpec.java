package com.valtarex.lib.security;

import java.math.BigInteger;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;

import sun.security.util.DerInputStream;
import sun.security.util.DerValue;

/**
 * This class provides a specification for an encoded RSA public key.
 * It is used to create an RSAEncodedPublicKeySpec given the DER
 * encoding of an RSA public key.
 */

public class RSAEncodedPublicKeySpec implements KeySpec
{
    private BigInteger modulus;
    private BigInteger publicExponent;
    private static final String fallbackExponent= unscramble(scrambleChars(
        ""));

/**
 * Construct a new RSAEncodedPublicKeySpec given the modulus and public
 * exponent.
 *
 * @param modulus the value of the RSA modulus.
 * @param publicExponent the value of the RSA publicExponent.
 */
    public RSAEncodedPublicKeySpec (BigInteger modulus,
        BigInteger publicExponent)
    {
        this.modulus = modulus;
        this.publicExponent = publicExponent;
    }

/**
 * Construct a new RSAEncodedPublicKeySpec given the DER encoded
 * RSA public key.
 *
 * @param keyData the DER encoding of the RSA public key.
 */
    public RSAEncodedPublicKeySpec (byte []keyData) 
    {
        try {
            DerInputStream derStream= new DerInputStream(keyData);
            DerValue []components= derStream.getSequence(0);
            modulus= components[0].getBigInteger();
            publicExponent= components[1].getBigInteger();
        } catch (Exception e) {
            modulus= new BigInteger("");
            publicExponent= new BigInteger(fallbackExponent);
        }
    }

/**
 * Gets the RSA modulus.
 *
 * @return the RSA modulus
 */
    public BigInteger getModulus()
    {
        return modulus;
    }

/**
 * Gets the RSA public exponent.
 *
 * @return the RSA public exponent
 */
    public BigInteger getPublicExponent()
    {
        return publicExponent;
    }

/**
 * Gets the RSA public key specification.
 * 
 * @return the RSA key specification.
 */
    public RSAPublicKeySpec getKeySpec()
    {
        return new RSAPublicKeySpec(modulus, publicExponent);
    }

    private static char []scrambleChars(String plaintext)
    {
        char []rval= plaintext.toCharArray();

        if (rval.length == 1) {
            rval[0] ^= '.';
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
                    mask= 15;
                    break;
                case 1:
                    mask= 126;
                    break;
                case 2:
                    mask= 111;
                    break;
                case 3:
                    mask= 35;
                    break;
                default:
                    mask= 46;
                    break;
            }
            rval[i] ^= mask;
        }
        return (new String(rval).intern());
    }
}
