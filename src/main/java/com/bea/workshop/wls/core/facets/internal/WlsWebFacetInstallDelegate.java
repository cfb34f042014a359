/*
 * Installs the WebLogic side of the web facet in three steps, each reported as one unit of
 * progress. It writes the component's context root into the writable WebLogic web descriptor,
 * turns off the WSDL delegating validator for the project, and installs the builder that validates
 * web libraries. If no writable descriptor is available, a CoreException ends the install before
 * validation or the builder is touched. The monitor is closed in a finally block in every case.
 */
package com.bea.workshop.wls.core.facets.internal;

import com.bea.workshop.common.util.ProgressMonitorUtil;
import com.bea.workshop.common.util.wtp.ValidatorUtil;
import com.bea.workshop.wls.core.descriptors.IWebLogicWebDescriptor;
import com.bea.workshop.wls.core.descriptors.internal.InternalDescriptorFactory;
import com.bea.workshop.wls.core.internal.WlsCorePlugin;
import com.bea.workshop.wls.core.j2eelib.J2EELibraryToolsFramework;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.project.facet.core.IDelegate;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;

@SuppressWarnings( "unchecked" )
public final class WlsWebFacetInstallDelegate implements IDelegate
{

    public void execute( final IProject project, final IProjectFacetVersion fv,
                         final Object cfg, final IProgressMonitor monitor ) throws CoreException
    {
        // Three units: one each for the descriptor, validator and builder steps.
        ProgressMonitorUtil.beginTask( monitor, "", 3 );

        try
        {
            // Add context root to weblogic.xml
            {
                final IVirtualComponent vc = ComponentCore.createComponent( project );
                IWebLogicWebDescriptor descriptor = InternalDescriptorFactory.getInstance()
                            .getWebDescriptorForWrite( project, fv );

                // A null descriptor is reported as an error status built from the localized
                // couldNotModifyWeblogicXml message, which stops the install.
                if( descriptor == null )
                {
                    final IStatus status 
                        = WlsCorePlugin.createErrorStatus( Resources.couldNotModifyWeblogicXml );
                    
                    throw new CoreException( status );
                }

                try
                {
                    // The context root is read from the virtual component's meta properties under
                    // the context-root key and cast to String. If the key is absent, null is
                    // passed to setContextRoot.
                    String contextRoot = (String) vc.getMetaProperties().get( "context-root" );

                    descriptor.setContextRoot( contextRoot );
                    descriptor.saveIfNecessary( null );
                }
                finally
                {
                    // Disposed in finally so the descriptor is released even when setting or
                    // saving fails.
                    descriptor.dispose();
                }
            }

            ProgressMonitorUtil.worked( monitor, 1 );

            // Disable WSDL validation
            {
                // Validators are named by fully qualified class name, and only the WSDL delegating
                // validator is listed here.
                ValidatorUtil.disableValidation( project,
                    new String [] { "org.eclipse.wst.wsdl.validation.internal.eclipse.WSDLDelegatingValidator" } );
            }

            ProgressMonitorUtil.worked( monitor, 1 );

            // Install the builder for validation of web libraries.
            {
                J2EELibraryToolsFramework.installValidationBuilder( project );
            }

            ProgressMonitorUtil.worked( monitor, 1 );
        }
        finally
        {
            ProgressMonitorUtil.done( monitor );
        }
    }

    private static final class Resources

        extends NLS

    {
        public static String couldNotModifyWeblogicXml;

        static
        {
            // When Resources is first loaded, NLS fills couldNotModifyWeblogicXml from the message
            // bundle named after the delegate class.
            initializeMessages( WlsWebFacetInstallDelegate.class.getName(), Resources.class );
        }

    }

}
