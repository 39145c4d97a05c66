/*
 * Holds which prefix fields Trace's messages carry, as plain flags that start off, plus a context
 * width that starts at 0; each setter only stores its value and each getter returns it, so no call
 * order matters.
 */
package com.valtarex.lib.debug;

/**
 * The fields that Trace puts in front of each message.
 */
class TraceFormat
{
  private boolean date = false;

  private boolean time = false;

  private boolean thread = false;

  private boolean context = false;

  /**
   * Stored as given, with no range check.
   */
  private int contextWidth = 0;

  void enableDate(boolean enabled)
  {
    date = enabled;
  }

  void enableTime(boolean enabled)
  {
    time = enabled;
  }

  void enableThread(boolean enabled)
  {
    thread = enabled;
  }

  void enableContext(boolean enabled)
  {
    context = enabled;
  }

  void setContextWidth(int width)
  {
    contextWidth = width;
  }

  boolean isDateEnabled()
  {
    return date;
  }

  boolean isTimeEnabled()
  {
    return time;
  }

  boolean isThreadEnabled()
  {
    return thread;
  }

  boolean isContextEnabled()
  {
    return context;
  }

  int getContextWidth()
  {
    return contextWidth;
  }
}
