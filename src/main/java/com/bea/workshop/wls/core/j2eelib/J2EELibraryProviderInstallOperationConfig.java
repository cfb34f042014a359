package com.bea.workshop.wls.core.j2eelib;

import com.bea.workshop.common.wtp.java.core.libprov.AbstractOperationConfig;
import com.bea.workshop.wls.core.internal.WlsCorePlugin;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * The installation operation configuration for the J2EE library provider.
 * <p>
 * Parameters:
 * </p>
 * <ul>
 *   <li>library.name: The name of the J2EE library module (optional, no default);</li>
 *   <li>library.spec.version: The specification version of the J2EE library module (represented as a format string)
 * (optional, no default);</li>
 *   <li>library.impl.version: The implementation version of the J2EE library module (represented as a format string)
 * (optional, no default);</li>
 *   <li>library.allow.newer: Whether newer versions of the J2EE library module are acceptable (represented as a format
 * string) (optional, no default).</li>
 * </ul>
 *
 */
public class J2EELibraryProviderInstallOperationConfig extends AbstractOperationConfig {

  /* Class name (used as property name prefix) */
  private static final String CLASS_NAME = J2EELibraryProviderInstallOperationConfig.class.getName();

  /**
   * The name of the <code>REGISTRY</code> property (a <code>LibraryModuleRegistry</code>). Clients of this
   * configuration are notified through it of changes to the library module registry.
   */
  public static final String PROP_REGISTRY = CLASS_NAME + ".REGISTRY"; //$NON-NLS-1$

  /**
   * The name of the <code>LIBRARY_NAME</code> property (a <code>String</code>). Clients of this configuration are
   * notified of changes to this property.
   */
  public static final String PROP_LIBRARY_NAME = CLASS_NAME + ".LIBRARY_NAME"; //$NON-NLS-1$

  /**
   * The name of the <code>SPECIFICATION_VERSION</code> property (a <code>Version</code>). Clients of this configuration
   * are notified of changes to this property.
   */
  public final static String PROP_SPECIFICATION_VERSION = CLASS_NAME + ".SPECIFICATION_VERSION"; //$NON-NLS-1$

  /**
   * The name of the <code>IMPLEMENTATION_VERSION</code> property (a <code>Version</code>). Clients of this configuration
   * are notified of changes to this property.
   */
  public final static String PROP_IMPLEMENTATION_VERSION = CLASS_NAME + ".IMPLEMENTATION_VERSION"; //$NON-NLS-1$

  /**
   * The name of the <code>ALLOW_NEWER_VERSIONS</code> property (a <code>Boolean</code>). Clients of this configuration
   * are notified of changes to this property.
   */
  public final static String PROP_ALLOW_NEWER_VERSIONS = CLASS_NAME + ".ALLOW_NEWER_VERSIONS"; //$NON-NLS-1$

  /* Parameter constants */
  private static final String PARAM_LIBRARY_NAME = "library.name"; //$NON-NLS-1$
  /**
   * Parameter keys read by setParams; the Ex subclass overrides setParams and reads ear/war keys
   * instead.
   */
  private static final String PARAM_SPEC_VERSION = "library.spec.version"; //$NON-NLS-1$
  private static final String PARAM_IMPL_VERSION = "library.impl.version"; //$NON-NLS-1$
  private static final String PARAM_ALLOW_NEWER = "library.allow.newer"; //$NON-NLS-1$

  /* The global J2EE registry */
  private final LibraryModuleRegistry registry;

  /* The registry listener */
  private final RegistryListener registryListener;

  /* Parameter data */
  private String libraryName; // nullable
  private Version specVersion; // nullable
  private Version implVersion; // nullable
  private boolean allowNewerVersions;

  /**
   * Constructor. The implementation will reference {@link LibraryModulesSvc#getRegistry()}.
   */
  public J2EELibraryProviderInstallOperationConfig() {
    super();

    /* Get the global registry */
    this.registry = LibraryModulesSvc.getRegistry();

    /* Initialize parameter data */
    this.libraryName = null;
    this.specVersion = null;
    this.implVersion = null;
    this.allowNewerVersions = false;

    /* Install a listener so that we can manage changes into the registry */
    /* Note: we are using a weak reference to prevent any memory leak */
    this.registryListener = new RegistryListener(this);
    // The registry keeps the listener, but the listener reaches this config only weakly. Once the
    // config is collected, registryChanged finds null and does nothing, and finalize removes the
    // listener.
    this.registry.addListener(this.registryListener);
  }

