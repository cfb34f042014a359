// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.util;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;

public final class ProjectUtil {

  private ProjectUtil() {
  }

  public static boolean hasBuilder(final IProject project, final String builderId) throws CoreException {
    for (ICommand command : project.getDescription().getBuildSpec()) {
      if (command.getBuilderName().equals(builderId)) {
        return true;
      }
    }
    return false;
  }

  /** Appends the builder to the project's build spec unless it is there already. */
  public static void addBuilder(final IProject project, final String builderId) throws CoreException {
    if (hasBuilder(project, builderId)) {
      return;
    }
    final IProjectDescription description = project.getDescription();
    final ICommand[] old = description.getBuildSpec();
    final ICommand[] commands = new ICommand[old.length + 1];
    System.arraycopy(old, 0, commands, 0, old.length);
    final ICommand command = description.newCommand();
    command.setBuilderName(builderId);
    commands[old.length] = command;
    description.setBuildSpec(commands);
    project.setDescription(description, null);
  }
}
