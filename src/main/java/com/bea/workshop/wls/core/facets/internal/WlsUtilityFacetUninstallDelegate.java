/*
 * Utility-facet uninstall delegate that changes nothing in the project. It only moves the progress
 * monitor through one unit of work and closes it in a finally block, so the monitor always ends.
 */
package com.bea.workshop.wls.core.facets.internal;

import com.bea.workshop.common.util.ProgressMonitorUtil;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.common.project.facet.core.IDelegate;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;

public final class WlsUtilityFacetUninstallDelegate implements IDelegate
{
    public void execute( final IProject project, final IProjectFacetVersion facetVersion,
                         final Object cfg, final IProgressMonitor monitor ) throws CoreException
    {
        ProgressMonitorUtil.beginTask( monitor, "", 1 );

        try
        {
            // Do nothing.
            ProgressMonitorUtil.worked( monitor, 1 );
        }
        finally
        {
            // In finally so the monitor is closed even if reporting the work throws.
            ProgressMonitorUtil.done( monitor );
        }
    }

}
