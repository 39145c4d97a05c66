package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

/** Maintains configuration for a selectable socket.
 */
public class SocketAttachment {
    SocketChannel channel;
    SelectionKey selectionKey;

    private Object lock;
    private LinkedList pendingWrites = new LinkedList();
    private ByteBuffer readBuffer;
    private ByteBuffer writeBuffer;
    private ByteBuffer currentWriteBuffer;

    private static final String[] strings = {decodeString( encodeChars( "" ) ),
            decodeString( encodeChars( "" ) ),
            decodeString( encodeChars( "" ) ),
            decodeString( encodeChars( "" ) ),
            decodeString( encodeChars( "" ) ), decodeString( encodeChars( "" ) ),
            decodeString( encodeChars( "" ) ),
            decodeString( encodeChars( "" ) ),
            decodeString( encodeChars( "" ) ) };

    /** Constructs a socket attachment object from the given components.
     *
     * @param channel The underlying SocketChannel.
     * @param selector The Selector object that the channel should attach to.
     * @param lock An object to lock to ensure thread saftey.
     * @param readBuffer ByteBuffer to submit received data.
     * @param writeBuffer ByteBuffer from which to get data to send.
     * @throws IOException On selector or channel error.
     */
    public SocketAttachment( SocketChannel channel, Selector selector, Object lock, ByteBuffer readBuffer,
            ByteBuffer writeBuffer )
    throws IOException {
        channel.configureBlocking( false );
        this.channel = channel;
        this.readBuffer = readBuffer;
        this.writeBuffer = writeBuffer;
        this.currentWriteBuffer = this.writeBuffer;
        this.lock = lock;
        register( selector );
    }

    void register( Selector selector )
    throws IOException {
        Trace.logInfo( strings[6], strings[4] + channel + " " + selector + " " + selectionKey );
        
        if( selectionKey != null ) {
            try {
                selectionKey.cancel();
            }
            catch( Exception e ) {
            }
        }
        this.selectionKey = channel.register( selector, 0, this );
        Trace.logInfo( strings[3], strings[5] + channel + " " + selectionKey );
       
        updateReadInterest();
        updateWriteInterest();
    }

    /** Closes this socket, and de-registers any channels and attached resources.
     *
     */
    public void close() {
        // Detach the SocketAttachment from the key.
        try {
            selectionKey.attach( null );
        }
        catch( Exception e ) {
        }
        readBuffer = null;
        writeBuffer = null;
        currentWriteBuffer = null;
        try {
            selectionKey.cancel();
        }
        catch( Exception e ) {
        }

        try {
            channel.close();
        }
        catch( Exception e ) {
        }
    }

    /** Queues a message for writing. If the last message is still sending, an internal buffer stores it and
     * it will be sent in the order it was queued.
     * @param message The data to send.
     */
    public void write( byte[] message ) {
        synchronized( pendingWrites ) {
            pendingWrites.addLast( ByteBuffer.wrap( message ) );
            if( pendingWrites.size() == 1 ) {
                if( currentWriteBuffer == writeBuffer ) {
                    // Nothing is being sent, so start sending this message right away
                    currentWriteBuffer = (ByteBuffer) pendingWrites.removeFirst();
                }
            }
        }
        synchronized( lock ) {
            selectionKey.selector().wakeup();
            try {
                updateWriteInterest();
            }
            catch( CancelledKeyException ex ) {
                // the key has already been cancelled
                Trace.logError( strings[7], strings[8], ex );
            }
        }
    }

    final void updateWriteInterest() {
        if( currentWriteBuffer.hasRemaining() ) { // data to be written
            selectionKey.interestOps( selectionKey.interestOps() | SelectionKey.OP_WRITE );
        }
        else
            selectionKey.interestOps( selectionKey.interestOps() & ~SelectionKey.OP_WRITE );
    }

    final void updateReadInterest() {
        if( (readBuffer.limit() == readBuffer.capacity()) && (readBuffer.position() == 0) ) {
            // no room to read data into
            selectionKey.interestOps( selectionKey.interestOps() & ~SelectionKey.OP_READ );
        }
        else
            selectionKey.interestOps( selectionKey.interestOps() | SelectionKey.OP_READ );
    }

    ByteBuffer getReadBuffer() {
        return readBuffer;
    }

    ByteBuffer getWriteBuffer() {
        return writeBuffer;
    }

    void setReadBuffer( ByteBuffer readBuffer ) {
        this.readBuffer = readBuffer;
    }

    void setWriteBuffer( ByteBuffer writeBuffer ) {
        synchronized( pendingWrites ) {
            ByteBuffer oldWriteBuffer = this.writeBuffer;
            this.writeBuffer = writeBuffer;
            if( oldWriteBuffer == currentWriteBuffer )
                currentWriteBuffer = this.writeBuffer;
        }
    }

    void doWrite()
    throws IOException {
        if( (selectionKey.readyOps() & SelectionKey.OP_WRITE) != 0 ) {
            // keep writing while large chunks are accepted
            for( int transferredBytes = channel.write( currentWriteBuffer ); transferredBytes > 1024; transferredBytes = channel.write( currentWriteBuffer ) ) {
            }
            if( !currentWriteBuffer.hasRemaining() && (currentWriteBuffer != writeBuffer) ) {
                synchronized( pendingWrites ) {
                    if( pendingWrites.size() == 0 ) {
                        currentWriteBuffer = this.writeBuffer;
                    }
                    else {
                        currentWriteBuffer = (ByteBuffer) pendingWrites.removeFirst();
                    }
                }
            }
            updateWriteInterest();
        }
    }

    void doRead()
    throws IOException {
        if( (selectionKey.readyOps() & SelectionKey.OP_READ) != 0 ) {
            int transferredBytes;
            readBuffer.compact();
            if( (transferredBytes = channel.read( readBuffer )) == -1 ) {
                Trace.logError( strings[2], strings[0] );
                throw new IOException( strings[1] ); //$NON-NLS-1$
            }
            while( transferredBytes > 1024 ) {
                transferredBytes = channel.read( readBuffer );
            }
            readBuffer.flip();
            updateReadInterest();
        }
    }

    void handle()
    throws IOException {
        doWrite();
        doRead();
    }
    
    private static char[] encodeChars(String s){
	    char[] chars = s.toCharArray();
	    if(chars.length == 1){
		    chars[0]^=0x6f;
	    }
	    return chars;
    }    
    
    private static String decodeString(char[] chars){
	    for(int i=0, length=chars.length; i<length; i++){
		    int chari = (chars[i]^
		    	(i%5==0?84:
                	i%5==1?18:
                	i%5==2?69:
                	i%5==3?98:
                	111));
		    chars[i]=(char)chari;
	    }
	    return (new String(chars)).intern();
    }     
}
