package com.valtarex.protocols.asmp;

public class AsmpErrorStatus {
    /**
     * code for NOERROR
     */
    public static final int NOERROR = 0;

    /**
     * code for TOOBIG
     */
    public static final int TOOBIG = 1;

    /**
     * code for NOSUCHNAME
     */
    public static final int NOSUCHNAME = 2;

    /**
     * code for BADVALUE
     */
    public static final int BADVALUE = 3;

    /**
     * code for READONLY
     */
    public static final int READONLY = 4;

    /**
     * code for GENERR
     */
    public static final int GENERR = 5;

    /**
     * code for NOACCESS
     */
    public static final int NOACCESS = 6;

    /**
     * code for INVALID_REQUEST
     */
    public static final int INVALID_REQUEST = 0x100;

    /**
     * code for APPLIANCE_ERROR
     */
    public static final int APPLIANCE_ERROR = 0x101;

    /**
     * code for OUT_OF_MEMORY
     */
    public static final int OUT_OF_MEMORY = 0x102;

    /**
     * code for UNKNOWN_USER_PASSWORD
     */
    public static final int UNKNOWN_USER_PASSWORD = 0x103;

    /**
     * code for MAX_SESSIONS_ACTIVE
     */
    public static final int MAX_SESSIONS_ACTIVE = 0x104;

    /**
     * code for NO_USER_LOGGED_IN
     */
    public static final int NO_USER_LOGGED_IN = 0x105;

    /**
     * code for FILE_ALREADY_OPEN_FOR_WRITE
     */
    public static final int FILE_ALREADY_OPEN_FOR_WRITE = 0x106;

    /**
     * code for FILE_NOT_OPEN_FOR_WRITE
     */
    public static final int FILE_NOT_OPEN_FOR_WRITE = 0x107;

    /**
     * code for FILE_ALREADY_OPEN_FOR_READ
     */
    public static final int FILE_ALREADY_OPEN_FOR_READ = 0x108;

    /**
     * code for FILE_NOT_OPEN_FOR_READ
     */
    public static final int FILE_NOT_OPEN_FOR_READ = 0x109;

    /**
     * code for FILE_NOT_OPEN
     */
    public static final int FILE_NOT_OPEN = 0x10a;

    /**
     * code for FILE_NOT_FOUND
     */
    public static final int FILE_NOT_FOUND = 0x10b;

    /**
     * code for LOCKED_USER
     */
    public static final int LOCKED_USER = 0x10c;

    /**
     * code for USER_ACCESS_DENIED
     */
    public static final int USER_ACCESS_DENIED = 0x10d;

    /**
     * code for AUTH_SERVER_ERROR
     */
    public static final int AUTH_SERVER_ERROR = 0x10e;

    /**
     * code for BAD_CA_CERT
     */
    public static final int BAD_CA_CERT = 0x10f;

    /**
     * code for REQUEST_TIMEOUT
     */
    public static final int REQUEST_TIMEOUT = 0x1000;

    /**
     * code for BAD_REPLY
     */
    public static final int BAD_REPLY = 0x1001;

    private static final String strings[] = {
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
    };

    /**
     * Gets the error status message corresponding to the error code passed.
     * 
     * @param code
     *            The error status code for which the error status message is required.
     * @return The error status message corresponding to the error status code passed as an argument.
     */
    public static String getErrorStatusMessage(int code) {
        switch (code) {
        case NOERROR:
            return strings[8];

        case TOOBIG:
            return strings[22];

        case NOSUCHNAME:
            return strings[23];

        case BADVALUE:
            return strings[20];

        case READONLY:
            return strings[10];

        case GENERR:
            return strings[18];

        case NOACCESS:
            return strings[13];

        case INVALID_REQUEST:
            return strings[1];

        case APPLIANCE_ERROR:
            return strings[7];

        case OUT_OF_MEMORY:
            return strings[15];

        case UNKNOWN_USER_PASSWORD:
            return strings[11];

        case NO_USER_LOGGED_IN:
            return strings[21];

        case FILE_ALREADY_OPEN_FOR_WRITE:
            return strings[16];

        case FILE_NOT_OPEN_FOR_WRITE:
            return strings[14];

        case FILE_ALREADY_OPEN_FOR_READ:
            return strings[2];

        case FILE_NOT_OPEN_FOR_READ:
            return strings[5];

        case MAX_SESSIONS_ACTIVE:
            return strings[24];

        case FILE_NOT_OPEN:
            return strings[25];

        case FILE_NOT_FOUND:
            return strings[9];

        case LOCKED_USER:
            return strings[19];

        case USER_ACCESS_DENIED:
            return strings[4];

        case AUTH_SERVER_ERROR:
            return strings[17];

        case BAD_CA_CERT:
            return strings[6];

        case REQUEST_TIMEOUT:
            return strings[3];

        case BAD_REPLY:
            return strings[0];

        default:
            return strings[12];
        }
    }

    private static char[] toChars(final String encode) {
        char[] chars = encode.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 0x4c;
        return chars;
    }

    private static String decode(final char stuff[]) {

        @SuppressWarnings("hiding")
        int MAX = stuff.length;

        for (int i = 0; MAX > i; i++)
            stuff[i] ^= pepper(i);

        return new String(stuff).intern();
    }

    private static int pepper(final int pos) {
        int key = 0;
        switch (pos % 5) {
        case 0:
            key = 0x28;
            break;
        case 1:
            key = 0x6c;
            break;
        case 2:
            key = 0x7d;
            break;
        case 3:
            key = 0x19;
            break;
        default:
            key = 0x4c;
            break;
        }
        return key;
    }

}
