package com.bea.workshop.wls.core.facets.internal;

import com.bea.workshop.common.util.ProgressMonitorUtil;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.common.project.facet.core.IDelegate;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;

/**
 * Version change for the web facet makes no project changes. It only reports its one unit of work
 * to the monitor.
 */
@SuppressWarnings( "unchecked" )
public final class WlsWebFacetVersionChangeDelegate implements IDelegate
{

    public void execute( final IProject project, final IProjectFacetVersion fv,
                         final Object config, final IProgressMonitor monitor ) throws CoreException
    {
        ProgressMonitorUtil.beginTask( monitor, "", 1 );

        try
        {
            // Do nothing.
            ProgressMonitorUtil.worked( monitor, 1 );
        }
        finally
        {
            // In finally so the monitor is marked done on every path.
            ProgressMonitorUtil.done( monitor );
        }
    }

}
