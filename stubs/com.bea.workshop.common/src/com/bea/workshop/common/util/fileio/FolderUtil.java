// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.util.fileio;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public final class FolderUtil {

  private FolderUtil() {
  }

  /** Creates the folder and its missing parents, and marks it derived. */
  public static void ensureDerivedFolderExists(final IFolder folder, final IProgressMonitor monitor) 
    throws CoreException {
    create(folder, monitor);
    folder.setDerived(true);
  }

  private static void create(final IContainer container, final IProgressMonitor monitor) throws CoreException {
    if (container instanceof IFolder && !container.exists()) {
      create(container.getParent(), monitor);
      ((IFolder) container).create(true, true, monitor);
    }
  }
}
