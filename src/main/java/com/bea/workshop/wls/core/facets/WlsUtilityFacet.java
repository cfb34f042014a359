package com.bea.workshop.wls.core.facets;

import com.bea.workshop.common.util.wtp.WtpProjectUtil;

import org.eclipse.core.resources.IProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacet;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

/**
 * Constants associated with the WebLogic utility facet.
 */
public final class WlsUtilityFacet {
    /**
     * Facet name.
     */
    public static final String ID = "wls.utility";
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
     * Determine whether a project is a WebLogic utility project.
     * 
     * @param p The project.
     * @return true if the project is a WebLogic utility project.
     */
    public static boolean isInstalled(final IProject p) {
        // Matches any installed version of the utility facet. FACET and both version constants are
        // fixed during class initialization, so this check never queries ProjectFacetsManager
        // again.
        return WtpProjectUtil.hasProjectFacet(p, FACET);
    }
}
