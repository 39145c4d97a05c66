package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.util.Credentials;
import com.valtarex.lib.util.ResourceManager;
import com.valtarex.lib.util.ThreadContinuous;
import com.valtarex.protocols.adsap2.MessageField;
import com.valtarex.protocols.snmp.AsnObject;
import com.valtarex.protocols.snmp.AsnObjectIdentifier;
import com.valtarex.protocols.snmp.AsnSequence;
import com.valtarex.protocols.snmp.ExceptionInvalidIndex;
import com.valtarex.protocols.snmp.ExceptionSnmpInvalidMessage;
import com.valtarex.protocols.snmp.SnmpRequest;
import com.valtarex.protocols.snmp.SnmpResponse;
import com.valtarex.protocols.snmp.VarBind;
import com.valtarex.protocols.snmp.VarBindList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.SSLSocketFactory;

/**
 * A session with the ASMP agent of a device. It connects to the agent's ASMP
 * port, runs a transmit and a receive thread and a keep-alive, and sets the
 * session up: SESSION_SETUP (TCP or SSL), VERSION and LOGIN. The session's own
 * thread hands each reply to the request of the same sequence number.
 * <p>
 * Message data is a list of fields, each an id byte, a 2-byte length and its
 * bytes, ended by 0xFF. An SNMP request carries one field per varbind (the
 * BER encoded varbind) and the user's name; its reply carries the error
 * status, the error index and the varbinds.
 * <p>
 * Session status: 0 new, 1 starting, 2 usable, 3 ended.
 */
public class ThreadAsmpSession extends ThreadContinuous
{
    public static int loopGuard = 0;

    // the bundle the session's messages come from
    static ResourceManager resources = ResourceManager.getManager(ThreadAsmpSession.class.getName());

    private final InetAddress address;
    private final boolean ssl;
    private final int timeout;
    private final int retryCount;
    private final int retryDelay;

    private Socket socket = null;
    private ThreadAsmpTx tx = null;
    private ThreadAsmpRx rx = null;
    private KeepAliveThread keepAlive = null;
    private int sessionStatus = 0;
    private boolean sessionSetupComplete = false;
    private String username = null;
    private Credentials credentials = new Credentials();
    private int sequence = 0;
    // the sent requests that wait for their replies, by sequence number
    private final Map pendingRequests = new HashMap();

    /**
     * @param timeout milliseconds to wait for a connection and for each reply.
     * @param retryCount how many times to try again to connect.
     * @param retryDelay milliseconds between two tries.
     */
    public ThreadAsmpSession(InetAddress address, boolean ssl, int timeout, int retryCount, int retryDelay)
    {
        // Period 0, so the pace of this thread comes from the one-second wait in rx.nextRequest.
        super(0L);
        this.address = address;
        this.ssl = ssl;
        this.timeout = timeout;
        this.retryCount = retryCount;
        this.retryDelay = retryDelay;
        // Daemon, so an open session does not keep the JVM alive.
        setDaemon(true);
    }

