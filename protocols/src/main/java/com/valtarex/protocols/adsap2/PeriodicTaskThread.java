/*
 * Runs the server's inactivity check as the task of a ThreadContinuous built with the given
 * period. Callers can pause and resume that check without stopping the thread.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.util.ThreadContinuous;

class PeriodicTaskThread extends ThreadContinuous
{
  /**
   * Volatile, so a change made by suspendThread or resumeThread is seen by the task thread without
   * locking; while it is true, performTask does nothing.
   */
  private volatile boolean suspended = false;
  
  final Adsap2Server server;
  
  PeriodicTaskThread(Adsap2Server server, long period) { super(period);
    this.server = server;
  }
  
  protected void performTask() {
    if (!suspended)
    {
      Adsap2Server.runInactivityCheck(server);
    }
  }
  
  public void suspendThread() {
    Trace.logInfo(encodedStrings[2], encodedStrings[3]);
    
    suspended = true;
  }
  
  public void resumeThread() {
    Trace.logInfo(encodedStrings[0], encodedStrings[1]);
    
    suspended = false;
  }
  
  /**
   * Same scheme as the other classes with its own key; the table below is built once at class load
   * and indexed by the log calls.
   */
  private static String decodeString(char[] chars) {
    int i=0,j=chars.length;for (;i<j;i++){chars[i] ^= (char)((new int[] { 120, 55, 103, 95, 68 })[(i % 5)]);}return new String(chars).intern();
  }
  
  private static char[] toXorChars(String text) {
    char[] chars = text.toCharArray();
    if (chars.length == 1) { chars[0] = ((char)(chars[0] ^ 0x44));
    }
    return chars;
  }
  
  private static final String[] encodedStrings = { decodeString(toXorChars("")), 
    decodeString(toXorChars("")), decodeString(toXorChars("")), 
    decodeString(toXorChars("")) };
}
