package com.valtarex.lib.debug;

/**
 * The outputs that Trace writes to: the console and a file.
 */
class TraceDestination
{
  /**
   * Both outputs start off, so nothing is written until one is turned on.
   */
  private boolean consoleOutput = false;

  private boolean fileOutput = false;

  void enableConsoleOutput(boolean enabled)
  {
    consoleOutput = enabled;
  }

  // the append mode is applied by Trace when it opens the file
  void enableFileOutput(boolean enabled, boolean append)
  {
    fileOutput = enabled;
  }

  boolean isConsoleOutputEnabled()
  {
    return consoleOutput;
  }

  boolean isFileOutputEnabled()
  {
    return fileOutput;
  }

  /**
   * True when at least one output is on; both off means Trace has nowhere to write.
   */
  boolean isEnabled()
  {
    return consoleOutput || fileOutput;
  }
}
