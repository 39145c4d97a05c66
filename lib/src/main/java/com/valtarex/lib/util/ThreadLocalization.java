package com.valtarex.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.TimeZone;

/**
 * <p>ThreadLocalization allows localization information to be associated with a <code>Thread</code>.</p>
 * <p>It allows a Locale, or a list of Locales to try, to be specified for all text requests made in a
 * <code>Thread</code>, and it allows the time zone to be set.</p>
 */
public class ThreadLocalization {

   /**
    * One instance per thread, created on first set; no instance means the thread uses the JVM
    * default Locale and TimeZone.
    */
   private static final ThreadLocal current = new ThreadLocal();

   private Locale[] locales = null;
   private TimeZone timeZone = null;

   /**
    * Keyed by class loader, then by bundle name. Lookups and inserts synchronize on the map they
    * touch.
    */
   private static Map bundleCache = new HashMap();
   private static final String bundleSuffix = decodeString(decodeChars(
      ""));

   /**
    * Configure the Locale for all Localized strings resolved in the current thread.
    * @param locale_ The Locale to set
    */
   public static void setLocale(Locale locale_)
   {
      // A null Locale clears the thread's setting rather than storing a one-element array holding
      // null.
      setLocales(locale_ == null ? null : new Locale[] { locale_ });
   }

   /**
    * Configure the list of Locales to use to search for localized strings.
    * @param locales_ the Locales to search in order.
    */
   public static void setLocales(Locale[] locales_)
   {
      // The instance is created lazily, so threads that never call a setter keep no entry.
      ThreadLocalization tl = (ThreadLocalization)current.get();
      if (tl == null)
      {
         tl = new ThreadLocalization();
         current.set(tl);
      }
      tl.applyLocales(locales_);
   }

   /**
    * Configure the TimeZone to use in the current Thread.
    * @param timeZone_ The TimeZone.
    */
   public static void setTimeZone(TimeZone timeZone_)
   {
      ThreadLocalization tl = (ThreadLocalization)current.get();
      if (tl == null)
      {
         tl = new ThreadLocalization();
         current.set(tl);
      }
      tl.applyTimeZone(timeZone_);
   }

   /**
    * Get the currently configured Locale for the current Thread, or the default Locale if none is configured.
    * @see #setLocale(Locale)
    * @return The Locale for the current Thread, or the default.
    */
   public static Locale getLocale()
   {
      ThreadLocalization tl = (ThreadLocalization)current.get();
      if (tl == null)
         return Locale.getDefault();
      else
         return tl.localesOrDefault()[0];
   }

   /**
    * Get the list of Locales configured for the current Thread, or a list containing the default Locale.
    * @see #setLocales(Locale[])
    * @return The list of Locales for the current Thread, or a list containing the default Locale.
    */
   public static Locale[] getLocales()
   {
      ThreadLocalization tl = (ThreadLocalization)current.get();
      if (tl == null)
         return new Locale[] { Locale.getDefault() };
      else
         return tl.localesOrDefault();
   }

   /**
    * Get the TimeZone configured for the current Thread, or the default time zone.
    * @see #setTimeZone(TimeZone)
    * @return The TimeZone configured, or the default.
    */
   public static TimeZone getTimeZone()
   {
      ThreadLocalization tl = (ThreadLocalization)current.get();
      if (tl == null)
         return TimeZone.getDefault();
      else
         return tl.timeZoneOrDefault();
   }


   /**
    * Get a ResourceBundle for the current Thread, searching the Locales configured for it.
    * @param file_ the base name of the bundle
    * @return the bundle
    */
   public static ResourceBundle getBundle(String file_)
   {
      return getBundle(file_, Thread.currentThread().getContextClassLoader());
   }

   /**
    * The Locale list is read once, when the bundle is created, so later setLocales calls do not
    * change a bundle already returned.
    */
   public static ResourceBundle getBundle(String file_, ClassLoader loader)
   {
      return new LocaleFallbackBundle(file_, getLocales(), loader);
   }

   // private constructor, can only access the data by setting locales or the TimeZone
   private ThreadLocalization()
   {
   }

