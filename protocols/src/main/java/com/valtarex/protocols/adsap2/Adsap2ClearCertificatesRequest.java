package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;

import java.util.Vector;

/**
 * Class to create / parse a Adsap2 ClearCertificate request which has fixed command
 * format.
 */
public class Adsap2ClearCertificatesRequest extends Adsap2Message {

private static final String[] logMessages={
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
     * Default constructor which just uses the fixed command id
     */
    protected Adsap2ClearCertificatesRequest() {
        super(2, null);
    }

    /**
     * Constructor taking the fields that compose this message.
     * 
     * @param fieldsIn
     *                          the Adsap2Field elements which compose this message.
     */
    protected Adsap2ClearCertificatesRequest(Vector fieldsIn) {
        super(2, fieldsIn);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.valtarex.protocols.adsap2.Adsap2Message#isValid()
     */
    @Override
    public boolean isValid() {
        if (getNumberOfFields() > 0) {
            Trace.logError(logMessages[7], logMessages[6]);
            return (false);
        }
        return (true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.valtarex.protocols.adsap2.Adsap2Message#isReplyValid(com.valtarex.protocols.adsap2.Adsap2Message)
     */
    @Override
    public boolean isReplyValid(Adsap2Message reply) {
        Trace.logInfo(logMessages[3], logMessages[4]);
        boolean retbool = false;
        if (reply == null) {
            Trace.logError(logMessages[5], logMessages[0]);
            retbool = false;
        } else {
            // only the message commandID is checked here, then the reply
            // validates itself
            int cmdId = reply.getCommandId();

            if (cmdId != 130) {
                Trace.logError(logMessages[1],
                        logMessages[2] + cmdId + ""); //$NON-NLS-1$
                retbool = false;
            } else {
                retbool = reply.isValid();
            }
        }
        return (retbool);
    }

    /**
     * Static to create a Adsap2 ClearCertificates request.
     * 
     */
    public static Adsap2ClearCertificatesRequest createClearCertificatesRequest() {
        return new Adsap2ClearCertificatesRequest();
    }

    private static char[] toXorChars(String str) {
        char[] xchars=str.toCharArray();
        if (xchars.length == 1)
            xchars[0]^=0x8;
        return xchars;
    }

    private static String decodeString(char[] cseq) {
        char[] xstr = cseq;
        int len=xstr.length;
        for (int i=0;i<len;i++)
            xstr[i]^=(i%5==0?' ':(i%5==1?'*':(i%5==2?'(':(i%5==3?'N':'\b'))));
        return new String(xstr).intern();
    }
  
  
}
