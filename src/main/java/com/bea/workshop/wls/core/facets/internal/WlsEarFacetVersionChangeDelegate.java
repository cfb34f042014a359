/*
 * Handles a version change of the WebLogic EAR facet by reporting one unit of progress and
 * completing, without changing the project.
 */
package com.bea.workshop.wls.core.facets.internal;

import com.bea.workshop.common.util.ProgressMonitorUtil;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.common.project.facet.core.IDelegate;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;

public final class WlsEarFacetVersionChangeDelegate 
    implements IDelegate 
{
    public void execute(
        final IProject project,
        final IProjectFacetVersion fv,
        final Object config,
        final IProgressMonitor monitor) 
    
        throws CoreException 
    {
        // Progress goes through ProgressMonitorUtil, and done is called in finally.
        ProgressMonitorUtil.beginTask(monitor, "", 1);
        
        try {
            ProgressMonitorUtil.worked(monitor, 1);
        } finally {
            ProgressMonitorUtil.done(monitor);
        }
    }
}
