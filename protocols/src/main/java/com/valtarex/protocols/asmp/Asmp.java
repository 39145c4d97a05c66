/*
 * Holds the ASMP wire constants: the port, framing byte values and size limits, the byte length of
 * each header field, the command IDs and the field numbers used inside each message. Apart from
 * ASMP_VERSION, every constant is a static final int literal, so it is a compile-time constant and
 * is copied into the classes that use it; changing one means recompiling those classes.
 * ASMP_VERSION is not a compile-time constant, because it is built when the class loads by passing
 * a string through the two private helpers at the end.
 */
package com.valtarex.protocols.asmp;

/**
 * This class defines some constants for general use with ASMP.
 */
public class Asmp
{
   /**
    * The port used for ASMP
    */
   public static final int ASMP_PORT = 3211;

   /**
    * The currently supported version of ASMP
    */
   public static final String ASMP_VERSION = decodeString(encodeChars(""));

   /**
    * The message validation fields
    */
   public static final int SOH = 0x01;
   public static final int TERMINATOR = 0x0D;
   /**
    * FIELD_TERM has the same value, 0xFF, as the BROADCAST command ID, so what a 0xFF byte means
    * depends on where it appears in a message.
    */
   public static final int FIELD_TERM = 0xFF;
   /**
    * 262144 is 256 × 1024, or 2^18.
    */
   public static final int MAX_SIZE = 262144;
   /**
    * 65535 is the largest unsigned value a 2-byte field can hold, which matches
    * SEQUENCE_FIELD_LENGTH.
    */
   public static final int MAX_SEQUENCE = 65535;

   /**
    * The field lengths (in bytes) for various message components.
    */
   public static final int SOH_FIELD_LENGTH = 1;
   /**
    * The six lengths add up to 1 + 4 + 2 + 1 + 4 + 1 = 13 bytes. A 4-byte length field is wide
    * enough to hold MAX_SIZE.
    */
   public static final int SIGNATURE_FIELD_LENGTH = 4;
   public static final int SEQUENCE_FIELD_LENGTH = 2;
   public static final int COMMAND_ID_FIELD_LENGTH = 1;
   public static final int DATA_LENGTH_FIELD_LENGTH = 4;
   public static final int TERMINATOR_FIELD_LENGTH = 1;

   /**
    * Basic login/logout command IDs.
    */
   public static final int LOGIN_REQUEST  = 0x01;
   /**
    * Each reply ID is its request ID with the 0x80 bit set. For example, 0x01 | 0x80 = 0x81, and
    * the same holds for every request/reply pair below.
    */
   public static final int LOGIN_REPLY    = 0x81;

   // Structure for LOGIN_REQUEST

   public static final int LOGIN_REQUEST_FIELD_USERNAME = 1;
   /**
    * Field numbers start at 1 within each message and are reused across message types, so a field
    * number only has meaning together with its command ID.
    */
   public static final int LOGIN_REQUEST_FIELD_PASSWORD = 2;

   // Structure for LOGIN_REPLY

   public static final int LOGIN_REPLY_FIELD_STATUS = 1;
   
   public static final int LOGOUT_REQUEST = 0x02;
   public static final int LOGOUT_REPLY   = 0x82;

   // Structure for LOGOUT_REPLY

   public static final int LOGOUT_REPLY_FIELD_STATUS = 1;

   /**
    * Generic SNMP command IDs.
    */
   public static final int SNMP_GET_REQUEST     = 0x10;
   public static final int SNMP_GET_REPLY       = 0x90;
   public static final int SNMP_GETNEXT_REQUEST = 0x11;
   public static final int SNMP_GETNEXT_REPLY   = 0x91;
   public static final int SNMP_SET_REQUEST     = 0x12;
   public static final int SNMP_SET_REPLY       = 0x92;

   // Structure for SNMP_*_REQUEST

   public static final int SNMP_REQUEST_FIELD_VARBIND = 1;
   
   /**
    * This field number applies to all three SNMP request types (GET, GETNEXT and SET).
    */
   public static final int SNMP_REQUEST_FIELD_USERNAME = 2;
   
   // Structure for SNMP_*_REPLY

   public static final int SNMP_REPLY_FIELD_ERROR_STATUS = 1;
   public static final int SNMP_REPLY_FIELD_ERROR_INDEX  = 2;
   public static final int SNMP_REPLY_FIELD_VARBIND      = 3;

   /**
    * File transfer functions.
    */
   public static final int OPEN_WRITE_REQUEST = 0x20;
   /**
    * The file transfer requests use 0x20 through 0x25, and their replies use 0xA0 through 0xA5.
    */
   public static final int OPEN_WRITE_REPLY   = 0xA0;
   public static final int WRITE_REQUEST      = 0x21;
   public static final int WRITE_REPLY        = 0xA1;
   public static final int CLOSE_WRITE_REQUEST = 0x22;
   public static final int CLOSE_WRITE_REPLY   = 0xA2;
   public static final int OPEN_READ_REQUEST    = 0x23;
   public static final int OPEN_READ_REPLY      = 0xA3;
   public static final int READ_REQUEST         = 0x24;
   public static final int READ_REPLY           = 0xA4;
   public static final int CLOSE_READ_REQUEST   = 0x25;
   public static final int CLOSE_READ_REPLY     = 0xA5;

   // Structure for OPEN_WRITE_REQUEST
   
   public static final int OPEN_WRITE_REQUEST_FIELD_FILENAME  = 1;
   public static final int OPEN_WRITE_REQUEST_FIELD_FILE_SIZE = 2;
   public static final int OPEN_WRITE_REQUEST_FIELD_FILE_TYPE = 3;

