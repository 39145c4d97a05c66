/*
 * Holds four independent on/off switches for the kinds of message Trace writes, all off at first;
 * each enable method overwrites one flag and the matching is...Enabled method reads it back.
 */
package com.valtarex.lib.debug;

/**
 * The kinds of messages that Trace writes.
 */
class TraceLevel
{
  private boolean info = false;

  private boolean fine = false;

  private boolean error = false;

  private boolean stackTrace = false;

  void enableInfo(boolean enabled)
  {
    info = enabled;
  }

  void enableFine(boolean enabled)
  {
    fine = enabled;
  }

  void enableError(boolean enabled)
  {
    error = enabled;
  }

  void enableStackTrace(boolean enabled)
  {
    stackTrace = enabled;
  }

  boolean isInfoEnabled()
  {
    return info;
  }

  boolean isFineEnabled()
  {
    return fine;
  }

  boolean isErrorEnabled()
  {
    return error;
  }

  boolean isStackTraceEnabled()
  {
    return stackTrace;
  }
}
