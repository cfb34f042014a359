/*
 * Installs an expanded J2EE library into a faceted project as a library-provider operation. It
 * builds a LibraryModuleRef from the config's name, versions and allow-newer flag, then asks
 * LibraryModulesSvc to expand that module into the project. One unit of progress is reported, and
 * an IOException is rethrown as a CoreException.
 */
package com.bea.workshop.wls.core.j2eelib.internal;

import com.bea.workshop.common.util.ProgressMonitorUtil;
import com.bea.workshop.common.wtp.java.core.libprov.IOperation;
import com.bea.workshop.common.wtp.java.core.libprov.IOperationConfig;
import com.bea.workshop.wls.core.j2eelib.J2EELibraryProviderInstallOperationConfig;
import com.bea.workshop.wls.core.j2eelib.LibraryModuleRef;
import com.bea.workshop.wls.core.j2eelib.LibraryModulesSvc;

import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;

public class ExpandedJ2EELibraryProviderInstallOperation implements IOperation{


  public ExpandedJ2EELibraryProviderInstallOperation()
  {
    super();
  }


  public void execute(IFacetedProject project, IOperationConfig config,
      IProgressMonitor monitor) throws CoreException
  {
    ProgressMonitorUtil.beginTask(monitor, "", 1);
    
    try
    {   
      // The config must be a J2EELibraryProviderInstallOperationConfig, or this cast throws
      // ClassCastException.
      J2EELibraryProviderInstallOperationConfig cfg = (J2EELibraryProviderInstallOperationConfig)config;
      
      LibraryModuleRef ref = new LibraryModuleRef(
        cfg.getLibraryName(), cfg.getSpecificationVersion(), cfg.getImplementationVersion(), cfg.getAllowNewerVersions());
      
      LibraryModulesSvc.expandLibraryModule(project.getProject(), ref);

      ProgressMonitorUtil.worked(monitor, 1);
    }
    catch(IOException ie)
    {
      // The error status carries the IOException as its cause, so it is kept in the CoreException.
      IStatus status = new Status(IStatus.ERROR, "org.eclipse.core.runtime", 1,
        "error expanding j2ee libray module", ie);
       throw new CoreException(status);
    }
    finally
    {
      // Runs on success and on failure, so the monitor is always marked done.
      ProgressMonitorUtil.done(monitor); 
    }
  }

}
