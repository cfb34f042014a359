/*
 * Thrown by LibraryModuleRegistry.resolve when no registered module satisfies the reference.
 */
package com.bea.workshop.wls.core.j2eelib;

/**
 * No registered library module satisfies a reference.
 */
public final class UnresolvableReferenceException extends Exception
{
  private static final long serialVersionUID = 1L;

  public UnresolvableReferenceException(LibraryModuleRef ref)
  {
    // The message uses the reference's toString.
    super("No registered library satisfies " + ref);
  }
}
