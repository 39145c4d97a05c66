/*
 * Holds the SNMPv3 security settings for a target on top of the base address: security level, user
 * and security names, the two passwords, and the authentication and privacy type strings.
 * getAuthID and getPrivDESID turn the type strings into SNMP4J protocol OIDs, unless an OID was
 * set earlier through setAuthID or setPrivDESID. setSecurityLevel maps a text level onto
 * SecurityLevel constants. String constants come from a static table built when the class loads.
 */
package com.valtarex.protocols.snmp;

import java.util.ArrayList;

import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.smi.OID;

public class SNMPv3SecureTargetAddress extends SNMPv3TargetAddress{
	/**
	 * Holds an SNMP4J SecurityLevel constant and starts at NOAUTH_NOPRIV until a constructor or
	 * setter changes it.
	 */
	private int secureLevel=SecurityLevel.NOAUTH_NOPRIV;
	private String securityName;
	private String userName;
	private String authPassword;
	private String privPassword;
	private String authType;

	private String privDES;
	private OID authID;
	private OID privDESID;
	private String snmpVersion;

	/**
	 * Built once during class initialization; callers pick entries by position, so reordering the
	 * array changes which constant each comparison uses.
	 */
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

	public SNMPv3SecureTargetAddress(String ip,ArrayList<String> oid){
		super(ip,oid);
		// Only authType and snmpVersion get table values here; the names, passwords and privDES
		// stay null until their setters run.
		this.authType=table[5];
		this.snmpVersion= table[4];
	}

	public SNMPv3SecureTargetAddress(String ip, ArrayList<String> oid,int pduType,int secureLevel,String userName,
																	  String securityName,String authPassword, String privPassword,
																	  String authType, String privDES) {
		super(ip, oid);
		// authType is assigned again from the argument further down, so only snmpVersion keeps its
		// table value.
		this.authType=table[9];
		this.snmpVersion= table[8];

		// pduType is the protected base-class field and replaces the PDU.GET default set by the
		// super constructor.
		this.pduType = pduType;
		this.secureLevel=secureLevel;
		this.userName=userName;
		this.securityName = securityName;
		this.authPassword = authPassword;
		this.privPassword = privPassword;
		this.authType=authType;
		this.privDES=privDES;
	}

	public String getSnmpVersion() {
		return snmpVersion;
	}

	public void setSnmpVersion(String snmpVersion) {
		this.snmpVersion = snmpVersion;
	}

	public  String getAuthType() {
		return authType;
	}

	public String getPrivDES() {
		return privDES;
	}

	public void setPrivDES(String privDES) {
		this.privDES = privDES;
	}

	public void setAuthType(String type) {
		authType=type;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getSecureLevel() {
		return secureLevel;
	}

	public void setSecureLevel(int secureLevel) {
		this.secureLevel = secureLevel;
	}

	public String getSecurityName() {
		return securityName;
	}

	public void setSecurityName(String securityName) {
		this.securityName = securityName;
	}

	public String getAuthPassword() {
		return authPassword;
	}

	public void setAuthPassword(String authPassword) {
		this.authPassword = authPassword;
	}

	public String getPrivPassword() {
		return privPassword;
	}

	public void setPrivPassword(String privPassword) {
		this.privPassword = privPassword;
	}

	/**
	 * An explicit authID always wins; otherwise the mapping is recomputed on every call and not
	 * stored. table[7] gives MD5, table[6] gives SHA, and anything else, null included, gives MD5;
	 * equals is called on the constant, so a null authType does not throw.
	 */
	public OID getAuthID() {
		if(null==authID){
			OID authProtocol=null;
			if(table[7].equals(authType)){
				authProtocol = AuthMD5.ID;
			}else if(table[6].equals(authType)){
				authProtocol = AuthSHA.ID;
			}else{
				authProtocol= AuthMD5.ID;
			}
			return authProtocol;
		}else{
			return authID;
		}
	}

	/**
	 * Same pattern as getAuthID: the three AES sizes are matched against
	 * SnmpPeer.enumSNMPv3PrivType values, while table[10], any other string and null all give DES.
	 */
	public OID getPrivDESID() {
		if(null==privDESID){
			OID privProtocol=null;
			if(SnmpPeer.enumSNMPv3PrivType.AES_128.getValue().equals(privDES)){
				privProtocol = PrivAES128.ID;
			}else if(SnmpPeer.enumSNMPv3PrivType.AES_192.getValue().equals(privDES)){
				privProtocol = PrivAES192.ID;
			}else if(SnmpPeer.enumSNMPv3PrivType.AES_256.getValue().equals(privDES)){
				privProtocol = PrivAES256.ID;
			}else if(table[10].equals(privDES)){
				privProtocol = PrivDES.ID;
			}else{
				privProtocol= PrivDES.ID;
			}
			return privProtocol;
		}else{
			return privDESID;
		}
	}

	public void setAuthID(OID authID) {
		this.authID = authID;
	}

	public void setPrivDESID(OID privDESID) {
		this.privDESID = privDESID;
	}

	/**
	 * Comparison ignores case; a null argument matches none of the entries, so it also reaches the
	 * exception, whose message is table[1] followed by the input.
	 */
	public void setSecurityLevel(String securityLevelS){
		if(table[2].equalsIgnoreCase(securityLevelS)){
			secureLevel=SecurityLevel.NOAUTH_NOPRIV;
		}else if(table[3].equalsIgnoreCase(securityLevelS)){
			secureLevel=SecurityLevel.AUTH_NOPRIV;
		}else if(table[0].equalsIgnoreCase(securityLevelS)){
			secureLevel=SecurityLevel.AUTH_PRIV;
		}else{
			throw new UnsupportedOperationException(table[1]+securityLevelS);
		}
	}

	/**
	 * Only a one-character string has its character XORed with 113 before the cyclic pass; empty
	 * or longer strings come back unchanged as a char array.
	 */
	private static char[] toXorChars(String _Data)
	{
		char[] a = _Data.toCharArray( );
		if (a.length==1) a[0] ^= 113 ;
		return (a);
	}

	// Reverses the XOR encoding of the string table
	private static String decodeString(char[] s){
		// Each character is XORed with the key entry at its index mod 5, so index 6 uses va[1],
		// which is 123; intern returns the pooled instance for equal contents.
		int[] va={26,123,57,88,113};
		int length=s.length;
		int mod=0;
		for(int i=0;i<length;i++){
			mod=i%5;
			s[i]^=va[mod];
		}
		return new String(s).intern();
	}
}
