/*
 * Helpers that find a project's WebLogic runtime component, version and install directory through
 * its primary facet runtime, and that create server runtimes for a WebLogic home. The
 * getWlsRuntimeComponent overloads chain from IProject to IFacetedProject to IRuntime, each
 * returning null when a step finds nothing, and the version and path helpers build on them.
 * createWlsRuntime detects the version, maps it to a server runtime type, validates and saves a
 * working copy. createDefaultWlsRuntime does this for the "weblogic.home" system property unless
 * some runtime already uses that location.
 */
package com.bea.workshop.wls.core;

import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.common.wtp.core.RuntimeBridgeUtil;
import com.bea.workshop.common.wtp.core.ServerUtil;
import com.bea.workshop.wls.core.server.WebLogicServerRuntimeComponentType;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntime;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntimeComponent;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntimeComponentType;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntimeComponentVersion;
import org.eclipse.wst.server.core.IRuntimeLifecycleListener;
import org.eclipse.wst.server.core.IRuntimeType;
import org.eclipse.wst.server.core.IRuntimeWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;

public final class WlsRuntimeUtil
{
  public static final String WEBLOGIC_HOME_CP_VARIABLE = "WEBLOGIC_HOME";
  
  /**
   * A CoreException from facet creation is logged and treated as no component.
   */
  public static IRuntimeComponent getWlsRuntimeComponent(IProject project)
  {
    try
    {
      IFacetedProject fproj = ProjectFacetsManager.create(project);
      if (fproj == null) {
        return null;
      }
      return getWlsRuntimeComponent(fproj);
    }
    catch (CoreException e)
    {
      LoggingService.logException("com.bea.workshop.wls.core", e);
    }
    return null;
  }
  
  public static IRuntimeComponent getWlsRuntimeComponent(IFacetedProject project)
  {
    IRuntimeComponent rc = getWlsRuntimeComponent(project.getPrimaryRuntime());
    if (rc != null) {
      return rc;
    }
    return null;
  }
  
  /**
   * Returns the first component whose type is the WebLogic component type; a null runtime, or one
   * without such a component, gives null.
   */
  public static IRuntimeComponent getWlsRuntimeComponent(IRuntime runtime)
  {
    if (runtime != null) {
      for (Object rcomp : runtime.getRuntimeComponents()) {
        IRuntimeComponent rc = (IRuntimeComponent)rcomp;
        IRuntimeComponentType rct = rc.getRuntimeComponentType();
        if (rct == WebLogicServerRuntimeComponentType.COMPONENT_TYPE)
          return rc;
      }
    }
    return null;
  }
  
  /**
   * Null when the project has no WebLogic component.
   */
  public static IRuntimeComponentVersion getWlsRuntimeVersion(IProject project)
  {
    IRuntimeComponent rc = getWlsRuntimeComponent(project);
    if (rc != null) {
      return rc.getRuntimeComponentVersion();
    }
    return null;
  }
  
  public static IRuntimeComponentVersion getWlsRuntimeVersion(IFacetedProject project)
  {
    return getWlsRuntimeVersion(project.getProject());
  }
  
  public static File getWlsRuntimePath(IProject project)
  {
    return getWlsRuntimePath(getWlsRuntimeComponent(project));
  }
  
  public static File getWlsRuntimePath(IFacetedProject project)
  {
    return getWlsRuntimePath(getWlsRuntimeComponent(project));
  }
  
  public static File getWlsRuntimePath(IRuntime r)
  {
    return getWlsRuntimePath(getWlsRuntimeComponent(r));
  }
  
  /**
   * The install directory comes from the "location" property; null when the component or the
   * property is absent. The directory is not checked for existence.
   */
  public static File getWlsRuntimePath(IRuntimeComponent rc)
  {
    if (rc != null) {
      String location = rc.getProperty("location");
      if (location != null) {
        return new File(location);
      }
    }
    return null;
  }
  
  /**
   * E.g. "server/lib/weblogic.jar" becomes "WEBLOGIC_HOME/server/lib/weblogic.jar", a path rooted
   * at the classpath variable.
   */
  public static IPath createWebLogicVarPath(IPath path)
  {
    return new Path(WEBLOGIC_HOME_CP_VARIABLE).append(path);
  }
  
