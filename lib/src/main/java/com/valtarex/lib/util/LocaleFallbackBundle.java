/*
 * Looks up resources by walking an ordered chain of bundle names built from a list of locales,
 * most specific first, and returns the value from the first bundle that holds the key. The
 * constructor only builds the names. Each bundle is loaded through ThreadLocalization on first use
 * and cached in a slot indexed like its name. Key enumeration is handed to BundleKeyEnumeration,
 * and two static package-level methods expose the chain length and the lazy loader.
 */
package com.valtarex.lib.util;

import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

class LocaleFallbackBundle extends ResourceBundle
{
  private final String[] bundleNames;
  private final int bundleCount;
  private final ResourceBundle[] bundleCache;
  private final String baseName;
  private final ClassLoader loader;
  
  public LocaleFallbackBundle(String baseName, Locale[] locales, ClassLoader loader)
  {
    this.baseName = baseName;
    this.loader = loader;

    // Room for up to three names per locale (variant, country, language) plus one base name; slots
    // past bundleCount stay null.
    bundleCache = new ResourceBundle[locales.length*3 + 1];
    bundleNames = new String[locales.length*3 + 1];
    boolean addedBaseName = false;
    int bundleIndex = 0;
    // A locale with language, country and variant adds three names, most specific first; the bare
    // base name follows the locale whose language equals BASE_LANGUAGE, otherwise it goes last.
    for (int x = 0; x < locales.length; x++){
      if (locales[x].getVariant() != null && locales[x].getVariant().length() > 0)
        bundleNames[bundleIndex++] = baseName + "" + locales[x].getLanguage() + "" + locales[x].getCountry() + "" + locales[x].getVariant();
          
      if (locales[x].getCountry() != null && locales[x].getCountry().length() > 0)
        bundleNames[bundleIndex++] = baseName + "" + locales[x].getLanguage() + "" + locales[x].getCountry();
      
      bundleNames[bundleIndex++] = baseName + "" + locales[x].getLanguage();
      if (locales[x].getLanguage().equals(msg.BASE_LANGUAGE)){
        addedBaseName = true;
        bundleNames[bundleIndex++] = baseName;
      }
    }
    if (!addedBaseName)
      bundleNames[bundleIndex++] = baseName;
    
    // Only the first bundleCount slots are ever searched or loaded.
    bundleCount = bundleIndex;
  }
  
  @Override
  public Enumeration getKeys() 
  {
    return new BundleKeyEnumeration(this);
  }
  
  @Override
  protected Object handleGetObject(String key)
  {
    // The first bundle holding the key wins, so earlier locales and more specific names override
    // later ones; a slot whose bundle came back null is skipped.
    for (int x = 0; x < bundleCount; x++){
      ResourceBundle bundle = loadBundle(x);
      if (bundle != null){
        try{
          return bundle.getObject(key);
        }
        catch (MissingResourceException mre){
          // just keep going
        }
      }
    }
    throw new MissingResourceException(msg.MISSING_RESOURCE_MESSAGE, baseName, key);
  }
  
  private ResourceBundle loadBundle(int index)
  {
    ResourceBundle bundle = bundleCache[index];
    if (bundle == null){
      String bundleName = bundleNames[index];
      if (bundleName == null)
        return null;
      bundle = ThreadLocalization.bundleFor(bundleName, loader);
      // Clearing the name marks the slot as tried, so a null result is not looked up again: later
      // calls see a null cache entry and a null name and return null.
      bundleNames[index] = null;
      bundleCache[index] = bundle;
    }
    return bundle;
  }
  
  /**
   * Gives other classes in the package the chain length and the lazy loader, so they can visit
   * every bundle in order.
   */
  static int getBundleCount(LocaleFallbackBundle localeFallbackBundle)
  {
    return localeFallbackBundle.bundleCount;
  }
  
  static ResourceBundle loadBundleAt(LocaleFallbackBundle localeFallbackBundle, int index)
  {
    return localeFallbackBundle.loadBundle(index);
  }
  /**
   * Built once, when this nested class is first used, by passing each literal through toXorChars
   * and then decodeString.
   */
  private static class msg 
  {
    private static final String MISSING_RESOURCE_MESSAGE = decodeString(toXorChars(""));
    private static final String BASE_LANGUAGE = decodeString(toXorChars(""));
  }

/**
 * A one-character string has that character XORed with 2 before decoding; other lengths come back
 * unchanged as a new array.
 */
private static char[] toXorChars( String s )
      {
        char[] c = s.toCharArray();
        int n = c.length;
        if( n == 1 )
           c[0] ^= 2;
        return c;
      }
/**
 * XORs each character in place with a key that cycles by index mod 5; for example, index 7 gives 7
 * % 5 = 2 and key 71. The result is interned.
 */
private static String decodeString( char[] c )
      {
        for( int i = 0, n = c.length; i < n; ++i )
        {
           int key;
           switch( i % 5 )
           {
              case 0:
                 key = 112;
                 break;
              case 1:
                 key = 125;
                 break;
              case 2:
                 key = 71;
                 break;
              case 3:
                 key = 49;
                 break;
              default:
                 key = 2;
                 break;
           }
           c[i] ^= key;
        }
        return new String(c).intern();
      }
}
