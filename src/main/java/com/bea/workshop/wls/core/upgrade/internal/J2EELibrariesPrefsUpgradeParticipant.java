/*
 * Removes leftover library prefs files from a project's .settings folder. check, prepare and
 * execute each walk the same paths in OLD_PREFS_FILES and look only at files that currently exist.
 * check reports whether any is present, prepare records a DELETE action for each one found, and
 * execute deletes them.
 */
package com.bea.workshop.wls.core.upgrade.internal;

import com.bea.workshop.common.upgrade.AbstractProjectUpgradeParticipant;
import com.bea.workshop.common.upgrade.IProjectUpgradeParticipant;

import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A project may hold more than one old J2EE library prefs file.  This participant deletes
 * whichever of them exist in a given project.
 *
 */
public final class J2EELibrariesPrefsUpgradeParticipant
    extends AbstractProjectUpgradeParticipant
{
    /**
     * Paths are relative to the project root; an entry added here is picked up by all three
     * methods.
     */
    private static final String OLD_PREFS_FILES[] = new String[] { 
        ".settings/com.bea.wlw.libmodules.core.prefs",
        ".settings/com.bea.workshop.wls.core.prefs"
    };

    @Override
    public boolean check(IProject project) throws CoreException {
        for (String path : OLD_PREFS_FILES) {
            IFile f = project.getFile(path);
            if (f.exists())
                return true;
        }
        
        return false;
    }

    @Override
    protected void prepare( IProject project,
                            Set<IProjectUpgradeParticipant.Action> actions )
    {
        for (String path : OLD_PREFS_FILES) {
            IFile f = project.getFile(path);
            if (f.exists())
                actions.add(new IProjectUpgradeParticipant.Action(IProjectUpgradeParticipant.Action.Type.DELETE, f));
        }
    }

    public void execute( IProject project,
                         IProgressMonitor monitor )
        throws CoreException
    {
        for (String path : OLD_PREFS_FILES) {
            IFile f = project.getFile(path);
            if (f.exists())
              f.delete(true, null);
        }
    }

}
