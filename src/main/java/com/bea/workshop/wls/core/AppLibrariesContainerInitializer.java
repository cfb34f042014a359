/*
 * Builds an AppLibrariesContainer for the requested container path and Java project and registers
 * it with JDT, so the container's contents get resolved when needed.
 */
package com.bea.workshop.wls.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jst.common.jdt.internal.classpath.FlexibleProjectContainerInitializer;

public final class AppLibrariesContainerInitializer
  extends FlexibleProjectContainerInitializer
{
  @Override

  public void initialize( final IPath path, final IJavaProject jproj )

    throws CoreException
      
  {
    new AppLibrariesContainer( path, jproj ).install();
  }
}
