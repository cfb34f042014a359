/*
 * A facet install step that turns on Java annotation processing for a project and exposes the
 * generated sources in its deployable layout. execute sets the APT generated-source directory to
 * SRC_GEN_DIR and enables processing. It then links that directory into the project's virtual
 * component: under /WEB-INF/classes for a web project, or at the component root for a utility or
 * EJB project. Other kinds of project have processing enabled but get no link.
 */
package com.bea.workshop.wls.core.facets.internal;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.apt.core.util.AptConfig;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jst.j2ee.web.project.facet.WebFacetUtils;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualFolder;
import org.eclipse.wst.common.project.facet.core.IDelegate;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacet;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

public final class AptFacetInstallDelegate 
    implements IDelegate 
{
    private static final String SRC_GEN_DIR = ".apt_src";
    private static final IProjectFacet UTILITY_FACET = 
        ProjectFacetsManager.getProjectFacet("jst.utility");
    private static final IProjectFacet EJB_FACET = 
        ProjectFacetsManager.getProjectFacet("jst.ejb");

	public void execute(
        final IProject project,
        final IProjectFacetVersion fv,
        final Object cfg,
        final IProgressMonitor monitor)
    
        throws CoreException 
    {
        // The monitor may be null, so every progress call is guarded; one unit covers the whole
        // install.
        if( monitor != null) {
            monitor.beginTask("", 1);
        }

        try {
            IJavaProject jproj = JavaCore.create(project);
            // The generated-source folder is set before processing is enabled, so the first build
            // writes its output to SRC_GEN_DIR.
            AptConfig.setGenSrcDir(jproj, SRC_GEN_DIR);
            AptConfig.setEnabled(jproj, true);
                
            IFacetedProject fproj = ProjectFacetsManager.create(project);
                
            // Link the generated source folder into the component
            IVirtualComponent vc = ComponentCore.createComponent( project );
            IVirtualFolder target = null;
                
            // The web check runs first. A project that has the web facet as well as the utility or
            // EJB facet therefore gets the /WEB-INF/classes location, not the root.
            if( fproj.hasProjectFacet(WebFacetUtils.WEB_24.getProjectFacet())) {
                target = vc.getRootFolder().getFolder("/WEB-INF/classes");
            } else if( fproj.hasProjectFacet(UTILITY_FACET ) ||
                       fproj.hasProjectFacet(EJB_FACET))
            {
                target = vc.getRootFolder();
            }
                
            // A null target means the project has none of the three facets, so no link is made.
            if (target != null) {
                // Links the project-relative SRC_GEN_DIR folder into the chosen virtual folder,
                // with flags 0 and no progress monitor.
                target.createLink(new Path(SRC_GEN_DIR),0,null);
            }

            if( monitor != null ) {
                monitor.worked(1);
            }
        } finally {
            // Runs in finally, so done is reported even when a CoreException escapes from the APT
            // or component calls.
            if ( monitor != null ) {
                monitor.done();
            }
        }
	}
}
