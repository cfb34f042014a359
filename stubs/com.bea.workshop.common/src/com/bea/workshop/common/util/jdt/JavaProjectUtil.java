// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.util.jdt;

import java.net.URL;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathAttribute;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

public final class JavaProjectUtil {

  private JavaProjectUtil() {
  }

  public static boolean isJavaProject(final IProject project) {
    try {
      return project.isAccessible() && project.hasNature(JavaCore.NATURE_ID);
    }
    catch (CoreException e) {
      return false;
    }
  }

  /** A library entry, with the javadoc location as its extra attribute when there is one. */
  public static IClasspathEntry newLibraryEntry(final IPath lib, final IPath src, final URL javadoc) {
    final IClasspathAttribute[] attributes = javadoc == null ? new IClasspathAttribute[0] 
      : new IClasspathAttribute[] { JavaCore.newClasspathAttribute(
        IClasspathAttribute.JAVADOC_LOCATION_ATTRIBUTE_NAME, javadoc.toExternalForm()) };
    return JavaCore.newLibraryEntry(lib, src, null, null, attributes, false);
  }

  /** Replaces the entry at its place in the raw classpath. */
  public static void replaceClasspathEntry(final IJavaProject project, final IClasspathEntry oldEntry, 
                                           final IClasspathEntry newEntry) throws CoreException {
    final IClasspathEntry[] entries = project.getRawClasspath();
    for (int i = 0; i < entries.length; i++) {
      if (entries[i].equals(oldEntry)) {
        entries[i] = newEntry;
        project.setRawClasspath(entries, null);
        return;
      }
    }
  }
}
