package com.valtarex.lib.debug;

/**
 * The filter of Trace: off, exclusive (drops the matching messages) or
 * inclusive (keeps only the matching messages), on a context and a message.
 */
class TraceFilter
{
  /**
   * Off by default, so every message passes until the filter is enabled.
   */
  private boolean enabled = false;

  private boolean inclusive = false;

  /**
   * Both patterns start empty and are stored exactly as given, with no null check.
   */
  private String contextFilter = "";

  private String messageFilter = "";

  /**
   * Inclusive keeps only matching messages and exclusive drops them; inclusive has no effect while
   * enabled is false.
   */
  void enableFilter(boolean enabled, boolean inclusive)
  {
    this.enabled = enabled;

    this.inclusive = inclusive;
  }

  void setContextFilter(String filter)
  {
    contextFilter = filter;
  }

  void setMessageFilter(String filter)
  {
    messageFilter = filter;
  }

  boolean isEnabled()
  {
    return enabled;
  }

  /**
   * Reports the mode even while the filter is disabled, so callers should check isEnabled first.
   */
  boolean isFilterExclusive()
  {
    return !inclusive;
  }

  String getContextFilter()
  {
    return contextFilter;
  }

  String getMessageFilter()
  {
    return messageFilter;
  }
}
