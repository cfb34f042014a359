/*
 * Finds validation problem markers anywhere in a project whose "owner" attribute equals the old
 * XML validator ID, and removes them. check, prepare and execute each run the same infinite-depth
 * marker search. check answers whether any such marker exists, and prepare adds a single
 * CHANGE_MARKERS action however many match. execute collects all matches and deletes them in one
 * workspace call.
 */
package com.bea.workshop.wls.core.upgrade.internal;

import com.bea.workshop.common.upgrade.AbstractProjectUpgradeParticipant;
import com.bea.workshop.common.upgrade.IProjectUpgradeParticipant;

import java.util.ArrayList;
import java.util.Set;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Removes the validation problem markers owned by the 9.2 XML validator from a project.
 */

public class Wls92ProjectsTaskListUpgradeParticipant extends AbstractProjectUpgradeParticipant {

  private static final String OLD_VALIDATOR_ID_9_2 = "org.eclipse.wst.xml.ui.internal.validation.Validator";
  /**
   * Markers of subtypes are included too, because findMarkers is called with includeSubtypes set
   * to true.
   */
  private static final String VALIDATION_TYPE = "org.eclipse.wst.validation.problemmarker";
  
  @Override
  public boolean check(IProject project) throws CoreException
  {
    IMarker marks[] = project.findMarkers(VALIDATION_TYPE,
      true, IResource.DEPTH_INFINITE );
    
    if ( marks == null || marks.length == 0) 
    {
      return false;
    }
    for (IMarker mark : marks)
    {
      // Markers without an owner attribute give null and are skipped.
      String owner = (String)mark.getAttribute("owner");
      
      if (owner != null && owner.equals(OLD_VALIDATOR_ID_9_2))
      {
        return true;
      }
    }
    return false;
  }
  
  @Override
  protected void prepare(IProject project,
    Set<IProjectUpgradeParticipant.Action> actions) throws CoreException
  {
    IMarker marks[] = project.findMarkers(VALIDATION_TYPE,
      true, IResource.DEPTH_INFINITE );
    
    if ( marks == null || marks.length == 0) 
    {
      return;
    }
    for (IMarker mark : marks)
    {
      String owner = (String)mark.getAttribute("owner");
      
      if (owner != null && owner.equals(OLD_VALIDATOR_ID_9_2))
      {
        actions.add(new IProjectUpgradeParticipant.Action(IProjectUpgradeParticipant.Action.Type.CHANGE_MARKERS));
        // Returning after the first match keeps the action from being added more than once.
        return;
      }
    }
  }

  @Override
  public void execute(IProject project,
    IProgressMonitor monitor) throws CoreException
  {
    ArrayList<IMarker> marklist = new ArrayList<IMarker>();
    IMarker marks[] = project.findMarkers(VALIDATION_TYPE,
      true, IResource.DEPTH_INFINITE );
    
    if ( marks == null || marks.length == 0) 
    {
      return;
    }
    for (IMarker mark : marks)
    {
      String owner = (String)mark.getAttribute("owner");
      
      if (owner != null && owner.equals(OLD_VALIDATOR_ID_9_2))
        marklist.add(mark);
    }
    int msize = marklist.size();
    
    // Skips the workspace call when no marker matched.
    if (msize == 0)
    {
      return;
    }
    IMarker dlist[] = new IMarker[msize];
    
    marklist.toArray(dlist);
    ResourcesPlugin.getWorkspace().deleteMarkers(dlist);
  }
}
