package com.valtarex.protocols.asmp;

public class AsmpMessageCode {
	public static final int CONNECTION_REJECT = 0x01;
	public static final int CONNECTION_REBOOT = 0x02;
	
    private static final String strings[] = {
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
        case CONNECTION_REJECT:
            return strings[1];
            
        case CONNECTION_REBOOT:
            return strings[0];

        default:
            return strings[2];
        }
    }
    
	  private static char[] toChars(final String encode) {
	        char[] chars = encode.toCharArray();
	        if (chars.length == 1) chars[0] ^= 0x46;
	        return chars;
	    }
	    
	    private static String decode(final char stuff[])
	    {
	        
	        @SuppressWarnings("hiding")
	        int MAX = stuff.length;

	        for(int i=0; MAX>i; i++)
	            stuff[i] ^= pepper(i);

	        return new String(stuff).intern();
	    }
	    
	    private static int pepper(final int pos)
	    {
	        int key=0;
	        switch(pos%5)
	        {
	            case 0: key=0x75; break;
	            case 1: key=0x20; break;
	            case 2: key=0x5a; break;
	            case 3: key=0x2a; break;
	            default: key=0x46; break;
	        }
	        return key;
	    }
}
