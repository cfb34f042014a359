// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class CollectionsUtil {

  private CollectionsUtil() {
  }

  /** Returns a new mutable set of the items. */
  public static <T> Set<T> set(final T... items) {
    return new HashSet<T>(Arrays.asList(items));
  }
}
