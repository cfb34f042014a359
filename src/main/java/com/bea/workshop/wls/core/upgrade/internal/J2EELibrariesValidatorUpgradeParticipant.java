/*
 * Moves projects off the old library module validator. It clears validation tasks recorded under
 * either old validator ID and installs the J2EE library validation builder where needed. check is
 * true if either kind of task exists or needsBuilder holds. prepare reports a CHANGE_MARKERS
 * action for the tasks and an EDIT action on .project for the builder, and execute does both.
 * needsBuilder is true only when the builder is absent and a WLS EAR, web, utility or "wlw.ejb"
 * facet is installed.
 */
package com.bea.workshop.wls.core.upgrade.internal;

import com.bea.workshop.common.upgrade.AbstractProjectUpgradeParticipant;
import com.bea.workshop.common.upgrade.IProjectUpgradeParticipant;
import com.bea.workshop.wls.core.facets.WlsEarFacet;
import com.bea.workshop.wls.core.facets.WlsUtilityFacet;
import com.bea.workshop.wls.core.facets.WlsWebFacet;
import com.bea.workshop.wls.core.j2eelib.J2EELibraryToolsFramework;

import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.validation.internal.TaskListUtility;

public final class J2EELibrariesValidatorUpgradeParticipant
    extends AbstractProjectUpgradeParticipant
{

  private static final String OLD_VALIDATOR_ID_9_2 =
      "com.bea.wlw.libmodules.validator.descriptor.LibraryModuleValidator";

  private static final String OLD_VALIDATOR_ID_10_0 =
      "com.bea.workshop.wls.core.j2eelib.internal.validator.LibraryModuleValidator";

  public boolean check( IProject project )
      throws CoreException
  {
    if( TaskListUtility.getValidationTasks( project, OLD_VALIDATOR_ID_9_2 ).length > 0 || 
        TaskListUtility.getValidationTasks( project, OLD_VALIDATOR_ID_10_0  ).length > 0||
        needsBuilder( project ) ) 
    {
      return true;
    }
    return false;
  }

  @Override
  protected void prepare( IProject project,
                          Set< IProjectUpgradeParticipant.Action > actions )
      throws CoreException
  {
    if( TaskListUtility.getValidationTasks( project, OLD_VALIDATOR_ID_9_2 ).length > 0 ||
        TaskListUtility.getValidationTasks( project, OLD_VALIDATOR_ID_10_0 ).length > 0) 
    {
      actions.add( new IProjectUpgradeParticipant.Action( IProjectUpgradeParticipant.Action.Type.CHANGE_MARKERS ) );
    }
    
    if( needsBuilder( project ) )
    {
      // The J2EE library module validation builder gets added to the .project file
      // of WLS projects that don't have it yet.
      
      actions.add( new IProjectUpgradeParticipant.Action( IProjectUpgradeParticipant.Action.Type.EDIT, project.getFile( ".project" ) ) );
    }
  }
  
  /**
   * Evaluated afresh in check, prepare and execute, so execute installs nothing if the builder has
   * been added since check ran.
   */
  private boolean needsBuilder( IProject project )
      throws CoreException
  {
    // Facet checks run only when the builder is missing; an installed builder gives false at once.
    if( false == J2EELibraryToolsFramework.isValidationBuilderInstalled( project ) )
    {
      return 
          WlsEarFacet.isInstalled( project ) ||
          WlsWebFacet.isInstalled( project ) ||
          WlsUtilityFacet.isInstalled( project ) ||
          isEjbFacetInstalled( project );
    }
    return false;
  }
  
  /**
   * Scans the project's facets for the ID "wlw.ejb"; when ProjectFacetsManager.create returns
   * null, the result is false.
   */
  private boolean isEjbFacetInstalled( IProject project )
      throws CoreException
  {
    IFacetedProject fproj = ProjectFacetsManager.create( project );
    
    if( fproj != null )
    {
      for( Iterator<IProjectFacetVersion> itr = fproj.getProjectFacets().iterator(); itr.hasNext(); )
      {
        IProjectFacetVersion fv = itr.next();
        if( fv.getProjectFacet().getId().equals( "wlw.ejb" ) )
        {
          return true;
        }
      }
    }
    return false;
  }

  public void execute( IProject project,
                       IProgressMonitor monitor )
      throws CoreException
  {
    // Both old IDs are cleared even when no tasks exist for them, and the null argument passes no
    // progress monitor.
    TaskListUtility.removeAllTasks( project, OLD_VALIDATOR_ID_9_2, null /* monitor */);
    TaskListUtility.removeAllTasks( project, OLD_VALIDATOR_ID_10_0, null /* monitor */);
    
    if( needsBuilder( project ) )
    {
      J2EELibraryToolsFramework.installValidationBuilder( project );
    }
  }

}
