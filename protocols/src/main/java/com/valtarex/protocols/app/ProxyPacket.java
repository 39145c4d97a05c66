package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class provides functionality to package a set of data into a single unit
 * of information, which can be easily written to or read from IO resources.
 * This class can be used as a protocol resource for encapsulation of sent and
 * received socket packets.
 */
public class ProxyPacket
{
    public static final int ERROR_NONE = 0;
    public static final int ERROR_BAD_HEADER = 1;
    public static final int ERROR_BODY_TOO_LONG = 2;
    public static final int ERROR_FIELD_TOO_LONG = 3;
    public static final int ERROR_FIELD_NOT_TERMINATED = 4;
    public static final int ERROR_BAD_TRAILER = 5;
    public static final int ERROR_EOS = 6;

    private static final int STATE_HEADER = 0;
    private static final int STATE_FIELDS = 1;
    private static final int STATE_COMPLETE = 2;

    private int errorCode;
    private int cmd;
    private HashMap fields;
    private Map fieldView;
    private int state;
    private byte[] buffer;
    private int bufferFill;

    private static final String[] strings = { decodeString( encodeChars( "" ) ), decodeString( encodeChars( "" ) ),
            decodeString( encodeChars( "" ) ), decodeString( encodeChars( "" ) ), decodeString( encodeChars( "" ) ),
            decodeString( encodeChars( "" ) ),
            decodeString( encodeChars( "" ) ),
            decodeString( encodeChars( "" ) ),
            decodeString( encodeChars( "" ) ), decodeString( encodeChars( "" ) ),
            decodeString( encodeChars( "" ) ),
            decodeString( encodeChars( "" ) ),
            decodeString( encodeChars( "" ) ), decodeString( encodeChars( "" ) ), decodeString( encodeChars( "" ) ),
            decodeString( encodeChars( "" ) ),
            decodeString( encodeChars( "" ) ),
            decodeString( encodeChars( "" ) ) };

    /**
     * Constructs a new empty <code>ProxyPacket</code> object ready to read in
     * data.
     */
    public ProxyPacket() {
        errorCode = ERROR_NONE;
        state = STATE_HEADER;
        buffer = new byte[AppConstants.HEADER_LEN];
        bufferFill = 0;
        fields = new HashMap();
        fieldView = Collections.unmodifiableMap( fields );
    }

    /**
     * Constructs a new <code>ProxyPacket</code> object with the specified
     * command ID.
     * 
     * @param cmd
     *            command ID for the new <code>ProxyPacket</code>
     */
    public ProxyPacket(int cmd) {
        errorCode = ERROR_NONE;
        state = STATE_COMPLETE;
        this.cmd = cmd;
        this.fields = new HashMap();
        this.fieldView = fields;
    }

    /**
     * Retrieves a debug string representation of this packet.
     * 
     * @return the debug string representation of this packet
     */
    public String toString() {
        String s = new String();

        for( Iterator it = fields.keySet().iterator(); it.hasNext(); ) {
            Object key = it.next();
            byte[] bytes = (byte[]) fields.get( key );

            String s1 = new String();
            for( int i = 0; i < bytes.length; i++ ) {
                String str = Integer.toHexString( bytes[i] & 0x00FF );
                if( str.length() == 1 )
                    s1 += "0";
                s1 += str;
            }
            s += key + strings[5] + s1 + strings[3];
        }
        if( s.length() > 0 )
            s = s.substring( 0, s.length() - 2 );
        return strings[4] + cmd + strings[0] + errorCode + strings[1] + s +
                strings[2];
    }

