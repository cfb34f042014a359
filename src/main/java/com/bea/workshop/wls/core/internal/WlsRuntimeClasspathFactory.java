package com.bea.workshop.wls.core.internal;

import com.bea.workshop.common.util.PluginUtil;
import com.bea.workshop.wls.core.WlsRuntimeClassLoader;
import com.bea.workshop.wls.core.WlsRuntimeComponentType;
import com.bea.workshop.wls.core.server.IWeblogicServerRuntime;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntimeComponent;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntimeComponentVersion;
import org.eclipse.wst.server.core.IRuntime;

/**
 * A factory for WlsRuntimeClassLoaders.  This is an internal class.
 */
final class WlsRuntimeClasspathFactory
{
  // Private constants -------------------------------------------------

  /**
   * The extension point ID.
   */
  private static final String EXTENSION_ID = "wlsRuntimeClasspath"; //$NON-NLS-1$

  // Instance data -----------------------------------------------------

  /**
   * A mapping from the runtime component version to its
   * WlsRuntimeClassLoaderBuilder.
   */
  private final Map<IRuntimeComponentVersion,WlsRuntimeClassLoaderBuilder> _builders =
    new HashMap<IRuntimeComponentVersion,WlsRuntimeClassLoaderBuilder>();


  // Constructors ------------------------------------------------------

  /**
   * Default constructor.
   */
  WlsRuntimeClasspathFactory()
  {
    // read the extension points
    final IExtensionPoint point =
      Platform.getExtensionRegistry().getExtensionPoint(
        "com.bea.workshop.wls.core", EXTENSION_ID); //$NON-NLS-1$

    // Without the extension point no builders can exist, so construction fails outright.
    if (point == null)
    {
      throw new IllegalStateException("Extension point (" + EXTENSION_ID + ") not found!"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    // read the entries from the extension point

    for (final IExtension extension : point.getExtensions())
    {
      final String contributor = extension.getContributor().getName();
      for (final IConfigurationElement element : extension.getConfigurationElements())
      {
        // An InvalidExtensionException, such as a missing "version" or "path" attribute, abandons
        // the rest of this element only; other elements and extensions are still read.
        try
        {
          if ("runtime".equals(element.getName())) //$NON-NLS-1$
          {
            final IRuntimeComponentVersion version =
              WlsRuntimeComponentType.INSTANCE.getVersion(
                PluginUtil.findRequiredAttribute(element, "version")); //$NON-NLS-1$

            WlsRuntimeClassLoaderBuilder builder = _builders.get(version);
            if (builder == null)
            {
              // One builder per component version. The contributor of the first extension for a
              // version becomes its ID; later extensions for that version add entries to the same
              // builder.
              builder = new WlsRuntimeClassLoaderBuilder(contributor);

              // every builder uses the APT core bundle as parent and
              // includes the tools.jar of the suntools bundle
              builder.setParentBundleId("org.eclipse.jdt.apt.core"); //$NON-NLS-1$
              // Registered under "com.bea.workshop.wls.core" as contributor, so tools.jar sorts by
              // that name among contributors and is not necessarily first.
              builder.addBundleEntry("com.bea.workshop.wls.core", "com.bea.workshop.thirdparty.suntools", "tools.jar"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
              builder.setRuntimeComponent(version);
              // Stored before the children are read, so an invalid child still leaves the builder
              // and any earlier entries in place.
              _builders.put(version, builder);
            }

            // read the children
            for (final IConfigurationElement entryElement : element.getChildren())
            {
              if ("entry".equals(entryElement.getName())) //$NON-NLS-1$
              {
                builder.addPathEntry(contributor, PluginUtil.findRequiredAttribute(entryElement, "path")); //$NON-NLS-1$
              }
              else
              {
                PluginUtil.reportInvalildElement(extension, entryElement);
              }
            }
          }
          else
          {
            PluginUtil.reportInvalildElement(extension, element);
          }
        }
        catch (final PluginUtil.InvalidExtensionException iee)
        {
          // the invalid element is skipped
        }
      }
    }
  }

  // Public methods ----------------------------------------------------

  /**
   * Get a WlsRuntimeClassLoader for the specified runtime component.  If a ClassLoader
   * doesn't yet exist, one is created, stored into a cache, and returned.
   * Returns <code>null</code> if no builder is registered for the component version.
   */
  WlsRuntimeClassLoader getClassLoaderForRuntime(final IRuntimeComponent component)
  {
    assert component != null;
    assert "com.bea.weblogic".equals(component.getRuntimeComponentType().getId()); //$NON-NLS-1$

    // Versions that no extension declared have no builder, hence null.
    final WlsRuntimeClassLoaderBuilder builder = _builders.get(component.getRuntimeComponentVersion());
    return (builder != null ? builder.getClassLoader(component) : null);
  }

  /**
   * Reset all ClassLoaders for the specified runtime.
   * 
   * @param runtime The runtime being referenced.
   */
  public void reset(final IRuntime runtime)
  {
    assert runtime != null;
    // Reaches loadAdapter through the internal wst Runtime class.
    final IWeblogicServerRuntime wsr =
      (IWeblogicServerRuntime) ((org.eclipse.wst.server.core.internal.Runtime) runtime).loadAdapter(IWeblogicServerRuntime.class, null);

    // The runtime's version is not checked here, so every builder is asked; builders with no
    // matching cache key are unaffected.
    for (final Iterator<WlsRuntimeClassLoaderBuilder> it = _builders.values().iterator(); it.hasNext();)
    {
      final WlsRuntimeClassLoaderBuilder builder = it.next();
      builder.resetLocation(runtime.getLocation(), wsr.getPatchProfileJarPath());
    }
  }

}
