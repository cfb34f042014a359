// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.upgrade;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public abstract class AbstractProjectUpgradeParticipant implements IProjectUpgradeParticipant {

  public Set<Action> prepare(final IProject project) throws CoreException {
    final Set<Action> actions = new HashSet<Action>();
    prepare(project, actions);
    return actions;
  }

  /** Adds the participant's actions. */
  protected abstract void prepare(IProject project, Set<IProjectUpgradeParticipant.Action> actions) 
    throws CoreException;
}
