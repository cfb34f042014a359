/*
 * Replaces classpath container entries whose first path segment is "com.bea.wlw.libmodule" with
 * entries under "com.bea.workshop.wls.j2eelib". check selects matching container entries. execute
 * builds the replacement at the given index of the caller's entries array, keeping the remaining
 * segments, access rules, extra attributes and export flag.
 */
package com.bea.workshop.wls.core.upgrade.internal;

import com.bea.workshop.common.upgrade.AbstractClasspathUpgradeParticipant;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

public final class J2EELibraryContainerUpgradeParticipant
    extends AbstractClasspathUpgradeParticipant
{

  private static final String OLD_CONTAINER_ID = "com.bea.wlw.libmodule";


    protected boolean check(IJavaProject jproject, IClasspathEntry entry)
        throws CoreException
    {
        return
            entry.getEntryKind() == IClasspathEntry.CPE_CONTAINER &&
            entry.getPath().segment(0).equals(OLD_CONTAINER_ID);
    }

    protected void execute( IJavaProject jproject,
                            IClasspathEntry[] entries,
                            int position )
        throws CoreException
    {
        IClasspathEntry oldEntry = entries[ position ];
        IPath newPath = new Path( "com.bea.workshop.wls.j2eelib" );
        // For "com.bea.wlw.libmodule/x" the result is "com.bea.workshop.wls.j2eelib/x"; a
        // one-segment path gives just the new ID.
        newPath = newPath.append( oldEntry.getPath().removeFirstSegments( 1 ) );

        IClasspathEntry newEntry = JavaCore.newContainerEntry(
            newPath,
            oldEntry.getAccessRules(),
            oldEntry.getExtraAttributes(),
            oldEntry.isExported() );
        entries[ position ] = newEntry;
    }

}
