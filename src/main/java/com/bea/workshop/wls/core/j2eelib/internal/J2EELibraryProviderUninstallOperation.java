/*
 * Removes a project's shared library module reference when the library provider is uninstalled,
 * undoing what J2EELibraryProviderInstallOperation adds. The reference is identified by library
 * name alone, read from the J2EELibraryProviderUninstallOperationConfig that the passed config
 * must be, so versions play no part in the removal. One progress unit is reported after
 * LibraryModulesSvc returns, and the monitor is finished even on failure.
 */
package com.bea.workshop.wls.core.j2eelib.internal;

import com.bea.workshop.common.util.ProgressMonitorUtil;
import com.bea.workshop.common.wtp.java.core.libprov.IOperation;
import com.bea.workshop.common.wtp.java.core.libprov.IOperationConfig;
import com.bea.workshop.wls.core.j2eelib.J2EELibraryProviderUninstallOperationConfig;
import com.bea.workshop.wls.core.j2eelib.LibraryModulesSvc;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;

public final class J2EELibraryProviderUninstallOperation
    implements IOperation {

    @Override
    public void execute(
        IFacetedProject project,
        IOperationConfig config, 
        IProgressMonitor monitor )
            throws CoreException {
        ProgressMonitorUtil.beginTask( monitor, "", 1 );

        try {
            J2EELibraryProviderUninstallOperationConfig cfg
                = (J2EELibraryProviderUninstallOperationConfig) config;

            LibraryModulesSvc.removeLibraryModuleRef
                ( project.getProject(),
                  cfg.getLibraryName() );

            ProgressMonitorUtil.worked( monitor, 1 );
        }
        finally {
            ProgressMonitorUtil.done( monitor );
        }
    }
    
}
