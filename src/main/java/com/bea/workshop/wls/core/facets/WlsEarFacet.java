package com.bea.workshop.wls.core.facets;

import com.bea.workshop.common.util.wtp.WtpProjectUtil;

import org.eclipse.core.resources.IProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacet;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

/**
 * Constants associated with the WebLogic ear facet.
 */
public final class WlsEarFacet {
    /**
     * Facet name.
     */
    public static final String ID = "wls.ear";
    /**
     * Facet.
     */
    public static final IProjectFacet FACET = 
        ProjectFacetsManager.getProjectFacet(ID); //$NON-NLS-1$
    /**
     * Facet version 10.0.
     */
    public static final IProjectFacetVersion VERSION_10_0 = 
        FACET.getVersion("10.0"); //$NON-NLS-1$
    /**
     * Facet version 9.2.
     */
    public static final IProjectFacetVersion VERSION_9_2 = 
        FACET.getVersion("9.2"); //$NON-NLS-1$
    
    /**
     * Determine whether a project is a WebLogic ear project.
     * 
     * @param p The project.
     * @return true if the project is a WebLogic ear project.
     */
    public static boolean isInstalled(final IProject p) {
        // Any version of the EAR facet counts, not only 9.2 or 10.0. FACET is looked up once, when
        // this class initializes, and shared by every call.
        return WtpProjectUtil.hasProjectFacet(p, FACET);
    }
}
