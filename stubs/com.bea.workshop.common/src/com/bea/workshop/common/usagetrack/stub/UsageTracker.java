// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.usagetrack.stub;

import com.bea.workshop.common.util.PluginUtil;
import com.bea.workshop.common.util.internal.CommonUtilPlugin;
import com.bea.workshop.common.util.logging.LoggingService;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Usage figures, kept in the instance preferences of this plug-in under the reporting plug-in's
 * id. The static reporters contributed to the staticReporters extension point set them.
 */
public final class UsageTracker {

  private UsageTracker() {
  }

  public static void setLongValue(final String pluginId, final String key, final long value) {
    new InstanceScope().getNode(CommonUtilPlugin.PLUGIN_ID + ".usagetrack").node(pluginId).putLong(key, value);
  }

  /** Runs every contributed static reporter and stores what they set. */
  public static void runStaticReporters() {
    for (IConfigurationElement element : PluginUtil.getTopLevelElements(
      PluginUtil.findExtensions(CommonUtilPlugin.PLUGIN_ID, "staticReporters"))) {
      try {
        ((IStaticReporter) element.createExecutableExtension("class")).report();
      }
      catch (CoreException e) {
        LoggingService.logException(CommonUtilPlugin.PLUGIN_ID, e);
      }
    }
    try {
      new InstanceScope().getNode(CommonUtilPlugin.PLUGIN_ID + ".usagetrack").flush();
    }
    catch (BackingStoreException e) {
      LoggingService.logException(CommonUtilPlugin.PLUGIN_ID, e);
    }
  }
}
