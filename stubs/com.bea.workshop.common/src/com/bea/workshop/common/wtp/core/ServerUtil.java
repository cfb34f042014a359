// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.wtp.core;

import com.bea.workshop.common.util.IOperation;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IRuntimeType;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;

public final class ServerUtil {

  private static final Object LOCK = new Object();

  private ServerUtil() {
  }

  /** Runs the operation alone among the changes made to runtimes and servers through this method. */
  public static void modifyServerCoreMetadata(final IOperation op) throws CoreException {
    synchronized (LOCK) {
      op.execute(new NullProgressMonitor());
    }
  }

  /** Whether a module on the server, or a child of one, belongs to the project. */
  public static boolean isAssociatedWithServer(final IServer server, final IProject project) {
    for (IModule module : server.getModules()) {
      if (belongsTo(server, new IModule[] { module }, project)) {
        return true;
      }
    }
    return false;
  }

  private static boolean belongsTo(final IServer server, final IModule[] path, final IProject project) {
    final IModule module = path[path.length - 1];
    if (project.equals(module.getProject())) {
      return true;
    }
    final IModule[] children = server.getChildModules(path, null);
    if (children != null) {
      for (IModule child : children) {
        final IModule[] childPath = new IModule[path.length + 1];
        System.arraycopy(path, 0, childPath, 0, path.length);
        childPath[path.length] = child;
        if (belongsTo(server, childPath, project)) {
          return true;
        }
      }
    }
    return false;
  }

  public static void removeModulesFromServer(final IServer server, final List<IModule> modules) throws CoreException {
    final IServerWorkingCopy wc = server.createWorkingCopy();
    wc.modifyModules(new IModule[0], modules.toArray(new IModule[modules.size()]), null);
    wc.save(true, null);
  }

  /** The type's name, numbered when a runtime of that name exists already. */
  public static String createDefaultRuntimeName(final IRuntimeType type) {
    String name = type.getName();
    for (int i = 2; isRuntimeNameTaken(name); i++) {
      name = type.getName() + " (" + i + ")";
    }
    return name;
  }

  private static boolean isRuntimeNameTaken(final String name) {
    for (IRuntime runtime : ServerCore.getRuntimes()) {
      if (name.equals(runtime.getName())) {
        return true;
      }
    }
    return false;
  }
}
