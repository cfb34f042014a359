// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.upgrade;

import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/** Upgrades metadata of a project left by an earlier version. */
public interface IProjectUpgradeParticipant {

  /** Whether the project needs this upgrade. */
  boolean check(IProject project) throws CoreException;

  /** What execute will change; called after check returned true. */
  Set<Action> prepare(IProject project) throws CoreException;

  /** Upgrades the project; the monitor is never null. */
  void execute(IProject project, IProgressMonitor monitor) throws CoreException;

  /** A change that an upgrade makes to a project. */
  static class Action {

    public enum Type { CREATE, EDIT, DELETE, CHANGE_MARKERS }

    private final Type type;
    private final IFile file;

    public Action(final Type type) {
      this(type, null);
    }

    public Action(final Type type, final IFile file) {
      this.type = type;
      this.file = file;
    }

    public Type getType() {
      return this.type;
    }

    /** The file created, edited or deleted; null for a change of markers. */
    public IFile getFile() {
      return this.file;
    }

    public boolean equals(final Object obj) {
      return obj instanceof Action && ((Action) obj).type == this.type 
        && (this.file == null ? ((Action) obj).file == null : this.file.equals(((Action) obj).file));
    }

    public int hashCode() {
      return this.type.hashCode() ^ (this.file == null ? 0 : this.file.hashCode());
    }
  }
}
