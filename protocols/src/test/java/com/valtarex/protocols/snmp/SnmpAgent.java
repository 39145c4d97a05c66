package com.valtarex.protocols.snmp;

import java.io.File;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Starts Debian's snmpd on udp 127.0.0.1:161 with the tests' configuration
 * (src/test/resources/snmpd.conf) unless an agent already listens there, and
 * stops it after the last test.
 */
public class SnmpAgent implements BeforeAllCallback, ExtensionContext.Store.CloseableResource
{
    /**
     * The shared target for the tests: the local agent, with a 1000 ms timeout and 2 retries as
     * passed to SnmpPeer.
     */
    static final SnmpPeer PEER = peer("127.0.0.1", 1000, 2);

    private static Process process;

    static SnmpPeer peer(String host, int timeout, int retries)
    {
        try
        {
            // The call is also used in a static initializer, which cannot throw checked
            // exceptions, so any failure is rethrown unchecked.
            return new SnmpPeer(InetAddress.getByName(host), "public", "private", timeout, retries);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    public void beforeAll(ExtensionContext context) throws Exception
    {
        synchronized (SnmpAgent.class)
        {
            // An agent that was already listening is left alone and nothing is registered, so
            // close never runs for it.
            if (process != null || !portIsFree())
                return;
            File conf = new File(SnmpAgent.class.getResource("/snmpd.conf").toURI());
            File snmpd = new File("/usr/sbin/snmpd");
            // These are net-snmp options: -f stays in the foreground so destroy reaches the daemon
            // itself, -Lo logs to stdout, -C skips the default config files, and -c reads the test
            // configuration.
            ProcessBuilder builder = new ProcessBuilder(snmpd.exists() ? snmpd.getPath() : "snmpd", "-f", "-Lo",
                "-C", "-c", conf.getPath());
            builder.environment().put("MIBS", "");
            // stderr is merged into stdout, and both go to snmpd.log next to snmpd.conf.
            builder.redirectErrorStream(true).redirectOutput(new File(conf.getParentFile(), "snmpd.log"));
            process = builder.start();
            context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL).put("snmpd", this);
            VarBindList list = new VarBindList();
            list.addVarBind(new VarBind(new AsnObjectIdentifier(new int[] { 1, 3, 6, 1, 2, 1, 1, 1, 0 }), new AsnNull()));
            // The loop polls sysDescr.0 with a 200 ms timeout and no retries, at most 50 times
            // with a 100 ms pause between tries. If the agent never answers, the method returns
            // quietly.
            for (int i = 0; i < 50 && SnmpHelper.get(list, peer("127.0.0.1", 200, 0)).hasError(); i++)
                Thread.sleep(100);
        }
    }

    public void close()
    {
        process.destroy();
    }

    private static boolean portIsFree() throws Exception
    {
        // The bind succeeds only when no socket holds the port, and try-with-resources releases it
        // again at once.
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 161)))
        {
            return true;
        }
        catch (BindException e)
        {
            return false;
        }
    }
}
