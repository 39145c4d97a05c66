/*
 * Bundles a private key, a certificate chain and a CA chain into one value object that can serve
 * as a hash key. The constructor folds every non-null part into a hash once. equals rejects on a
 * differing hash first, then compares the keys with equals and both chains element by element.
 */
package com.valtarex.protocols.socket;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

class KeyCertHolder
{
    private PrivateKey privateKey;
    private X509Certificate[] certChain;
    private X509Certificate[] caChain;
    /**
     * Fixed at construction. The arrays are kept as passed, so changing their contents later
     * affects equals but not this value.
     */
    private int hash;
    
    public KeyCertHolder(PrivateKey privateKey, X509Certificate[] certChain, X509Certificate[] caChain)
    {
        // Each part is XORed into this nonzero start. Because XOR ignores order, two equal
        // certificates cancel out, but equals still checks order.
        hash = 1431655765;
        this.privateKey = privateKey;
        this.certChain = certChain;
        this.caChain = caChain;
        
        if (privateKey != null)
        {
            hash ^= privateKey.hashCode();
        }
        
        if (certChain != null)
        {
            int i = 0;
            while (i < certChain.length)
            {
                X509Certificate certificate = certChain[i];
                if (certificate != null)
                {
                    hash ^= certificate.hashCode();
                }
                i++;
            }
        }
        
        if (caChain != null)
        {
            int i = 0;
            while (i < caChain.length)
            {
                X509Certificate certificate = caChain[i];
                if (certificate != null)
                {
                    hash ^= certificate.hashCode();
                }
                i++;
            }
        }
    }
    
    public int hashCode()
    {
        return hash;
    }
    
    public boolean equals(Object obj)
    {
        KeyCertHolder other = (KeyCertHolder) obj;
        // A cheap rejection that is consistent with equals, since equal keys and element-wise
        // equal arrays always produce the same XOR.
        if (other.hash != hash)
        {
            return false;
        }
        
        if (privateKey == null)
        {
            if (other.privateKey != null)
            {
                return false;
            }
        }
        else if (other.privateKey == null || !privateKey.equals(other.privateKey))
        {
            return false;
        }
        
        // Arrays.equals treats two null chains as equal; otherwise it needs the same length and
        // equal elements in the same order.
        if (!Arrays.equals(certChain, other.certChain))
        {
            return false;
        }
        
        if (!Arrays.equals(caChain, other.caChain))
        {
            return false;
        }
        
        return true;
    }
}
