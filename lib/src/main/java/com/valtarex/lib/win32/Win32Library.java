/*
 * Wraps a native library that reports the desktop work area, the default browser and special
 * folder paths. A static initializer tries to load the library once and records success in loaded;
 * failures are logged rather than thrown, so the class still initializes. Each wrapper logs around
 * its native call and turns failures into ExceptionRequestFailed. The work-area and browser
 * wrappers check loaded first, while the folder wrapper catches UnsatisfiedLinkError instead.
 */
package com.valtarex.lib.win32;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

public class Win32Library
{
   /**
    * Set only by the static initializer; while it is false the native methods are unbound.
    */
   static private boolean loaded = false;
   /**
    * Counts successful getDefaultBrowser calls, but only while Trace.verbose is on.
    */
   public static int callCount = 0;

   /**
    * Runs once on first use of the class; catching LinkageError, which covers a library that
    * cannot be found or bound, keeps class initialization from failing.
    */
   static
   {
      Trace.logInfo( strings.ROUTINE0, strings.CONTEXT0 );

      try
      {
         System.loadLibrary(decodeString(toXorChars("")));
         loaded = true;

         Trace.logInfo( strings.ROUTINE1, strings.CONTEXT1 );
      }
      catch( LinkageError e )
      {
         Trace.logError( strings.ROUTINE2, strings.CONTEXT2 );
      }
      catch( SecurityException e )
      {
         Trace.logError( strings.ROUTINE3, strings.CONTEXT3 );
      }
      catch( Exception e )
      {
         // In every failure path loaded stays false.
         Trace.logError( strings.ROUTINE4, strings.CONTEXT4, e );
      }
   }

   /**
    * Routine and context labels passed to Trace, one pair per log point; a logged value is
    * appended to its context text.
    */
   private static class strings
   {
      static private final String ROUTINE0 = decodeString(toXorChars(""));
      static private final String CONTEXT0 = decodeString(toXorChars(""));

      static private final String ROUTINE1 = decodeString(toXorChars(""));
      static private final String CONTEXT1 = decodeString(toXorChars(""));

      static private final String ROUTINE2 = decodeString(toXorChars(""));
      static private final String CONTEXT2 = decodeString(toXorChars(""));

      static private final String ROUTINE3 = decodeString(toXorChars(""));
      static private final String CONTEXT3 = decodeString(toXorChars(""));

      static private final String ROUTINE4 = decodeString(toXorChars(""));
      static private final String CONTEXT4 = decodeString(toXorChars(""));

      static private final String ROUTINE5 = decodeString(toXorChars(""));
      static private final String CONTEXT5 = decodeString(toXorChars(""));

      static private final String ROUTINE6 = decodeString(toXorChars(""));
      static private final String CONTEXT6 = decodeString(toXorChars(""));

      static private final String ROUTINE7 = decodeString(toXorChars(""));
      static private final String CONTEXT7 = decodeString(toXorChars(""));

      static private final String ROUTINE8 = decodeString(toXorChars(""));
      static private final String CONTEXT8 = decodeString(toXorChars(""));

      static private final String ROUTINE9 = decodeString(toXorChars(""));
      static private final String CONTEXT9 = decodeString(toXorChars(""));

      static private final String ROUTINE10 = decodeString(toXorChars(""));
      static private final String CONTEXT10 = decodeString(toXorChars(""));

      static private final String ROUTINE11 = decodeString(toXorChars(""));
      static private final String CONTEXT11 = decodeString(toXorChars(""));

      static private final String ROUTINE12 = decodeString(toXorChars(""));
      static private final String CONTEXT12 = decodeString(toXorChars(""));

      static private final String ROUTINE13 = decodeString(toXorChars(""));
      static private final String CONTEXT13 = decodeString(toXorChars(""));

      static private final String ROUTINE14 = decodeString(toXorChars(""));
      static private final String CONTEXT14 = decodeString(toXorChars(""));

      static private final String ROUTINE15 = decodeString(toXorChars(""));
      static private final String CONTEXT15 = decodeString(toXorChars(""));

      static private final String ROUTINE16 = decodeString(toXorChars(""));
      static private final String CONTEXT16 = decodeString(toXorChars(""));

      static private final String ROUTINE17 = decodeString(toXorChars(""));
      static private final String CONTEXT17 = decodeString(toXorChars(""));

      static private final String ROUTINE18 = decodeString(toXorChars(""));
      static private final String CONTEXT18 = decodeString(toXorChars(""));

      static private final String ROUTINE19 = decodeString(toXorChars(""));
      static private final String CONTEXT19 = decodeString(toXorChars(""));

      static private final String ROUTINE20 = decodeString(toXorChars(""));
      static private final String CONTEXT20 = decodeString(toXorChars(""));
   }

   /**
    * Calling any of these while loaded is false throws UnsatisfiedLinkError.
    */
   public native String GetDesktopWorkArea();

   public native String GetDefaultBrowser();

   public native String GetSpecialFolderPath( int value );

   public Win32Library()
   {
   }

