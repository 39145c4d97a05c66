package com.valtarex.protocols.http;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpHelper {

   public static int abortFlag;
   private static final String[] encodedStrings = new String[] {
         decodeString(toCharBuffer("")),
         decodeString(toCharBuffer("")),
         decodeString(toCharBuffer("")),
         decodeString(toCharBuffer("")),
         decodeString(toCharBuffer("")),
         decodeString(toCharBuffer("")) };

   private HttpHelper() {
   }

   /**
    * Prepends a fixed prefix to the given address and tries to open and close a connection to the
    * resulting URL. Only an http connection counts as a successful ping.
    * 
    * @param address host name or IP address, for example "server.example"
    * @return true if an http connection to that address was made
    */
   public static boolean httpPing(String address) {

      String fullAddress = encodedStrings[0] + address;

      try {
         URL url = new URL(fullAddress);
         URLConnection connection = url.openConnection();

         if (connection instanceof HttpURLConnection) {
            HttpURLConnection httpConnection = (HttpURLConnection) connection;
            httpConnection.connect();
            httpConnection.disconnect();
            if (abortFlag == 0) {
               return true;
            }
         }

         if (Trace.isTraceEnabled()) {
            Trace.logError(encodedStrings[1], encodedStrings[5] + fullAddress);
         }
      }
      catch (IOException ioe) {
         if (Trace.isTraceEnabled()) {
            Trace.logInfo(encodedStrings[4], encodedStrings[2] + fullAddress + encodedStrings[3] + ioe.toString());
         }
      }

      return false;
   }

   private static char[] toCharBuffer(String s) {
      char[] chars = s.toCharArray();
      if (chars.length == 1) {
         // single-character strings carry an extra mask
         chars[0] = (char) (chars[0] ^ 0x57);
      }
      return chars;
   }

   private static String decodeString(char[] encodedChars) {
      int last = encodedChars.length;
      int keyIndex = -1;
      char[] masked = encodedChars;

      for (int i = 0; i < last; i++) {
         keyIndex++;
         int key = 0;
         switch (keyIndex % 5) {
            case 0:
               key = 70;
            break;
            case 1:
               key = 121;
            break;
            case 2:
               key = 110;
            break;
            case 3:
               key = 101;
            break;
            default:
               key = 87;
            break;
         }
         masked[i] = (char) (masked[i] ^ key);
      }

      return new String(masked).intern();
   }

}
