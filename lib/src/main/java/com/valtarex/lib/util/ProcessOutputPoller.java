/*
 * Drains whatever a child process has already written to its standard output and error streams
 * and, when logging is enabled, logs each chunk as text through Trace. The constructor captures
 * both streams of the process once. Each performTask call then checks stdout first and stderr
 * second without blocking, since it reads only when available() reports bytes waiting.
 */
package com.valtarex.lib.util;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionConstructorFailed;

import java.io.InputStream;

class ProcessOutputPoller extends ThreadContinuous
{
   InputStream stdout;
   InputStream stderr;
   private boolean logOutput = true;

   /**
    * Any exception while fetching the streams, such as a NullPointerException for a null process,
    * is turned into ExceptionConstructorFailed.
    */
   public ProcessOutputPoller(Process proc_, boolean logOutput_) throws ExceptionConstructorFailed
   {
      super(5L);
      logOutput = logOutput_;
      try
      {
         stdout = proc_.getInputStream();
         stderr = proc_.getErrorStream(); 
      }
      catch (Exception ex_)
      {
         throw new ExceptionConstructorFailed();
      }
   }

   @Override
   public void performTask()
   {

      // Errors here are swallowed so that a failing stdout read still lets stderr be polled below.
      try
      {
         if (stdout.available() != 0)
         {
            byte[] b = new byte[stdout.available()];
            stdout.read(b);
            if(logOutput)
            {
               // The bytes are decoded with the platform default charset.
               String s = new String(b);
               Trace.logInfo(strings[4], strings[3] + s);
            }
         }
      }
      catch (Exception ex)
      {
      }
      try
      {
         if (stderr.available() != 0)
         {
            byte[] b = new byte[stderr.available()];
            stderr.read(b);
            if(logOutput)
            {
               String s = new String(b);
               Trace.logInfo(strings[2], strings[5] + s);
            }
         }
      }
      catch (Exception ex)
      {
      }
   }

   @Override
   protected void cleanup()
   {
      Trace.logInfo(strings[0], strings[1]);
   }
   private static final String[] strings = {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")) };

   private static char[] decodeChars(String s)
   {
      char[] chars = s.toCharArray();
      if (chars.length == 1)
         chars[0] ^= 52;
      return chars;
   }

   private static String decodeString(char[] chars)
   {
      for (int i = 0, l = chars.length; i < l; i++) {
         chars[i] ^= (new char[] {11, 105, 10, 45, 52 })[(i % 5)];
      }
      return new String(chars).intern();
   }
}
