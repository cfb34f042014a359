/*
 * Deletes from a faceted project the files recorded as installed for the library provider being
 * uninstalled. execute takes the provider id from the uninstall config and asks
 * ExpandedJ2EELibrariesInstalledFilesFramework for that provider's recorded file paths. Each path
 * is resolved against the root folder of the project's virtual component to find the workspace
 * file to delete. Progress counts one unit for the lookup and then one sub-unit per recorded path,
 * and the monitor is finished in the finally block even when a deletion fails.
 */
package com.bea.workshop.wls.core.j2eelib.internal;

import com.bea.workshop.common.util.ProgressMonitorUtil;
import com.bea.workshop.common.wtp.java.core.libprov.IOperation;
import com.bea.workshop.common.wtp.java.core.libprov.IOperationConfig;
import com.bea.workshop.wls.core.j2eelib.ExpandedJ2EELibrariesInstalledFilesFramework;
import com.bea.workshop.wls.core.j2eelib.J2EELibraryProviderUninstallOperationConfig;

import java.util.List;

import org.eclipse.core.internal.resources.ResourceException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualFile;
import org.eclipse.wst.common.componentcore.resources.IVirtualFolder;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;

public final class ExpandedJ2EELibraryProviderUninstallOperation
    implements IOperation {

    @Override
    public void execute(
        IFacetedProject project,
        IOperationConfig config, 
        IProgressMonitor monitor )
            throws CoreException {
        ProgressMonitorUtil.beginTask( monitor, "", 5 );

        try {
            // Callers must pass a J2EELibraryProviderUninstallOperationConfig; any other config
            // type fails here with ClassCastException before anything is deleted.
            J2EELibraryProviderUninstallOperationConfig cfg
                = (J2EELibraryProviderUninstallOperationConfig) config;

            String providerId = cfg.getLibrariesProvider().getId();
            List<String> installedFiles = ExpandedJ2EELibrariesInstalledFilesFramework.getInstalledFiles( providerId );
            
            ProgressMonitorUtil.worked(monitor, 1);
            IProgressMonitor submon = ProgressMonitorUtil.submon(monitor, installedFiles.size());
            
            IVirtualComponent vcomp = ComponentCore.createComponent(project.getProject());
            IVirtualFolder vfolder = vcomp.getRootFolder();
            for (String filePath : installedFiles) {
            	// Recorded paths are resolved relative to the virtual component's root folder, not
            	// relative to the project itself.
            	IVirtualFile vfile = vfolder.getFile(new Path (filePath));
            	IFile ifile = vfile.getUnderlyingFile();
            	
            	// A recorded file that no longer exists is skipped without error but still counts
            	// as one unit of work.
            	if (ifile.exists()) {
            		try {
            			// force=true deletes the file even when the workspace is out of sync with
            			// the file system; no monitor is passed, so the deletion reports no
            			// progress of its own.
            			ifile.delete(true, null);
            		}
            		catch (ResourceException ce) {
                        // The first failing deletion ends the loop, leaving later files in place,
                        // and the error is rethrown as an ERROR status under the wls core plug-in
                        // id with the original exception attached.
                        IStatus status = new Status(Status.ERROR, "com.bea.workshop.wls.core", Status.ERROR,
                                ce.getLocalizedMessage(), ce);
                        throw new CoreException(status);
            		}
            	}
            	
            	submon.worked(1);
            }
        }
        finally {
            ProgressMonitorUtil.done( monitor );
        }
    }
    
}
