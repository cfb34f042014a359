package com.bea.workshop.wls.core.j2eelib;

import com.bea.workshop.wls.core.j2eelib.internal.ExpandedJ2EELibrariesInstalledFilesFrameworkImpl;

import java.util.List;

/**
 * Retrieves the installed files associated with a library provider.
 */
public class ExpandedJ2EELibrariesInstalledFilesFramework {

  private static ExpandedJ2EELibrariesInstalledFilesFrameworkImpl impl = null;

  /**
   * Gets the current set of installed files for the given provider
   */
  public static List<String> getInstalledFiles( final String providerId ){
    // The implementation is created on the first call and shared by all later calls.
    initialize();
    return impl.getInstalledFiles( providerId );
  }

  /**
   * Synchronized so that concurrent first calls create only one implementation.
   */
  private static synchronized void initialize() {
    if (impl == null) {
      impl = new ExpandedJ2EELibrariesInstalledFilesFrameworkImpl();
    }
  }
}