  /**
   * Returns null when wlhome holds no detectable WebLogic version; otherwise the saved runtime. A
   * null name is replaced by a default derived from the runtime type, and a validation error is
   * thrown as CoreException.
   */
  public static org.eclipse.wst.server.core.IRuntime createWlsRuntime(File wlhome, String name)
    throws CoreException
  {
    IRuntimeComponentVersion rcv = WlsRuntimeComponentType.detectVersion(wlhome);
    if (rcv == null) {
      return null;
    }
    IRuntimeType rtype = WlsRuntimeComponentType.convert(rcv);
    final String rname = name != null ? name : ServerUtil.createDefaultRuntimeName(rtype);
    
    // Once the new runtime is registered, resolve its facet runtime components and stop listening
    IRuntimeLifecycleListener listener = new IRuntimeLifecycleListener()
    {
      public void runtimeAdded(org.eclipse.wst.server.core.IRuntime runtime) {
        // The added runtime is matched by comparing its id with the chosen name.
        if (runtime.getId().equals(rname)) {
          try
          {
            RuntimeBridgeUtil.bridge(runtime).getRuntimeComponents();
          } finally {
            ServerCore.removeRuntimeLifecycleListener(this);
          }
        }
      }
      
      public void runtimeChanged(org.eclipse.wst.server.core.IRuntime runtime) {}
      
      public void runtimeRemoved(org.eclipse.wst.server.core.IRuntime runtime) {}
    };
    ServerCore.addRuntimeLifecycleListener(listener);
    try
    {
      IRuntimeWorkingCopy created = rtype.createRuntime(null, null);
      created.setName(rname);
      created.setLocation(new Path(wlhome.getAbsolutePath()));
      
      IStatus validationResult = created.validate(null);
      // Warnings still let the runtime be saved.
      if (validationResult.getSeverity() == IStatus.ERROR) {
        throw new CoreException(validationResult);
      }
      created.save(true, null);
      
      // The original is returned rather than the working copy used to build it.
      return created.getOriginal();
    } catch (CoreException e) {
      // On a CoreException the listener is removed before rethrowing, so a failed creation leaves
      // no listener registered.
      ServerCore.removeRuntimeLifecycleListener(listener);
      
      throw e;
    }
  }
  
  public static boolean isWlsRuntime(org.eclipse.wst.server.core.IRuntime runtime)
  {
    return WebLogicServerUtil.isWebLogicRuntime(runtime);
  }
  
  /**
   * True as soon as any registered server runtime is a WebLogic runtime.
   */
  public static boolean isWlsRuntimeDefined()
  {
    for (org.eclipse.wst.server.core.IRuntime r : ServerCore.getRuntimes()) {
      if (isWlsRuntime(r)) {
        return true;
      }
    }
    return false;
  }
  
  public static void createDefaultWlsRuntime()
  {
    String wlhomestr = System.getProperty("weblogic.home");
    // An unset property means nothing to create; a value that is not a WebLogic home only logs a
    // warning.
    if (wlhomestr == null) {
      return;
    }
    File wlhome = new File(wlhomestr);
    if (!isValidWebLogicHome(wlhome)) {
      String msg = NLS.bind(Resources.invalidWeblogicHomeProp, wlhomestr);
      LoggingService.logWarning("com.bea.workshop.wls.core", msg);
      return;
    }
    // Creation is skipped when any runtime, of any type, has this location. File.equals compares
    // path strings, so the same directory spelled differently does not match.
    for (org.eclipse.wst.server.core.IRuntime r : ServerCore.getRuntimes()) {
      if (r.getLocation() != null && r.getLocation().toFile().equals(wlhome)) {
        return;
      }
    }
    try
    {
      createWlsRuntime(wlhome, null);
    } catch (CoreException e) {
      LoggingService.logException("com.bea.workshop.wls.core", e);
    }
  }
  
  /**
   * A directory counts as a WebLogic home exactly when detectVersion finds a 9.2 or 10.0 install
   * there.
   */
  public static boolean isValidWebLogicHome(File f)
  {
    return WlsRuntimeComponentType.detectVersion(f) != null;
  }
  
  private static final class Resources
    extends NLS
  {
    public static String invalidWeblogicHomeProp;
    
    static {
      initializeMessages(WlsRuntimeUtil.class.getName(), Resources.class);
    }
  }
}
