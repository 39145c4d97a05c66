/*
 * Coordinates two lifecycle stages across threads: callers block in waitUntilStartupComplete or
 * waitUntilExecutionComplete until another thread calls startupComplete or executionComplete. Both
 * flags are guarded by this object's monitor, and every signal uses notifyAll, so waiters of
 * either kind wake and re-check their own flag. The flags are set but never cleared, so each stage
 * completes only once. executionComplete also marks startup done, so no thread stays blocked on
 * startup after execution ends.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;

class LifecycleMonitor
{
  private boolean startupDone;
  private boolean executionDone;
  final Adsap2Server server;
  
  public LifecycleMonitor(Adsap2Server server) {
    this.server = server;
    startupDone = false;
    executionDone = false;
  }
  
  public synchronized void waitUntilStartupComplete() {
    Trace.logInfo(encodedStrings[14], encodedStrings[16]);
    
    // The loop re-checks the flag after every wakeup, because a notifyAll for the other stage also
    // wakes this waiter.
    while (!startupDone) {
      try {
        Trace.logInfo(encodedStrings[20], encodedStrings[17]);
        
        wait();
      }
      catch (InterruptedException e) {
        Trace.logInfo(encodedStrings[15], encodedStrings[19]);
        // An interrupt is logged and waiting resumes; only when Adsap2Message.fallThrough is set
        // does the method return, possibly with the flag still false.
        if (Adsap2Message.fallThrough) break;
      }
    }
    
    Trace.logInfo(encodedStrings[21], encodedStrings[18]);
  }
  
  public synchronized void waitUntilExecutionComplete() {
    Trace.logInfo(encodedStrings[7], encodedStrings[6]);
    
    while (!executionDone) {
      try {
        Trace.logInfo(encodedStrings[9], encodedStrings[11]);
        
        wait();
      }
      catch (InterruptedException e) {
        Trace.logInfo(encodedStrings[10], encodedStrings[8]);
        if (Adsap2Message.fallThrough) break;
      }
    }
    
    Trace.logInfo(encodedStrings[12], encodedStrings[13]);
  }
  
  public synchronized void startupComplete()
  {
    Trace.logInfo(encodedStrings[1], encodedStrings[0]);
    
    startupDone = true;
    
    notifyAll();
  }
  
  public synchronized void executionComplete() {
    Trace.logInfo(encodedStrings[3], encodedStrings[2]);
    
    // If execution finishes without a startup signal, this is logged as an error and startup is
    // forced done, releasing threads still in waitUntilStartupComplete.
    if (!startupDone)
    {
      Trace.logError(encodedStrings[5], encodedStrings[4]);
      
      startupDone = true;
    }
    
    executionDone = true;
    
    notifyAll();
  }
  
  /**
   * XORs each character in place with a five-entry key, picked by index mod 5, and interns the
   * result so equal texts share one instance.
   */
  private static String decodeString(char[] chars) {
    int i=0,j=chars.length;for (;i<j;i++){chars[i] ^= (char)((new int[] { 2, 61, 58, 8, 70 })[(i % 5)]);}return new String(chars).intern();
  }
  
  /**
   * Only a one-character text gets an extra XOR with a single value before decodeString applies
   * the key; longer texts pass through unchanged.
   */
  private static char[] toXorChars(String text) {
    char[] chars = text.toCharArray();
    if (chars.length == 1) { chars[0] = ((char)(chars[0] ^ 0x46));
    }
    return chars;
  }
  
  private static final String[] encodedStrings = { decodeString(toXorChars("")), decodeString(toXorChars("")), 
    decodeString(toXorChars("")), decodeString(toXorChars("")), 
    decodeString(toXorChars("")), decodeString(toXorChars("")), 
    decodeString(toXorChars("")), decodeString(toXorChars("")), 
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
    decodeString(toXorChars("")), decodeString(toXorChars("")), 
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
    decodeString(toXorChars("")), 
    decodeString(toXorChars("")), 
    decodeString(toXorChars("")), 
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")) };
}
