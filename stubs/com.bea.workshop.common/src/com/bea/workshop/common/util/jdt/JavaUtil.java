// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.util.jdt;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

public final class JavaUtil {

  private JavaUtil() {
  }

  /** Whether the folder is a source folder or an output folder of its Java project. */
  public static boolean isSourceOrOutputDirectory(final IContainer container) throws CoreException {
    if (!JavaProjectUtil.isJavaProject(container.getProject())) {
      return false;
    }
    final IJavaProject jproj = JavaCore.create(container.getProject());
    final IPath path = container.getFullPath();
    if (path.equals(jproj.getOutputLocation())) {
      return true;
    }
    for (IClasspathEntry entry : jproj.getRawClasspath()) {
      if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE 
          && (path.equals(entry.getPath()) || path.equals(entry.getOutputLocation()))) {
        return true;
      }
    }
    return false;
  }
}
