/*
 * Keeps the context root in weblogic.xml in step with a change made in the web project properties
 * data model. execute reads the new root and the project from the model. For projects with the
 * WebLogic web facet it calls updateWeblogicContextRoot. That method opens the web descriptor for
 * writing, replaces the root when it matches the expected value, saves, and always disposes the
 * descriptor. Undo and redo are not offered.
 */
package com.bea.workshop.wls.core.facets.internal;

import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.wls.core.descriptors.DescriptorFactory;
import com.bea.workshop.wls.core.descriptors.IWebLogicWebDescriptor;
import com.bea.workshop.wls.core.facets.WlsWebFacet;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.common.frameworks.datamodel.AbstractDataModelOperation;

/**
 * Handles updating the weblogic context root when the user changes the
 * context root in WTP project properties.
 * 
 */
public final class UpdateContextRootOperation 
    extends AbstractDataModelOperation
{
    public IStatus execute(
        final IProgressMonitor monitor,
        final IAdaptable info)
    
        throws ExecutionException 
    {
        if(monitor != null) {
            monitor.beginTask("", 1); //$NON-NLS-1$
        }
        
        try {
            // Both model properties are looked up by these literal key strings, so the keys must
            // match the names used by the data model that drives this operation.
            final String newContextRoot =
                this.model.getStringProperty(
                        "IWebProjectPropertiesUpdateDataModelProperties.CONTEXT_ROOT");
            final IProject project =
                (IProject) this.model.getProperty(
                        "IWebProjectPropertiesUpdateDataModelProperties.PROJECT");
            
            // Projects without the WebLogic web facet have no weblogic.xml to update and are left
            // alone; execute still returns OK.
            if(WlsWebFacet.isInstalled(project)) {
                updateWeblogicContextRoot(project, newContextRoot, null);
            }
            
            if(monitor != null) {
                monitor.worked(1);
            }
        } finally {
            if(monitor != null) {
                monitor.done();
            }
        }
        
        return Status.OK_STATUS;
    }
    
    @Override
    public boolean canRedo() {
        // We do not support redo.
        return false;
    }
    
    @Override
    public boolean canUndo() {
        // We do not support undo.
        return false;
    }
    
    /**
     * existingTest acts as a guard. With a stored root of "/old", an existingTest of "/old"
     * replaces it and "/other" leaves it unchanged. A null existingTest, which is what execute
     * passes, or a null stored root always lets the new value be written.
     */
    public static void updateWeblogicContextRoot(
        final IProject project,
        final String newContextRoot,
        final String existingTest)
    {
        IWebLogicWebDescriptor webDD = null;
        
        try {
            webDD = DescriptorFactory.getWebDescriptorForWrite(project);

            final String contextRoot = webDD.getContextRoot();

            if(contextRoot == null ||
               existingTest == null ||
               contextRoot.equals(existingTest))
            {
                webDD.setContextRoot(newContextRoot);
                webDD.saveIfNecessary(null);
            }
        } catch (CoreException ce) {
            LoggingService.logException("com.bea.workshop.wls.core", ce);
        } finally {
            // Dispose runs whenever a descriptor was obtained, including after a failed save.
            if(null != webDD) {
                webDD.dispose();
            }
        }
    }
}
