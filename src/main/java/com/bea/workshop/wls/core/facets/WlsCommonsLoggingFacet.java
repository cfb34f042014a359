package com.bea.workshop.wls.core.facets;

import com.bea.workshop.common.util.wtp.WtpProjectUtil;

import org.eclipse.core.resources.IProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacet;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

/**
 * Constants associated with the WebLogic commons logging facet.
 */
public final class WlsCommonsLoggingFacet {
    /**
     * Facet name.
     */
    public static final String ID = "wls.logging";
    /**
     * Facet.
     */
    public static final IProjectFacet FACET = 
        ProjectFacetsManager.getProjectFacet(ID); //$NON-NLS-1$
    /**
     * Facet version 1.0
     */
    public static final IProjectFacetVersion VERSION_1_0 = 
        FACET.getVersion("1.0"); //$NON-NLS-1$
    
    /**
     * Determine whether a project is a WebLogic logging project.
     * 
     * @param p The project.
     * @return true if the project is a WebLogic logging project.
     */
    public static boolean isInstalled(final IProject p) {
        // FACET and VERSION_1_0 are resolved when this class initializes. A facet or version
        // unknown to ProjectFacetsManager therefore fails on first use of the class, before this
        // check runs.
        return WtpProjectUtil.hasProjectFacet(p, FACET);
    }
}
