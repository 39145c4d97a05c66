package com.valtarex.protocols.socket;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * A socket that either connects directly or first binds to a chosen address of a local interface
 * and a random port. The peer's address text decides which.
 */
public class IPv6Socket extends Socket {

	/**
	 * Set true once the interface-path connect succeeds. The interface scan stops early when it is
	 * already true.
	 */
	public boolean m_bExit=false;

	IPv6Socket peerSocket = null;

	InetAddress localAddress = null;

	InetAddress remoteAddress = null;

	InetAddress boundAddress = null;

	/**
	 * The default of 22 applies only with the no-argument constructor.
	 */
	int port = 22;

	boolean usingFallback = false;

	// This is the connection Time out while connecting to Client
	// Default value will be 0 that is no time out value
	int timeout = 0;

	/**
	 * Unconnected, and usingFallback stays false, so getLocalAddress reports the plain socket's
	 * address.
	 */
	public IPv6Socket() throws IOException {
	}

	// This constructor will be called in places where we need to explicitely
	// Initializing the class object with peer address.
	public IPv6Socket(InetAddress peerAddr, int peerPort, int connectionTimeout) throws IOException {
		Trace.logInfo(strings[21],
				strings[19] + peerAddr.getHostAddress() + strings[23] + peerPort);

		// Store the peer info for the connection
		remoteAddress = peerAddr;
		port = peerPort;
		timeout = connectionTimeout;
		SocketAddress remoteEndpoint = new InetSocketAddress(peerAddr, peerPort);
		// First try the normal connection of parent Socket, otherwise connect
		// through a selected local interface address
		if (peerAddr.getHostAddress().indexOf("") != -1) {
			Trace.logInfo(strings[22],
					strings[20]);
			// Set before connecting, so getLocalAddress returns the chosen address rather than the
			// plain socket's.
			usingFallback = true;
			connectThroughInterfaces(remoteEndpoint);
		} else {
			Trace.logInfo(strings[17],
					strings[18]);
			try {
				// A timeout of 0 waits with no limit, as Socket.connect defines.
				super.connect(remoteEndpoint, timeout);
			} catch (IOException ioe) {
				throw ioe;
			}
		}
	}

	private void connectThroughInterfaces(SocketAddress peerAddress) throws IOException {
		Trace.logInfo(strings[4],
				strings[1]);

		try {
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();

			// Convert the Enumeration to List to use the for-each loop below
			List<NetworkInterface> interfaceList = Collections.list(networkInterfaces);

			// Each interface with candidates overwrites boundAddress, so while m_bExit is false
			// the last such interface wins.
			for (NetworkInterface interfaceElem : interfaceList) {
				// Selecting an address in the Inet of Network Interface
				try {
					selectBindAddress(interfaceElem);
				} catch (IOException e) {
					throw e;
				}

				if (m_bExit)
					break;
			}
		} catch (IOException ioException) {
			Trace.logError(strings[7],
					strings[13] + ioException);
			throw ioException;
		}

		// The bind must come before connect, because connect binds the socket itself and a later
		// bind throws.
		if (boundAddress != null) {
			// Now try to connect the Peer using selected interfaceAddress
			try {
				// Select a source port from the 'dynamic ports' range
				int sourcePort = randomPort(49152, 51152);
				// Local endpoint initialization (bind to the source address /
				// port)
				Trace.logInfo(strings[11],
						strings[0] + boundAddress.getHostAddress() + strings[5]
								+ sourcePort);

				super.bind(new InetSocketAddress(boundAddress, sourcePort));

				Trace.logInfo(strings[14],
						strings[6] + boundAddress.getHostAddress());

				// Remote endpoint
				InetSocketAddress remoteEndpoint = new InetSocketAddress(remoteAddress, port);
				// Now call connect on the local endpoint specifying the remote
				// endpoint
				try {
					super.connect(remoteEndpoint, timeout);
					Trace.logInfo(strings[8],
							strings[2] + remoteAddress.getHostAddress());
					if (isConnected()) {
						Trace.logInfo(strings[12],
								strings[10]);
						m_bExit = true;
						// Only a connected socket records the bound address as its local address.
						localAddress = boundAddress;
					}
				} catch (IOException e) {
					throw e;
				}

			} catch (IOException ioException) {
				Trace.logError(strings[3],
						strings[9] + ioException);
				throw ioException;
			}
		} else {
			// no interface has an address to connect from
			throw new SocketException();
		}
	}

