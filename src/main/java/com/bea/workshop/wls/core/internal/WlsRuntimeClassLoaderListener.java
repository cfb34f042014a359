package com.bea.workshop.wls.core.internal;

import com.bea.workshop.wls.core.WlsRuntimeSpy;

import org.eclipse.wst.server.core.IRuntime;

/**
 * Listener class that listens for WebLogic server runtime events. 
 * The intent is to reset any WebLogic runtime classloaders when 
 * a runtime event occurs.
 */

public final class WlsRuntimeClassLoaderListener implements WlsRuntimeSpy.IListener {

  /**
   * @see com.bea.workshop.wls.core.WlsRuntimeSpy.IListener#handleEvent(org.eclipse.wst.server.core.IRuntime, com.bea.workshop.wls.core.WlsRuntimeSpy.EventType)
   */
  public void handleEvent(final IRuntime runtime, final WlsRuntimeSpy.EventType type)
  {
    // Every event, whatever its type, drops the cached ClassLoaders for this runtime's location
    // and patch jar so the next request rebuilds them.
    WlsCorePlugin.getInstance().getClassLoaderFactory().reset(runtime);
  }

}