    /**
     * Returns <code>true</code> if the packet is valid (error code is
     * equivalent to ERROR_NONE), <code>false</code> otherwise. This method
     * should be used after calling <code>read</code> to ensure that
     * the packet bytes are valid.
     * 
     * @return <code>true</code> if the packet is valid. <code>false</code>
     *         otherwise.
     */
    public boolean isValid() {
        return errorCode == ERROR_NONE;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Retrieves the command value for this packet. Throws an
     * <code>UnsupportedOperationException</code> if packet is not complete.
     * 
     * @return the command value for this packet
     */
    public int getCmd() {
        if( !isComplete() )
            throw new UnsupportedOperationException( strings[16] );

        return cmd;
    }

    /**
     * Adds the specified field to the packet. If a field with the given ID
     * already exists in the packet, the data will be overwritten.
     * 
     * @param field
     *            ID of the new field
     * @param bytes
     *            byte data for the field
     */
    public void addField(int field, byte[] bytes) {
        fieldView.put( new Integer( field ), bytes );
    }

    /**
     * Removes a field with the specified ID if it is found in the packet.
     * 
     * @param field
     *            ID of the field to remove
     */
    public void removeField(int field) {
        fieldView.remove( new Integer( field ) );
    }

    /**
     * Returns <code>true</code> if the packet contains a field with the
     * specified ID, <code>false</code> otherwise. Throws an
     * <code>UnsupportedOperationException</code> if packet is not complete.
     * 
     * @param field
     *            field ID to search for
     * @return <code>true</code> if the packet contains the given field ID,
     *         <code>false</code> otherwise
     */
    public boolean containsField(int field) {
        if( !isComplete() )
            throw new UnsupportedOperationException( strings[7] );

        return fieldView.containsKey( new Integer( field ) );
    }

    /**
     * Returns the byte data related to the specified field ID. Throws an
     * <code>UnsupportedOperationException</code> if packet is not complete.
     * 
     * @param field
     *            field ID to retrieve
     * @return the data for the given field ID
     */
    public byte[] getField(int field) {
        if( !isComplete() )
            throw new UnsupportedOperationException( strings[6] );

        return (byte[]) fieldView.get( new Integer( field ) );
    }

    /**
     * Returns an <code>Iterator</code> of the field IDs contained in this
     * packet. Throws an <code>UnsupportedOperationException</code> if packet
     * is not complete.
     * 
     * @return an Iterator of the field IDs
     */
    public Iterator getFieldIds() {
        if( !isComplete() )
            throw new UnsupportedOperationException( strings[17] );

        return fieldView.keySet().iterator();
    }

    /**
     * Returns <code>true</code> if the packet is complete, <code>false</code>
     * otherwise.
     */
    public boolean isComplete() {
        return state == STATE_COMPLETE;
    }

    /**
     * Fills the packet with data from the specified <code>SocketChannel</code>.
     * Throws an <code>UnsupportedOperationException</code> if packet is already
     * complete.
     * 
     * @param channel the channel containing packet data to be read
     * @throws IOException if a packet cannot be read successfully
     */
    public void read(SocketChannel channel)
    throws IOException {
        if( isComplete() ) {
            Trace.logError( strings[9], strings[11] );
            throw new UnsupportedOperationException( strings[10] );
        }
        while( state != STATE_COMPLETE ) {
            ByteBuffer byteBuf = ByteBuffer.allocate( buffer.length - bufferFill );
            int read = channel.read( byteBuf );

            if( read <= 0 ) {
                if( read == -1 ) {
                    Trace.logError( strings[12], strings[13] );
                    errorCode = ERROR_EOS;
                    state = STATE_COMPLETE;
                }
                return;
            }
            byteBuf.flip();

            int length = byteBuf.remaining();
            byteBuf.get( buffer, bufferFill, length );
            bufferFill += length;

            if( bufferFill == buffer.length ) {
                switch( state ) {
                    case STATE_HEADER:
                        parseHeader();
                        continue;
                    case STATE_FIELDS:
                        parseFields();
                }
            }
        }
    }

    /*
     * The header is a marker byte, followed by a signature, a command byte,
     * and 4 bytes indicating the length of the body.
     */
    private void parseHeader() {
        if( buffer[AppConstants.SOH_OFFSET] != AppConstants.SOH ) {
            errorCode = ERROR_BAD_HEADER;
            state = STATE_COMPLETE;
            return;
        }
        byte[] signature = strings[8].getBytes();
        //The marker byte was checked above.
        for( int i = 1; i <= signature.length; i++ ) {
            if( signature[i - 1] != buffer[i] ) {
                errorCode = ERROR_BAD_HEADER;
                state = STATE_COMPLETE;
                return;
            }
        }
        //Get command.
        cmd = buffer[AppConstants.CMD_OFFSET] & 0x00FF;
        int numOfBytes = 0;
        for( int i = 0; i < AppConstants.RECORD_LENGTH_FIELD_LENGTH; i++ ) {
            numOfBytes <<= 8;
            numOfBytes |= buffer[AppConstants.RECORD_LEN_OFFSET + i] & 0x00FF;
        }
        if( numOfBytes > AppConstants.MAX_SIZE || numOfBytes < 0 ) {
            errorCode = ERROR_BODY_TOO_LONG;
            state = STATE_COMPLETE;
            return;
        }
        buffer = new byte[numOfBytes + AppConstants.TRAILER_LEN];
        bufferFill = 0;
        state = STATE_FIELDS;
    }

    /*
     * Fields are a byte for the field ID, followed by a (short) number of bytes
     * in the field, followed by the field data.
     */
    private void parseFields() {
        int i = 0;
        int endEx = buffer.length - 1;

        if( buffer[endEx] != AppConstants.TRAILER ) {
            errorCode = ERROR_BAD_TRAILER;
            state = STATE_COMPLETE;
            return;
        }
        while( i < endEx ) {
            //A field header is three bytes.
            if( i + 3 > endEx ) {
                errorCode = ERROR_FIELD_TOO_LONG;
                state = STATE_COMPLETE;
                return;
            }
            int field = buffer[i++] & 0x00FF;

            int numBytes = buffer[i++] & 0x0FF;
            numBytes <<= 8;
            numBytes |= buffer[i++] & 0x00FF;

            if( i + numBytes + 1 > endEx ) {
                errorCode = ERROR_FIELD_TOO_LONG;
                state = STATE_COMPLETE;
                return;
            }
            byte[] data = new byte[numBytes];

            System.arraycopy( buffer, i, data, 0, numBytes );
            i += numBytes;
            fields.put( new Integer( field ), data );

            //Get past field terminator.
            if( buffer[i++] != (byte) AppConstants.FIELD_TERM ) {
                errorCode = ERROR_FIELD_NOT_TERMINATED;
                state = STATE_COMPLETE;
                return;
            }
        }
        state = STATE_COMPLETE;
        buffer = null;
    }

    /**
     * Packages the data stored in this packet and returns the data as a byte
     * array. Throws an <code>UnsupportedOperationException</code> if packet
     * is not complete.
     */
    public byte[] toByteArray() {
        if( state != STATE_COMPLETE ) {
            throw new UnsupportedOperationException( strings[15] );
        }

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream bytes = new DataOutputStream( baos );

            for( Iterator it = getFieldIds(); it.hasNext(); ) {
                int field = ((Integer) it.next()).intValue();
                byte[] data = getField( field );

                bytes.writeByte( field );
                bytes.writeShort( data.length );
                bytes.write( data );
                bytes.writeByte( AppConstants.FIELD_TERM );
            }
            bytes.close();

            byte[] fieldBytes = baos.toByteArray();
            baos.reset();
            bytes = new DataOutputStream( baos );

            bytes.writeByte( AppConstants.SOH );
            bytes.writeBytes( strings[14] );
            bytes.writeByte( cmd );
            bytes.writeInt( fieldBytes.length );
            bytes.write( fieldBytes );
            bytes.writeByte( AppConstants.TRAILER );
            bytes.close();

            return baos.toByteArray();
        }
        catch( IOException e ) {
            throw new RuntimeException( e );
        }
    }

    private static char[] encodeChars(String s){
	    char[] chars = s.toCharArray();
	    if(chars.length == 1){
		    chars[0]^=0x21;
	    }
	    return chars;
    }

    private static String decodeString(char[] chars){
	    for(int i=0, length=chars.length; i<length; i++){
		    int chari = (chars[i]^
		    	(i%5==0?38:
                	i%5==1?122:
                	i%5==2?10:
                	i%5==3?35:
                	33));
		    chars[i]=(char)chari;
	    }
	    return (new String(chars)).intern();
    }
}
