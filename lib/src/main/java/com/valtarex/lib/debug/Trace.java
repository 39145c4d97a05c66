/*
 * Provides a process-wide, all-static trace logger. startLogging reads a Properties set, passed in
 * or loaded from a file, and pushes it into the destination, level, format and filter helpers. It
 * then opens console and file writers and logs a header describing the environment and the
 * settings. logInfo, logFine and logError gate each entry on destination, level and filter before
 * writeEntry formats it and writes it to the open writers, rolling the file over by size under the
 * Trace.class lock. Every fixed text (property keys, defaults, labels, file names) is looked up by
 * index in encodedStrings, which decodeString builds once at class load.
 */
package com.valtarex.lib.debug;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class Trace
{
  private static TraceDestination destination = new TraceDestination();

  private static TraceFormat format = new TraceFormat();

  private static TraceLevel level = new TraceLevel();

  private static TraceFilter filter = new TraceFilter();

  private static PrintWriter consoleWriter = null;

  private static PrintWriter fileWriter = null;

  private static SimpleDateFormat dateFormat = null;

  private static SimpleDateFormat timeFormat = null;

  private static Pattern streamPattern = null;

  private static SimpleDateFormat streamDateFormat = new SimpleDateFormat(decodeString(toXorChars("")));

  // Bytes per unit of the configured file size limit.
  private static int fileSizeUnit = 1000000;

  /**
   * Size limit in units of fileSizeUnit; zero turns rollover off. With 5, a rollover happens once
   * the current file reaches 5 * 1000000 - 100 = 4999900 bytes.
   */
  private static int fileSizeLimit = 0;

  /**
   * Number of slots in the rollover cycle. With 3, rollovers go to numbered files 1 and 2 and then
   * back to the unnumbered base file. With 0, fileIndex only grows, so each rollover opens a new
   * numbered file.
   */
  private static int maxFileCount = 0;

  /**
   * Slot number of currentFile in the rollover cycle. It is reset by startLogging and changed only
   * inside writeEntry under the Trace.class lock.
   */
  private static int fileIndex = 0;

  private static String logDirectory = decodeString(toXorChars(""));

  /**
   * File that fileWriter writes to. writeEntry checks its length on disk to decide when to roll
   * over.
   */
  private static File currentFile = null;

  public static boolean verbose = false;

  /**
   * decodeString reads no static fields, so it can run while this array and the earlier
   * initializers are still being built during class initialization.
   */
  private static final String[] encodedStrings =
  {
      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")),
  };

  public static void startLogging(String fileName, Properties settings)
  {
    try
    {
      // Closes any earlier file writer and disables both outputs, so a second call reconfigures
      // from scratch rather than adding to old state.
      stopLogging();

      if (settings == null)
      {
        try
        {
          // With no settings given, they are loaded from a fixed file. If that fails, the error is
          // printed and logging stays stopped because stopLogging already ran.
          File inFile = new File(encodedStrings[22]);

          try (FileInputStream inStream = new FileInputStream(inFile))
          {
            settings = new Properties();

            settings.load(inStream);
          }
        }
        catch (Exception x)
        {
          System.err.println(x);

          return;
        }
      }

      // Boolean(String) is true only for the text "true" in any case. Any other value, including a
      // misspelt one, disables the option.
      Boolean consoleEnabled = new Boolean(
          settings.getProperty(encodedStrings[55], encodedStrings[70]).trim());

      destination.enableConsoleOutput(consoleEnabled);

      Boolean fileEnabled = new Boolean(
          settings.getProperty(encodedStrings[46], encodedStrings[41]).trim());

      Boolean fileAppend = new Boolean(
          settings.getProperty(encodedStrings[16], encodedStrings[54]).trim());

      destination.enableFileOutput(fileEnabled, fileAppend);

      Boolean infoEnabled = new Boolean(
          settings.getProperty(encodedStrings[32], encodedStrings[52]).trim());

      level.enableInfo(infoEnabled);

      Boolean fineEnabled = new Boolean(
          settings.getProperty(encodedStrings[17], encodedStrings[31]).trim());

      level.enableFine(fineEnabled);

      Boolean errorEnabled = new Boolean(
          settings.getProperty(encodedStrings[49], encodedStrings[36]).trim());

      level.enableError(errorEnabled);

      Boolean stackEnabled = new Boolean(
          settings.getProperty(encodedStrings[63], encodedStrings[42]).trim());

      level.enableStackTrace(stackEnabled);

      String maxFileSize = settings.getProperty(encodedStrings[67], "").trim();

      if ((maxFileSize == null) || (maxFileSize.length() == 0))
      {
        maxFileSize = "";
      }

      fileSizeLimit = new Integer(maxFileSize);

      String fileCount = settings.getProperty(encodedStrings[37], "").trim();

      if ((fileCount == null) || (fileCount.length() == 0))
      {
        fileCount = "";
      }

      maxFileCount = new Integer(fileCount);

      // Assert shares this configuration, so its enablement also changes whenever logging is
      // started.
      Assert.setEnabled(new Boolean(settings.getProperty(encodedStrings[80], encodedStrings[43]).trim()));

      String messageFormat = settings.getProperty(encodedStrings[29], encodedStrings[44]).trim();

      String contextWidth = settings.getProperty(encodedStrings[51], "").trim();

      try
      {
        format.setContextWidth(Integer.parseInt(contextWidth));
      }
      catch (Exception x2)
      {

      }

      // Each message field is enabled when the format string contains that field's token anywhere
      // as a substring. Their order or position in the string has no effect.
      if (messageFormat.indexOf(encodedStrings[20]) != -1)
      {
        format.enableDate(true);
      }
      else
      {
        format.enableDate(false);
      }

      if (messageFormat.indexOf(encodedStrings[73]) != -1)
      {
        format.enableTime(true);
      }
      else
      {
        format.enableTime(false);
      }

      if (messageFormat.indexOf(encodedStrings[50]) != -1)
      {
        format.enableThread(true);
      }
      else
      {
        format.enableThread(false);
      }

      if (messageFormat.indexOf(encodedStrings[58]) != -1)
      {
        format.enableContext(true);
      }
      else
      {
        format.enableContext(false);
      }

      boolean filterExclude = false;

      boolean filterInclude = false;

      // One mode value gives (exclude true, include false) and another gives (true, true). Any
      // other text leaves both false.
      String filterMode = settings.getProperty(encodedStrings[81], encodedStrings[27]).trim();

      if (filterMode.equalsIgnoreCase(encodedStrings[47]))
      {
        filterExclude = true;

        filterInclude = false;
      }
      else if (filterMode.equalsIgnoreCase(encodedStrings[74]))
      {
        filterExclude = true;

        filterInclude = true;
      }

      filter.enableFilter(filterExclude, filterInclude);

      String contextFilter = settings.getProperty(encodedStrings[69], "").trim();

      filter.setContextFilter(contextFilter);

      String messageFilter = settings.getProperty(encodedStrings[60], "").trim();

      filter.setMessageFilter(messageFilter);

      String streamFilter = settings.getProperty(encodedStrings[34]);

      try
      {
        // streamPattern is only replaced, never cleared. A missing property or a pattern that
        // fails to compile keeps whatever an earlier startLogging set.
        if (streamFilter != null)
        {
          streamPattern = Pattern.compile(streamFilter);
        }
      }
      catch (PatternSyntaxException x1)
      {
        log(encodedStrings[39] + x1);
      }

      // Console

      if (consoleEnabled && (consoleWriter == null))
      {

        // Autoflush is on, so each println reaches System.out immediately.
        consoleWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(System.out)), true);
      }

      // File

      if (fileEnabled && (fileWriter == null))
      {
        try
        {
          currentFile = new File(fileName);

          fileIndex = 0;

          // Autoflush on println keeps the file length on disk current, which the size check in
          // writeEntry relies on. If opening fails, fileWriter stays null and later entries skip
          // the file.
          fileWriter = new PrintWriter(new BufferedOutputStream(new FileOutputStream(currentFile, fileAppend.booleanValue())), true);
        }
        catch (Exception x1)
        {
          fileWriter = null;
        }
      }

      // Both formats use the default locale. They are created once and kept across restarts.
      if (dateFormat == null)
      {
        dateFormat = new SimpleDateFormat(encodedStrings[45], Locale.getDefault());
      }

      if (timeFormat == null)
      {
        timeFormat = new SimpleDateFormat(encodedStrings[15], Locale.getDefault());
      }

      // These header lines go through writeEntry, so they appear only if info level is enabled.
      // They skip isFiltered, so filters never hide them.
      log(encodedStrings[18]);

      Date now = new Date();

      log(encodedStrings[48] + dateFormat.format(now));

      log(encodedStrings[23]);

      log(encodedStrings[82]);

      log(encodedStrings[78]);

      log(encodedStrings[14] + System.getProperty(encodedStrings[66]));

      log(encodedStrings[64] + System.getProperty(encodedStrings[77]));

      log(encodedStrings[35] + System.getProperty(encodedStrings[59]));

      log(encodedStrings[56] + System.getProperty(encodedStrings[40]));

      log(encodedStrings[71] + System.getProperty(encodedStrings[30]));

      log("");

      log(encodedStrings[26]);

      log(encodedStrings[25]);

      log(encodedStrings[75] + consoleEnabled.toString());

      log(encodedStrings[33] + fileEnabled.toString());

      log(encodedStrings[38] + fileAppend.toString());

      log(encodedStrings[57] + infoEnabled.toString());

      log(encodedStrings[28] + fineEnabled.toString());

      log(encodedStrings[65] + errorEnabled.toString());

      log(encodedStrings[62] + stackEnabled.toString());

      log(encodedStrings[61] + fileSizeLimit);

      log(encodedStrings[83] + maxFileCount);

      log(encodedStrings[79] + filter.isEnabled());

      if (filter.isEnabled())
      {
        String filterModeString = (filter.isFilterExclusive() ? (encodedStrings[21])
            : (encodedStrings[53]));

        log(encodedStrings[24] + filterModeString);

        log(encodedStrings[19] + filter.getContextFilter());

        log(encodedStrings[12] + filter.getMessageFilter());
      }

      log(encodedStrings[13] + (streamPattern == null ? "" : streamPattern.pattern()));

      log(encodedStrings[76]);

      log(encodedStrings[68]);

      log(encodedStrings[72]);

    }
    catch (Exception x)
    {
      System.err.println(x);
    }
  }

  public static void startLogging(Properties settings)
  {
    // Uses the default log directory plus a fixed file name from the table.
    startLogging(logDirectory + encodedStrings[1], settings);
  }

  public static String getFullStreamName(String prefix, Object connection)
  {
    // The timestamp is appended after the name, so each call yields a name for the current moment.
    return buildStreamName(prefix, connection) + streamDateFormat.format(new Date());
  }

  /**
   * A Socket contributes its local address, local port, remote address and remote port, in that
   * order. Any other object contributes its toString text, and null leaves just the prefix.
   */
  private static String buildStreamName(String prefix, Object connection)
  {
    if (connection == null)
    {
      return prefix;
    }
    else if (connection instanceof Socket)
    {
      Socket socket = (Socket) connection;

      return prefix + "" + socket.getLocalAddress().getHostAddress()
          + "" + socket.getLocalPort() + ""
          + socket.getInetAddress().getHostAddress() + "" + socket.getPort();
    }
    else
      return prefix + "" + connection;
  }

  /**
   * A stream is logged only if tracing is on, the prefix passes the filter as a context, and
   * streamPattern matches the whole built name (matches, not find). With no pattern it always
   * returns false.
   */
  public static boolean isStreamLogged(String prefix, Object connection)
  {
    if (!isTraceEnabled())
    {
      return false;
    }

    if (isFiltered(prefix, ""))
    {
      return false;
    }

    return ((streamPattern != null) && (streamPattern.matcher(buildStreamName(prefix, connection))
        .matches()));
  }

  public static void stopLogging()
  {
    try
    {
      log(encodedStrings[85]);

      Date now = new Date();

      // Before the first startLogging, dateFormat is null, so this line throws. The catch below
      // swallows it, leaving the outputs still to be disabled.
      log(encodedStrings[86] + dateFormat.format(now));

      log(encodedStrings[84]);

      log("");

      if (fileWriter != null)
      {
        fileWriter.close();

        fileWriter = null;
      }

      if (consoleWriter != null)
      {
        // The console writer is dropped rather than closed, because closing it would also close
        // System.out.
        consoleWriter = null;
      }

      destination.enableConsoleOutput(false);

      destination.enableFileOutput(false, false);
    }
    catch (Exception x)
    {
    }

    // Repeated outside the try so both outputs end disabled even when the block above stopped
    // early.
    destination.enableConsoleOutput(false);

    destination.enableFileOutput(false, false);
  }

  /**
   * Builds one line from the enabled fields in order (date, time, thread, context, message) and
   * writes it to the console and then to the file. Every exception is swallowed, so logging never
   * disturbs the caller. The info-level gate also applies to fine and error entries.
   */
  private static void writeEntry(String context, String message, boolean error, Throwable stack)
  {
    try
    {
      if (!destination.isEnabled())
      {
        return;
      }

      if (!level.isInfoEnabled())
      {
        return;
      }

      if ((context == null) || (message == null))
      {
        return;
      }

      Date now = new Date();

      StringBuffer lineBuffer = new StringBuffer();

      if (format.isDateEnabled())
      {
        // The formats are shared by all threads, and SimpleDateFormat keeps internal state, hence
        // the locks.
        synchronized (dateFormat)
        {
          lineBuffer.append(dateFormat.format(now));
        }

        lineBuffer.append(" ");
      }

      if (format.isTimeEnabled())
      {
        synchronized (timeFormat)
        {
          lineBuffer.append(timeFormat.format(now));
        }

        lineBuffer.append(" ");
      }

      if (format.isThreadEnabled())
      {
        lineBuffer.append(Thread.currentThread().getName());

        lineBuffer.append(" ");
      }

      if (format.isContextEnabled())
      {
        int width = format.getContextWidth();

        // Context is fitted to a fixed column only for widths above 5. With width 10,
        // "ConnectionManager" is cut to "Connecti" plus a marker, and "Net" is padded with seven
        // spaces.
        if (width > 5)
        {
          if (context.length() > width)
          {
            context = context.substring(0, width - 2) + encodedStrings[9];
          }

          while (context.length() < width)

          {
            context = context + " ";
          }
        }

        lineBuffer.append("");

        lineBuffer.append(context);

        lineBuffer.append(encodedStrings[4]);
      }

      String stackTrace = "";

      if (error)
      {
        // Error messages are upper-cased before escaping, which sets them apart from info lines.
        lineBuffer.append(encodedStrings[5]).append(escapeNonPrintable(message.toUpperCase()))
            .append(encodedStrings[8]);

        if (level.isStackTraceEnabled())
        {
          StringWriter sw = new StringWriter();

          PrintWriter out = new PrintWriter(sw);

          if (stack == null)
          {
            // With no throwable supplied, a fresh one records the current call stack, so the trace
            // shows where the error was logged from.
            stack = new Throwable();
          }

          stack.printStackTrace(out);

          stackTrace = encodedStrings[10] + sw.toString() + encodedStrings[2];
        }
      }
      else
      {
        lineBuffer.append(encodedStrings[6]).append(escapeNonPrintable(message));
      }

      if (consoleWriter != null)
      {
        if (destination.isConsoleOutputEnabled())
        {
          consoleWriter.println(lineBuffer.toString());

          if (stackTrace.length() > 0)
          {
            consoleWriter.println(stackTrace);
          }
        }
      }

      if (fileWriter == null)
      {
        return;
      }

      if (destination.isFileOutputEnabled())
      {
        if (fileSizeLimit != 0)
        {

          // The size check, file switch and fileIndex update share the class lock, so concurrent
          // writers roll over only once.
          synchronized (Trace.class)
          {
            if (currentFile.length() >= (((long) fileSizeLimit * fileSizeUnit) - 100))
            {
              close();

              fileIndex = fileIndex + 1;

              try
              {
                if (fileIndex == maxFileCount)
                {
                  currentFile = new File(logDirectory + encodedStrings[3]);

                  fileIndex = 0;
                }
                else
                {
                  currentFile = new File(logDirectory + fileIndex + encodedStrings[7]);
                }

                new RandomAccessFile(currentFile, encodedStrings[11]).close();

                // Opening with append false truncates, so a reused slot starts empty. Autoflush
                // keeps the length check accurate.
                fileWriter = new PrintWriter(new BufferedOutputStream(new FileOutputStream(currentFile, false), 10), true);
              }
              catch (IOException x)
              {
                x.printStackTrace();

                // After a failed rollover the file output stays off until startLogging opens a new
                // writer.
                fileWriter = null;

                return;
              }
            }
          }
        }

        // The line and its stack trace are written under one lock, so other threads' entries
        // cannot land between them in the file.
        synchronized (Trace.class)
        {
          fileWriter.println(lineBuffer.toString());

          if (stackTrace.length() > 0)
          {
            fileWriter.println(stackTrace);
          }
        }
      }
    }
    catch (Exception x1)
    {
    }
  }

  /**
   * Flushes and closes the file writer but leaves the field set. writeEntry replaces it right
   * after calling this during rollover.
   */
  public static void close()
  {
    fileWriter.flush();

    fileWriter.close();
  }

  public static void logInfo(String context, String message)
  {
    if (!destination.isEnabled())
    {
      return;
    }

    if (!level.isInfoEnabled())
    {
      return;
    }

    if (isFiltered(context, message))
    {
      return;
    }

    writeEntry(context, message, false, null);
  }

  /**
   * Fine entries pass only if both fine and info levels are enabled, since writeEntry checks info
   * again.
   */
  public static void logFine(String context, String message)
  {
    if (!destination.isEnabled())
    {
      return;
    }

    if (!level.isFineEnabled())
    {
      return;
    }

    if (isFiltered(context, message))
    {
      return;
    }

    writeEntry(context, message, false, null);
  }

  /**
   * Error entries likewise need info level enabled, because writeEntry checks it. The stack is
   * printed only if stack traces are enabled.
   */
  public static void logError(String context, String message, Throwable stack)
  {
    if (!destination.isEnabled())
    {
      return;
    }

    if (!level.isErrorEnabled())
    {
      return;
    }

    if (isFiltered(context, message))
    {
      return;
    }

    writeEntry(context, message, true, stack);
  }

  public static void logError(String context, String message)
  {
    logError(context, message, null);
  }

  /**
   * Used for the start and stop banners. It skips the level-specific check and isFiltered.
   */
  private static void log(String message)
  {
    writeEntry("", message, false, null);
  }

  /**
   * Returns true when the entry should be dropped. Matching is a case-insensitive substring test
   * after trimming. In exclusive mode an entry is dropped when every configured filter matches;
   * otherwise it is dropped unless every configured filter matches. With only a context filter
   * "net", "Network" is dropped in exclusive mode and kept otherwise, while "Disk" is the reverse.
   */
  private static boolean isFiltered(String context, String message)
  {
    if (!filter.isEnabled() || (context == null) || (message == null))
    {
      return false;
    }

    String filterContext = filter.getContextFilter().trim().toUpperCase();

    String filterMessage = filter.getMessageFilter().trim().toUpperCase();

    boolean contextMatch = ((filterContext.length() > 0)
        && (context.trim().toUpperCase().indexOf(filterContext) != -1));

    boolean messageMatch = ((filterMessage.length() > 0)
        && (message.trim().toUpperCase().indexOf(filterMessage) != -1));

    if (filter.isFilterExclusive())
    {
      if ((filterContext.length() > 0) && (filterMessage.length() > 0))
      {
        return (context.trim().toUpperCase().indexOf(filterContext) != -1)
            && (message.trim().toUpperCase().indexOf(filterMessage) != -1);
      }
      else if (filterContext.length() > 0)
      {
        return (context.trim().toUpperCase().indexOf(filterContext) != -1);
      }
      else if (filterMessage.length() > 0)
      {
        return (message.trim().toUpperCase().indexOf(filterMessage) != -1);
      }

      return false;
    }
    else
    {
      if ((filterContext.length() > 0) && (filterMessage.length() > 0))
      {
        return !((context.trim().toUpperCase().indexOf(filterContext) != -1)
            && (message.trim().toUpperCase().indexOf(filterMessage) != -1));
      }
      else if (filterContext.length() > 0)
      {
        return !(context.trim().toUpperCase().indexOf(filterContext) != -1);
      }
      else if (filterMessage.length() > 0)
      {
        return !(message.trim().toUpperCase().indexOf(filterMessage) != -1);
      }

      return false;
    }
  }

  /**
   * Only the low 8 bits of each char are tested. A tab gives hex "9" and 0xE9 gives "E9". U+0141
   * has low byte 0x41, so it is appended unchanged, while U+0100 has low byte 0 and is escaped.
   */
  private static String escapeNonPrintable(String text)
  {
    StringBuffer result = new StringBuffer();

    for (int i = 0; i < text.length(); i++)
    {
      int code = text.charAt(i) & 0xFF;

      if ((code < 0x20) || (code >= 0x7F))
      {
        String hex = Integer.toHexString(code);

        if (hex.length() == 1)
        {
          hex = "" + hex;
        }

        result.append(encodedStrings[0]).append(hex.toUpperCase()).append("");
      }
      else
      {
        result.append(text.charAt(i));
      }
    }

    return result.toString();
  }

  public static boolean isTraceEnabled()
  {
    if (!destination.isEnabled())
    {
      return false;
    }

    if (!level.isInfoEnabled())
    {
      return false;
    }

    return true;
  }

  // Prepares the characters of an encoded string for decoding.
  private static char[] toXorChars(String toXorChars)
  {
    // toCharArray returns a new array, so decodeString can change it in place without touching the
    // source string.
    char[] xorChars = toXorChars.toCharArray();

    // Only one-character inputs get this extra XOR. Longer arrays pass through unchanged.
    if (xorChars.length == 1)
    {
      xorChars[0] ^= 7;
    }

    return xorChars;
  }

  /** Decodes an encoded internal string. */
  private static String decodeString(char[] chars)
  {
    // Each char is XORed with one of five fixed keys chosen by its position modulo 5, so the
    // pattern repeats every five chars.
    for (int i = 0; i < chars.length; i++)
    {
      switch (i % 5)
      {
        case 0:
          chars[i] ^= 'b';
          break;
        case 1:
          chars[i] ^= '=';
          break;
        case 2:
          chars[i] ^= 'S';
          break;
        case 3:
          chars[i] ^= 'W';
          break;
        default:
          chars[i] ^= 7;
      }
    }

    // Interning lets equal results share one String instance.
    return (new String(chars)).intern();
  }

}
