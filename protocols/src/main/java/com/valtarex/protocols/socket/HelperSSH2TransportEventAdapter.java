package com.valtarex.protocols.socket;

import com.valtarex.lib.debug.Trace;
import com.mindbright.ssh2.SSH2Signature;
import com.mindbright.ssh2.SSH2Transport;
import com.mindbright.ssh2.SSH2TransportEventAdapter;

import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

/**
 * Helper class, to validate and intercept SSH public key.
 * It intercepts the respective call backs and the public key
 * can be read using getPublicKey(). Presently it only intercepts
 * kexAuthenticateHost.
 * 
 */
public class HelperSSH2TransportEventAdapter extends SSH2TransportEventAdapter {

    /**The public key received from SSH2Transport. Intialized in
     * kexAuthenticateHost
     */
    PublicKey hostPublicKey;
    
    private final static String[] strings = { 
        decodeString(stringToChars("")), 
        decodeString(stringToChars("")), 
        decodeString(stringToChars("")), 
        decodeString(stringToChars("")), 
        decodeString(stringToChars("")), 
        decodeString(stringToChars("")), 
        decodeString(stringToChars("")), 
        decodeString(stringToChars(""))
        
    };   

    /**This public function intercepts 'kexAuthenticateHost' call
	 * and stores the public key. It returns true only for an RSA
	 * public key, otherwise false.
	 */  
    public boolean kexAuthenticateHost(SSH2Transport transport, SSH2Signature sign) {
    	Trace.logFine(strings[4], strings[6]);
    	try {
			// The key is stored before the type check, so getPublicKey returns it even when the
			// host is refused.
			hostPublicKey = sign.getPublicKey();
		} catch (Exception e) {
			// If the key can't be read, the host is refused and hostPublicKey keeps its earlier
			// value.
			Trace.logError(strings[0], strings[2], e);
			return false;
		}
    	
    	try {
            // Only RSA keys are accepted. DSA, EC and any other key type fall through and are
            // refused.
            if (hostPublicKey instanceof RSAPublicKey) {
                Trace.logFine(strings[1], strings[5]);
                return true;
            }
    	}
    	catch (Exception e)
    	{
    	    throw e;
    	}

		Trace.logFine(strings[3], strings[7]);
		return false;
	}

	/**
	 * This returns the public key obtained in a session. Key 
	 * will be null if it is constructed locally.
	 * @return public key of the session.
	 */
	public PublicKey getPublicKey() {
		// Null until kexAuthenticateHost has read a key. After later key exchanges it holds the
		// latest key.
		return hostPublicKey;
	}

	private static char[] stringToChars(String input) {
        char[] output = input.toCharArray();
        // A one-character string gets an extra XOR before decodeString.
        if(output.length == 1) output[0] ^= 107;
        return output;
    }

    private static String decodeString(char[] input) {
        int len = input.length;
        for(int index = 0; len > index; index++) input[index] ^= (index % 5) != 0 ? (index % 5) != 1 ? (index % 5) != 2 ? (index % 5) != 3 ? 107 : 68: 112: 4: 104;

        return new String(input).intern();
    }
}
