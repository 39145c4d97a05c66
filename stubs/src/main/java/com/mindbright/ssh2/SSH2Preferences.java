/*
 * Stand-in for MindTerm (com.mindbright), which no registry serves: only what
 * SSHHelper and HelperSSH2TransportEventAdapter call. SSH2Transport hands the
 * key exchange to JSch (com.github.mwiede:jsch).
 */
package com.mindbright.ssh2;

import java.util.Properties;

/**
 * The settings of an SSH2 transport. This stand-in's transport configures
 * JSch itself and reads none of them.
 */
public class SSH2Preferences
{
    public SSH2Preferences(Properties properties)
    {
    }
}
