/*
 * Adapts WebLogic runtime components, projects and compilation units to implementation classes
 * loaded through a WebLogic-specific class loader. Subclasses register interface-to-implementation
 * names with mapType and runtime versions to bundle jar locations with mapBundleVersion. The
 * inherited factory then calls getImplementationType, getClassLoaderFor and
 * getClasspathURLsForAdapter. Projects and compilation units are resolved to their faceted
 * project's primary runtime, whose WlsRuntimeClassLoader adapter supplies both the loader and the
 * runtime component. Cache keys combine the adaptable object with the runtime's install location
 * and patch profile jar path.
 */
package com.bea.workshop.wls.core;

import com.bea.workshop.common.util.Pair;
import com.bea.workshop.common.util.classloader.AbstractClassLoaderAdapterFactory;
import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.common.wtp.core.RuntimeBridgeUtil;
import com.bea.workshop.wls.core.internal.WlsCorePlugin;
import com.bea.workshop.wls.core.server.IWeblogicServerRuntime;
import com.bea.workshop.wls.core.server.internal.WeblogicRuntimePatchStrategy;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntime;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntimeComponent;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntimeComponentVersion;

public class WlsRuntimeAdapterFactory
  extends AbstractClassLoaderAdapterFactory
{
  /**
   * Interface type name to implementation class name, filled by mapType and read by
   * getImplementationType; an unmapped name yields null.
   */
  private final Map<String, String> _types = new HashMap();
  /**
   * WebLogic runtime component version to a (bundle id, path inside bundle) pair naming the jar
   * that getClasspathURLsForAdapter puts on the adapter classpath.
   */
  private final Map<IRuntimeComponentVersion, Pair<String, String>> _bundleVersions = 
    new HashMap();
  
  protected void mapType(String interfaceType, String implementationType)
  {
    this._types.put(interfaceType, implementationType);
  }
  
  /**
   * A later call for the same version replaces the earlier pair. The assertion, checked only when
   * assertions are enabled, requires a version of the "com.bea.weblogic" component type, the same
   * ID as WlsRuntimeComponentType.ID.
   */
  protected void mapBundleVersion(IRuntimeComponentVersion version, String bundleId, String bundlePath)
  {
    assert ("com.bea.weblogic".equals(version.getRuntimeComponentType().getId()));
    this._bundleVersions.put(version, new Pair(bundleId, bundlePath));
  }
  
  /**
   * For a runtime component the key holds the component, its "location" property and its patch
   * profile jar path as a string, so a null path appears as "null". Projects and compilation units
   * are first mapped to their primary facet runtime.
   */
  protected AbstractClassLoaderAdapterFactory.Key getCacheKey(Object adaptableObject, Class adapterType)
  {
    if ((adaptableObject instanceof IRuntimeComponent))
    {
      IRuntimeComponent component = (IRuntimeComponent)adaptableObject;
      
      IPath path = WeblogicRuntimePatchStrategy.getPatchProfileJarPath(component);
      
      String location = component.getProperty("location");
      return new Key(this, adapterType, false, new Object[] {adaptableObject, location, String.valueOf(path) });
    }
    IRuntime runtime = null;
    
    if ((adaptableObject instanceof IProject))
    {
      runtime = getServerRuntime((IProject)adaptableObject);
    }
    else if ((adaptableObject instanceof ICompilationUnit))
    {
      runtime = getServerRuntime(((ICompilationUnit)adaptableObject).getJavaProject().getProject());
    }
    // Without a runtime, or with a runtime lacking an "id" property, the key holds only the object
    // itself.
    if ((runtime == null) || (runtime.getProperty("id") == null)) {
      return new Key(this, adapterType, false, new Object[] { adaptableObject });
    }
    // Bridged to the server core runtime to read its location and patch profile jar path; a
    // runtime that is not WebLogic has no patch profile, which String.valueOf turns into "null".
    org.eclipse.wst.server.core.IRuntime wstRuntime = RuntimeBridgeUtil.bridge(runtime);
    IWeblogicServerRuntime wsr = (IWeblogicServerRuntime)wstRuntime.getAdapter(IWeblogicServerRuntime.class);
    return new Key(this, adapterType, false, 
      new Object[] {adaptableObject, wstRuntime.getLocation().toPortableString(), 
      String.valueOf(wsr == null ? null : wsr.getPatchProfileJarPath()) });
  }
  
  /**
   * A runtime component is returned as is; a project or compilation unit goes through the class
   * loader adapted from its primary runtime. Other types, or a missing loader, give null.
   */
  protected IRuntimeComponent getRuntimeComponent(Object adaptableObject)
  {
    IRuntimeComponent component = null;
    WlsRuntimeClassLoader loader; if ((adaptableObject instanceof IRuntimeComponent))
    {
      component = (IRuntimeComponent)adaptableObject;
    }
    else if ((adaptableObject instanceof IProject))
    {
      loader = getWlsRuntimeClassLoader((IProject)adaptableObject);
      if (loader != null) {
        component = loader.getRuntimeComponent();
      }
    }
    else if ((adaptableObject instanceof ICompilationUnit))
    {
      loader = 
        getWlsRuntimeClassLoader(
        ((ICompilationUnit)adaptableObject).getJavaProject().getProject());
      if (loader != null) {
        component = loader.getRuntimeComponent();
      }
    }
    return component;
  }
  
  /**
   * Returns at most one URL: the jar registered by mapBundleVersion for the component's version,
   * resolved by getURLForBundlePath. The array is empty when no component is found or the URL
   * resolves to null.
   */
  protected URL[] getClasspathURLsForAdapter(Object adaptableObject)
  {
    IRuntimeComponent component = getRuntimeComponent(adaptableObject);
    if (component == null)
      return new URL[0];
    assert ("com.bea.weblogic".equals(component.getRuntimeComponentType().getId()));
    Pair<String, String> pair = 
      this._bundleVersions.get(component.getRuntimeComponentVersion());
    URL url = getURLForBundlePath(pair.getFirst(), 
      pair.getSecond());
    return (url != null ? new URL[] { url } : new URL[0]);
  }
  
  /**
   * Chooses the loader by the same type cases as getRuntimeComponent; any other object gets null.
   */
  protected ClassLoader getClassLoaderFor(Object adaptableObject)
  {
    if ((adaptableObject instanceof IRuntimeComponent))
      return 
        (WlsRuntimeClassLoader)((IRuntimeComponent)adaptableObject).getAdapter(
        WlsRuntimeClassLoader.class);
    if ((adaptableObject instanceof IProject))
      return 
        getWlsRuntimeClassLoader(
        (IProject)adaptableObject);
    if ((adaptableObject instanceof ICompilationUnit))
      return 
        getWlsRuntimeClassLoader(
        ((ICompilationUnit)adaptableObject).getJavaProject().getProject());
    return null;
  }
  
  /**
   * The CoreException case is logged and treated like a project without a runtime.
   */
  private IRuntime getServerRuntime(IProject project)
  {
    IFacetedProject fproj = null;
    try {
      fproj = ProjectFacetsManager.create(project);
      // Projects without facets have no primary runtime
      if (fproj == null) {
        return null;
      }
      return fproj.getPrimaryRuntime();
    } catch (CoreException coreException) {
      LoggingService.logException(
        WlsCorePlugin.getInstance(), coreException, "unable to determine runtime from project " + 
        project); }
    return null;
  }
  
  /**
   * Returns null without logging when the project has no primary runtime, but logs a warning when
   * a runtime exists and cannot be adapted to a loader.
   */
  protected WlsRuntimeClassLoader getWlsRuntimeClassLoader(IProject project)
  {
    WlsRuntimeClassLoader wlsLoader = null;
    IRuntime runtime = getServerRuntime(project);
    if (runtime == null) return null;
    wlsLoader = (WlsRuntimeClassLoader)runtime.getAdapter(WlsRuntimeClassLoader.class);
    if (wlsLoader == null) {
      LoggingService.logWarning(
        WlsCorePlugin.getInstance(), "Target runtime (" + 
        runtime + 
        ") might not have been defined");
    }
    return wlsLoader;
  }
  
  protected String getImplementationType(String interfaceType)
  {
    return this._types.get(interfaceType);
  }
}
