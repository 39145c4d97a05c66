package com.valtarex.lib.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The bundle a <code>ResourceManager</code> uses for a base name that has no
 * bundle: it stands for the requested locale and holds no keys, so every
 * <code>getString</code> falls back to the manager's placeholder.
 */
class FallbackResourceBundle extends ResourceBundle
{
   private final Locale locale;

   FallbackResourceBundle(ResourceManager manager, String baseName, Locale locale_)
   {
      locale = locale_;
   }

   @Override
   public Locale getLocale()
   {
      return locale;
   }

   @Override
   protected Object handleGetObject(String key)
   {
      // Returning null makes getObject fall back to a parent bundle, or else throw
      // MissingResourceException.
      return null;
   }

   @Override
   public Enumeration getKeys()
   {
      // No keys, consistent with handleGetObject.
      return Collections.enumeration(Collections.EMPTY_LIST);
   }
}
