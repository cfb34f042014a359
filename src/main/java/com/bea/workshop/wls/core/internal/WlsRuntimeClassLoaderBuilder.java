package com.bea.workshop.wls.core.internal;

import com.bea.workshop.common.util.internal.CommonUtilPlugin;
import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.wls.core.WlsRuntimeClassLoader;
import com.bea.workshop.wls.core.server.internal.WeblogicRuntimePatchStrategy;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.baseadaptor.BaseData;
import org.eclipse.osgi.framework.adaptor.BundleData;
import org.eclipse.osgi.framework.internal.core.AbstractBundle;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntimeComponent;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntimeComponentVersion;
import org.osgi.framework.Bundle;

/**
 * Utility to build {@link WlsRuntimeClassLoader} instances.  The following
 * is true for all ClassLoaders built:
 * <ul>
 *   <li>The first parent is based on the supplied parent bundle.  The parent
 *       bundle must be the bundle id which contains the Activator for the
 *       bundle.</li>
 *   <li>The WeblogicRuntime patch profile jar is added to the ClassLoader
 *       before the specified URLs.</li>
 *   <li>ClassLoader instances, once created, are cached and re-used.  The
 *       ClassLoaders are soft referenced.</li>
 * </ul>
 */
final class WlsRuntimeClassLoaderBuilder
{
 
  private static final String INCLUDE_SUB_DIRS_SUFFIX = "/*"; //$NON-NLS-1$
  /**
   * A leading "../" resolves the rest of the path against the parent of the runtime location, not
   * the location itself.
   */
  private static final String USE_PARENT_DIR_PREFIX = "../"; //$NON-NLS-1$
  private static final String PATH_SEP    = "/"; //$NON-NLS-1$
  
  /**
   * Specifies the location of the weblogic runtime directory.
   */
  private static final String LOC_PROPERTY   = "location"; //$NON-NLS-1$

  /**
   * The ID of this object; used for informational purposes.
   */
  private String _id;
  
  /**
   * The bundle ID of the parent.
   */
  private String _parentId;

  /**
   * The ClassLoader cache.  The key is the concatenation of the location
   * defined in the component and the URL of the WeblogicRuntime patch
   * profile jar for this component.
   */
  private final Map<String,SoftReference<WlsRuntimeClassLoader>> _cache =
    new HashMap<String,SoftReference<WlsRuntimeClassLoader>>();
  
  /**
   * The version this builder serves; getClassLoader asserts that every component it gets has this
   * same version.
   */
  private IRuntimeComponentVersion _componentVersion;

  /**
   * Maps contributor name to its entries, either String paths relative to the runtime location or
   * resolved URLs. The TreeMap orders contributors by name. Each LinkedHashSet keeps insertion
   * order and drops duplicates, so the classpath order is stable.
   */
  private Map<String, Set>  _entriesByContributor = new TreeMap<String, Set>();

  
  /**
   * Constructor given an ID.
   * 
   * @param id The ID of this object; used for informational purposes.
   */
  WlsRuntimeClassLoaderBuilder(final String id)
  {
    _id = id;
  }
  
  // Returns the set of classpath extensions registered for the given contributor
  private Set getContributorEntries(final String contributor)
  {
    // Creates the set on first use, so callers can always add to the result.
    Set entries = _entriesByContributor.get(contributor);
    if (entries == null) {
      entries = new LinkedHashSet();
      _entriesByContributor.put(contributor, entries);
    }
    return entries;
  }

  
  /**
   * Add a path relative to the location.  The path must not start with a '/'.
   * 
   * @param path The path within the runtime; must not be <code>null</code> and must not start
   *             with '/'.
   */
  synchronized void addPathEntry(final String contributor, final String path)
  {
    assert path != null;
    assert path.length() > 0 : "ClassLoader paths must have a path defined"; //$NON-NLS-1$
    assert !path.startsWith(PATH_SEP) : "ClassLoader paths must not start with '" //$NON-NLS-1$
      + PATH_SEP + "'"; //$NON-NLS-1$

    // make sure we've added the entry
    getContributorEntries(contributor).add(path);
  }

