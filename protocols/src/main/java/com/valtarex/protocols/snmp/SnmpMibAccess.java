/*
 * Routes the get, getNext and set operations of AbstractMibAccess to SnmpHelper, always passing
 * the peer given to the constructor. A static block starts ThreadSnmpService once, when the class
 * loads.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;

import java.net.SocketException;

public class SnmpMibAccess extends AbstractMibAccess {
	
	private SnmpPeer peer;
	
	static {
         // A SocketException is logged and not rethrown, so the class still loads even if the
         // service did not start.
         try {
             ThreadSnmpService.startup();
         } catch ( SocketException e) {
             Trace.logError(decodeString(toCharBuffer("")),decodeString(toCharBuffer("")), e);
         }
	}
	
	public SnmpMibAccess(SnmpPeer snmpPeer) {
		this.peer = snmpPeer;
	}
	
	protected SnmpResponse get(VarBindList varBindList) {
		// Every request uses the peer stored at construction.
		return SnmpHelper.get(varBindList, this.peer);
	}
	
	protected SnmpResponse getNext(VarBindList varBindList) {
		return SnmpHelper.getNext(varBindList, this.peer);
	}
	
	protected SnmpResponse set(VarBindList varBindList) {
		return SnmpHelper.set(varBindList, this.peer);
	}
	private static char[] toCharBuffer(String _Data)
	{
		char[] a = _Data.toCharArray( );
		if (a.length==1)	a[0] ^= 74 ;
		return (a);
	}
	// Reverses the XOR encoding of the log strings
	private static String decodeString(char[] s){
		int[] va={18,121,108,61,74};
		int length=s.length;	
		int mod=0;
		for(int i=0;i<length;i++){		
			mod=i%5;
			s[i]^=va[mod];			
		}
		return new String(s).intern();
	}
}
