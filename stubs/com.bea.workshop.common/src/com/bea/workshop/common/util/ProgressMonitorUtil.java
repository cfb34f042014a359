// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.util;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/** Progress helpers that accept a null monitor. */
public final class ProgressMonitorUtil {

  private ProgressMonitorUtil() {
  }

  public static void beginTask(final IProgressMonitor monitor, final String name, final int work) {
    if (monitor != null) {
      monitor.beginTask(name, work);
    }
  }

  public static void beginTask(final IProgressMonitor monitor, final int work) {
    beginTask(monitor, "", work);
  }

  public static void worked(final IProgressMonitor monitor, final int work) {
    if (monitor != null) {
      monitor.worked(work);
    }
  }

  public static void done(final IProgressMonitor monitor) {
    if (monitor != null) {
      monitor.done();
    }
  }

  /** A sub-monitor for the given ticks of the monitor; never null. */
  public static IProgressMonitor submon(final IProgressMonitor monitor, final int ticks) {
    return monitor == null ? new NullProgressMonitor() : new SubProgressMonitor(monitor, ticks);
  }
}