   public java.awt.Rectangle getDesktopWorkArea() throws ExceptionRequestFailed 
   {
      java.awt.Rectangle rect = null;

      // Checked before the try, so this failure is logged once under its own label and not again
      // by the catch below.
      if( !loaded )
      {
         Trace.logError( strings.ROUTINE5, strings.CONTEXT5 );
         throw new ExceptionRequestFailed();
      }

      try
      {
         Trace.logInfo(strings.ROUTINE6, strings.CONTEXT6);
         String rectString = GetDesktopWorkArea();

         Trace.logInfo(strings.ROUTINE7, strings.CONTEXT7 + rectString);

         // Each step finds the next separator, takes the text before it as one coordinate and
         // keeps the rest after it, in the order left, top, right, bottom.
         int nSeparator = rectString.indexOf("");
         if(nSeparator == -1)
            throw new ExceptionRequestFailed();

         String leftStr = rectString.substring(0, nSeparator);
         rectString = rectString.substring(nSeparator + 1);

         Trace.logInfo(strings.ROUTINE8, strings.CONTEXT8 + leftStr);
         int left = Integer.parseInt(leftStr);
         nSeparator = rectString.indexOf("");
         if(nSeparator == -1)
            throw new ExceptionRequestFailed();

         String topStr = rectString.substring(0, nSeparator);
         rectString = rectString.substring(nSeparator + 1);

         Trace.logInfo(strings.ROUTINE9, strings.CONTEXT9 + topStr);
         int top = Integer.parseInt(topStr);
         nSeparator = rectString.indexOf("");
         if(nSeparator == -1)
            throw new ExceptionRequestFailed();

         String rightStr = rectString.substring(0, nSeparator);
         rectString = rectString.substring(nSeparator + 1);

         Trace.logInfo(strings.ROUTINE10, strings.CONTEXT10 + rightStr);
         int right = Integer.parseInt(rightStr);
         String bottomStr = rectString;
         Trace.logInfo(strings.ROUTINE11, strings.CONTEXT11 + bottomStr);
         int bottom = Integer.parseInt(bottomStr);
         // Rectangle wants width and height, so they come from the edges: left 0, top 0, right
         // 1920 and bottom 1040 give a 1920 by 1040 rectangle at the origin.
         rect = new java.awt.Rectangle(left, top, right - left, bottom - top);

         Trace.logInfo(strings.ROUTINE12, strings.CONTEXT12 + rect.toString());
      }
      catch(Exception e)
      {
         // A null result or a coordinate that will not parse ends up here; Errors such as
         // LinkageError are not caught.
         Trace.logError( strings.ROUTINE13, strings.CONTEXT13, e );
         throw new ExceptionRequestFailed();
      }

      return rect;
   }

   public String getSpecialFolderPath( int value ) throws ExceptionRequestFailed 
   {
      String pathString;
      try
      {
         // There is no loaded check here; a missing library surfaces as UnsatisfiedLinkError,
         // which is caught explicitly because it is not an Exception.
         Trace.logInfo(strings.ROUTINE14, strings.CONTEXT14);
         pathString = GetSpecialFolderPath( value );
         Trace.logInfo(strings.ROUTINE15, strings.CONTEXT15 + pathString);
      }
      catch( Exception | UnsatisfiedLinkError e )
      {
         Trace.logError( strings.ROUTINE16, strings.CONTEXT16, e );
         throw new ExceptionRequestFailed();
      }

      return pathString;
   }

   public String getDefaultBrowser() throws ExceptionRequestFailed
   {
      String browserString = null;

      // Same guard as getDesktopWorkArea, so a missing library fails without touching the native
      // method.
      if( !loaded )
      {
         Trace.logError( strings.ROUTINE17, strings.CONTEXT17 );
         throw new ExceptionRequestFailed();

      }
      try
      {
         Trace.logInfo(strings.ROUTINE18, strings.CONTEXT18);
         browserString = GetDefaultBrowser();
         Trace.logInfo(strings.ROUTINE19, strings.CONTEXT19 + browserString);
      }
      catch(Exception e)
      {
         Trace.logError( strings.ROUTINE20, strings.CONTEXT20, e );
         throw new ExceptionRequestFailed();
      }

      if( Trace.verbose )
        ++callCount;

      // A null from the native side is returned unchanged.
      return browserString;
   }

   /**
    * Lets callers test availability before using the wrappers that throw when the library did not
    * load.
    */
   public static boolean isWin32LibLoaded()
   {
      return loaded;
   }

/**
 * A one-character string has that character XORed with 0x47 before decoding; other lengths pass
 * through unchanged.
 */
private static char[] toXorChars( String s )
      {
        char[] c = s.toCharArray();
        int n = c.length;
        if( n == 1 )
           c[0] ^= 0x47;
        return c;
      }
/**
 * XORs each character in place with a key that cycles by index mod 5; for example, index 6 gives 6
 * % 5 = 1 and key 9. The result is interned.
 */
private static String decodeString( char[] c )
      {
        for( int i = 0, n = c.length; i < n; ++i )
        {
           int key;
           switch( i % 5 )
           {
              case 0:
                 key = 127;
                 break;
              case 1:
                 key = 9;
                 break;
              case 2:
                 key = 96;
                 break;
              case 3:
                 key = 47;
                 break;
              default:
                 key = 71;
                 break;
           }
           c[i] ^= key;
        }
        return new String(c).intern();
      }
}
