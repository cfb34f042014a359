/*
 * Prepares a project for the WebLogic EAR facet in four steps, each reporting one unit of
 * progress. It creates APP-INF with its lib and classes subfolders under the component's content
 * root. It writes the WebLogic application descriptor through InternalDescriptorFactory if a save
 * is needed. It adds the application libraries container to each non-binary module the EAR
 * references. Last, it installs the J2EE library validation builder. mkdirs creates any missing
 * parent folders, so the folder steps work on a fresh project.
 */
package com.bea.workshop.wls.core.facets.internal;

import com.bea.workshop.common.util.ProgressMonitorUtil;
import com.bea.workshop.wls.core.WlsEarUtil;
import com.bea.workshop.wls.core.descriptors.IWebLogicAppDescriptor;
import com.bea.workshop.wls.core.descriptors.internal.InternalDescriptorFactory;
import com.bea.workshop.wls.core.j2eelib.J2EELibraryToolsFramework;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualFolder;
import org.eclipse.wst.common.componentcore.resources.IVirtualReference;
import org.eclipse.wst.common.project.facet.core.IDelegate;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;

public final class WlsEarFacetInstallDelegate 
    implements IDelegate 
{
    private static final String APP_INF_DIR = "APP-INF";
    
    public void execute(
        final IProject project,
        final IProjectFacetVersion facetVersion,
        final Object cfg,
        final IProgressMonitor monitor)
    
        throws CoreException 
    {
        // Four units, one per step below, so the worked calls must stay in step with this total.
        ProgressMonitorUtil.beginTask(monitor, "", 4);
        
        try {        
            final IVirtualComponent vc =
                ComponentCore.createComponent(project);
            final IVirtualFolder vfolder = vc.getRootFolder();
            // The content root is the single underlying folder of the component root, and APP-INF
            // is placed directly beneath it.
            final IContainer contentroot = vfolder.getUnderlyingFolder();
            final IFolder appinf = 
                contentroot.getFolder(new Path(APP_INF_DIR));
            final IFolder appinflib = appinf.getFolder("lib");
            final IFolder appinfclasses = appinf.getFolder("classes");
            
            // Create APP-INF and its lib and classes directories if they
            // don't already exist.
            mkdirs(appinf);
            // mkdirs(appinf) has already run, so this call and the next create only the leaf
            // folder, and each does nothing if the folder is already there.
            mkdirs(appinflib);
            mkdirs(appinfclasses);
            
            ProgressMonitorUtil.worked(monitor, 1);
                    
            // Create the WebLogic application descriptor if it does not
            // already exist.
            final IWebLogicAppDescriptor appXml =
                InternalDescriptorFactory.getInstance().getAppDescriptorForWrite(project, facetVersion);

            // Save the descriptor if necessary
            try {
                // Dispose runs in finally, so the descriptor is released even when the save
                // throws; the exception still propagates and aborts the rest of the install.
                appXml.saveIfNecessary(null);
            } finally {
                appXml.dispose();
            }

            ProgressMonitorUtil.worked(monitor, 1);

            // Add the application libraries container to each referenced
            // source project.
            final IVirtualReference[] refs = vc.getReferences();
            
            for(final IVirtualReference ref : refs) {
                final IVirtualComponent refcomp = ref.getReferencedComponent();
                
                // Binary references, such as archives, are skipped; only references that have a
                // workspace project receive the container.
                if(!refcomp.isBinary()) {
                    final IProject refpj = refcomp.getProject();
                    
                    WlsEarUtil.addAppLibrariesContainer(refpj, project);
                }
            }
            
            ProgressMonitorUtil.worked(monitor, 1);

            // Install Workshop j2ee Library validation builder
            J2EELibraryToolsFramework.installValidationBuilder(project);

            ProgressMonitorUtil.worked(monitor, 1);
        } finally {
            ProgressMonitorUtil.done(monitor);
        }
    }
    
    /**
     * Recurses upward until the parent is not an IFolder, which is the project, then creates
     * folders top-down. For example, APP-INF/lib with APP-INF missing creates APP-INF first and
     * then lib.
     */
    private static void mkdirs(
        final IFolder folder) 
    
        throws CoreException
    {
        if(!folder.exists()) {
            if(folder.getParent() instanceof IFolder) {
                mkdirs((IFolder) folder.getParent());
            }
            folder.create(true, true, null);
        }
    }
}
