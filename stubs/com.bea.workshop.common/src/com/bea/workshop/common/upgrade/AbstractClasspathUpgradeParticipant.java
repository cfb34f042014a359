// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.upgrade;

import com.bea.workshop.common.util.jdt.JavaProjectUtil;

import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/** Rewrites the raw classpath entries of Java projects that the subclass picks. */
public abstract class AbstractClasspathUpgradeParticipant extends AbstractProjectUpgradeParticipant {

  public boolean check(final IProject project) throws CoreException {
    if (!JavaProjectUtil.isJavaProject(project)) {
      return false;
    }
    final IJavaProject jproj = JavaCore.create(project);
    for (IClasspathEntry entry : jproj.getRawClasspath()) {
      if (check(jproj, entry)) {
        return true;
      }
    }
    return false;
  }

  protected void prepare(final IProject project, final Set<IProjectUpgradeParticipant.Action> actions) {
    actions.add(new Action(Action.Type.EDIT, project.getFile(".classpath")));
  }

  public void execute(final IProject project, final IProgressMonitor monitor) throws CoreException {
    final IJavaProject jproj = JavaCore.create(project);
    final IClasspathEntry[] entries = jproj.getRawClasspath().clone();
    boolean changed = false;
    for (int i = 0; i < entries.length; i++) {
      if (check(jproj, entries[i])) {
        execute(jproj, entries, i);
        changed = true;
      }
    }
    if (changed) {
      jproj.setRawClasspath(entries, monitor);
    }
  }

  /** Whether the entry is to be rewritten. */
  protected abstract boolean check(IJavaProject project, IClasspathEntry entry) throws CoreException;

  /** Replaces entries[position]. */
  protected abstract void execute(IJavaProject project, IClasspathEntry[] entries, int position) 
    throws CoreException;
}
