// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.wtp.core;

import org.eclipse.jst.server.core.FacetUtil;

/** Between server runtimes and the facet runtimes bridged from them; null where there is none. */
public final class RuntimeBridgeUtil {

  private RuntimeBridgeUtil() {
  }

  public static org.eclipse.wst.common.project.facet.core.runtime.IRuntime bridge(
    final org.eclipse.wst.server.core.IRuntime runtime) {
    return runtime == null ? null : FacetUtil.getRuntime(runtime);
  }

  public static org.eclipse.wst.server.core.IRuntime bridge(
    final org.eclipse.wst.common.project.facet.core.runtime.IRuntime runtime) {
    return runtime == null ? null : FacetUtil.getRuntime(runtime);
  }
}
