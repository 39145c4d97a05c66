package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.cert.X509Certificate;

/**
 * Abstract class for processing ADSAP2 requests from clients. By default no
 * certificates are returned and every request type is answered with a default
 * reply; subclasses override the handlers they support.
 */
public abstract class AbstractAdsap2RequestHandler implements
        InterfaceAdsap2RequestHandler {

private static final String[] logMessages={
    unscrambleString(toScrambledChars("")),
    unscrambleString(toScrambledChars("")),
    unscrambleString(toScrambledChars("")),
    unscrambleString(toScrambledChars("")),
    unscrambleString(toScrambledChars("")),
    unscrambleString(toScrambledChars("")),
    unscrambleString(toScrambledChars("")),
    unscrambleString(toScrambledChars(""))
    };
    /* (non-Javadoc)
     * @see com.valtarex.protocols.adsap2.InterfaceAdsap2RequestHandler#getCertificates(java.lang.String)
     */
    @Override
    public X509Certificate[] getCertificates(String clientAddress) {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.valtarex.protocols.adsap2.InterfaceAdsap2RequestHandler#serverStopped()
     */
    @Override
    public void serverStopped() {
        Trace.logInfo(logMessages[1], logMessages[0]);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.valtarex.protocols.adsap2.InterfaceAdsap2RequestHandler#handleRequest(java.lang.String, com.valtarex.protocols.adsap2.Adsap2Message)
     */
    @Override
    public Adsap2Message handleRequest(String clientAddress,
            Adsap2Message request) throws ExceptionRequestFailed,
            ExceptionNotSupported {
        Adsap2Message requestReply = null;
        if (request == null) {
            Trace.logError(logMessages[7], logMessages[4]);
            throw new ExceptionRequestFailed();
        }

        if (!request.isValid()) {
            Trace.logError(logMessages[5], logMessages[2]);
            throw new ExceptionRequestFailed();
        }

        // handle the request based on its commandID
        switch (request.getCommandId()) {
        case 1:
            requestReply = handleSetCertificatesRequest(clientAddress,
                    (Adsap2SetCertificatesRequest) request);
            break;
        case 2:
            requestReply = handleClearCertificatesRequest(clientAddress,
                    (Adsap2ClearCertificatesRequest) request);
            break;
        case 3:
            requestReply = handlePreAuthorizeRequest(clientAddress,
                    (Adsap2PreauthorizeRequest) request);
            break;
        case 4:
            requestReply = handleAuthorizeRequest(clientAddress,
                    (Adsap2AuthorizeRequest) request);
            break;
        default:
            Trace.logError(logMessages[6], logMessages[3] + request.getCommandId() + ""); //$NON-NLS-1$
            throw new ExceptionNotSupported();
        }

        return requestReply;
    }

    /**
     * Override this method to handle a Adsap2 SetCertificates command. If not
     * overridden, a default reply with status 256 is sent back to the
     * requester.
     * 
     * @param request
     *                the request to handle.
     */
    protected Adsap2StatusReply handleSetCertificatesRequest(
            String clientAddress, Adsap2SetCertificatesRequest request)
            throws ExceptionRequestFailed {
        return (Adsap2StatusReply
                .createSetCertificatesReply(256));
    }

    /**
     * Override this method to handle a Adsap2 ClearCertificates command. If not
     * overridden, a default reply with status 256 is sent back to the
     * requester.
     * 
     * @param request
     *                the request to handle.
     */
    protected Adsap2StatusReply handleClearCertificatesRequest(
            String clientAddress, Adsap2ClearCertificatesRequest request)
            throws ExceptionRequestFailed {
        return (Adsap2StatusReply
                .createClearCertificatesReply(256));
    }

    /**
     * Override this method to handle a Adsap2 PreAuthorize command. If not
     * overridden, a default reply with status 256 is sent back to the
     * requester.
     * 
     * @param request
     *                the request to handle.
     */
    protected Adsap2PreauthorizeReply handlePreAuthorizeRequest(
            String clientAddress, Adsap2PreauthorizeRequest request)
            throws ExceptionRequestFailed {
        return (Adsap2PreauthorizeReply
                .createPreauthorizeReply(256));
    }

    /**
     * Override this method to handle a Adsap2 Authorize command. If not
     * overridden, a default reply with status 256 is sent back to the
     * requester.
     * 
     * @param request
     *                the request to handle.
     */
    protected Adsap2AuthorizeReply handleAuthorizeRequest(String clientAddress,
            Adsap2AuthorizeRequest request) throws ExceptionRequestFailed {
        return (Adsap2AuthorizeReply
                .createAuthorizeReply(256));
    }
    
    private static char[] toScrambledChars(String arg) {
        char[] argChars=arg.toCharArray();
        if (argChars.length == 1)
            argChars[0]^=0x13;
        return argChars;
    }

    private static String unscrambleString(char[] cseq) {
        char[] str = cseq;
        int len=str.length;
        for (int i=0;i<len;i++)
            str[i]^=(i%5==0?'|':(i%5==1?'G':(i%5==2?'%':(i%5==3?'\u001f':'\u0013'))));
        return new String(str).intern();
    }
}
