package com.bea.workshop.wls.core.internal;

import com.bea.workshop.common.wtp.core.RuntimeBridgeUtil;
import com.bea.workshop.wls.core.WlsRuntimeSpy;
import com.bea.workshop.wls.core.j2eelib.IAutoRegistrationFilter;
import com.bea.workshop.wls.core.j2eelib.IFilter;
import com.bea.workshop.wls.core.j2eelib.LibraryModule;
import com.bea.workshop.wls.core.j2eelib.LibraryModulesSvc;
import com.bea.workshop.wls.core.j2eelib.internal.AutoRegistrationFiltersExtPoint;

import java.io.File;
import java.util.Collection;

import org.eclipse.wst.server.core.IRuntime;

/**
 * Listener class that listens for WebLogic server runtime events. 
 * The intent is to try and auto-register a deployable library as a 
 * runtime lib if it is deemed a valid runtime library.
 */

public final class WlsRuntimeLifecycleListener implements WlsRuntimeSpy.IListener {

  /**
   * @see com.bea.workshop.wls.core.WlsRuntimeSpy.IListener#handleEvent(org.eclipse.wst.server.core.IRuntime, com.bea.workshop.wls.core.WlsRuntimeSpy.EventType)
   */
  public void handleEvent(final IRuntime runtime, final WlsRuntimeSpy.EventType type)
  {
    // register the deployable libraries of the specified runtime
    final File wlhome = runtime.getLocation().toFile();
    // Libraries are looked up under common/deployable-libraries of the runtime's home directory.
    final File deployableLibrariesLocation = new File(wlhome, "common/deployable-libraries"); //$NON-NLS-1$

    final org.eclipse.wst.common.project.facet.core.runtime.IRuntime r = RuntimeBridgeUtil.bridge(runtime);
    // Filters are resolved once per event for the bridged facet runtime.
    final Collection<IAutoRegistrationFilter> filters = AutoRegistrationFiltersExtPoint.getFilters(r);
    
    IFilter filter = new IFilter() {
      // A library is registered only if every filter accepts it. A filter that throws is logged
      // and counts as accepting; with no filters every library passes.
      public boolean check(LibraryModule lib) {
        for (IAutoRegistrationFilter f : filters) {
          try {
            if (!f.check(runtime, lib)) {
              return false;
            }
          }
          catch (Exception ex) {
            WlsCorePlugin.logException(ex);
          }
        }
        return true;
      }
    };
    
    LibraryModulesSvc.registerLibraryModules(deployableLibrariesLocation, filter);
  }

}
