/*
 * Checked exception whose message shows the reference in the form LibraryModuleRef.toString
 * builds, such as "mylib 1.0/1.0.1 (or newer)".
 */
package com.bea.workshop.wls.core.j2eelib;

/**
 * Several registered library modules satisfy a reference and none of them is the newest.
 */
public final class AmbiguousReferenceException extends Exception
{
  private static final long serialVersionUID = 1L;

  public AmbiguousReferenceException(LibraryModuleRef ref)
  {
    super("More than one registered library satisfies " + ref);
  }
}
