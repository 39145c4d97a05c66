package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.cert.X509Certificate;

/**
 * What an <code>Adsap2Server</code> hands its clients' requests to.
 */
public interface InterfaceAdsap2RequestHandler
{
    /**
     * @return the certificates that the client at the address must present.
     */
    X509Certificate[] getCertificates(String clientAddress);

    /**
     * Called once the server has stopped.
     */
    void serverStopped();

    /**
     * @return the reply to the request.
     */
    Adsap2Message handleRequest(String clientAddress, Adsap2Message request)
        throws ExceptionRequestFailed, ExceptionNotSupported;
}