    /**
     * Connects to the agent, starts the session's threads and sets the
     * session up.
     *
     * @return false if the agent refused the setup or the login.
     * @throws IOException if no connection could be made.
     */
    public boolean startSession() throws IOException
    {
        sessionStatus = 1;
        // Tries retryCount + 1 times in all. With retryCount 2 and retryDelay 500, an unreachable
        // agent costs three connect timeouts plus 1000 ms before the last IOException is thrown.
        for (int attempt = 0; socket == null; attempt++)
        {
            try
            {
                Socket plain = new Socket();
                plain.connect(new InetSocketAddress(address, Asmp.ASMP_PORT), timeout);
                // SSL is layered on the already connected plain socket, so the connect timeout
                // applies to it. autoClose true closes both sockets together.
                socket = ssl ? ((SSLSocketFactory)SSLSocketFactory.getDefault()).createSocket(plain,
                    address.getHostAddress(), Asmp.ASMP_PORT, true) : plain;
            }
            catch (IOException e)
            {
                if (attempt >= retryCount)
                {
                    sessionStatus = 3;
                    throw e;
                }
                try
                {
                    // An interrupt only cuts the wait short; the next attempt still runs.
                    Thread.sleep(retryDelay);
                }
                catch (InterruptedException ie)
                {
                }
            }
        }
        // The threads must run before any command: sendRequest needs tx, and replies reach their
        // request only through rx and this thread.
        tx = new ThreadAsmpTx(address.getHostAddress(), socket.getOutputStream());
        tx.start();
        rx = new ThreadAsmpRx(this, new DataInputStream(socket.getInputStream()));
        rx.start();
        start();
        try
        {
            if (command(Asmp.SESSION_SETUP_REQUEST, new MessageField(Asmp.SESSION_SETUP_REQUEST_FIELD_CONN_TYPE,
                shortBytes(ssl ? Asmp.SESSION_SETUP_SSL_CONNECTION : Asmp.SESSION_SETUP_TCP_CONNECTION)), null) != 0)
                return false;
            if (command(Asmp.VERSION_REQUEST, new MessageField(Asmp.VERSION_REQUEST_FIELD_CLIENT_VERSION,
                Asmp.ASMP_VERSION.getBytes()), null) != 0)
                return false;
            // Set once setup and version are accepted; a refused login still leaves it true.
            sessionSetupComplete = true;
            if (!login())
                return false;
        }
        catch (ExceptionRequestFailed e)
        {
            Trace.logError("ThreadAsmpSession", "session setup failed with " + address, e);
            return false;
        }
        // The keep-alive starts only after a successful login. On a false return, status stays 1
        // and the threads keep running until stopThread.
        keepAlive = new KeepAliveThread(this);
        keepAlive.setDaemon(true);
        keepAlive.start();
        sessionStatus = 2;
        return true;
    }

    /**
     * Logs in with the session's credentials.
     *
     * @return false if the agent refused the login.
     * @throws ExceptionRequestFailed if no reply came.
     */
    boolean login() throws ExceptionRequestFailed
    {
        return command(Asmp.LOGIN_REQUEST, new MessageField(Asmp.LOGIN_REQUEST_FIELD_USERNAME,
            credentials.getUsername().getBytes()), new MessageField(Asmp.LOGIN_REQUEST_FIELD_PASSWORD,
            credentials.getPassword().getBytes())) == AsmpErrorStatus.NOERROR;
    }

    // sends a setup command and returns the status of its reply
    private int command(int commandId, MessageField first, MessageField second) throws ExceptionRequestFailed
    {
        Vector fields = new Vector();
        fields.add(first);
        if (second != null)
            fields.add(second);
        AsmpRequest request = new AsmpRequest(toData(fields), commandId, nextSequence(this));
        if (sendRequest(this, request, timeout) != 0)
            throw new ExceptionRequestFailed();
        try
        {
            // The status is taken from field id 1. A reply without it, or one that cannot be
            // parsed, yields BAD_REPLY.
            Vector reply = toFields(request.getData());
            for (int i = 0; i < reply.size(); i++)
                if (((MessageField)reply.get(i)).getFieldId() == 1)
                    return ((MessageField)reply.get(i)).getShort().intValue() & 0xFFFF;
        }
        catch (IOException e)
        {
        }
        return AsmpErrorStatus.BAD_REPLY;
    }

    /**
     * Logs the session's user out.
     *
     * @throws ExceptionRequestFailed if the agent does not confirm it.
     */
    public void logout() throws ExceptionRequestFailed
    {
        if (tx == null)
            throw new ExceptionRequestFailed();
        // Only whether a reply came is checked; its content is not read.
        AsmpRequest request = new AsmpRequest(toData(new Vector()), Asmp.LOGOUT_REQUEST, nextSequence(this));
        if (sendRequest(this, request, timeout) != 0)
            throw new ExceptionRequestFailed();
    }

