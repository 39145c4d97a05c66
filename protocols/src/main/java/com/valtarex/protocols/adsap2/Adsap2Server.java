/*
 * Runs a listener that accepts TCP connections on a port (default 3871) on its own thread and
 * wraps each accepted socket in an SslClientConnection, keeping registered connections in a shared
 * Vector. Keys, certificate chains, ciphers, timeout and handler are set through the constructors
 * and setters before startService, and the setters refuse changes while the service is active.
 * startService launches run() on a new thread and waits on the LifecycleMonitor; stopService
 * clears the thread field, closes the server socket to unblock accept(), and joins. Each of
 * run()'s exit paths stops the inactivity monitor, stops all connections, notifies the handler and
 * signals completion.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

public class Adsap2Server implements InterfaceAdsap2, Runnable
{
	/**
	 * Built once at class load through the two helper methods at the end of the class; the rest of
	 * the class reads entries by index for log tags, log messages and system property names.
	 */
	private static final String[] encodedStrings = { decryptString(toObfuscatedChars("")),
			decryptString(toObfuscatedChars("")), decryptString(toObfuscatedChars("")),
			decryptString(toObfuscatedChars("")),
			decryptString(toObfuscatedChars("")),
			decryptString(toObfuscatedChars("")),
			decryptString(toObfuscatedChars("")),
			decryptString(toObfuscatedChars("")),
			decryptString(toObfuscatedChars("")),
			decryptString(toObfuscatedChars("")),
			decryptString(toObfuscatedChars("")),
			decryptString(toObfuscatedChars("")), decryptString(toObfuscatedChars("")),
			decryptString(toObfuscatedChars("")),
			decryptString(toObfuscatedChars("")),
			decryptString(toObfuscatedChars("")),
			decryptString(toObfuscatedChars("")),
			decryptString(toObfuscatedChars("")), decryptString(toObfuscatedChars("")),
			decryptString(toObfuscatedChars("")), decryptString(toObfuscatedChars("")),
			decryptString(toObfuscatedChars("")), decryptString(toObfuscatedChars("")),
			decryptString(toObfuscatedChars("")),
			decryptString(toObfuscatedChars("")),
			decryptString(toObfuscatedChars("")), decryptString(toObfuscatedChars("")),
			decryptString(toObfuscatedChars("")),
			decryptString(toObfuscatedChars("")),
			decryptString(toObfuscatedChars("")),
			decryptString(toObfuscatedChars("")),
			decryptString(toObfuscatedChars("")),
			decryptString(toObfuscatedChars("")),
			decryptString(toObfuscatedChars("")), decryptString(toObfuscatedChars("")), decryptString(toObfuscatedChars("")),
			decryptString(toObfuscatedChars("")), decryptString(toObfuscatedChars("")),
			decryptString(toObfuscatedChars("")),
			decryptString(toObfuscatedChars("")),
			decryptString(toObfuscatedChars("")), decryptString(toObfuscatedChars("")),
			decryptString(toObfuscatedChars("")),
			decryptString(toObfuscatedChars("")), decryptString(toObfuscatedChars("")), decryptString(toObfuscatedChars("")),
			decryptString(toObfuscatedChars("")), decryptString(toObfuscatedChars("")),
			decryptString(toObfuscatedChars("")),
			decryptString(toObfuscatedChars("")),
			decryptString(toObfuscatedChars("")),
			decryptString(toObfuscatedChars("")),
			decryptString(toObfuscatedChars("")) };
	/**
	 * Static, so one value is shared by every server instance in the JVM.
	 */
	private static String protocolSelection;
	/**
	 * Package-private; if still null when run() starts, the service exits before opening any
	 * socket.
	 */
	InterfaceAdsap2RequestHandler requestHandler;
	/**
	 * Parallel to certificateChains: the key at index i belongs to the chain at index i, which the
	 * list constructor enforces by requiring equal sizes.
	 */
	private ArrayList<PrivateKey> privateKeys;
	private ArrayList<X509Certificate[]> certificateChains;
	private int port;
	private String[] ciphers;
	/**
	 * Milliseconds, compared against differences of System.currentTimeMillis().
	 */
	private long inactivityTimeout;
	/**
	 * Also the stop flag: the accept loop keeps going only while this field still refers to the
	 * running thread.
	 */
	private Thread serviceThread;
	protected final LifecycleMonitor m_AcceptMonitor;
	private ServerSocket serverSocket;
	private PeriodicTaskThread inactivityMonitor;
	/**
	 * Raw Vector, so each single call is synchronized, but a size check followed by a remove is
	 * not atomic.
	 */
	private Vector connections;
	
	static {
		// Read once when the class loads; the empty default is used when the property is unset.
		protocolSelection = System.getProperty(decryptString(toObfuscatedChars("")), "").toString();
	}
	
	public Adsap2Server(final ArrayList<PrivateKey> privatekeys, final ArrayList<X509Certificate[]> certificateChains, final InterfaceAdsap2RequestHandler requestHandler) throws ExceptionRequestFailed {
		this.requestHandler = null;
		this.privateKeys = null;
		this.certificateChains = null;
		this.port = 3871;
		this.ciphers = InterfaceAdsap2.ADSAP2_CIPHERS;
		// Long.parseLong throws NumberFormatException if the property holds a non-numeric value.
		this.inactivityTimeout = Long.parseLong(System.getProperty(Adsap2Server.encodedStrings[28], Adsap2Server.encodedStrings[26]));
		this.serviceThread = null;
		this.m_AcceptMonitor = new LifecycleMonitor(this);
		this.serverSocket = null;
		this.inactivityMonitor = null;
		this.connections = new Vector();
		// A mismatched pair of lists would leave a key without a chain, so it is rejected before
		// anything is stored.
		if (privatekeys.size() != certificateChains.size()) {
			Trace.logError(Adsap2Server.encodedStrings[27], Adsap2Server.encodedStrings[29]);
			throw new ExceptionRequestFailed();
		}
		// Copies the caller's lists into new ones, so later changes to those lists do not reach
		// the server; the key and array objects themselves are shared.
		this.privateKeys = new ArrayList<PrivateKey>();
		this.privateKeys.addAll(privatekeys);
		this.certificateChains = new ArrayList<X509Certificate[]>();
		this.certificateChains.addAll(certificateChains);
		this.requestHandler = requestHandler;
	}
	
	/**
	 * Single-key form; no size check is needed because exactly one key and one chain are stored.
	 */
	public Adsap2Server(final PrivateKey privateKey, final X509Certificate[] certChain, final InterfaceAdsap2RequestHandler requestHandler) {
		this.requestHandler = null;
		this.privateKeys = null;
		this.certificateChains = null;
		this.port = 3871;
		this.ciphers = InterfaceAdsap2.ADSAP2_CIPHERS;
		this.inactivityTimeout = Long.parseLong(System.getProperty(Adsap2Server.encodedStrings[38], Adsap2Server.encodedStrings[37]));
		this.serviceThread = null;
		this.m_AcceptMonitor = new LifecycleMonitor(this);
		this.serverSocket = null;
		this.inactivityMonitor = null;
		this.connections = new Vector();
		this.privateKeys = new ArrayList<PrivateKey>();
		this.privateKeys.add(privateKey);
		this.certificateChains = new ArrayList<X509Certificate[]>();
		this.certificateChains.add(certChain);
		this.requestHandler = requestHandler;
	}
	
	/**
	 * Each setter below refuses to change configuration while the socket or thread exists, since
	 * run() reads these fields only at startup or per connection.
	 */
	public void setPort(final int port) throws ExceptionRequestFailed {
		if (this.isServiceActive()) {
			Trace.logError(Adsap2Server.encodedStrings[12], Adsap2Server.encodedStrings[13]);
			throw new ExceptionRequestFailed();
		}
		this.port = port;
	}
	
	public void setCiphers(final String[] ciphers) throws ExceptionRequestFailed {
		if (this.isServiceActive()) {
			Trace.logError(Adsap2Server.encodedStrings[9], Adsap2Server.encodedStrings[8]);
			throw new ExceptionRequestFailed();
		}
		this.ciphers = ciphers;
	}
	
	public void setInactivityTimeout(final long timeout) throws ExceptionRequestFailed {
		if (this.isServiceActive()) {
			Trace.logError(Adsap2Server.encodedStrings[30], Adsap2Server.encodedStrings[31]);
			throw new ExceptionRequestFailed();
		}
		this.inactivityTimeout = timeout;
	}
	
	public void setRequestHandler(final InterfaceAdsap2RequestHandler handler) throws ExceptionRequestFailed {
		if (this.isServiceActive()) {
			Trace.logError(Adsap2Server.encodedStrings[7], Adsap2Server.encodedStrings[6]);
			throw new ExceptionRequestFailed();
		}
		this.requestHandler = handler;
	}

	/**
	 * True from startService until run() has cleared both fields, so it stays true briefly after
	 * stopService while run() finishes its cleanup.
	 */
	public synchronized boolean isServiceActive() {
		return this.serviceThread != null || this.serverSocket != null;
	}
	
	public synchronized void stopService() {
		Trace.logInfo(Adsap2Server.encodedStrings[20], Adsap2Server.encodedStrings[23]);
		// Clearing the field first makes the accept loop's condition false; interrupt alone would
		// not unblock accept(), so the socket is also closed, which makes accept() throw.
		final Thread threadToWaitFor = this.serviceThread;
		this.serviceThread = null;
		if (threadToWaitFor != null) {
			threadToWaitFor.interrupt();
		}
		this.closeServerSocket();
		if (threadToWaitFor != null) {
			Trace.logInfo(Adsap2Server.encodedStrings[21], Adsap2Server.encodedStrings[24]);
			try {
				// Waits for run() to finish its cleanup, so on return the connections have been
				// stopped and the handler has been told.
				threadToWaitFor.join();
			} catch (InterruptedException ie) {
				Trace.logError(Adsap2Server.encodedStrings[18], Adsap2Server.encodedStrings[19], ie);
			}
		}
		Trace.logInfo(Adsap2Server.encodedStrings[22], Adsap2Server.encodedStrings[25]);
	}
	
	public synchronized void startService() throws ExceptionRequestFailed {
		if (this.isServiceActive()) {
			Trace.logError(Adsap2Server.encodedStrings[34], Adsap2Server.encodedStrings[32]);
			throw new ExceptionRequestFailed();
		}
		Trace.logInfo(Adsap2Server.encodedStrings[35], Adsap2Server.encodedStrings[36]);
		(this.serviceThread = new Thread(this, Adsap2Server.encodedStrings[33])).start();
		// Blocks the caller until the service thread reports through the monitor, so the port is
		// bound when startup succeeds.
		this.m_AcceptMonitor.waitUntilStartupComplete();
	}
	
	private void closeServerSocket() {
		// Reads the field once into a local; the field is not cleared here, which run() does after
		// calling this.
		final ServerSocket socket = this.serverSocket;
		if (socket == null) {
			Trace.logInfo(Adsap2Server.encodedStrings[3], Adsap2Server.encodedStrings[4]);
			return;
		}
		try {
			Trace.logInfo(Adsap2Server.encodedStrings[5], Adsap2Server.encodedStrings[2]);
			socket.close();
		} catch (IOException ioe) {
			Trace.logError(Adsap2Server.encodedStrings[1], Adsap2Server.encodedStrings[0], ioe);
		}
	}
	
	public void removeConnection(final SslClientConnection connection) {
		this.connections.remove(connection);
		Trace.logInfo(Adsap2Server.encodedStrings[11], Adsap2Server.encodedStrings[10] + this.connections.size());
		// The periodic check is paused while no connections remain, and addConnection resumes it.
		if (this.connections.size() <= 0 && this.inactivityMonitor != null) {
			this.inactivityMonitor.suspendThread();
		}
	}
	
	public void addConnection(final SslClientConnection connection) {
		this.connections.add(connection);
		Trace.logInfo(Adsap2Server.encodedStrings[17], Adsap2Server.encodedStrings[16] + this.connections.size());
		if (this.inactivityMonitor != null) {
			this.inactivityMonitor.resumeThread();
		}
	}
	
	private void checkInactiveConnections() {
		final long currTime = System.currentTimeMillis();
		final Enumeration en = this.connections.elements();
		while (en.hasMoreElements()) {
			final SslClientConnection connection = (SslClientConnection)en.nextElement();
			// Strictly greater: with a 60000 ms timeout, a connection idle 61000 ms is stopped
			// while one idle exactly 60000 ms is kept.
			if (currTime - connection.getLastActivityTime() > this.inactivityTimeout) {
				Trace.logInfo(Adsap2Server.encodedStrings[14], Adsap2Server.encodedStrings[15]);
				connection.stopConnection();
			}
		}
	}
	
	@Override
	public void run() {
		// The labeled blocks give run() three normal exits with the same cleanup: break
		// handlerMissing lands at the block after handlerMissing, break acceptFailed lands after
		// acceptFailed, and leaving the loop lands after the try.
		acceptFailed: {
			handlerMissing: {
				try {
					try {
						if (this.requestHandler == null) {
							Trace.logError(Adsap2Server.encodedStrings[47], Adsap2Server.encodedStrings[40]);
							break handlerMissing;
						}
						// The monitor starts suspended because no connections exist yet;
						// addConnection resumes it.
						this.inactivityMonitor = new PeriodicTaskThread(this, this.inactivityTimeout);
						this.inactivityMonitor.start();
						this.inactivityMonitor.suspendThread();
						this.serverSocket = new ServerSocket(this.port);
						// Signalled only after the socket is bound, which is what startService
						// waits for.
						this.m_AcceptMonitor.startupComplete();
						while (this.serviceThread == Thread.currentThread()) {
							Trace.logInfo(Adsap2Server.encodedStrings[46], Adsap2Server.encodedStrings[51]);
							final Socket socket = this.serverSocket.accept();
							// The connection object is not kept here.
							new SslClientConnection(this, socket);
						}
					} catch (IOException ioe) {
						Trace.logError(Adsap2Server.encodedStrings[49], Adsap2Server.encodedStrings[50], ioe);
						break acceptFailed;
					}
				} catch (Throwable t) {
					this.serviceThread = null;
					this.closeServerSocket();
					this.serverSocket = null;
					if (this.inactivityMonitor != null) {
						this.inactivityMonitor.stopThread();
					}
					this.inactivityMonitor = null;
					// remove(0) throws ArrayIndexOutOfBoundsException if the vector emptied
					// between size() and remove(0), and that case is only logged.
					while (this.connections.size() > 0) {
						try {
							final SslClientConnection connection = (SslClientConnection)this.connections.remove(0);
							connection.stopConnection();
						} catch (ArrayIndexOutOfBoundsException ex) {
							Trace.logInfo(Adsap2Server.encodedStrings[41], Adsap2Server.encodedStrings[42]);
						}
					}
					this.connections.clear();
					if (this.requestHandler != null) {
						this.requestHandler.serverStopped();
					}
					this.m_AcceptMonitor.executionComplete();
					throw t;
				}
				// Reached when the loop ends because serviceThread no longer refers to this
				// thread.
				this.serviceThread = null;
				this.closeServerSocket();
				this.serverSocket = null;
				if (this.inactivityMonitor != null) {
					this.inactivityMonitor.stopThread();
				}
				this.inactivityMonitor = null;
				while (this.connections.size() > 0) {
					try {
						final SslClientConnection connection = (SslClientConnection)this.connections.remove(0);
						connection.stopConnection();
					} catch (ArrayIndexOutOfBoundsException ex) {
						Trace.logInfo(Adsap2Server.encodedStrings[44], Adsap2Server.encodedStrings[52]);
					}
				}
				this.connections.clear();
				if (this.requestHandler != null) {
					this.requestHandler.serverStopped();
				}
				this.m_AcceptMonitor.executionComplete();
				return;
			}
			// Reached when no request handler was set.
			this.serviceThread = null;
			this.closeServerSocket();
			this.serverSocket = null;
			if (this.inactivityMonitor != null) {
				this.inactivityMonitor.stopThread();
			}
			this.inactivityMonitor = null;
			while (this.connections.size() > 0) {
				try {
					final SslClientConnection connection = (SslClientConnection)this.connections.remove(0);
					connection.stopConnection();
				} catch (ArrayIndexOutOfBoundsException ex2) {
					Trace.logInfo(Adsap2Server.encodedStrings[43], Adsap2Server.encodedStrings[48]);
				}
			}
			this.connections.clear();
			if (this.requestHandler != null) {
				this.requestHandler.serverStopped();
			}
			this.m_AcceptMonitor.executionComplete();
			return;
		}
		// Reached after an IOException from binding or accepting.
		this.serviceThread = null;
		this.closeServerSocket();
		this.serverSocket = null;
		if (this.inactivityMonitor != null) {
			this.inactivityMonitor.stopThread();
		}
		this.inactivityMonitor = null;
		while (this.connections.size() > 0) {
			try {
				final SslClientConnection connection = (SslClientConnection)this.connections.remove(0);
				connection.stopConnection();
			} catch (ArrayIndexOutOfBoundsException ex3) {
				Trace.logInfo(Adsap2Server.encodedStrings[45], Adsap2Server.encodedStrings[39]);
			}
		}
		this.connections.clear();
		if (this.requestHandler != null) {
			this.requestHandler.serverStopped();
		}
		this.m_AcceptMonitor.executionComplete();
	}
	
	/**
	 * Package-level static entry points that let other classes in the package run the inactivity
	 * check and read private configuration without public accessors.
	 */
	static void runInactivityCheck(final Adsap2Server a2Server) {
		a2Server.checkInactiveConnections();
	}
	
	/**
	 * Returns the value just stored, and changes it for every instance.
	 */
	static String setProtocolSelection(final String newValue) {
		return Adsap2Server.protocolSelection = newValue;
	}
	
	static String getProtocolSelection() {
		return Adsap2Server.protocolSelection;
	}
	
	/**
	 * Returns the internal list itself, so callers can change the server's keys.
	 */
	static ArrayList getPrivateKeys(final Adsap2Server a2Server) {
		return a2Server.privateKeys;
	}
	
	static ArrayList getCertificateChains(final Adsap2Server a2Server) {
		return a2Server.certificateChains;
	}
	
	static String[] getCiphers(final Adsap2Server a2Server) {
		return a2Server.ciphers;
	}
	
	// first step of decoding the string table
	private static char[] toObfuscatedChars(final String name) {
		// convert string to array of characters
		final char[] chars = name.toCharArray();
		
		// a string shorter than two characters has its first character flipped
		if (chars.length == 1) {
			chars[0] ^= '\167';
		}
		
		return chars;
	}
	
	// second step: XOR each character with a key that cycles every five positions
	private static String decryptString(final char[] obfuscatedName) {
		final char[] chars = obfuscatedName;
		for (int length = chars.length, i = 0; i < length; ++i) {
			chars[i] ^=
					(char)switch (i % 5) {
						case 0 -> 13;
						case 1 -> 40;
						case 2 -> 55;
						case 3 -> 91;
						default -> 119;
					};
		}
		
		// Interning makes equal decoded strings share one instance.
		return new String(chars).intern();
	}
}