   // Structure for OPEN_WRITE_REPLY

   public static final int OPEN_WRITE_REPLY_FIELD_STATUS = 1;
   
   // Structure for WRITE_REQUEST
   
   public static final int WRITE_REQUEST_FIELD_BLOCK_NUMBER = 1;
   public static final int WRITE_REQUEST_FIELD_BLOCK_DATA   = 2;

   // Structure for WRITE_REPLY

   public static final int WRITE_REPLY_FIELD_STATUS       = 1;
   public static final int WRITE_REPLY_FIELD_BLOCK_NUMBER = 2;

   // Structure for CLOSE_WRITE_REPLY

   public static final int CLOSE_WRITE_REPLY_FIELD_STATUS = 1;

   // Structure for OPEN_READ_REQUEST

   public static final int OPEN_READ_REQUEST_FIELD_FILENAME = 1;

   // Structure for OPEN_READ_REPLY

   public static final int OPEN_READ_REPLY_FIELD_STATUS    = 1;
   public static final int OPEN_READ_REPLY_FIELD_FILE_SIZE = 2;

   // Structure for READ_REQUEST

   public static final int READ_REQUEST_FIELD_BLOCK_NUMBER = 1;
   
   // Structure for READ_REPLY
   
   public static final int READ_REPLY_FIELD_STATUS       = 1;
   public static final int READ_REPLY_FIELD_BLOCK_NUMBER = 2;
   public static final int READ_REPLY_FIELD_BLOCK_DATA   = 3;

   // Structure for CLOSE_READ_REPLY

   public static final int CLOSE_READ_REPLY_FIELD_STATUS = 1;

   /**
    * "Extra" client session messages
    */
   public static final int KEEP_ALIVE_REQUEST = 0x26;
   public static final int KEEP_ALIVE_REPLY   = 0xA6;

   // Structure for KEEP_ALIVE_REQUEST

   public static final int KEEP_ALIVE_REQUEST_FIELD_INTERVAL = 1;
   /**
    * INTERVAL and TIMEOUT are the two field numbers carried by a single KEEP_ALIVE_REQUEST.
    */
   public static final int KEEP_ALIVE_REQUEST_FIELD_TIMEOUT  = 2;
   
   // Structure for KEEP_ALIVE_REPLY

   public static final int KEEP_ALIVE_REPLY_FIELD_STATUS = 1;

   /**
    * Session setup
    */
   public static final int SESSION_SETUP_REQUEST = 0x30;
   public static final int SESSION_SETUP_REPLY   = 0xB0;

   // Structure for SESSION_SETUP_REQUEST

   public static final int SESSION_SETUP_REQUEST_FIELD_CONN_TYPE = 1;

   // Structure for SESSION_SETUP_REPLY

   public static final int SESSION_SETUP_REPLY_FIELD_STATUS = 1;

   /**
    * Session setup connection types
    */
   public static final int SESSION_SETUP_SSL_CONNECTION = 1;
   /**
    * These are values for the SESSION_SETUP_REQUEST_FIELD_CONN_TYPE field, not command IDs.
    */
   public static final int SESSION_SETUP_TCP_CONNECTION = 2;

   /**
    * Version check
    */
   public static final int VERSION_REQUEST = 0x31;
   public static final int VERSION_REPLY   = 0xB1;

   // Structure for VERSION_REQUEST

   public static final int VERSION_REQUEST_FIELD_CLIENT_VERSION = 1;

   // Structure for VERSION_REPLY

   public static final int VERSION_REPLY_FIELD_STATUS     = 1;
   public static final int VERSION_REPLY_FIELD_MA_VERSION = 2;

   /**
    * A broadcast command.
    */
   public static final int BROADCAST = 0xFF;

   // Structure for BROADCAST
   
   public static final int BROADCAST_FIELD_TYPE         = 1;
   public static final int BROADCAST_FIELD_MESSAGE      = 2;
   public static final int BROADCAST_FIELD_MESSAGE_CODE = 3;

   /**
    * This is a value for BROADCAST_FIELD_TYPE, not a field number.
    */
   public static final int BROADCAST_TYPE_CONN_TERMINATED = 1;

    // string decoding helpers
    
    private static char[] encodeChars(String s)
    {
        // toCharArray returns a new array, so the caller's string is not changed. Only a
        // one-character input is altered, by XOR with 0x52; empty and longer inputs come back
        // unchanged.
        char[] ca = s.toCharArray();
        if(ca.length == 1)
        {
            ca[0] = (char)(ca[0] ^ 0x52);
        }
        return(ca);
    }
    
    private static String decodeString(char[] ca)
    {
        char mask;
        
        // The array is modified in place, XORing each char with a mask that repeats every five
        // positions. For example, index 7 gives 7 % 5 = 2, which selects 0x6E. For an empty array
        // the loop does not run.
        for(int i = 0, n = ca.length ; i < n ; i++)
        {
            switch(i % 5)
            {
                case 3:
                {
                    mask = 0x48;
                    break;
                }
                case 2:
                {
                    mask = 0x6E;
                    break;
                }
                case 1:
                {
                    mask = 0x1C;
                    break;
                }
                case 0:
                {
                    mask = 0x55;
                    break;
                }
                default:
                {
                    mask = 0x52;
                    break;
                }
            }
            
            ca[i] = (char)(ca[i] ^ mask);
        }
        
        // intern returns the JVM's pooled instance, so equal results share a single String object.
        return(new String(ca).intern());
    }
}