	public IPv6Socket getIPv6Socket() {
		return this;
	}

	@Override
	public InetAddress getLocalAddress() {
		// If no fallback return the local address from super class's function
		if (!usingFallback) {
			Trace.logInfo(strings[31],
					strings[29]);
			return super.getLocalAddress();

		}
		// For fallback cases resolve a default address when none was bound
		if (localAddress == null) {
			// Building an InetSocketAddress from a host name may resolve it through DNS.
			InetSocketAddress defaultEndpoint = new InetSocketAddress(strings[30], 0);
			localAddress = defaultEndpoint.getAddress();
			Trace.logInfo(strings[33],
					strings[28]);
		}
		Trace.logInfo(strings[32],
				strings[27] + localAddress.getHostAddress());
		return localAddress;
	}

	private void selectBindAddress(NetworkInterface interfaceElem) throws SocketException {

		Trace.logInfo(strings[15],
				strings[16]);
		Vector<InetAddress> selectedInterfaceAddresses = new Vector<InetAddress>();
		Enumeration<InetAddress> interfaceAddresses = interfaceElem.getInetAddresses();
		List<InetAddress> interfaceAddressList = Collections.list(interfaceAddresses);
		// Iterate through each address 'entry' of Inet Address Configured in
		// Network Interface
		for (InetAddress interfaceAddress : interfaceAddressList) {
			// Skip loopback / any local / link local addresses
			if (interfaceAddress.isLoopbackAddress() || interfaceAddress.isAnyLocalAddress()
					|| interfaceAddress.isLinkLocalAddress())
				continue;
			byte[] addrBytes = interfaceAddress.getAddress();
			// Addresses whose most significant byte is in 0x20 to 0x40, or is
			// 0xFC / 0xFD, are selected
			for (int byteIndex = 0; byteIndex < 2; byteIndex++) {
				if ((addrBytes[0] >= (byte) 0x20 && addrBytes[0] <= (byte) 0x40)
						|| (addrBytes[0] == (byte) 0xFC || addrBytes[0] == (byte) 0xFD))
					selectedInterfaceAddresses.add(interfaceAddress);
			}
		}
		// Only choose an address when this interface has candidates
		if (selectedInterfaceAddresses.size() > 0) {
			boundAddress = findClosestAddress(selectedInterfaceAddresses, remoteAddress,
					interfaceElem);
		}
	}

	/**
	 * Among addresses whose last two bytes equal the interface's hardware tail, picks the one
	 * whose text shares the longest prefix with the destination. If no address qualifies, it
	 * returns the first.
	 */
	private InetAddress findClosestAddress(Vector<InetAddress> interfaceAddrList,
			InetAddress destAddress, NetworkInterface networkInterface) {
		// Vector Interface Addrress List -> List of address of a network
		// Interface
		// Destination Address -> Address to which bind to be done

		if (interfaceAddrList == null || destAddress == null || networkInterface == null) {
			Trace.logInfo(strings[26],
					strings[25]);
			return new InetSocketAddress(strings[24], 0).getAddress();
		}

		// Example: 2001:db8:1::a and 2001:db8:2::b share "2001:db8:", a count of 9.
		String destinationAddress = destAddress.getHostAddress();

		int maxMatchCount = 0;
		int i = 0, index = 0;

		// We are trying to match the interface address of this network
		// interface entry
		// with the destination, bindings also to be done to this interface
		byte[] interfaceBytes = getHardwareTail(networkInterface);

		for (i = 0; i < interfaceAddrList.size(); i++) {
			int count = 0;
			int size = 0, byteIndex = 0;
			InetAddress currentInterfaceAddr = interfaceAddrList.elementAt(i);
			byte[] hostBytes = currentInterfaceAddr.getAddress();
			size = hostBytes.length;

			// Check if the each hwid is equals to the hwid of interface
			// Interface's Tail address length array
			if (interfaceBytes == null || interfaceBytes.length < 2
					|| !(hostBytes[size - 2] == interfaceBytes[0]
					&& hostBytes[size - 1] == interfaceBytes[1]))
				continue;
			// If host details tail part matched, find longest match now
			String sourceAddress = currentInterfaceAddr.getHostAddress();
			for (byteIndex = 0; byteIndex < sourceAddress.length()
					&& byteIndex < destinationAddress.length(); byteIndex++) {
				if (sourceAddress.charAt(byteIndex) != destinationAddress.charAt(byteIndex))
					break;
				count++;
			}
			// Strictly greater, so on a tie the earlier address stays.
			if (count > maxMatchCount) {
				index = i;
				maxMatchCount = count;
			}
		}

		return interfaceAddrList.elementAt(index);
	}

