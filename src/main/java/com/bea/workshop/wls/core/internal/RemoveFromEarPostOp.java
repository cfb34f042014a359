/*
 * Post-operation that runs after components are removed from an EAR. It takes the EAR project from
 * the source component in the data model and removes the application libraries container from each
 * target component's project. Unlike the add case, it does not check for the WebLogic EAR facet. A
 * CoreException for one target is logged and processing continues, so the result is OK whether or
 * not any removal failed. Undo and redo are not offered.
 */
package com.bea.workshop.wls.core.internal;

import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.wls.core.WlsEarUtil;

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

public final class RemoveFromEarPostOp

    extends AbstractDataModelOperation

{

    public IStatus execute( final IProgressMonitor monitor, final IAdaptable info )
        throws ExecutionException
    {
        final IProject ear = getSourceComponent().getProject();

        for( final IVirtualComponent vc : getTargetComponents() )
        {
            try
            {
                WlsEarUtil.removeAppLibrariesContainer( vc.getProject(), ear );
            }
            catch( final CoreException e )
            {
                // Logged rather than rethrown so one failing project does not block the others.
                LoggingService.logException( "com.bea.workshop.wls.core", e );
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
