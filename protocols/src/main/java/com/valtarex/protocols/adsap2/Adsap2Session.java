package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.net.ssl.SSLSocket;

/**
 * One ADSAP2 connection over SSL. A client writes a request and reads its
 * reply; a server reads a request and writes its handler's reply.
 */
public class Adsap2Session
{
	private SSLSocket socket;
	private DataInputStream input = null;
	private OutputStream output = null;

	public Adsap2Session(SSLSocket socket)
	{
		this.socket = socket;
	}
	/**
	 * Makes the SSL handshake and opens the streams.
	 */
	public void startSession() throws IOException
	{
		// Must run before performRequest or processRequest, because both use the streams opened
		// here. Calling startHandshake first means a failed handshake throws before any stream
		// exists.
		socket.startHandshake();
		// Buffering keeps the many small reads of a message from each reaching the socket.
		input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		output = socket.getOutputStream();
	}
	/**
	 * Writes a request and reads its reply.
	 *
	 * @throws ExceptionRequestFailed if the request cannot be written or the reply is not valid for it.
	 */
	public Adsap2Message performRequest(Adsap2Message request) throws ExceptionRequestFailed, IOException
	{
		write(request);
		Adsap2Message reply = Adsap2Message.readMessage(input);
		// A well-formed reply that does not answer this request fails the call instead of being
		// returned.
		if (!request.isReplyValid(reply))
		{
			Trace.logError("Adsap2Session", "invalid reply " + reply.getCommandId() + " to " + request.getCommandId());
			throw new ExceptionRequestFailed();
		}
		return reply;
	}
	/**
	 * Reads a request and writes the handler's reply.
	 */
	public void processRequest(InterfaceAdsap2RequestHandler handler)
	    throws ExceptionRequestFailed, ExceptionNotSupported, IOException
	{
		Adsap2Message request = Adsap2Message.readMessage(input);
		write(handler.handleRequest(socket.getInetAddress().getHostAddress(), request));
	}
	private void write(Adsap2Message message) throws ExceptionRequestFailed, IOException
	{
		// A null message, or one that cannot be serialized, fails before any byte is sent.
		byte[] bytes = message == null ? null : message.toByteArray();
		if (bytes == null)
			throw new ExceptionRequestFailed();
		output.write(bytes);
		// Flushing lets the peer see the whole message before this side blocks reading the reply.
		output.flush();
	}
}
