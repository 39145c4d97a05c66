/*
 * Holds a username and a password as two plain strings, set together or one at a time.
 */
package com.valtarex.lib.util;

/**
 * A username and a password, both empty at first.
 */
public class UsernamePassword
{
    /**
     * Both start as empty strings, so the getters return "" rather than null until set; the
     * setters store whatever they are given, null included.
     */
    private String username= "";
    private String password= "";

    public UsernamePassword()
    {
    }

    public void setUsernamePassword(String strUserName, String strPassword)
    {
        username= strUserName;
        password= strPassword;
    }

    public void setUsername(String strUserName)
    {
        username= strUserName;
    }

    public void setPassword(String strPassword)
    {
        password= strPassword;
    }

    public String getUsername()
    {
        return username;
    }

    public String getPassword()
    {
        return password;
    }
}
