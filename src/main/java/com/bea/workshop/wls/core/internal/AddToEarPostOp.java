/*
 * Post-operation that runs after components are referenced from an EAR. When the EAR project has
 * the WebLogic EAR facet, it adds the application libraries container to each target component's
 * project. The source and target components come from the operation's data model. A CoreException
 * for one target is logged and does not stop the rest, so the operation returns OK whether or not
 * any target failed. Undo and redo are not offered.
 */
package com.bea.workshop.wls.core.internal;

import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.wls.core.WlsEarUtil;
import com.bea.workshop.wls.core.facets.WlsEarFacet;

import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.frameworks.datamodel.AbstractDataModelOperation;

public final class AddToEarPostOp

    extends AbstractDataModelOperation

{

    public IStatus execute( final IProgressMonitor monitor, final IAdaptable info )
        throws ExecutionException
    {
        final IProject ear = getSourceComponent().getProject();

        // Without the WebLogic EAR facet, no project is changed and the operation still returns
        // OK.
        if( WlsEarFacet.isInstalled( ear ) )
        {
            for( final IVirtualComponent vc : getTargetComponents() )
            {
                try
                {
                    WlsEarUtil.addAppLibrariesContainer( vc.getProject(), ear );
                }
                catch( final CoreException e )
                {
                    // Logging instead of rethrowing lets the remaining targets still be processed.
                    LoggingService.logException( "com.bea.workshop.wls.core", e );
                }
            }
        }

        return Status.OK_STATUS;
    }

    public boolean canRedo()
    {
        return false;
    }

    public boolean canUndo()
    {
        return false;
    }

    private List<IVirtualComponent> getTargetComponents()
    {
        // The property is read by its literal string key and cast unchecked to a list of
        // components.
        return (List<IVirtualComponent>)
            this.model.getProperty( "ICreateReferenceComponentsDataModelProperties.TARGET_COMPONENT" );
    }
    
    private IVirtualComponent getSourceComponent()
    {
        return (IVirtualComponent)
            this.model.getProperty( "ICreateReferenceComponentsDataModelProperties.SOURCE_COMPONENT" );
    }

}
