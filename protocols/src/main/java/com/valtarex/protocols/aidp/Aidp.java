package com.valtarex.protocols.aidp;

/**************************************************************************
*
* This class is a container for statics used in the AIDP protocol
 * 
 **************************************************************************/
public class Aidp
{
    /**
    * The port used for sending requests and receiving replies to/from
    * an AIDP server
    */
    public static final int AIDP_PORT = 3211;
    
    /**
    * The multicast group address used at all link local multicast scope
    * (interface -local)
    */
    public static final String AIDP_MULTICAST_GROUP_LL = xorDecode(toXorChars(
    		""));
    
    
    /**
    * The multicast group address used at Global Multicast Scope 
    * (for different sites, links, or areas)
    */
    public static final String AIDP_MULTICAST_GROUP_GL = xorDecode(toXorChars(
    		""));
    
    /**
    * The multicast group address used at organization local multicast scope (site-wide)
    */
	public static final String AIDP_MULTICAST_GROUP_OL = xorDecode(toXorChars(
			""));

    /**
    * how long to wait for an aidp reply.
    */
    public static final int READ_TIMEOUT = 10000;
    
    /**
    * The aidp header signature character. This byte indicates the start of an
    * AIDP header.
    */
    public static final int SOH = 0x01;
       
    /**
    * The aidp header terminator character. This character is used to signal the
    * end of an AIDP header field.
    */
    public static final int TERMINATOR = 0x0d;
   
    /**
    * The aidp field terminator character. This character is used to signal the
    * end of an AIDP field.
    */
    public static final int FIELD_TERM = 0xff;
   
    /**
    * The maximum size of an aidp packet.
    */
    public static final int MAX_SIZE = 0x2000;
   
   /**
    * The maximum sequence number of an aidp packet.
    */
    public static final int MAX_SEQUENCE = 0xffff;
        
    /* the following constants are related to the AIDP header */
 
    /**
    * The aidp header SOH field length
    */
    public static final int SOH_FIELD_LENGTH = 1;
    
    /**
    * The aidp header signature length
    */
    public static final int SIGNATURE_FIELD_LENGTH = 4; 
    
    /**
    * The aidp header sequence number length
    */
    public static final int SEQUENCE_FIELD_LENGTH = 2; 
    
    /**
    * The aidp header command id length
    */
    public static final int COMMAND_ID_FIELD_LENGTH = 1; 
    
    /**
    * The aidp header data length 
    */
    public static final int DATA_LENGTH_FIELD_LENGTH = 4; 

    /**
    * The aidp header terminator length
    */
    public static final int TERMINATOR_FIELD_LENGTH = 1; 
    
    /* the following constants are related to the AIDP discover request */

    /**
    * The aidp DISCOVER_REQUEST command id
    */
    public static final int DISCOVER_REQUEST = 0x01; 
 
    /**
    * The aidp DISCOVER_REQUEST_FIELD_PROTOCOL code
    */
    public static final int DISCOVER_REQUEST_FIELD_PROTOCOL = 0x01; 
 
    /**
    * The aidp DISCOVER_REQUEST_FIELD_NETWORK_PREFIX code
    */
    public static final int DISCOVER_REQUEST_FIELD_NETWORK_PREFIX = 0x02; 
 
    /**
    * The aidp DISCOVER_REQUEST_FIELD_NETWORK_PREFIX_LENGTH code
    */
    public static final int DISCOVER_REQUEST_FIELD_NETWORK_PREFIX_LENGTH = 0x03; 
    
    /* the following constants are related to the AIDP discover reply */

    /**
    * The aidp DISCOVER_REPLY command id
    */
    public static final int DISCOVER_REPLY = 0x81;
 
    /**
    * The aidp DISCOVER_REPLY_FIELD_MODEL code
    */
    public static final int DISCOVER_REPLY_FIELD_MODEL = 0x01; 
 
    /**
    * The aidp DISCOVER_REPLY_FIELD_MAC_ADDRESS code
    */
    public static final int DISCOVER_REPLY_FIELD_MAC_ADDRESS = 0x02; 
 
    /**
    * The aidp DISCOVER_REPLY_FIELD_IP_ADDRESS code
    */
    public static final int DISCOVER_REPLY_FIELD_IP_ADDRESS = 0x03; 

    /**
    * The aidp DISCOVER_REPLY_FIELD_SUBNET_MASK code
    */
    public static final int DISCOVER_REPLY_FIELD_SUBNET_MASK = 0x04; 
 
    /**
    * The aidp DISCOVER_REPLY_FIELD_GATEWAY code
    */
    public static final int DISCOVER_REPLY_FIELD_GATEWAY = 0x05; 
 
    /**
    * The aidp DISCOVER_REPLY_FIELD_HOSTNAME code
    */
    public static final int DISCOVER_REPLY_FIELD_HOSTNAME = 0x06; 
 
    /**
    * The aidp DISCOVER_REPLY_FIELD_SUPPORTED_MODES code
    */
    public static final int DISCOVER_REPLY_FIELD_SUPPORTED_MODES = 0x07; 
    
 
    /* the following constants are related to the AIDP test ip request */

