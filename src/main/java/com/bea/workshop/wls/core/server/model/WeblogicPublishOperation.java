/*
 * Base for WebLogic publish tasks: execute reads the list of IWeblogicModule roots stored in the
 * publish task model under "weblogic_modules" and hands each root, in list order, to the
 * subclass's processRootModule. Failures leave as CoreExceptions. A CoreException from a root is
 * wrapped in a multi-status under the general publish-error message, and a RuntimeException is
 * printed and turned into an error status, so processing stops at the first root that fails. The
 * static change checks walk a module tree, and getDeploymentPath asks the server's
 * IWeblogicServerDeployment adapter where a module is deployed.
 */
package com.bea.workshop.wls.core.server.model;

import com.bea.workshop.common.util.fileio.FolderUtil;
import com.bea.workshop.wls.core.server.CorePlugin;
import com.bea.workshop.wls.core.server.IWeblogicServerDeployment;

import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.model.IModuleResourceDelta;
import org.eclipse.wst.server.core.model.PublishOperation;
import org.eclipse.wst.server.core.model.ServerBehaviourDelegate;

public abstract class WeblogicPublishOperation extends PublishOperation
{
    /**
     * Server this operation publishes to; getDeploymentPath adapts it, and subclasses use it
     * directly.
     */
    protected IServer _server;

    public WeblogicPublishOperation(String taskName, String taskDescription, IServer server)
    {
        super(taskName, taskDescription);
        _server = server;
    }

    /**
     * Reports the PublishOperation kind REQUIRED, so the server framework treats this operation as
     * one that must run rather than an optional one.
     */
    public int getKind()
    {
        return REQUIRED;
    }

    @SuppressWarnings("deprecation")
    protected void setBuildFolderDerived(IModule module, IProgressMonitor monitor) throws CoreException
    {
        // A null module is ignored; otherwise the project's "build" folder is made to exist as a
        // derived folder.
        if (module == null)
        {
            return;
        }
        IProject project = module.getProject();
        IFolder buildFolder = project.getFolder("build");
        FolderUtil.ensureDerivedFolderExists(buildFolder, monitor);
    }

    @Override
    public void execute(IProgressMonitor monitor, IAdaptable shell) throws CoreException
    {
        try
        {
            String msg = CorePlugin.getString("errorPublishTaskGeneral", getLabel());
            MultiStatus multi = CorePlugin.createMultiStatus(msg, (IStatus[]) null);

            @SuppressWarnings("unchecked")
            List<IWeblogicModule> modules = (List<IWeblogicModule>) getTaskModel().getObject("weblogic_modules");
            for (IWeblogicModule module : modules)
            {
                processRootModule(module, monitor);
            }
            if (multi.getChildren().length == 1)
            {
                throw new CoreException(multi.getChildren()[0]);
            }
            else if (multi.getChildren().length > 1)
            {
                throw new CoreException(multi);
            }

        }
        catch (RuntimeException re)
        {
            re.printStackTrace();
            String msg = CorePlugin.getString("errorPublishTaskRuntimeException", getLabel());
            throw new CoreException(CorePlugin.createErrorStatus(msg, re));
        }
        catch (CoreException ce)
        {
            // Re-wrapping puts the original status under a multi-status labelled with this task's
            // name, and this includes the CoreExceptions thrown just above from inside the try.
            String msg = CorePlugin.getString("errorPublishTaskGeneral", getLabel());
            IStatus status = CorePlugin.createMultiStatus(msg, ce.getStatus());
            throw new CoreException(status);
        }
    }

    protected abstract void processRootModule(IWeblogicModule rootModule,
            IProgressMonitor monitor) throws CoreException;

    /**
     * Depth-first and short-circuiting: it returns true as soon as the module or any descendant is
     * added or has resource deltas. For example, a root with no deltas whose second child has one
     * delta returns true without visiting later children.
     */
    protected static boolean hasChanges(IWeblogicModule module)
    {
        if (hasModuleChanges(module))
        {
            return true;
        }

        List<IWeblogicModule> childModules = module.getChildModules();
        for (IWeblogicModule childModule : childModules)
        {
            if (hasChanges(childModule))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * An added module always counts as changed, whatever its deltas. This relies on getResourceDelta never
     * returning null.
     */
    protected static boolean hasModuleChanges(IWeblogicModule module)
    {
        if (module.getKind() == ServerBehaviourDelegate.ADDED)
        {
            return true;
        }
        IModuleResourceDelta[] deltas = module.getResourceDelta();
        if (deltas.length > 0)
        {
            return true;
        }

        return false;
    }

    protected IPath getDeploymentPath(IModule module) throws CoreException
    {
        // A null monitor is passed. If the server cannot be adapted, publishing fails with the
        // delegate error instead of returning a null path.
        IWeblogicServerDeployment wsDeployment = (IWeblogicServerDeployment) _server.loadAdapter(
                IWeblogicServerDeployment.class, null);

        if (wsDeployment == null)
        {
            String msg = CorePlugin.getString("errorPublishTaskDelegate");
            throw new CoreException(CorePlugin.createErrorStatus(msg));
        }
        return wsDeployment.getDeploymentPath(module);
    }
}
