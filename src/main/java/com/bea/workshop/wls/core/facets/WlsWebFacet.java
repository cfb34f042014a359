package com.bea.workshop.wls.core.facets;

import com.bea.workshop.common.util.wtp.WtpProjectUtil;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacet;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

/**
 * Constants associated with the WebLogic web facet.
 */
public final class WlsWebFacet {
    /**
     * Facet name.
     */
    public static final String ID = "wls.web";
    /**
     * Facet.
     */
    public static final IProjectFacet FACET = 
        ProjectFacetsManager.getProjectFacet(ID); 
    /**
     * Facet version 10.0.
     */
    public static final IProjectFacetVersion VERSION_10_0 = 
        FACET.getVersion("10.0"); 
    /**
     * Facet version 9.2.
     */
    public static final IProjectFacetVersion VERSION_9_2 = 
        FACET.getVersion("9.2"); 
    /**
     * weblogic.xml file name.
     */
    public static final String WEBLOGIC_XML_FILE_NAME = "weblogic.xml";
    
    /**
     * weblogic.xml relative path.
     */
    public static final String WEBLOGIC_XML_REL_PATH = 
        "WEB-INF" + File.separator + WEBLOGIC_XML_FILE_NAME;
    
    /**
     * Determine whether a project is a WebLogic web project.
     * 
     * @param p The project.
     * @return true if the project is a WebLogic web project.
     */
    public static boolean isInstalled(final IProject p) {
        // WEBLOGIC_XML_REL_PATH is joined with File.separator, so it is a filesystem path, for
        // example WEB-INF\weblogic.xml on Windows. This check accepts any version of the web
        // facet.
        return WtpProjectUtil.hasProjectFacet(p, FACET);
    }
    
    /**
     * Get whether J2EE libraries are used on the build path.
     * Always true.
     * 
     * @param p The project.
     * @return true.
     */
    public static boolean getJ2EELibrariesUsagePreference(final IProject p) 
    {
        return true;
    }
}
