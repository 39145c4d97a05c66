/*
 * Serves as the key of a pooled client. Two keys are equal when their address, port and private
 * key match and both certificate arrays match element by element.
 */
package com.valtarex.protocols.adsap2;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * The key of a pooled ADSAP2 client: the server's address and port, and the
 * private key, certificate chain and trusted certificates its session uses.
 */
public class Adsap2Key
{
	private final String address;
	private final int port;
	private final PrivateKey privateKey;
	private final X509Certificate[] certificateChain;
	private final X509Certificate[] trustedCertificates;

	public Adsap2Key(String address, int port, PrivateKey privateKey, X509Certificate[] certificateChain,
	    X509Certificate[] trustedCertificates)
	{
		this.address = address;
		this.port = port;
		this.privateKey = privateKey;
		this.certificateChain = certificateChain;
		this.trustedCertificates = trustedCertificates;
	}
	public String getAddress()
	{
		return address;
	}
	public int getPort()
	{
		return port;
	}
	public PrivateKey getPrivateKey()
	{
		return privateKey;
	}
	public X509Certificate[] getCertificateChain()
	{
		return certificateChain;
	}
	public X509Certificate[] getTrustedCertificates()
	{
		return trustedCertificates;
	}
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof Adsap2Key))
			return false;
		Adsap2Key key = (Adsap2Key)obj;
		// Arrays.equals compares the certificates pair by pair, so two separately built but equal
		// chains still match.
		return address.equals(key.address) && port == key.port && privateKey.equals(key.privateKey)
		    && Arrays.equals(certificateChain, key.certificateChain)
		    && Arrays.equals(trustedCertificates, key.trustedCertificates);
	}
	@Override
	public int hashCode()
	{
		// Only the address and port feed the hash, which keeps equal keys on equal hashes. Keys
		// that differ only in their certificates or private key share a hash and are told apart by
		// equals.
		return address.hashCode() + port;
	}
}
