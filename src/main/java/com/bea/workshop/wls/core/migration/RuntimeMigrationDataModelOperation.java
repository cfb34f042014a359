/*
 * Runs the migration wizard's work by reading the selected server, runtime and project set from
 * the data model and passing them to a FacetMigrator. Undo and redo are both reported as
 * unavailable.
 */
package com.bea.workshop.wls.core.migration;

import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.wst.common.frameworks.datamodel.AbstractDataModelOperation;
import org.eclipse.wst.common.frameworks.datamodel.IDataModel;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IServer;

/**
 * Runs a set of automated facet migrations of the given set of projects.
 */
public class RuntimeMigrationDataModelOperation extends AbstractDataModelOperation {

  public RuntimeMigrationDataModelOperation(IDataModel wizardModel) {
    super(wizardModel);
  }

  @Override
  public boolean canRedo() {
    return false;
  }

  @Override
  public boolean canUndo() {
    return false;
  }

  @Override
  public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {    
    // A selected server takes precedence: when it is set, the server overload of migrateProjects
    // is used and SELECTED_RUNTIME is ignored; otherwise the SELECTED_RUNTIME value is cast and
    // passed as it stands.
    IServer selectedServer = (IServer)model.getProperty(IRuntimeMigrationDataModelProperties.SELECTED_SERVER);
    try{
      if(selectedServer != null){
        return new FacetMigrator().migrateProjects((Set)model.getProperty(IRuntimeMigrationDataModelProperties.PROJECTS),selectedServer, monitor);
      }else{
        return new FacetMigrator().migrateProjects((Set)model.getProperty(IRuntimeMigrationDataModelProperties.PROJECTS),(IRuntime)model.getProperty(IRuntimeMigrationDataModelProperties.SELECTED_RUNTIME), monitor);
      }
    }catch(CoreException ce){
      // The CoreException is kept as the cause but given an empty message, because execute may
      // only throw ExecutionException.
      throw new ExecutionException("", ce); //$NON-NLS-1$
    }
  }
}
