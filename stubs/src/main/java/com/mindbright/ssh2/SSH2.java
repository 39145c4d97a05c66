/*
 * Stand-in for MindTerm (com.mindbright), which no registry serves: only what
 * SSHHelper and HelperSSH2TransportEventAdapter call. SSH2Transport hands the
 * key exchange to JSch (com.github.mwiede:jsch).
 */
package com.mindbright.ssh2;

/**
 * SSH2 package information.
 */
public class SSH2
{
    private SSH2()
    {
    }

    /**
     * @return the version text of a package: its name, version and comment.
     */
    public static String getPackageVersion(String name, int major, int minor, String comment)
    {
        return name + " " + major + "." + minor + " " + comment;
    }
}
