package com.bea.workshop.wls.core.j2eelib;

import org.eclipse.wst.server.core.IRuntime;

/**
 * A filter that decides whether a library should be automatically added to the registry for a runtime.
 */
public interface IAutoRegistrationFilter {

  /**
   * Checks if the specified library should be automatically added to the registry.
   * 
   * @param rt
   *          the runtime
   * @param mod
   *          the library
   * @return <code>true</code> if the library is to be included (i.e. it should be automatically added to the
   *         registry)
   */
  boolean check(IRuntime rt, LibraryModule mod);

}
