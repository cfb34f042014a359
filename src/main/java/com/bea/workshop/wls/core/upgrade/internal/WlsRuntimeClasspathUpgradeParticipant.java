/*
 * Replaces classpath container entries that name either of two earlier runtime target ids with the
 * current system libraries container. check selects each such entry by the second segment of its
 * container path. execute then overwrites that entry in place in the classpath array.
 */
package com.bea.workshop.wls.core.upgrade.internal;

import com.bea.workshop.common.upgrade.AbstractClasspathUpgradeParticipant;
import com.bea.workshop.wls.core.SystemLibrariesContainer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * Upgrade project classpaths after a rename of the WLW runtime classpath
 * container.
 */
 public final class WlsRuntimeClasspathUpgradeParticipant
    extends AbstractClasspathUpgradeParticipant
{
  private static final String PREV_RUNTIME_TARGET_1 = "com.bea.wlw.server.runtimeTarget";
  private static final String PREV_RUNTIME_TARGET_2 = "com.bea.weblogic.runtimeTarget";

  public boolean check( final IJavaProject project,
                        final IClasspathEntry cpe )
    throws CoreException
  {
    if ( cpe.getEntryKind() == IClasspathEntry.CPE_CONTAINER )
    {
      // IPath.segment returns null when the path has fewer than two segments, hence the null test
      // below.
      final String seg = cpe.getPath().segment( 1 );

      if ( seg != null &&
           ( seg.equals( PREV_RUNTIME_TARGET_1 ) ||
             seg.equals( PREV_RUNTIME_TARGET_2 ) ) )
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Writes the new entry into the caller's array at the index whose entry check accepted.
   */
  public void execute( final IJavaProject project,
                       final IClasspathEntry[] cpe,
                       final int position )
    throws CoreException
  {
    // Replace old runtimeTarget container with current one
    cpe[ position ] = JavaCore.newContainerEntry( SystemLibrariesContainer.CONTAINER_PATH );
  }

}
