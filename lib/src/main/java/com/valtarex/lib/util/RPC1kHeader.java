/*
 * Parses a header from a text stream into fields, keeping fixed defaults for anything not found.
 * The constructor scans for a line starting with a marker text, skips the line after it, and hands
 * the next line to parseRecord. parseRecord joins following lines up to 300 characters and cuts
 * out the version, a null-terminated product code and the signature after it. readField leaves
 * position past each field, so the product code must be read before the signature.
 */
package com.valtarex.lib.util;

import com.valtarex.lib.debug.Trace;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RPC1kHeader
{

   public static final String RPC1K_FAMILY_CODE = decodeString(decodeChars(
            ""));

   private String version;
   private String country;
   private String language;
   private Date createDateTime;
   private int productFamilyCode;
   private int productOEMCode;
   private int flashFileType;
   private int position;
   private String productCode;
   private String signature;
   private boolean signatureValid;
   private String signatureMsg;

   public RPC1kHeader(InputStream stream_)
   {
      version = strings[8];
      country = strings[10];
      language = strings[13];
      // parseRecord never sets country, language, createDateTime or the numeric codes, so these
      // defaults are what the getters return.
      createDateTime = new Date();
      productFamilyCode = Integer.parseInt(strings[6]);
      productOEMCode = 0;
      flashFileType = 3;
      position = 0;
      productCode = "";
      signature = "";
      signatureValid = false;
      signatureMsg = "";

      BufferedReader reader = null;
      String strLine = null;
      // recordFinished is set on the marker line and inRecord on the next line, and the line after
      // that goes to parseRecord; for lines M, X, R1, R2 parsing starts at R1.
      boolean inRecord = false;
      boolean recordFinished = false;
      // tag logged when closing fails; it depends on how reading ended
      String closeErrorTag = strings[12];

      try
      {
         reader = new BufferedReader(new InputStreamReader(stream_));

         while ((strLine = reader.readLine()) != null)
         {
            try
            {
               if (inRecord)
               {
                  parseRecord(strLine, reader);
                  break;
               }
               else if (recordFinished)
               {
                  inRecord = true;
               }
               if (strLine.startsWith(strings[14]))
               {
                  recordFinished = true;
               }
            }
            catch (Exception ex)
            {
               throw ex;
            }
         }
         // This is reached only when the loop ends without an exception, so a close error after a
         // normal read gets its own tag; a runtime exception from parseRecord leaves the initial
         // tag.
         closeErrorTag = strings[11];
      }
      catch (FileNotFoundException e)
      {
         // FileNotFoundException is a subclass of IOException, so its catch must come before the
         // IOException catch.
         Trace.logError(strings[15], e.getMessage());
         closeErrorTag = strings[5];
      }
      catch (IOException e)
      {
         Trace.logError(strings[7], e.getMessage());
         closeErrorTag = strings[9];
      }
      finally
      {
         if (reader != null)
         {
            try
            {
               reader.close();
            }
            catch (IOException ex1)
            {
               Trace.logError(closeErrorTag, ex1.getMessage());
            }
         }
      }
   }

   private void parseRecord(String strLine_, BufferedReader reader_)
   {
      // readLine drops line terminators, so the joined record has no line breaks; joining stops at
      // 300 or more characters or at the end of the stream.
      String recordText = strLine_;

      try
      {
         String line = null;

         while ((recordText.length() < 300) && ((line = reader_.readLine()) != null))
         {
            recordText = recordText.concat(line);
         }
      }
      catch (Exception ex)
      {
         // A read failure is only logged; fields are still cut from whatever text was joined.
         Logger.getLogger(RPC1kHeader.class.getName()).log(Level.SEVERE, null, ex);
      }
      try
      {
         // This takes characters 21 to 27; a record shorter than 28 characters gives a null
         // version.
         version = this.slice(recordText, 0x15, 0x1c);
         productCode = readField(recordText, 0x29);
         signature = readField(recordText, position);
         signatureValid = (strings[3].equals(signature));
         if (!signatureValid)
         {
            signatureMsg = strings[4];
         }
      }
      catch (Exception e)
      {
         throw e;
      }
   }

   /**
    * Returns null instead of throwing when the input is null, the range is empty or reversed, or
    * the input is shorter than end.
    */
   private String slice(String in, int start, int end)
   {
      String out = null;

      if ((in != null) && (end > start) && (in.length() >= end))
      {
         out = in.substring(start, end);
      }
      return out;
   }

   // Reads up to the null bytes ending a field; position is left on the
   // first character after them.
   private String readField(String strString_, int startPosition_)
   {
      String retVal = "";
      int count = 0;
      int nullCount = 0;
      boolean isNull = false;

      try
      {
         for (int i = startPosition_; i < strString_.length(); i++)
         {
            // The byte cast keeps only the low 8 bits, so any char whose low byte is zero counts
            // as a null.
            byte ch = (byte)strString_.charAt(i);
            count++;
            if (ch == 0)
            {
               isNull = true;
               nullCount++;
            }
            else if (isNull)
            {
               break;
            }
         }
         // For example, starting at 41 with A, B, 0, 0, C: count reaches 5 at C (it is counted
         // before the break) and nullCount reaches 2, so the field is slice(41, 43) = AB and
         // position becomes 45, the C.
         retVal = slice(strString_, startPosition_, startPosition_ + count - nullCount
                  - 1);
         position = startPosition_ + count - 1;
      }
      catch (Exception e)
      {
         // On any exception, such as a null string, the error is logged, an empty string is
         // returned and position is left unchanged.
         Trace.logError(strings[2], strings[0]);
         Trace.logError(strings[1], e.getMessage());
      }
      return retVal;
   }

   public String getVersion()
   {
      return version;
   }

   public String getCountry()
   {
      return country;
   }

   public String getLanguage()
   {
      return language;
   }

   public Date getCreateDateTime()
   {
      return createDateTime;
   }

   public int getProductFamilyCode()
   {
      return productFamilyCode;
   }

   public int getProductOEMCode()
   {
      return productOEMCode;
   }

   public int getFlashFileType()
   {
      return flashFileType;
   }

   public boolean isSignatureOK()
   {
      return signatureValid;
   }

   public String getSignatureMsg()
   {
      return signatureMsg;
   }

   private static final String[] strings = {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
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
         chars[0] ^= 103;
      return chars;
   }

   /**
    * Changes the given array in place and interns the result, so equal texts share one String
    * instance.
    */
   private static String decodeString(char[] chars)
   {
      for (int i = 0, l = chars.length; i < l; i++) {
         chars[i] ^= (new char[] {120, 94, 66, 12, 103 })[(i % 5)];
      }
      return new String(chars).intern();
   }
}
