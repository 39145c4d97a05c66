/*
 * An exception that can carry the SnmpResponse that caused it. Its message is built before the
 * superclass constructor runs. buildMessage joins the caller's message, the cause's class name and
 * message, and the response's error status, error index and the name and OID of the binding at
 * that index.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.exceptions.ExceptionNoValue;

public class SnmpOperationException extends Exception {
    
	/**
	 * Stays null when the exception is built with the message-and-cause constructor.
	 */
	private SnmpResponse m_response;
	
    public static boolean verbose;
    
    private static final String[] table={
	    								decodeString(toXorChars("")),
	    								decodeString(toXorChars("")),
	    								decodeString(toXorChars("")),
	    								decodeString(toXorChars("")),
	    								decodeString(toXorChars("")),
	    								decodeString(toXorChars("")),
	    								decodeString(toXorChars("")),
	    								decodeString(toXorChars("")),
	    								decodeString(toXorChars("")),
	    								decodeString(toXorChars("")),
	    								decodeString(toXorChars(""))
	    								};

	public SnmpOperationException(String message, Throwable cause) {
        super(buildMessage(message, null, cause), cause);
    }

    public SnmpOperationException(String message, SnmpResponse snmpResponse, Throwable cause) {
        super(buildMessage(message, snmpResponse, cause), cause);
        this.m_response = snmpResponse;
    }
    
    public SnmpOperationException(String message, SnmpResponse snmpResponse) {
        super(buildMessage(message, snmpResponse, null));
        this.m_response = snmpResponse;
    }
    
    public SnmpResponse getSnmpResponse() {
        return m_response;
    }

    private static String buildMessage(String message,
                                       SnmpResponse snmpResponse,
                                       Throwable cause) {
        // Stays empty when there is no cause, so nothing about a cause is appended.
        String causeMessage = "";    	
        if (cause != null) {
            causeMessage = table[1] +
                    cause.getClass().getName() + table[0] + cause.getMessage();            
        }
        String snmpResponseMessage = "";
        if (snmpResponse != null) {
            // Label choice: table[9] if there is no binding list, table[8] if no binding is found
            // at the index, otherwise the binding name plus its OID, or table[4] if the OID has no
            // value.
            String varBindName = table[3];
            int errorIndex = snmpResponse.getErrorIndex();
            VarBindList varBindList = snmpResponse.getVarBindList();
            if (varBindList == null) {
                varBindName = table[9];
            } else {
                VarBind varBind = null;
                try {
                    // SNMP error indexes count from 1, so index 3 reads binding 2. If varbindAt
                    // throws ExceptionInvalidIndex, the exception is swallowed and varBind stays
                    // null.
                    varBind = varBindList.varbindAt(errorIndex-1);
                } catch (ExceptionInvalidIndex e) {}
                if (varBind == null) {
                        varBindName = table[8];
                } else {
                    varBindName = varBind.getName();
                    try {
                    	AsnObjectIdentifier objectIdentifier = varBind.getOidName();
                        varBindName = varBindName + "" + objectIdentifier.getStringValue() + "";
                    } catch (ExceptionNoValue e1) {
                        varBindName = varBindName + table[4];
                    }
                }
            }
            // Order is error status, then error index, then the binding label, each behind its own
            // table prefix.
            snmpResponseMessage =
                    table[5] + snmpResponse.getErrorStatus() + table[6] +
                    errorIndex + table[2] + varBindName + "";
        }
        // The cause part comes before the response part, and either part is empty when its
        // argument was null.
        return table[7] + message + table[10] +
               causeMessage + snmpResponseMessage;
    }
	private static char[] toXorChars(String _Data)
	{
		char[] a = _Data.toCharArray( );
		// Only one-character input is XORed with 117 here.
		if (a.length==1) a[0] ^= 117 ;
		return (a);
	}

	// Reverses the XOR encoding of the string table
	private static String decodeString(char[] s){
		// For example, index 5 wraps back to va[0], which is 0x7F.
		int[] va={0x7F,0x31,0x40,0x1A,0x75};
		int length=s.length;
		int mod=0;
		for(int i=0;i<length;i++){
			mod=i%5;
			s[i]^=va[mod];
		}
		return new String(s).intern();
	}
}