	private byte[] getHardwareTail(NetworkInterface interfaceElem) {
		byte[] hardwareAddress = null;
		try {
			hardwareAddress = interfaceElem.getHardwareAddress();
		} catch (SocketException e) {
			e.printStackTrace();
			return null;
		}
		// Interfaces without a hardware address have no tail
		if (hardwareAddress == null) {
			return null;
		}
		int arraySize = hardwareAddress.length;
		byte[] tail = hardwareAddress;
		// A 1-byte hardware address is returned whole, and findClosestAddress then skips every
		// candidate.
		if (arraySize > 1) {
			tail = new byte[] { hardwareAddress[arraySize - 2], hardwareAddress[arraySize - 1] };
		}
		return tail;
	}

	
	/*
	 * Function that returns a random number from (min to max) inclusive
	 */
	private int randomPort(int min, int max) {
	    // nextDouble is below 1, so the result is min plus floor(d * (max - min + 1)), from min to
	    // max inclusive. For 49152..51152 that gives 2001 ports.
	    return (int)((new Random().nextDouble() * ((max - min) + 1)) + min);
	}
	
	private final static String[] strings = {
		decodeString(stringToChars("")), 
		decodeString(stringToChars("")), 
		decodeString(stringToChars("")), 
		decodeString(stringToChars("")), 
		decodeString(stringToChars("")), 
		decodeString(stringToChars("")), 
		decodeString(stringToChars("")), 
		decodeString(stringToChars("")), 
		decodeString(stringToChars("")), 
		decodeString(stringToChars("")), 
		decodeString(stringToChars("")), 
		decodeString(stringToChars("")), 
		decodeString(stringToChars("")), 
		decodeString(stringToChars("")), 
		decodeString(stringToChars("")), 
		decodeString(stringToChars("")), 
		decodeString(stringToChars("")), 
		decodeString(stringToChars("")), 
		decodeString(stringToChars("")), 
		decodeString(stringToChars("")), 
		decodeString(stringToChars("")), 
		decodeString(stringToChars("")), 
		decodeString(stringToChars("")), 
		decodeString(stringToChars("")), 
		decodeString(stringToChars("")), 
		decodeString(stringToChars("")), 
		decodeString(stringToChars("")), 
		decodeString(stringToChars("")), 
		decodeString(stringToChars("")), 
		decodeString(stringToChars("")), 
		decodeString(stringToChars("")), 
		decodeString(stringToChars("")), 
		decodeString(stringToChars("")), 
		decodeString(stringToChars(""))
	};


	private static char[] stringToChars(String input) 
	{
		char[] output = input.toCharArray();
		if(output.length == 1)
		{
			// A one-character string gets an extra XOR before decodeString.
			output[0] ^= 0x1c; 
		}
		return output;
	}

	private static String decodeString(char[] input) 
	{
		for(int i = 0, iterator = input.length; i < iterator; i++)
		{
			input[i] ^= (i%5) == 0 ? 7 :
				((i%5) == 1 ? 51 :
				((i%5) == 2 ? 49 :
				((i%5) == 3 ? 83 : 28)));
		}
		return new String(input).intern();
	}
	
}