    /**
    * The aidp TEST_IP_REQUEST command id
    */
    public static final int TEST_IP_REQUEST = 0x02;
  
    /**
    * The aidp TEST_IP_REPLY command id
    */
    public static final int TEST_IP_REPLY = 0x82;

    /**
    * The aidp TEST_IP_REQUEST_FIELD_MAC_ADDRESS field code
    */
    public static final int TEST_IP_REQUEST_FIELD_MAC_ADDRESS = 0x01;

    /**
    * The aidp TEST_IP_REQUEST_FIELD_IP_ADDRESS field code
    */
    public static final int TEST_IP_REQUEST_FIELD_IP_ADDRESS = 0x02;

    /**
    * The aidp TEST_IP_REQUEST_FIELD_SUBNET_MASK field code
    */
    public static final int TEST_IP_REQUEST_FIELD_SUBNET_MASK = 0x03;

    /**
    * The aidp TEST_IP_REQUEST_FIELD_GATEWAY field code
    */
    public static final int TEST_IP_REQUEST_FIELD_GATEWAY = 0x04;
    
    /**
    * The aidp TEST_IP_REQUEST_FIELD_ASSIGN_MODES field code
    */
    public static final int TEST_IP_REQUEST_FIELD_ASSIGN_MODES = 0x05;
    
    /**
    * The aidp TEST_IP_REPLY_FIELD_STATUS field code
    */
    public static final int TEST_IP_REPLY_FIELD_STATUS = 0x01;

    /* the following constants are related to the AIDP set ip request */

    /**
    * The aidp SET_IP_REQUEST command id
    */
    public static final int SET_IP_REQUEST = 0x03;
  
    /**
    * The aidp SET_IP_REPLY command id
    */
    public static final int SET_IP_REPLY = 0x83;

    /**
    * The aidp SET_IP_REQUEST_FIELD_MAC_ADDRESS field code
    */
    public static final int SET_IP_REQUEST_FIELD_MAC_ADDRESS = 0x01;

    /**
    * The aidp SET_IP_REQUEST_FIELD_IP_ADDRESS field code
    */
    public static final int SET_IP_REQUEST_FIELD_IP_ADDRESS = 0x02;

    /**
    * The aidp SET_IP_REQUEST_FIELD_SUBNET_MASK field code
    */
    public static final int SET_IP_REQUEST_FIELD_SUBNET_MASK = 0x03;

    /**
    * The aidp SET_IP_REQUEST_FIELD_GATEWAY field code
    */
    public static final int SET_IP_REQUEST_FIELD_GATEWAY = 0x04;
    
    /**
    * The aidp SET_IP_REQUEST_FIELD_ASSIGN_MODES field code
    */
    public static final int SET_IP_REQUEST_FIELD_ASSIGN_MODES = 0x05;

    /**
    * The aidp SET_IP_REPLY_FIELD_STATUS field code
    */
    public static final int SET_IP_REPLY_FIELD_STATUS = 0x01;

    /**
    * The aidp SET_IP_REPLY_FIELD_IPADDRESS field code
    */
    public static final int SET_IP_REPLY_FIELD_IPADDRESS = 0x02;

    
    /**
    * The aidp SET_IP_REPLY_FIELD_HOSTNAME field code
    */
    public static final int SET_IP_REPLY_FIELD_HOSTNAME = 0x03;


    /**
    * The aidp SNMP_GET_REQUEST command id
    */
    public static final int SNMP_GET_REQUEST = 0x10;      

    /**
    * The aidp SNMP_GET_REPLY command id
    */
    public static final int SNMP_GET_REPLY = 0x90;      

    /**
    * The aidp SNMP_GETNEXT_REQUEST command id
    */
    public static final int SNMP_GETNEXT_REQUEST = 0x11;      

    /**
    * The aidp SNMP_GETNEXT_REPLY command id
    */
    public static final int SNMP_GETNEXT_REPLY = 0x91;      

    /**
    * The aidp SNMP_REQUEST_FIELD_VARBIND field id
    */
    public static final int SNMP_REQUEST_FIELD_VARBIND = 0x01;      
        
    /**
    * The aidp SNMP_REPLY_FIELD_ERROR_STATUS field id
    */
    public static final int SNMP_REPLY_FIELD_ERROR_STATUS = 0x01;      
        
    /**
    * The aidp SNMP_REPLY_FIELD_ERROR_INDEX field id
    */
    public static final int SNMP_REPLY_FIELD_ERROR_INDEX = 0x02;      
        
    /**
    * The aidp SNMP_REPLY_FIELD_VARBIND field id
    */
    public static final int SNMP_REPLY_FIELD_VARBIND = 0x03;      
 
	private static char[] toXorChars(String tainted)
	{
		char[] retval = tainted.toCharArray();
		if (retval.length == 1)
		{
			retval[0]^=(char)50;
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
	        	arr[i]^=(char)93;
	        	break;
	        case 1:
	        	arr[i]^=(char)33;
	        	break;
	        case 2:
	        	arr[i]^=(char)61;
	        	break;
	        case 3:
	        	arr[i]^=(char)72;
	        	break;
	        default:
	        	arr[i]^=(char)50;

	        }
	    }
	    return (new String(arr)).intern();
	}
    
}
