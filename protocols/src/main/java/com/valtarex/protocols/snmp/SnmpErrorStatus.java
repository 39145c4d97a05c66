/*
 * Maps an error-status code to a message string. Codes 0 to 6 follow the SNMP error-status values,
 * while 100 and 101 are local codes for a timeout and a lack of resources.
 */
package com.valtarex.protocols.snmp;

public class SnmpErrorStatus {
	  public static final int NOERROR    = 0;
	  public static final int TOOBIG     = 1;
	  public static final int NOSUCHNAME = 2;
	  public static final int BADVALUE   = 3;
	  public static final int READONLY   = 4;
	  public static final int GENERR     = 5;
	  public static final int NOACCESS   = 6;

	  /**
	   * These values sit above the SNMP error-status range, so they cannot clash with codes a
	   * device returns.
	   */
	  public static final int TIMEOUT   = 100;
	  public static final int NORESOURCE    = 101;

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
										decodeString(toXorChars(""))
										};


	/**
	 * For example, 2 returns table[6], and an unlisted code such as 42 falls through the switch to
	 * table[3].
	 */
	public static String getErrorStatusMessage(int errorStatus)
	  {
	    switch (errorStatus)
	    {
	      case NOERROR:
	        return (table[8]);
	      case TOOBIG:
	        return table[2];
	      case NOSUCHNAME:
	        return table[6];
	      case BADVALUE:
	        return table[9];
	      case READONLY:
	        return table[7];
	      case GENERR:
	        return table[0];
	      case NOACCESS:
	        return (table[1]);
	      case TIMEOUT:
	        return table[4];
	      case NORESOURCE:
	        return (table[5]);
	    }
	    return table[3];
	  }

	private static char[] toXorChars(String _Data)
	{
		char[] a = _Data.toCharArray( );
		// Only one-character input is XORed with 89 here.
		if (a.length==1) a[0] ^= 89 ;
		return (a);
	}

	// Reverses the XOR encoding of the string table
	private static String decodeString(char[] s){
		// The key cycles by index mod 5 over the whole string.
		int[] va={56,27,111,94,89};
		int length=s.length;
		int mod=0;
		for(int i=0;i<length;i++){
			mod=i%5;
			s[i]^=va[mod];
		}
		return new String(s).intern();
	}
}