   // Return the TimeZone or the default
   private TimeZone timeZoneOrDefault()
   {
      if (timeZone != null)
         return timeZone;
      else
         return TimeZone.getDefault();
   }

   // return the list of Locales or the default
   private Locale[] localesOrDefault()
   {
      if (locales != null)
         return locales;
      else
         return new Locale[] { Locale.getDefault() };
   }

   // Configure the time zone if appropriate
   private void applyTimeZone(TimeZone tz_)
   {
      // A zone equal to the default is stored as null, so the thread follows later changes to the
      // default. Once both fields are null the entry is dropped and the getters take the
      // no-instance path.
      if (tz_ == null || tz_.equals(TimeZone.getDefault()))
      {
         timeZone = null;
         if (locales == null)
            current.set(null);
      }
      else
         timeZone = tz_;
   }

   // Configure the locale list if appropriate
   private void applyLocales(Locale[] locales_)
   {
      // No Locales, or just the default one, counts as unset, with the same entry removal as
      // applyTimeZone. Any other array is kept by reference, not copied.
      if (locales_ == null || locales_.length == 0 || (locales_.length == 1 && locales_[0].equals(Locale.getDefault())))
      {
         locales = null;
         if (timeZone == null)
            current.set(null);
      }
      else
         locales = locales_;
   }

   // Load a bundle, cached per class loader.
   private static ResourceBundle loadBundle(String name, ClassLoader classLoader_)
   {
      Map loaderMap = null;
      // The outer lock covers only the per-loader map lookup. The bundle is loaded outside both
      // locks, so concurrent callers for one name may each load it, and the later put replaces the
      // earlier.
      synchronized (bundleCache)
      {
         loaderMap = (Map)bundleCache.get(classLoader_);
         if (loaderMap == null)
         {
            loaderMap = new HashMap();
            bundleCache.put(classLoader_, loaderMap);
         }
      }
      synchronized (loaderMap)
      {
         // Uses containsKey, so a null stored under a name is returned as a hit and not loaded
         // again.
         if (loaderMap.containsKey(name))
            return (ResourceBundle)loaderMap.get(name);
      }

      ResourceBundle rb = null;

      // try a java class
      if (rb == null)
      {
         // A class bundle wins over a properties file. The name is loaded as a class and built
         // with its no-arg constructor, and any failure falls through to the file search.
         try
         {
            Class cls = classLoader_.loadClass(name);
            rb = (ResourceBundle)cls.newInstance();
         }
         catch (Exception e_)
         {
            // not a class bundle; try a properties file below
         }
      }

      // try a properties file
      if (rb == null)
      {
         InputStream is = null;
         // Package dots become path separators, e.g. "a.b.Msgs" becomes "a/b/Msgs" followed by
         // bundleSuffix.
         name = name.replace('.', '/') + bundleSuffix;
         try
         {
            is = classLoader_.getResourceAsStream(name);
            if (is == null)
               is = classLoader_.getResourceAsStream("" + name);
            if (is != null)
            {
               rb = new PropertyResourceBundle(is);
            }
         }
         catch (IOException ioe_)
         {
         }
         finally
         {
            try
            {
               // Close the stream before we leave.
               is.close();
            }
            catch (Exception ex_)
            {
            }
         }
      }
      synchronized (loaderMap)
      {
         loaderMap.put(name, rb);
      }
      return rb;
   }


   static ResourceBundle bundleFor(String file_, ClassLoader loader)
   {
      return loadBundle(file_, loader);
   }


   /**
    * Only a one-character input is altered here; every other input passes through unchanged.
    */
   private static char[] decodeChars(String s)
   {
      char[] chars = s.toCharArray();
      if (chars.length == 1)
         chars[0] ^= 89;
      return chars;
   }

   /**
    * Each char is XORed with a five-entry key chosen by i % 5, e.g. index 7 uses the third key.
    * The result is interned.
    */
   private static String decodeString(char[] chars)
   {
      for (int i = 0, l = chars.length; i < l; i++) {
         chars[i] ^= (new char[] {11, 32, 50, 120, 89 })[(i % 5)];
      }
      return new String(chars).intern();
   }
}