  /**
   * Add a bundle entry relative to the specified bundle.  The path must not
   * start with a '/'.
   * 
   * @param bundleId The ID of the bundle containing the entry; must not be
   *                 <code>null</code>.
   * @param path The path within the bundle; must not be <code>null</code> and
   *             must not start with '/'.
   */
  synchronized void addBundleEntry(final String contributor, final String bundleId, String path)
  {
    assert bundleId != null;
    assert path != null;
    assert path.length() > 0 : "ClassLoader paths must have a path defined"; //$NON-NLS-1$
    assert !path.startsWith(PATH_SEP) : "ClassLoader paths must not start with '" //$NON-NLS-1$
      + PATH_SEP + "'"; //$NON-NLS-1$

    // A missing bundle is only logged at debug level, and the entry is dropped for good.
    Bundle bundle = Platform.getBundle(bundleId);
    if (bundle == null)
    {
      LoggingService.logDebug(WlsCorePlugin.getInstance(), "Unable to find bundle: " + bundleId); //$NON-NLS-1$
      return;
    }

    // An entry absent from the bundle yields null and is skipped without logging.
    URL url = bundle.getEntry(path);
    try
    {
      if (url != null) {
        // Converts to a file: URL so it can go straight onto the classpath. Stored as a URL, it is
        // never resolved against the runtime location.
        url = FileLocator.toFileURL(url);
      }
      if (url != null) {
        getContributorEntries(contributor).add(url);
      }
    }
    catch (IOException ioe)
    {
      LoggingService.logException(WlsCorePlugin.getInstance(), ioe);
    }
  }

  
  /**
   * Get the WlsRuntimeClassLoader for the specified component.
   * 
   * @return If a ClassLoader is not found in the cache, one is created,
   *         placed into the cache, and returned.
   */
  synchronized WlsRuntimeClassLoader getClassLoader(final IRuntimeComponent component)
  {
    assert _componentVersion == component.getRuntimeComponentVersion() :
      "attempting to get a ClassLoader for " + component + " from incorrect builder"; //$NON-NLS-1$ //$NON-NLS-2$

    // determine where the user wants all jars
    String location = component.getProperty(LOC_PROPERTY);
    assert location != null;
    
    // Create the key for this request
    final StringBuilder key = new StringBuilder(location);
    final URL patchJarURL = getPatchURL(component);
    // String.valueOf turns a missing patch jar into "null", so location "/wl/server" without a
    // patch gives key "/wl/servernull". resetLocation builds its key the same way, and the two
    // must stay in step.
    key.append(String.valueOf(patchJarURL));

    WlsRuntimeClassLoader cl  = null;
    final SoftReference<WlsRuntimeClassLoader> ref = _cache.get(key.toString());
    if (ref != null) {
      // The garbage collector may have cleared the soft reference; a fresh loader is then built
      // and replaces the stale entry.
      cl = ref.get();
    }
    
    if (cl == null)
    {
      // Compute
      final List<URL> urls = getURLs(location);
      // Index 0 places the patch profile jar ahead of every registered entry, as the class
      // contract requires.
      if (patchJarURL != null) {
              urls.add(0, patchJarURL);
      }

      cl = new WlsRuntimeClassLoader(urls.toArray(new URL[urls.size()]), getParentBundleClassLoader(), component);
      _cache.put(key.toString(), new SoftReference<WlsRuntimeClassLoader>(cl));
    }

    assert (cl != null);    
    return cl;
  }


  /**
   * @param parentBuilderId The ID of the parent bundle; the bundle must contain the Activator for the
   *                 plugin.
   */
  void setParentBundleId(final String parentBuilderId)
  {
    _parentId = parentBuilderId;
  }

  /**
   * Set the runtime component version for this builder.
   * 
   * @param version The runtime component version.
   */
  void setRuntimeComponent(final IRuntimeComponentVersion version)
  {
    _componentVersion = version;
  }

  /** 
   * {@inheritDoc}
   * @see java.lang.Object#toString() 
   */
  public String toString() {
    // Lists contributors and entries in the same order getURLs uses to build the classpath.
    StringBuilder sb = new StringBuilder("WlsRuntimeClassLoaderBuilder: "); //$NON-NLS-1$
    sb.append(_id);
    for (String contributor : _entriesByContributor.keySet()) {
      sb.append("\n\tCONTRIBUTOR: ").append(contributor); //$NON-NLS-1$
      Set entries = _entriesByContributor.get(contributor);
      for (Object entry : entries) {
        sb.append("\n\t\tENTRY: ").append(entry); //$NON-NLS-1$
      }
    }
    sb.append("\n"); //$NON-NLS-1$
    return sb.toString();
  }
  
  /**
   * Get the url of the specified file.
   */
  private URL fileToURL(final File file)
  {
    URL url = null;

    // A missing file is logged as an error and yields null; callers skip nulls.
    if (!file.exists())
    {
      LoggingService.logError(CommonUtilPlugin.getPlugin(), 
                              "attempting to load non-existent file: " + file); //$NON-NLS-1$
    }
    else
    {
      try
      {
        url = file.toURI().toURL();
      }
      catch (MalformedURLException murle)
      {
        LoggingService.logException(CommonUtilPlugin.getPlugin(), murle);
      }
    }

    return url;
  }

  /**
   * Get the URL for the specified jar path.
   * @param component The runtime component to which the patch is being added. 
   * @return The resolved url; <code>null</code> if unable to resolve.
   */
  private URL getPatchURL(final IRuntimeComponent component)
  {
    final IPath path = WeblogicRuntimePatchStrategy.getPatchProfileJarPath(component);
    if (null == path) {
      // This is not an error; there is simply no patch profile.
      return null;
    }
    URL url;

    try {
      // Any failure here yields null, which the caller treats the same as having no patch profile.
      url = path.toFile().toURI().toURL();
    }
    catch (final MalformedURLException murle) {
      LoggingService.logException(WlsCorePlugin.getInstance(), murle, "Unable to determine patch profile"); //$NON-NLS-1$
      url = null;
    }

    return url;
  }

