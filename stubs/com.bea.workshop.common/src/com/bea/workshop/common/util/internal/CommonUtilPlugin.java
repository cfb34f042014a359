// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.util.internal;

import com.bea.workshop.common.usagetrack.stub.UsageTracker;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/** The plug-in's activator. */
public final class CommonUtilPlugin extends Plugin {

  public static final String PLUGIN_ID = "com.bea.workshop.common";

  private static CommonUtilPlugin plugin;

  public CommonUtilPlugin() {
    plugin = this;
  }

  /** The static usage reporters report once a session, when it ends. */
  public void stop(final BundleContext context) throws Exception {
    UsageTracker.runStaticReporters();
    super.stop(context);
  }

  public static Plugin getPlugin() {
    return plugin;
  }
}
