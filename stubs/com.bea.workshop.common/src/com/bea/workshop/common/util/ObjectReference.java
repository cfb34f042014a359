// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.util;

/** A mutable holder, used as an out-parameter. */
public final class ObjectReference<T> {

  private T target;

  public ObjectReference() {
  }

  public ObjectReference(final T target) {
    this.target = target;
  }

  public T getTarget() {
    return this.target;
  }

  public void setTarget(final T target) {
    this.target = target;
  }
}
