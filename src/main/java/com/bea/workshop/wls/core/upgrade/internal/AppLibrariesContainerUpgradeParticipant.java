/*
 * Rewrites classpath container entries from the old container ID to the new one. check picks
 * container entries whose first path segment is the old ID. execute then replaces the entry at the
 * given position in the caller's entries array, keeping the rest of the path, the access rules,
 * the extra attributes and the export flag.
 */
package com.bea.workshop.wls.core.upgrade.internal;

import com.bea.workshop.common.upgrade.AbstractClasspathUpgradeParticipant;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

public final class AppLibrariesContainerUpgradeParticipant
    extends AbstractClasspathUpgradeParticipant
{

  private static final String OLD_CONTAINER_ID = "com.bea.wlw.ear.core.AppLibrariesContainer";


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
        IPath newPath = new Path( "com.bea.workshop.wls.core.AppLibrariesContainer" );
        // Only the first segment is swapped, so "OLD_ID/a/b" becomes
        // "com.bea.workshop.wls.core.AppLibrariesContainer/a/b".
        newPath = newPath.append( oldEntry.getPath().removeFirstSegments( 1 ) );

        IClasspathEntry newEntry = JavaCore.newContainerEntry(
            newPath,
            oldEntry.getAccessRules(),
            oldEntry.getExtraAttributes(),
            oldEntry.isExported() );
        entries[ position ] = newEntry;
    }

}
