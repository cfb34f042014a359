// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.upgrade;

import com.bea.workshop.common.util.PluginUtil;
import com.bea.workshop.common.util.ValidateEditUtil;
import com.bea.workshop.common.util.internal.CommonUtilPlugin;
import com.bea.workshop.common.util.logging.LoggingService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.wst.server.core.internal.IStartup;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Runs the participants contributed to the extension point upgradeParticipants: first the
 * workspace participants, then the project participants on each open project, each in
 * declaration order. A participant that ran on a project is entered in the project's upgrade log
 * (.settings/com.bea.workshop.common.upgrade.prefs). The upgrade runs once when the host comes up
 * on a workspace ({@link Startup}).
 */
public final class UpgradeFramework {

  /**
   * Upgrades the workspace in a job when the server core starts, as the IDE does when it opens one;
   * the job belongs to the family UpgradeFramework.class.
   */
  public static final class Startup implements IStartup {
    public void startup() {
      new Job("Upgrading the workspace") {
        public boolean belongsTo(final Object family) {
          return family == UpgradeFramework.class;
        }

        protected IStatus run(final IProgressMonitor monitor) {
          upgrade(monitor);
          return Status.OK_STATUS;
        }
      }.schedule();
    }
  }

  private static final String LOG_NODE = "com.bea.workshop.common.upgrade";

  private UpgradeFramework() {
  }

  public static IProjectUpgradeLog getProjectUpgradeLog(final IProject project) {
    final IEclipsePreferences node = new ProjectScope(project).getNode(LOG_NODE);
    return new IProjectUpgradeLog() {
      public Entry findLastLogEntry(final String participantClassName) {
        final long timestamp = node.getLong(participantClassName, -1);
        return timestamp < 0 ? null : new Entry() {
          public String getParticipantClassName() {
            return participantClassName;
          }

          public long getTimestamp() {
            return timestamp;
          }
        };
      }
    };
  }

  /** Runs every participant that finds something to upgrade; the failures are returned, and logged. */
  public static IStatus upgrade(final IProgressMonitor monitor) {
    final IProgressMonitor mon = monitor == null ? new NullProgressMonitor() : monitor;
    final MultiStatus result = new MultiStatus(CommonUtilPlugin.PLUGIN_ID, 0, "Upgrade", null);
    for (Object participant : participants("workspace-participant")) {
      try {
        final IWorkspaceUpgradeParticipant wp = (IWorkspaceUpgradeParticipant) participant;
        if (wp.check()) {
          wp.execute(mon);
        }
      }
      catch (CoreException e) {
        result.add(e.getStatus());
      }
    }
    final List<Object> projectParticipants = participants("project-participant");
    for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
      if (!project.isOpen()) {
        continue;
      }
      for (Object participant : projectParticipants) {
        try {
          upgrade(project, (IProjectUpgradeParticipant) participant, mon);
        }
        catch (CoreException e) {
          result.add(e.getStatus());
        }
      }
    }
    if (!result.isOK()) {
      CommonUtilPlugin.getPlugin().getLog().log(result);
    }
    return result;
  }

  private static void upgrade(final IProject project, final IProjectUpgradeParticipant participant, 
                              final IProgressMonitor monitor) throws CoreException {
    if (!participant.check(project)) {
      return;
    }
    final List<IFile> files = new ArrayList<IFile>();
    for (IProjectUpgradeParticipant.Action action : participant.prepare(project)) {
      if (action.getFile() != null) {
        files.add(action.getFile());
      }
    }
    final IStatus editable = ValidateEditUtil.validateEdit(files.toArray(new IFile[files.size()]));
    if (!editable.isOK()) {
      throw new CoreException(editable);
    }
    participant.execute(project, monitor);
    final IEclipsePreferences node = new ProjectScope(project).getNode(LOG_NODE);
    node.putLong(participant.getClass().getName(), System.currentTimeMillis());
    try {
      node.flush();
    }
    catch (BackingStoreException e) {
      LoggingService.logException(CommonUtilPlugin.PLUGIN_ID, e);
    }
  }

  private static List<Object> participants(final String kind) {
    final List<Object> participants = new ArrayList<Object>();
    for (IConfigurationElement element : PluginUtil.getTopLevelElements(
      PluginUtil.findExtensions(CommonUtilPlugin.PLUGIN_ID, "upgradeParticipants"))) {
      if (element.getName().equals(kind)) {
        try {
          participants.add(element.createExecutableExtension("class"));
        }
        catch (CoreException e) {
          LoggingService.logException(CommonUtilPlugin.PLUGIN_ID, e);
        }
      }
    }
    return participants;
  }
}
