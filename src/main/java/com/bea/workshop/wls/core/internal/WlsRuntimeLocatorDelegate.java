/*
 * Walks a directory tree looking for WebLogic installations and registers each new one as a server
 * runtime. The public entry ignores paths that are not directories, then a private recursive walk
 * asks version detection about each directory. A match stops the descent at that directory; it is
 * skipped if a known runtime already has that location, otherwise saved and reported to the
 * listener. Other directories are searched through their non-hidden subdirectories until the
 * monitor is cancelled.
 */
package com.bea.workshop.wls.core.internal;

import com.bea.workshop.wls.core.WlsRuntimeComponentType;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntimeComponentVersion;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IRuntimeType;
import org.eclipse.wst.server.core.IRuntimeWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.core.model.RuntimeLocatorDelegate;

public final class WlsRuntimeLocatorDelegate
  extends RuntimeLocatorDelegate
{
  /**
   * Attempt to automatically find Weblogic runtimes under the given path
   */
  public void searchForRuntimes(IPath path, IRuntimeSearchListener runtimeSearchListener, IProgressMonitor theProgressMonitor)
  {
    File f = path.toFile();
    if (! f.isDirectory()) {
      return;
    }
    else {
      searchForRuntimes(f, runtimeSearchListener, theProgressMonitor);
    }
  }

  private void searchForRuntimes(File path, IRuntimeSearchListener runtimeSearchListener, IProgressMonitor theProgressMonitor)
  {
    if (theProgressMonitor.isCanceled()) {
      return;
    }

    try {
      
      IRuntimeComponentVersion rcv = WlsRuntimeComponentType.detectVersion(path);
      // A detected version marks this directory as an installation root, so none of its
      // subdirectories are searched.
      if (rcv != null) {
        // try to find this path in already-known runtimes
        IPath p = new Path(path.getAbsolutePath());
        IRuntime[] runtimes = ServerCore.getRuntimes();
        for (IRuntime r : runtimes) {
          IPath rloc = r.getLocation();
          // An equal location means the runtime is already registered, so it is neither recreated
          // nor reported.
          if (rloc != null && rloc.equals(p)) {
            return;
          }
        }

        IRuntimeType rtype = WlsRuntimeComponentType.convert(rcv);
        IRuntimeWorkingCopy rwc = rtype.createRuntime(null, null);
        rwc.setLocation(p);
        try {
          // If saving fails, the error is logged and the listener is not told.
          rwc.save(true, null);
        }
        catch (CoreException e) {
          WlsCorePlugin.logException(e);
          return;
        }

        runtimeSearchListener.runtimeFound(rwc);
        
      }
      else {
        // recurse into children
        File[] children = path.listFiles();
        // listFiles returns null for an unreadable directory, leaving that branch unsearched.
        if (children != null) {
          for (File child : children) {
            if (child.isDirectory() && !child.isHidden() && !theProgressMonitor.isCanceled()) {
              searchForRuntimes(child, runtimeSearchListener, theProgressMonitor);
            }
          }
        }
      }
    }
    catch (CoreException ce) {
      // skip this directory
      return;
    }
  }
}