  /**
   * Returns the library module registry.
   * 
   * @return the library module registry
   */
  public final LibraryModuleRegistry getRegistry() {
    return this.registry;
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
    // The old value is captured before assignment so the notification carries both old and new
    // values.
    final String oldLibraryName = this.libraryName;
    this.libraryName = libraryName;
    notifyListeners(PROP_LIBRARY_NAME, oldLibraryName, this.libraryName);
  }

  /**
   * Returns the specification version of the library module.
   * 
   * @return the specification version of the library acceptable for this configuration, possibly <code>null</code>
   */
  public final synchronized Version getSpecificationVersion() {
    return this.specVersion;
  }

  /**
   * Sets the specification version of the library.
   * 
   * @param version
   *          the specification version of the library acceptable for this configuration, or <code>null</code>
   */
  protected final synchronized void setSpecificationVersion(final Version version) {
    Version oldSpecVersion = this.specVersion;
    this.specVersion = version;
    notifyListeners(PROP_SPECIFICATION_VERSION, oldSpecVersion, this.specVersion);
  }

  /**
   * Returns the implementation version of the library module.
   * 
   * @return the implementation version of the library acceptable for this configuration, possibly <code>null</code>
   */
  public final synchronized Version getImplementationVersion() {
    return this.implVersion;
  }

  /**
   * Sets the implementation version of the library.
   * 
   * @param version
   *          the implementation version of the library acceptable for this configuration, or <code>null</code>
   */
  protected final synchronized void setImplementationVersion(final Version version) {
    Version oldImplVersion = this.implVersion;
    this.implVersion = version;
    notifyListeners(PROP_IMPLEMENTATION_VERSION, oldImplVersion, this.implVersion);
  }

  /**
   * Returns whether newer versions of the library are acceptable.
   * 
   * @return <code>true</code> if newer versions of the library are acceptable, <code>false</code> otherwise
   */
  public final synchronized boolean getAllowNewerVersions() {
    return this.allowNewerVersions;
  }

  /**
   * Sets whether newer versions of the library module are acceptable.
   * 
   * @param allowNewerVersions
   *          <code>true</code> if the newer versions of the library should be used, <code>false</code> otherwise
   */
  protected final synchronized void setAllowNewerVersions(final boolean allowNewerVersions) {
    // Old and new values are boxed to Boolean for the notification.
    Boolean oldAllowNewerVersions = this.allowNewerVersions;
    this.allowNewerVersions = allowNewerVersions;
    notifyListeners(PROP_ALLOW_NEWER_VERSIONS, oldAllowNewerVersions, this.allowNewerVersions);
  }

  /**
   * @see AbstractOperationConfig#setParams(Map)
   */
  public synchronized void setParams(final Map<String,String> params) {
    // Writes the fields directly, so no property-change notifications are sent. Missing keys give
    // null versions and false.
    this.libraryName = params.get(PARAM_LIBRARY_NAME);
    this.specVersion = parseVersion(params.get(PARAM_SPEC_VERSION));
    this.implVersion = parseVersion(params.get(PARAM_IMPL_VERSION));
    this.allowNewerVersions = parseBoolean(params.get(PARAM_ALLOW_NEWER));
  }

  /**
   * @see AbstractOperationConfig#getProperty(String)
   */
  public Object getProperty(final String property) {
    // Unknown property names return null rather than failing; the allow-newer flag is returned
    // boxed as a Boolean.
    if (property.equals(PROP_REGISTRY)) {
      return getRegistry();
    }
    else if (property.equals(PROP_LIBRARY_NAME)) {
      return getLibraryName();
    }
    else if (property.equals(PROP_SPECIFICATION_VERSION)) {
      return getSpecificationVersion();
    }
    else if (property.equals(PROP_IMPLEMENTATION_VERSION)) {
      return getImplementationVersion();
    }
    else if (property.equals(PROP_ALLOW_NEWER_VERSIONS)) {
      return getAllowNewerVersions();
    }
    else {
      return null;
    }
  }

