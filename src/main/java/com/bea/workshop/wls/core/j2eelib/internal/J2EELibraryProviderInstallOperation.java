/*
 * Adds a shared library module reference to a faceted project when the library provider is
 * installed. execute casts the config to J2EELibraryProviderInstallOperationConfig and builds a
 * LibraryModuleRef from its library name, specification version, implementation version and
 * allow-newer-versions flag. It then hands the ref to LibraryModulesSvc for the project. The
 * single progress unit is counted only after that call returns, and the monitor is finished either
 * way.
 */
package com.bea.workshop.wls.core.j2eelib.internal;

import com.bea.workshop.common.util.ProgressMonitorUtil;
import com.bea.workshop.common.wtp.java.core.libprov.IOperation;
import com.bea.workshop.common.wtp.java.core.libprov.IOperationConfig;
import com.bea.workshop.wls.core.j2eelib.J2EELibraryProviderInstallOperationConfig;
import com.bea.workshop.wls.core.j2eelib.LibraryModuleRef;
import com.bea.workshop.wls.core.j2eelib.LibraryModulesSvc;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;

public final class J2EELibraryProviderInstallOperation
    implements IOperation {

    @Override
    public void execute(
        IFacetedProject project,
        IOperationConfig config, 
        IProgressMonitor monitor )
            throws CoreException {
        ProgressMonitorUtil.beginTask( monitor, "", 1 );

        try {
            J2EELibraryProviderInstallOperationConfig cfg
                = (J2EELibraryProviderInstallOperationConfig) config;

            // Argument order must follow the LibraryModuleRef constructor: name, specification
            // version, implementation version, then the allow-newer flag.
            LibraryModuleRef ref = new LibraryModuleRef( cfg.getLibraryName(),
                                                         cfg.getSpecificationVersion(),
                                                         cfg.getImplementationVersion(),
                                                         cfg.getAllowNewerVersions() );
            LibraryModulesSvc.addLibraryModuleRef( project.getProject(), ref );

            ProgressMonitorUtil.worked( monitor, 1 );
        }
        finally {
            ProgressMonitorUtil.done( monitor );
        }
    }
    
}
