package com.bea.workshop.wls.core.facets.internal;

import com.bea.workshop.common.util.ProgressMonitorUtil;
import com.bea.workshop.common.util.wtp.ValidatorUtil;
import com.bea.workshop.wls.core.j2eelib.J2EELibraryToolsFramework;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.common.project.facet.core.IDelegate;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;

/**
 * Utility projects get WSDL validation turned off and the library validation builder installed,
 * with one progress unit per step. The validator is named by its class name string.
 */
public final class WlsUtilityFacetInstallDelegate 
    implements IDelegate 
{
    
    public void execute(
        final IProject project,
        final IProjectFacetVersion facetVersion,
        final Object cfg,
        final IProgressMonitor monitor)
        
        throws CoreException 
    {
        ProgressMonitorUtil.beginTask(monitor, "", 2);
        
        try {
            // Disable WSDL validation for the project.
            ValidatorUtil.disableValidation(
                    project,
                    new String[] { "org.eclipse.wst.wsdl.validation.internal.eclipse.WSDLDelegatingValidator"}
            );
            
            ProgressMonitorUtil.worked(monitor, 1);
            
            // Install Workshop j2ee Library validation builder
            J2EELibraryToolsFramework.installValidationBuilder(project);
            
            ProgressMonitorUtil.worked(monitor, 1);
        } finally {
            ProgressMonitorUtil.done(monitor);
        }
    }    
}
