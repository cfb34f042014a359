package com.bea.workshop.wls.core.j2eelib;

import com.bea.workshop.common.wtp.java.core.libprov.ILibrariesProvider;
import com.bea.workshop.common.wtp.java.core.libprov.LibrariesProviderFramework;

/**
 * The J2EE library provider.
 */
public final class J2EELibraryProvider {

  /**
   * The library provider ID.
   */
  public static final String ID = "j2ee-library-provider"; //$NON-NLS-1$

  /**
   * The only instance of <code>ILibrariesProvider</code> for the <code>j2ee-library-provider</code> library provider.
   */
  public static final ILibrariesProvider INSTANCE;

  /*
   * Static initializer
   */

  static {
    // Looked up once, when the class is first loaded; every later use of INSTANCE sees that same
    // provider object.
    INSTANCE = LibrariesProviderFramework.getProvider(ID);
  }

}