  /**
   * Get the URLs for all the entries registered for this ClassLoader
   * 
   * @return A list of URLs.  This list is always initialized and will never be
   *         <code>null</code>.  Any errors in resolving the path are logged and
   *         will not be included in the list.
   */
  private List<URL> getURLs(String wlLocation)
  {
    // Makes the location end with "/"; File.getParent ignores the trailing separator, so
    // "/wl/server" still gives "/wl".
    if (!wlLocation.endsWith(PATH_SEP))
      wlLocation += PATH_SEP;

    final List<URL> urls = new ArrayList<URL>();
    for (String contributor : _entriesByContributor.keySet()) {
      Set entries = _entriesByContributor.get(contributor);
      for (Object entry : entries) {
        if (entry instanceof URL) {
          urls.add((URL)entry);
        }
        else if (entry instanceof String) {
          String path = (String) entry;
          String parent = wlLocation;
          if (path.startsWith(USE_PARENT_DIR_PREFIX)) {
            path = path.substring(USE_PARENT_DIR_PREFIX.length());
            parent = new File(wlLocation).getParent();
          }


          boolean includeSubDirs = false;
          if (path.endsWith(INCLUDE_SUB_DIRS_SUFFIX)) {
            path = path.substring(0, path.length() - INCLUDE_SUB_DIRS_SUFFIX.length());
            includeSubDirs = true;
          }
          File f = new File(parent, path);
          if (f.isDirectory() && includeSubDirs) {
            // Called for the Filter's side effect; the returned array is discarded. File order
            // within a directory is whatever File.listFiles returns.
            f.listFiles(new Filter(urls));
          } 
          else {
            if (f.exists()) {
              URL url = fileToURL(f);
              if (url != null) {
                urls.add(url);
              }
            }
          }
        }
      }
    }
    return urls;
  }


  /**
   * A filter instance used to gather file URLs.
   */
  private final class Filter
    implements FileFilter
  {
    /**
     * The list into which all matched URLs will be added.
     */
    private final List<URL> _urls;

    /**
     * Constructor given list.
     *
     * @param urls The list into which matching URLs are inserted.
     */
    public Filter(final List<URL> urls)
    {
      _urls = urls;
    }

    /**
     * Filters all files of type ".jar" and ".zip".
     *
     * @param file The file of interest.
     */
    public boolean accept(final File file)
    {
      // Directories are recursed into, never added themselves.
      if (file.isDirectory())
      {
        file.listFiles(this);
      }
      else if (file.exists())
      {
        final String name = file.getName().toLowerCase();
        // The name is lower-cased first, so ".JAR" and ".Zip" also match.
        if (name.endsWith(".jar") || name.endsWith(".zip")) //$NON-NLS-1$ //$NON-NLS-2$
        {
          final URL url = fileToURL(file);
          if (url != null)
          {
            _urls.add(url);
          }
        }
      }

      // Always rejects, since matches are collected into the list as a side effect.
      return false;
    }
  }


  /**
   * Get the ClassLoader from the bundle.
   * 
   * @return The ClassLoader for the bundle or <code>null</code> if the
   *         bundle is not found or its Activator cannot be loaded.
   */
  private ClassLoader getParentBundleClassLoader()
  {
    try
    {
      // The parent bundle's Activator class is loaded to reach that bundle's ClassLoader. A
      // missing bundle or Activator class yields null.
      final Bundle bundle = Platform.getBundle(_parentId);
      if (bundle == null) {
        return null;
      }
      assert bundle instanceof AbstractBundle :
             "unknown bundle: " + bundle + "  for id: " + _parentId; //$NON-NLS-1$ //$NON-NLS-2$
      final AbstractBundle abundle = (AbstractBundle) bundle;
      final BundleData data = abundle.getBundleData();
      assert data instanceof BaseData;
      final BaseData bdata = (BaseData) data;
      final String activator = bdata.getActivator();
      final Class<?> clazz = bundle.loadClass(activator);
      assert bundle.getState() == Bundle.ACTIVE :
             "bundle " + _parentId + " is not active"; //$NON-NLS-1$ //$NON-NLS-2$
      return clazz.getClassLoader();
    }
    catch (ClassNotFoundException cnfe)
    {
      LoggingService.logException(WlsCorePlugin.getInstance(), cnfe);
      return null;
    }
  }

  // Drops the cached ClassLoader for the given location and patch jar.
  synchronized void resetLocation(final IPath location, final IPath patchJarPath)
  {
    assert location != null;
    // Must match the getClassLoader key: location string, then the patch URL or "null" when absent
    // or unparsable. Only that one entry is removed; the next getClassLoader call rebuilds it.
    final StringBuilder sb = new StringBuilder();
    sb.append(location.toPortableString());
    URL patchURL = null;
    if (patchJarPath != null) {
      try {
        patchURL = patchJarPath.toFile().toURI().toURL();
      }
      catch (MalformedURLException murle) {
        LoggingService.logException(WlsCorePlugin.getInstance(), murle, "Unable to parse patch Jar path"); //$NON-NLS-1$
      }
    }
    sb.append(patchURL);
    _cache.remove(sb.toString());
  }

}
