/*
 * Mutable holder for SNMP target parameters: protocol, host, port, version string, OID list,
 * community, retries, timeout and PDU type. Each constructor first sets defaults from its own
 * table slots, with 2 retries, a 4000 ms timeout and PDU.GET, then overwrites the fields it takes
 * as arguments. SNMPv3SecureTargetAddress extends it. toString joins protocol, host and port
 * behind table prefixes.
 */
package com.valtarex.protocols.snmp;

import java.util.ArrayList;

import org.snmp4j.PDU;

public class SNMPv3TargetAddress {
	/**
	 * These fields have package access, so other classes in this package can read and write them
	 * directly.
	 */
	String protocol;

	String ip;

	String port;

	String snmpVersion;

	ArrayList<String> oid;

	String comunity;

	/**
	 * Every constructor sets this to 2.
	 */
	private int retries;

	/**
	 * Every constructor sets this to 4000 milliseconds.
	 */
	private long timeoutMs;

	/**
	 * Protected so the secure subclass can set it; it starts as PDU.GET.
	 */
	protected int pduType;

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
										decodeString(toXorChars("")),
										decodeString(toXorChars("")),
										decodeString(toXorChars(""))
										};

	/**
	 * The stored OID list is the caller's own list, not a copy, so later addOid calls also change
	 * the list the caller holds.
	 */
	public SNMPv3TargetAddress( String aHost, ArrayList<String> oid) {
		this.protocol =table[20];
		this.port =table[21];
		this.snmpVersion=table[22];
		// This empty list is replaced by the argument before the constructor ends; if the argument
		// is null, oid ends up null and addOid would throw NullPointerException.
		this.oid=new ArrayList();
		this.comunity=table[19];
		this.retries =2;
		this.timeoutMs=4000;
		this.pduType= PDU.GET;
		this.ip = aHost;
		this.oid=oid;
	}

	/**
	 * Only protocol, host and OIDs come from the arguments; port, version and community keep their
	 * table values.
	 */
	public SNMPv3TargetAddress( String protocol, String aHost, ArrayList<String> aoidlist) {
		this.protocol =table[1];
		this.port =table[2];
		this.snmpVersion=table[3];
		this.oid=new ArrayList();
		this.comunity=table[0];
		this.retries =2;
		this.timeoutMs=4000;
		this.pduType= PDU.GET;
		this.protocol=protocol;
		this.ip = aHost;
		this.oid=aoidlist;
	}

	/**
	 * Protocol, host, version and OIDs come from the arguments; port and community keep table
	 * defaults.
	 */
	public SNMPv3TargetAddress( String protocol, String aHost,String snmpVersion, ArrayList<String> aoidlist) {
		this.protocol=table[14];
		this.port=table[11];
		this.snmpVersion= table[13];
		this.oid=new ArrayList();
		this.comunity=table[12];
		this.retries =2;
		this.timeoutMs=4000;
		this.pduType= PDU.GET;
		this.protocol=protocol;
		this.ip = aHost;
		this.snmpVersion=snmpVersion;
		this.oid=aoidlist;
	}

	/**
	 * Everything except the community comes from the arguments.
	 */
	public SNMPv3TargetAddress( String protocol, String aHost,String port,String snmpVersion, ArrayList<String> aoidlist) {
		this.protocol =table[7];
		this.port =table[5];
		this.snmpVersion=table[4];
		this.oid=new ArrayList();
		this.comunity=table[6];
		this.retries =2;
		this.timeoutMs=4000;
		this.pduType= PDU.GET;
		this.protocol=protocol;
		this.ip = aHost;
		this.port =port;
		this.snmpVersion=snmpVersion;
		this.oid=aoidlist;
	}

	/**
	 * Every default written at the start is overwritten, so the table values here only live until
	 * the constructor returns.
	 */
	public SNMPv3TargetAddress( String protocol, String aHost,String port,String snmpVersion, ArrayList<String> aoidlist, String comunity) {
		this.protocol =table[18];
		this.port =table[16];
		this.snmpVersion=table[17];
		this.oid=new ArrayList();
		this.comunity=table[15];
		this.retries =2;
		this.timeoutMs=4000;
		this.pduType= PDU.GET;
		this.protocol=protocol;
		this.ip = aHost;
		this.port =port;
		this.snmpVersion=snmpVersion;
		this.oid=aoidlist;
		this.comunity=comunity;
	}

	public ArrayList<String> getOid() {
		return oid;
	}

	public void setOid(ArrayList<String> aoid) {
		this.oid = aoid;
	}

	/**
	 * Appends to the stored list, which may be shared with the caller.
	 */
	public void addOid(String aOid){
		this.oid.add(aOid);
	}

	public String getIp() {
		return ip;
	}
	public void setIp(String aHost) {
		this.ip = aHost;
	}
	public String getPort() {
		return port;
	}
	public void setPort(String port) {
		this.port = port;
	}
	public String getProtocol() {
		return protocol;
	}
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	public String getSnmpVersion() {
		return snmpVersion;
	}
	public void setSnmpVersion(String snmpVersion) {
		this.snmpVersion = snmpVersion;
	}
	public String getComunity() {
		return comunity;
	}

	public void setComunity(String comunity) {
		this.comunity = comunity;
	}

	public String toString() {
		StringBuilder buffer=new StringBuilder();
		buffer.append(table[8]+protocol);
		buffer.append(table[10]+ip);
		buffer.append(table[9]+port);
		return buffer.toString();
	}

	public int getPduType() {
		return pduType;
	}

	public void setPduType(int pduType) {
		this.pduType = pduType;
	}



	public int getRetries() {
		return retries;
	}

	public void setRetries(int retries) {
		this.retries = retries;
	}

	public long getTimeoutMs() {
		return timeoutMs;
	}

	public void setTimeoutMs(long timeoutMs) {
		this.timeoutMs = timeoutMs;
	}


	private static char[] toXorChars(String _Data)
	{
		char[] a = _Data.toCharArray( );
		// A one-character string has its character XORed with 63; other lengths pass through
		// unchanged.
		if (a.length==1) a[0] ^= 63 ;
		return (a);
	}

	// Reverses the XOR encoding of the string table
	private static String decodeString(char[] s){
		// The key cycles by index mod 5, so index 7 is XORed with va[2], which is 66.
		int[] va={119,37,66,58,63};
		int length=s.length;
		int mod=0;
		for(int i=0;i<length;i++){
			mod=i%5;
			s[i]^=va[mod];
		}
		return new String(s).intern();
	}
}
