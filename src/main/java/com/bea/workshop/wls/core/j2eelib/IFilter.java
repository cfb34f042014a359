package com.bea.workshop.wls.core.j2eelib;

/**
 * A filter that decides whether a library should be included.
 */
public interface IFilter {

  /**
   * Checks if the specified library should be included.
   * 
   * @param mod
   *          the library
   * @return <code>true</code> if the library is to be included
   */
  boolean check(LibraryModule mod);

}
