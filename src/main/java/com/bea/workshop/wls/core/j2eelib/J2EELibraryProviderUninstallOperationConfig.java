package com.bea.workshop.wls.core.j2eelib;

import com.bea.workshop.common.wtp.java.core.libprov.AbstractOperationConfig;
import com.bea.workshop.wls.core.internal.WlsCorePlugin;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * The uninstallation operation configuration for the J2EE library provider.
 * <p>
 * Parameters:
 * </p>
 * <ul>
 *   <li>library.name: The name of the J2EE library module (optional, no default).</li>
 * </ul>
 *
 */
@SuppressWarnings("unchecked")
public class J2EELibraryProviderUninstallOperationConfig extends AbstractOperationConfig {
  /**
   * The class name prefixes the property name, so it ends in
   * "J2EELibraryProviderUninstallOperationConfig.LIBRARY_NAME". That keeps it distinct from the
   * install config's LIBRARY_NAME property.
   */
  private static final String CLASS_NAME = J2EELibraryProviderUninstallOperationConfig.class.getName();

  public static final String PROP_LIBRARY_NAME = CLASS_NAME + ".LIBRARY_NAME"; //$NON-NLS-1$

  private static final String PARAM_LIBRARY_NAME = "library.name"; //$NON-NLS-1$


  private String libraryName; // nullable

  public J2EELibraryProviderUninstallOperationConfig() {
    this.libraryName = null;
  }

  /**
   * Returns the name of the library module.
   * 
   * @return the name of the library, possibly <code>null</code>
   */
  public final synchronized String getLibraryName() {
    return this.libraryName;
  }

  /**
   * Sets the name of the library.
   * 
   * @param libraryName
   *          the name of the library, or <code>null</code>
   */
  protected final synchronized void setLibraryName(final String libraryName) {
    final String oldLibraryName = this.libraryName;
    this.libraryName = libraryName;
    notifyListeners(PROP_LIBRARY_NAME, oldLibraryName, this.libraryName);
  }

  /**
   * @see AbstractOperationConfig#setParams(Map)
   */
  public synchronized void setParams(final Map<String,String> params) {
    // Direct write: unlike setLibraryName, no notification is sent.
    this.libraryName = params.get(PARAM_LIBRARY_NAME);
  }

  /**
   * @see AbstractOperationConfig#getProperty(String)
   */
  public Object getProperty(final String property) {
    // Only the library name is exposed; other names return null.
    if (property.equals(PROP_LIBRARY_NAME)) {
      return getLibraryName();
    }
    else {
      return null;
    }
  }

  /**
   * @see AbstractOperationConfig#setProperty(String, Object)
   */
  public void setProperty(final String property, final Object value) {
    // The library name cannot be set from outside; other property names are silently ignored.
    if (property.equals(PROP_LIBRARY_NAME)) {
      String msg = createPropertyIsReadOnlyMessage(property);
      throw new UnsupportedOperationException(msg);
    }
  }

  /**
   * @see AbstractOperationConfig#validate()
   */
  public synchronized IStatus validate() {
    IStatus st = Status.OK_STATUS;

    // Only presence is checked; unlike the install config, the name is not resolved against the
    // registry.
    if (this.libraryName == null) {
      st = WlsCorePlugin.createErrorStatus(Resources.libraryNameNeedsToBeSet);
    }

    return st;
  }

  /*
   * Resources
   */

  private static final class Resources extends NLS {

    static {
      initializeMessages(J2EELibraryProviderUninstallOperationConfig.class.getName(), Resources.class);
    }

    public static String libraryNameNeedsToBeSet;

  }

}
