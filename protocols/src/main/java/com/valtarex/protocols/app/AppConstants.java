package com.valtarex.protocols.app;

/***************************************************************************
*
* This class is a container for statics used in the Appliance protocol
 *
 ***************************************************************************/
public class AppConstants
{
    /**
    * The port used for sending requests and receiving replies
    */
    public static final int APP_PORT = 1078;

    /**
    * The AIDP header signature character. This byte indicates the start of an
    * AIDP header.
    */
    public static final int SOH = 0x01;
    
    /**
    * The AIDP header length
    */
    public static final int HEADER_LEN = 10;

    /**
    * The AIDP header soh signature offset
    */
    public static final int SOH_OFFSET = 0;

    /**
     * The APP AIDP header signature string
     */
    public static final String SIGNATURE = AppConstants.xorDecode(AppConstants.toXorChars(""));
    
    /**
    * The AIDP header signature offset
    */
    public static final int SIGNATURE_OFFSET = 1;

    /**
    * The AIDP header command id offset
    */
    public static final int CMD_OFFSET = 5;

    /**
    * The AIDP header request length offset
    */
    public static final int RECORD_LEN_OFFSET = 6;

    /**
    * The AIDP trailer terminator character. This character is used to signal the
    * end of an AIDP trailer field.
    */
    public static final int TRAILER = '\r';

    /**
    * The AIDP trailer record length.
    */
    public static final int TRAILER_LEN = 1;

    /**
    * The AIDP field terminator character. This character is used to signal the
    * end of an AIDP field.
    */
    public static final int FIELD_TERM = 0xff;

    /**
    * The AIDP field terminator length.
    */
    public static final int FIELD_TERM_LEN = 1;

    /**
    * The maximum size of an aidp packet.
    */
    public static final int MAX_SIZE = 0xFFFF;

    /**
    * The AIDP header SOH field length
    */
    public static final int SOH_FIELD_LENGTH = 1;

    /**
    * The AIDP header signature length
    */
    public static final int SIGNATURE_FIELD_LENGTH = 4;

    /**
    * The AIDP header command id length
    */
    public static final int COMMAND_ID_FIELD_LENGTH = 1;

    /**
    * The AIDP header request length
    */
    public static final int RECORD_LENGTH_FIELD_LENGTH = 4;

    /**
    * The AIDP trailer terminator length
    */
    public static final int TERMINATOR_FIELD_LENGTH = 1;

    /* the following constants are related to the AIDP open tunnel request */

    /**
    * The aidp OPEN_TUNNEL_REQUEST command id
    */
    public static final int OPEN_TUNNEL_REQUEST = 0x01;

    /**
    * The aidp OPEN_TUNNEL_REPLY command id
    */
    public static final int OPEN_TUNNEL_REPLY = 0x81;

    /**
    * The aidp OPEN_TUNNEL_REQUEST_FIELD_SESSION_ID field code
    */
    public static final int OPEN_TUNNEL_REQUEST_FIELD_SESSION_ID = 0x01;

    /**
    * The aidp OPEN_TUNNEL_REPLY_FIELD_STATUS field code
    */
    public static final int OPEN_TUNNEL_REPLY_FIELD_STATUS = 0x01;

	private static char[] toXorChars(String tainted)
	{
		char[] retval = tainted.toCharArray();
		if (retval.length == 1)
		{
			retval[0]^=10;
		}
		return retval;
	}

	private static String xorDecode(char[] arr)
	{
		for (int i=0,len=arr.length; i < len; ++i)
	    {
	        switch (i%5)
	        {
	        case 0:
	        	arr[i]^=(char)65;
	        	break;
	        case 1:
	        	arr[i]^=(char)122;
	        	break;
	        case 2:
	        	arr[i]^=(char)37;
	        	break;
	        case 3:
	        	arr[i]^=(char)58;
	        	break;
	        default:
	        	arr[i]^=(char)10;

	        }
	    }
	    return (new String(arr)).intern();
	}

}
