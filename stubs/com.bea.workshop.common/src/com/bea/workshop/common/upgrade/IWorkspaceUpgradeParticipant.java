// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.upgrade;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/** Upgrades metadata of the workspace left by an earlier version. */
public interface IWorkspaceUpgradeParticipant {

  /** Whether the workspace holds something to upgrade. */
  boolean check() throws CoreException;

  void execute(IProgressMonitor monitor) throws CoreException;
}
