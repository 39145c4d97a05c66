/*
 * Gathers the keys of every bundle in the chain up front and then enumerates them.
 */
package com.valtarex.lib.util;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Enumerates the keys of all bundles of a <code>LocaleFallbackBundle</code>
 * chain, each key once.
 */
class BundleKeyEnumeration implements Enumeration
{
   private final Iterator keys;

   BundleKeyEnumeration(LocaleFallbackBundle bundle)
   {
      // A LinkedHashSet drops keys already seen in an earlier bundle and keeps first-seen order:
      // bundles with keys a, b and then b, c enumerate a, b, c.
      Set set = new LinkedHashSet();
      int count = LocaleFallbackBundle.getBundleCount(bundle);
      for (int x = 0; x < count; x++)
      {
         ResourceBundle rb = LocaleFallbackBundle.loadBundleAt(bundle, x);
         // A bundle position that loads nothing is skipped.
         if (rb != null)
         {
            for (Enumeration e = rb.getKeys(); e.hasMoreElements();)
               set.add(e.nextElement());
         }
      }
      // Keys are collected once here, so later changes to the chain are not seen.
      keys = set.iterator();
   }

   public boolean hasMoreElements()
   {
      return keys.hasNext();
   }

   public Object nextElement()
   {
      return keys.next();
   }
}
