// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Messages from the resource bundle named after a class. */
public final class ResourceLoader {

  private final Class<?> owner;

  public ResourceLoader(final Class<?> owner) {
    this.owner = owner;
  }

  /** The message for the key formatted with the arguments; the key itself when it is missing. */
  public String resource(final String key, final Object[] args) {
    String pattern;
    try {
      pattern = ResourceBundle.getBundle(this.owner.getName(), java.util.Locale.getDefault(), 
        this.owner.getClassLoader()).getString(key);
    }
    catch (MissingResourceException e) {
      pattern = key;
    }
    return args == null || args.length == 0 ? pattern : MessageFormat.format(pattern, args);
  }
}
