// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.util.logging;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

/** Writes to the Eclipse log of the named plug-in. */
public final class LoggingService {

  private LoggingService() {
  }

  public static void logException(final String pluginId, final Throwable e) {
    log(pluginId, IStatus.ERROR, String.valueOf(e.getMessage()), e);
  }

  public static void logException(final Plugin plugin, final Throwable e) {
    logException(id(plugin), e);
  }

  public static void logException(final Plugin plugin, final Throwable e, final String message) {
    log(id(plugin), IStatus.ERROR, message, e);
  }

  public static void logError(final String pluginId, final String message) {
    log(pluginId, IStatus.ERROR, message, null);
  }

  public static void logError(final Plugin plugin, final String message) {
    logError(id(plugin), message);
  }

  public static void logWarning(final String pluginId, final String message) {
    log(pluginId, IStatus.WARNING, message, null);
  }

  public static void logWarning(final Plugin plugin, final String message) {
    logWarning(id(plugin), message);
  }

  public static void logInfo(final String pluginId, final String message) {
    log(pluginId, IStatus.INFO, message, null);
  }

  /** Logged only when the plug-in runs in debug mode. */
  public static void logDebug(final Plugin plugin, final String message) {
    if (plugin != null && plugin.isDebugging()) {
      log(id(plugin), IStatus.INFO, message, null);
    }
  }

  private static String id(final Plugin plugin) {
    return plugin == null ? "com.bea.workshop.common" : plugin.getBundle().getSymbolicName();
  }

  private static void log(final String pluginId, final int severity, final String message, final Throwable e) {
    final IStatus status = new Status(severity, pluginId, 0, message, e);
    final ILog log = Platform.getLog(Platform.getBundle(pluginId) != null ? Platform.getBundle(pluginId) 
      : Platform.getBundle("com.bea.workshop.common"));
    log.log(status);
  }
}
