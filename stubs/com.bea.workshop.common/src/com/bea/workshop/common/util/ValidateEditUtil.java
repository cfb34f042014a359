// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public final class ValidateEditUtil {

  private ValidateEditUtil() {
  }

  /** Asks the workspace whether the existing files among these may be edited. */
  public static IStatus validateEdit(final IFile[] files) {
    final List<IFile> existing = new ArrayList<IFile>();
    for (IFile file : files) {
      if (file != null && file.exists()) {
        existing.add(file);
      }
    }
    if (existing.isEmpty()) {
      return Status.OK_STATUS;
    }
    return ResourcesPlugin.getWorkspace().validateEdit(existing.toArray(new IFile[existing.size()]), null);
  }
}