    /**
     * Sends an SNMP request over the session and fills it from the reply.
     *
     * @return the reply's error status.
     * @throws ExceptionRequestFailed if no reply came or the request's PDU type is not get, get-next or set.
     */
    public int snmpRequest(SnmpRequest request) throws ExceptionRequestFailed
    {
        int commandId;
        switch (request.getRequestType())
        {
            case AsnSequence.GET_REQUEST:
                commandId = Asmp.SNMP_GET_REQUEST;
                break;
            case AsnSequence.GET_NEXT_REQUEST:
                commandId = Asmp.SNMP_GETNEXT_REQUEST;
                break;
            case AsnSequence.SET_REQUEST:
                commandId = Asmp.SNMP_SET_REQUEST;
                break;
            default:
                throw new ExceptionRequestFailed();
        }
        Vector fields = new Vector();
        try
        {
            VarBindList varBinds = request.getVarBindList();
            // Each varbind is BER encoded as its own SEQUENCE of OID and value, one field per
            // varbind, in request order.
            for (int i = 0; i < varBinds.size(); i++)
            {
                AsnSequence varBind = new AsnSequence();
                varBind.add(varBinds.varbindAt(i).getOidName());
                varBind.add(varBinds.varbindAt(i).getAsnObject());
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                varBind.encode(new DataOutputStream(bytes));
                fields.add(new MessageField(Asmp.SNMP_REQUEST_FIELD_VARBIND, bytes.toByteArray()));
            }
            if (username != null)
                fields.add(new MessageField(Asmp.SNMP_REQUEST_FIELD_USERNAME, username.getBytes()));

            AsmpRequest asmpRequest = new AsmpRequest(toData(fields), commandId, nextSequence(this));
            if (sendRequest(this, asmpRequest, timeout) != 0)
                throw new ExceptionRequestFailed();

            // These stay BAD_REPLY and 0 when the reply lacks the matching fields.
            int errorStatus = AsmpErrorStatus.BAD_REPLY;
            int errorIndex = 0;
            VarBindList replyVarBinds = new VarBindList();
            Vector reply = toFields(asmpRequest.getData());
            for (int i = 0; i < reply.size(); i++)
            {
                MessageField field = (MessageField)reply.get(i);
                if (field.getFieldId() == Asmp.SNMP_REPLY_FIELD_ERROR_STATUS)
                    errorStatus = field.getShort().intValue() & 0xFFFF;
                else if (field.getFieldId() == Asmp.SNMP_REPLY_FIELD_ERROR_INDEX)
                    errorIndex = field.getShort().intValue() & 0xFFFF;
                else if (field.getFieldId() == Asmp.SNMP_REPLY_FIELD_VARBIND)
                {
                    AsnSequence varBind = (AsnSequence)AsnObject.decode(new DataInputStream(
                        new ByteArrayInputStream(field.getFieldData())));
                    // Element 0 must be an OBJECT_IDENTIFIER; any other type surfaces as one of
                    // the exceptions caught below.
                    replyVarBinds.addVarBind(new VarBind((AsnObjectIdentifier)varBind.asnobjectAt(0,
                        AsnObjectIdentifier.OBJECT_IDENTIFIER), varBind.asnobjectAt(1, 0)));
                }
            }
            // Set even when errorStatus is not zero, so the caller can still read the error index
            // and varbinds.
            request.setResponse(new SnmpResponse(replyVarBinds, errorStatus, errorIndex));
            return errorStatus;
        }
        catch (IOException | ExceptionSnmpInvalidMessage | ExceptionInvalidIndex | ClassCastException e)
        {
            throw new ExceptionRequestFailed(e);
        }
    }

    /**
     * @return the next sequence number of the session, 1 to Asmp.MAX_SEQUENCE.
     */
    static synchronized int nextSequence(ThreadAsmpSession session)
    {
        // Wraps within 1 to MAX_SEQUENCE and never yields 0; after MAX_SEQUENCE comes 1. Being
        // static synchronized, it serializes callers across all sessions.
        session.sequence = session.sequence % Asmp.MAX_SEQUENCE + 1;
        return session.sequence;
    }

    /**
     * Sends a request and waits for its reply, which the request then holds.
     *
     * @return 0 when the reply came, AsmpErrorStatus.REQUEST_TIMEOUT when it did not.
     * @throws ExceptionRequestFailed if the request cannot be sent.
     */
    static int sendRequest(ThreadAsmpSession session, AsmpRequest request, int timeout) throws ExceptionRequestFailed
    {
        if (session.tx == null)
            throw new ExceptionRequestFailed();
        Integer key = new Integer(request.getSequence());
        synchronized (session.pendingRequests)
        {
            // Registered before enqueue, so a reply that arrives quickly still finds its request.
            session.pendingRequests.put(key, request);
        }
        try
        {
            session.tx.enqueue(request);
            return request.waitForReply(timeout) ? 0 : AsmpErrorStatus.REQUEST_TIMEOUT;
        }
        catch (IOException e)
        {
            throw new ExceptionRequestFailed(e);
        }
        finally
        {
            // Removed on every path, so a late reply to a timed-out request finds nothing and is
            // discarded.
            synchronized (session.pendingRequests)
            {
                session.pendingRequests.remove(key);
            }
        }
    }

