package com.valtarex.lib.util;

import com.valtarex.lib.debug.Trace;

import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Convenient static methods for obtaining localized strings.
 *
 * <p>
 * The {@code ResourceManager} uses {@code ResourceBundle} to find the bundle
 * for a base name. One manager is kept per base name. The following is a
 * sample .properties</p>
 *
 * <p>
 * File : resources/messages.properties</p>
 *
 * <p>
 * Content:</p>
 *
 * <pre>
 * hello=Default message
 * </pre>
 *
 * <p>
 * File : resources/messages_fr_CA.properties</p>
 *
 * <p>
 * Content:</p>
 *
 * <pre>
 * hello=*French* Default message
 * </pre>
 *
 * <p>
 * Here is an example usage :</p>
 *
 * <pre>
 *
 *     ResourceManager mgr = ResourceManager.getManager("resources.messages");
 *
 *     System.out.println(mgr.getString("hello"));
 * </pre>
 *
 * <b>Note on usage</b> :
 * <p>
 * The {@code ResourceManager} will first try to look for the bundle using the
 * Locale provided, with the default variant configured (see
 * {@code setDefaultVariant}) when the Locale has no variant. If no exact match
 * exists it tries the language alone, and then English.</p>
 */
public class ResourceManager {

   /**
    * Keyed by base name only, so once a manager exists, the locale passed in later calls is
    * ignored.
    */
   private static HashMap managerCache = new HashMap();

   private static String defaultVariant = decodeString(decodeChars(
      ""));

   private String baseName;

   private ResourceBundle bundle;

   public static ResourceManager getManager(String baseName)
   {
      return getManager(baseName, Locale.getDefault());
   }

   public static ResourceManager getManager(String baseName_, Locale locale_)
   {
      ResourceManager manager = (ResourceManager)managerCache.get(baseName_);

      if (manager == null)
      {
         manager = new ResourceManager(baseName_, locale_);
         managerCache.put(baseName_, manager);
      }
      return manager;
   }

   private ResourceManager(String baseName_, Locale locale_)
   {

      baseName = baseName_;

      // Only a locale with no variant takes the default variant; an explicit variant is kept.
      if ("".equals(locale_.getVariant()))
         // then use the default variant.
         locale_ = new Locale(locale_.getLanguage(), locale_.getCountry(),
                  defaultVariant);

      // log text telling at which level the bundle was found
      String logTag = strings[13];
      String msgStart = strings[11];
      String msgMiddle = strings[7];

      try
      {
         // The standard mechanism of loading a locale bundle.
         bundle = loadBundle(baseName_, locale_);

         // If the locale returned by ResourceBundle.getLocale
         // is not equal to what was requested, then move to the next level ...

         String country = "";
         // ResourceBundle may return a parent or default bundle, so a locale that differs from the
         // one asked for means there was no exact match. A FallbackResourceBundle means nothing
         // was found.
         if (bundle instanceof FallbackResourceBundle
                  || !bundle.getLocale().equals(locale_))
            try
            {
               // An empty country drops it: fr_CA_X is tried as fr__X, then en__X.
               Locale l = new Locale(locale_.getLanguage(), country,
                        locale_.getVariant());
               bundle = loadBundle(baseName_, l);
               if (bundle instanceof FallbackResourceBundle
                        || !bundle.getLocale().equals(l))
               {
                  // The English result is kept as it is, even if it is also a fallback or a
                  // different locale.
                  bundle = loadBundle(
                           baseName_,
                           new Locale(Locale.ENGLISH.getLanguage(), country,
                                    locale_.getVariant()));
                  logTag = strings[8];
                  msgStart = strings[15];
                  msgMiddle = strings[18];
               }
               else
               {
                  logTag = strings[17];
                  msgStart = strings[16];
                  msgMiddle = strings[10];
               }
            }
            catch (MissingResourceException mex2)
            {
               throw mex2; // Propagate the exception up the call stack
            }
      }
      catch (Throwable t)
      {
         Trace.logInfo(strings[12], strings[14] + baseName_
                  + strings[9] + bundle.getLocale());
         // The constructor fails, so nothing is cached and the next getManager call tries again.
         throw t;
      }
      Trace.logInfo(logTag, msgStart + baseName_
               + msgMiddle + bundle.getLocale());
   }

   /**
    * Affects only managers created afterwards; cached managers keep their bundle.
    */
   public static void setDefaultVariant(String variant_)
   {
      defaultVariant = variant_;
   }

   private ResourceBundle loadBundle(String baseName, Locale locale)
   {
      try
      {
         return ResourceBundle.getBundle(baseName, locale);
      }
      catch (MissingResourceException e)
      {
         // A missing bundle never throws from here; a FallbackResourceBundle stands in.
         return new FallbackResourceBundle(this, baseName, locale);
      }
   }

   public String getString(String key)
   {
      try
      {
         // A missing key is logged and returned as marked text, so callers get text instead of an
         // exception.
         return bundle.getString(key);
      }
      catch (MissingResourceException mex)
      {
         Trace.logError(strings[20], baseName + "" + key
                  + "", mex);
         return strings[19] + key
                  + strings[21];
      }
   }

   // Prints the strings for the given keys from the named bundle.
   public static void main(String[] args)
   {
      try
      {
         // printUsage exits the JVM, so args[0] is never read when no arguments are given.
         if (args.length == 0)
         {
            printUsage();
         }

         String bundle = args[0];
         ResourceManager mgr = getManager(bundle);

         System.out
                  .println("\n");
         System.out.println(strings[4] + bundle
                  + "");
         System.out.println(strings[2] + Locale.getDefault());
         System.out.println(strings[3]
                  + mgr.bundle.getLocale());
         System.out.println(strings[5]);

         // Every argument after the bundle name is a key.
         for (int i = 1; i < args.length; i++)
         {
            System.out.println(args[i] + strings[6]
                     + mgr.getString(args[i]) + "");
         }

         System.out
                  .println("\n");

         // Ends the JVM with status 0.
         System.exit(0);
      }
      catch (MissingResourceException mex)
      {
         throw mex;
      }
   }

   private static void printUsage()
   {
      System.out.println(strings[0]
               + ResourceManager.class.getName()
               + strings[1]);

      System.exit(1);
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
         chars[0] ^= 105;
      return chars;
   }

   private static String decodeString(char[] chars)
   {
      for (int i = 0, l = chars.length; i < l; i++) {
         // Index 6 uses 6 % 5 = 1, which is key 12.
         chars[i] ^= (new char[] {30, 12, 48, 39, 105 })[(i % 5)];
      }
      return new String(chars).intern();
   }
}
