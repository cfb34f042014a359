// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.util;

/** A mutable holder; null until set. */
public final class SingleValueReference<T> {

  private T value;

  public void set(final T value) {
    this.value = value;
  }

  public T get() {
    return this.value;
  }
}