  /**
   * @see AbstractOperationConfig#setProperty(String, Object)
   */
  public void setProperty(final String property, final Object value) {
    // All five exposed properties are read-only; any other name is silently ignored.
    if (property.equals(PROP_REGISTRY) || property.equals(PROP_LIBRARY_NAME) || property.equals(PROP_SPECIFICATION_VERSION) || property.equals(PROP_IMPLEMENTATION_VERSION) || property.equals(PROP_ALLOW_NEWER_VERSIONS)) {
      String msg = createPropertyIsReadOnlyMessage(property);
      throw new UnsupportedOperationException(msg);
    }
  }

  /**
   * @see AbstractOperationConfig#validate()
   */
  public synchronized IStatus validate() {
    // A null name is an error without any registry lookup; only a set name is resolved.
    IStatus st = Status.OK_STATUS;

    if (this.libraryName == null) {
      st = WlsCorePlugin.createErrorStatus(Resources.libraryNameNeedsToBeSet);
    }
    else {
      // Name, both versions and the allow-newer flag together must resolve to exactly one module.
      // No match gives libraryNotFound; several matches give libraryAmbiguous.
      LibraryModuleRef ref = new LibraryModuleRef(this.libraryName, this.specVersion, this.implVersion, this.allowNewerVersions);
      try {
        this.registry.resolve(ref);
      }
      catch (UnresolvableReferenceException e) {
        String msg = Resources.bind(Resources.libraryNotFound, this.libraryName);
        st = WlsCorePlugin.createErrorStatus(msg);
      }
      catch (AmbiguousReferenceException e) {
        String msg = Resources.bind(Resources.libraryAmbiguous, this.libraryName);
        st = WlsCorePlugin.createErrorStatus(msg);
      }
    }

    return st;
  }

  /**
   * @see java.lang.Object#finalize()
   */
  @Override
  protected void finalize() {
    /* Disconnect listener from registry */
    this.registry.removeListener(this.registryListener);
  }

  /**
   * A missing parameter means no version constraint, so null passes through as null.
   */
  protected static final Version parseVersion(final String version) {
    if (version == null) {
      return null;
    }
    else {
      return new Version(version);
    }
  }

  /**
   * Missing means false; otherwise Boolean.valueOf applies, so only "true" in any letter case
   * gives true. For example, "yes" and "1" both give false.
   */
  protected static final boolean parseBoolean(final String value) {
    if (value == null) {
      return false;
    }
    else {
      return Boolean.valueOf(value);
    }
  }

  /* RegistryListener */

  private static final class RegistryListener implements LibraryModuleRegistry.IListener {

    /**
     * Weak so that the registry holding this listener does not keep the config reachable.
     */
    private final WeakReference<J2EELibraryProviderInstallOperationConfig> opConfigWeakRef;

    public RegistryListener(final J2EELibraryProviderInstallOperationConfig config) {
      this.opConfigWeakRef = new WeakReference<J2EELibraryProviderInstallOperationConfig>(config);
    }

    public void registryChanged() {
      /* Retrieve operation config */
      J2EELibraryProviderInstallOperationConfig opConfig = this.opConfigWeakRef.get();
      if (opConfig != null) {
        /* Notify listeners about changes to the registry */
        LibraryModuleRegistry registry = opConfig.getRegistry();
        // The registry is passed as both old and new value; listeners learn only that its content
        // changed.
        opConfig.notifyListeners(PROP_REGISTRY, registry, registry);
      }
    }

  }

  /* Resources */

  private static final class Resources extends NLS {

    static {
      // Fills the message fields from the bundle named after the install config class.
      initializeMessages(J2EELibraryProviderInstallOperationConfig.class.getName(), Resources.class);
    }

    public static String libraryNameNeedsToBeSet;
    public static String libraryNotFound;
    public static String libraryAmbiguous;

  }

}