    /**
     * Hands the next reply from the receive thread to its request.
     */
    protected void performTask()
    {
        try
        {
            AsmpRequest reply = rx.nextRequest();
            AsmpRequest request;
            synchronized (pendingRequests)
            {
                // Boxed keys compare by value, so a new Integer with the same sequence finds the
                // entry.
                request = (AsmpRequest)pendingRequests.get(new Integer(reply.getSequence()));
            }
            if (request != null)
                request.setReply(reply);
        }
        catch (ExceptionNoValue e)
        {
        }
    }

    /**
     * Ends the session: stops its threads and closes the connection.
     */
    public void stopThread()
    {
        super.stopThread();
        sessionStatus = 3;
        if (keepAlive != null)
            keepAlive.stopThread();
        if (rx != null)
            rx.stopThread();
        if (tx != null)
            tx.stopThread();
        try
        {
            // Closing the socket last makes the receive thread's blocked read fail and end.
            if (socket != null)
                socket.close();
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Marks the session as no longer usable.
     */
    void notifyObserverConnectionLost(String message)
    {
        Trace.logError("ThreadAsmpSession", "connection to " + address + " lost: " + message);
        // Only marks status 3; the threads keep running until stopThread.
        sessionStatus = 3;
    }

    public int getSessionStatus()
    {
        return sessionStatus;
    }

    public InetAddress getTargetAddress()
    {
        return address;
    }

    /**
     * @param username the user on whose behalf SNMP requests are made, null for none.
     */
    public void setUsername(String username)
    {
        this.username = username;
    }

    /**
     * @param credentials the user and password the session logs in with; anonymous if not set.
     */
    void setCredentials(Credentials credentials)
    {
        this.credentials = credentials;
    }

    boolean isSslConnection()
    {
        return ssl;
    }

    // an SSL session of this client speaks SSL from the start: it has no backward compatible mode
    boolean isBackwardCompatible()
    {
        return false;
    }

    boolean isSessionSetupComplete()
    {
        return sessionSetupComplete;
    }

    /**
     * @return the integer system property of the name, or the default.
     */
    int getIntProperty(String name, String defaultValue)
    {
        Integer value = Integer.getInteger(name);
        // A missing or non-numeric property falls back to defaultValue, which must parse, or
        // NumberFormatException is thrown.
        return value != null ? value.intValue() : Integer.parseInt(defaultValue);
    }

    static byte[] shortBytes(int value)
    {
        // Big-endian, low 16 bits only: 0x1234 gives {0x12, 0x34}, and 0x12345 gives {0x23, 0x45}.
        return new byte[] { (byte)(value >> 8), (byte)value };
    }

    static byte[] toData(Vector fields)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        try
        {
            for (int i = 0; i < fields.size(); i++)
            {
                MessageField field = (MessageField)fields.get(i);
                data.writeByte(field.getFieldId());
                // Field data must fit in 65535 bytes, the largest 2-byte length.
                data.writeShort(field.getFieldData().length);
                data.write(field.getFieldData());
            }
            data.writeByte(Asmp.FIELD_TERM);
        }
        catch (IOException e)
        {
        }
        // A ByteArrayOutputStream does not fail on write, so the data always ends with FIELD_TERM.
        return bytes.toByteArray();
    }

    static Vector toFields(byte[] bytes) throws IOException
    {
        Vector fields = new Vector();
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes));
        // A list without FIELD_TERM, or a length beyond the data, ends in EOFException.
        for (int id = data.readUnsignedByte(); id != Asmp.FIELD_TERM; id = data.readUnsignedByte())
        {
            byte[] value = new byte[data.readUnsignedShort()];
            data.readFully(value);
            fields.add(new MessageField(id, value));
        }
        return fields;
    }
}
