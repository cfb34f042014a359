/*
 * Installs the commons-logging libraries for a project and places a commons-logging.properties
 * file where the deployed application will find it on its classpath. execute first delegates
 * library setup to the superclass. It then copies the properties file into APP-INF/classes of each
 * referencing EAR that has the WebLogic EAR facet. Only if no such EAR exists does it use
 * WEB-INF/classes of the project itself, when that project has the WebLogic web facet. The copy
 * comes from resources/commons-logging.properties in this plugin's bundle, and a file that already
 * exists is never overwritten.
 */
package com.bea.workshop.wls.core.facets.internal;

import com.bea.workshop.common.util.ProgressMonitorUtil;
import com.bea.workshop.common.util.fileio.EclipseFileUtil;
import com.bea.workshop.common.util.jdt.JavaUtil;
import com.bea.workshop.common.wtp.java.core.libprov.LibrariesFacetInstallDelegate;
import com.bea.workshop.wls.core.WlsEarUtil;
import com.bea.workshop.wls.core.facets.WlsEarFacet;
import com.bea.workshop.wls.core.facets.WlsWebFacet;
import com.bea.workshop.wls.core.internal.WlsCorePlugin;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualFolder;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;

public final class WlsCommonsLoggingFacetInstallDelegate
    extends LibrariesFacetInstallDelegate
{
    private static final String APP_INF_DIR = "APP-INF";
    private static final String WEB_INF_DIR = "WEB-INF";
    private static final String CLASSES_DIR = "classes";
    private static final String PROP_FILE_NAME = 
        "commons-logging.properties"; //$NON-NLS-1$
    private static final String PROP_FILE_LOCATION = 
        "resources/" + PROP_FILE_NAME; //$NON-NLS-1$
    
    @Override
    public void execute(
        final IProject project,
        final IProjectFacetVersion fv,
        final Object config,
        final IProgressMonitor monitor)
    
        throws CoreException
    {
        // Two units: one is handed to the superclass through a sub-monitor, and one covers the
        // copy step.
        ProgressMonitorUtil.beginTask(monitor, "", 2);
        
        try {    
            // Install the libraries.
            super.execute(
                project, fv, config, ProgressMonitorUtil.submon(monitor, 1));
            
            // Locate the commons-logging.properties file and copy it into
            // the classes directory in web-app/APP-INF.
            boolean added = false;
            
            // Each referencing EAR with the WebLogic EAR facet gets its own copy. Two such EARs
            // mean two copies, one in each EAR's APP-INF/classes.
            for(final IProject earProject :
                WlsEarUtil.findReferencingEarProjects(project))
            {
                if(WlsEarFacet.isInstalled(earProject)) {
                    added = true;
                    copyLoggingPropsFileToProject(earProject, APP_INF_DIR);
                }
            }
            
            // If there is no enclosing EAR, then just treat it as a web
            // application and copy it to the WEB-INF/classes folder.
            if(!added && WlsWebFacet.isInstalled(project)) {
                // This web fallback is reached only when no WebLogic EAR references the project. A
                // project with no WebLogic EAR and no WebLogic web facet gets no file.
                copyLoggingPropsFileToProject(project, WEB_INF_DIR);
            }
              
            ProgressMonitorUtil.worked(monitor, 1);
        } finally {
            ProgressMonitorUtil.done(monitor);
        }
    }
    
    /**
     * Copies the commons-logging.properties file into a project in the
     * given location if the project itself doesn't already contain the file.
     * 
     * @param project The Eclipse project.
     * @param location The root location where to place the file.
     */
    private static void copyLoggingPropsFileToProject(
        final IProject project,
        final String location)
    
        throws CoreException
    {
        final IVirtualComponent vc = ComponentCore.createComponent(project);
        
        // A project that yields no virtual component is skipped silently.
        if(vc != null) {
            final IVirtualFolder vfolder = 
                vc.getRootFolder().getFolder(location);
            
            // location is resolved under the component root. For an EAR, "APP-INF" may map to one
            // or more real folders, and they are tried in order.
            for(final IContainer folder : vfolder.getUnderlyingFolders()) {
                // Folders that serve as a Java source or output directory are passed over, so the
                // file is not placed inside a build-managed folder.
                if(!JavaUtil.isSourceOrOutputDirectory(folder)) {
                    final IFolder classesDir =
                        folder.getFolder(new Path(CLASSES_DIR));
                    
                    // Only the classes folder itself is created here, forced and local; its parent
                    // must already be one of the underlying folders.
                    if(!classesDir.exists()) {
                        classesDir.create(true, true, null);
                    }
                    
                    final IFile destination =
                        classesDir.getFile(PROP_FILE_NAME);
                    
                    // An existing commons-logging.properties is kept as it is, so user edits
                    // survive a reinstall.
                    if(!destination.exists()) {
                        EclipseFileUtil.copyFromPlugin(
                            WlsCorePlugin.getPluginBundle(),
                            new Path(PROP_FILE_LOCATION),
                            destination);
                    }
                    
                    // Stops after the first folder that qualifies, so each project receives at
                    // most one copy.
                    break;
                }
            }
        }
    }
}
