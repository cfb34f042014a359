/*
 * Publish flow for web modules on WebLogic, either standalone or as children of an EAR.
 * processRootModule skips removed roots, treats a childless root as a standalone web module with
 * no EAR, and passes every child of a root to processRootChildModule, which pairs the child's web
 * module with the root's EAR module. For each web module that shouldRun accepts, processWebModule
 * runs only when hasPublishableChanges says so, and processWebModuleEvenIfNoChanges then runs
 * regardless. The helpers copy a generated web root into a deployment path or link it into a
 * split-source descriptor: either the EAR's own descriptor, or one kept under the server's temp
 * directory for modules without an EAR.
 */
package com.bea.workshop.wls.core.server.model;

import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.common.util.fileio.EclipseFileUtil;
import com.bea.workshop.common.util.fileio.virtualfs.VirtualFileSystem;
import com.bea.workshop.wls.core.server.ServerInfo;
import com.bea.workshop.wls.core.server.VirtualEarManager;
import com.bea.workshop.wls.core.server.internal.WeblogicServerBehaviour;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jst.j2ee.componentcore.util.EARArtifactEdit;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.internal.Server;
import org.eclipse.wst.server.core.model.ServerBehaviourDelegate;

public abstract class WeblogicWebPublishOperation extends WeblogicPublishOperation
{

    private static final ResourceLoader _resourceLoader = new ResourceLoader(WeblogicWebPublishOperation.class);

    /**
     * Both the j2ee and jst type ids are accepted, so getEarModule and getWebModule recognise
     * either naming of the same module type.
     */
    protected static final Collection<String> EAR_TYPE_IDS = Arrays.asList("j2ee.ear", "jst.ear");
    protected static final Collection<String> WEB_TYPE_IDS = Arrays.asList("j2ee.web", "jst.web");

    public WeblogicWebPublishOperation(String taskName, String taskDescription, IServer server)
    {
        super(taskName, taskDescription, server);
    }

    @Override
    protected void processRootModule(IWeblogicModule rootModule,
            IProgressMonitor monitor) throws CoreException
    {
        // Removed modules are not processed.
        if (rootModule.getKind() == ServerBehaviourDelegate.REMOVED)
        {
            return;
        }
        List<IWeblogicModule> childModules = rootModule.getChildModules();
        // There are no child modules so process this one.
        if (childModules.size() == 0)
        {
            IModule webModule = getWebModule(rootModule);
            if (webModule != null)
            {
                // With no EAR, null is passed for both the EAR module and the root
                // IWeblogicModule, and the root itself is checked for changes in the child
                // position.
                if (shouldRun(null, webModule))
                {
                    if (hasPublishableChanges(null, rootModule))
                    {
                        processWebModule(null, null, webModule, monitor);
                    }
                    processWebModuleEvenIfNoChanges(null, webModule, monitor);
                }
            }
        }
        else
        {
            // Children are handled one after another; an exception from one child propagates and
            // the remaining children are not processed.
            for (IWeblogicModule childModule : childModules)
            {
                processRootChildModule(rootModule, childModule, monitor);
            }
        }
    }

    protected void copyGeneratedWebRoot(IModule webModule, IPath generatedWebRoot)
            throws CoreException
    {
        // The deployment path is resolved before the null check, so a missing deployment adapter
        // fails the call even when there is nothing to copy.
        IPath deployPath = getDeploymentPath(webModule);
        if (generatedWebRoot != null)
        {
            try
            {
                EclipseFileUtil.copyFiles(generatedWebRoot.toFile(), deployPath.toFile());
            }
            catch (IOException e)
            {
                // IO failures become an ERROR status carrying the plugin id and the IOException as
                // cause.
                IStatus status = new Status(IStatus.ERROR, "com.bea.workshop.wls.core", IStatus.ERROR,
                        "error.copy.publish", e);
                throw new CoreException(status);
            }
        }
    }

    protected void processRootChildModule(IWeblogicModule rootModule,
            IWeblogicModule childModule, IProgressMonitor monitor)
            throws CoreException
    {
        // Removed modules are not processed.
        if (childModule.getKind() == ServerBehaviourDelegate.REMOVED)
        {
            return;
        }
        // earModule is null when the root is not an EAR type. A child that is not a web type, for
        // example an EJB module under an EAR, gets a null web module and is skipped.
        IModule earModule = getEarModule(rootModule);
        IModule webModule = getWebModule(childModule);
        if (webModule != null)
        {
            if (shouldRun(earModule, webModule))
            {
                if (hasPublishableChanges(rootModule, childModule))
                {
                    processWebModule(rootModule, earModule, webModule, monitor);
                }
                processWebModuleEvenIfNoChanges(earModule, webModule, monitor);
            }
        }
    }

    /**
     * Returns the module only if its type id is in EAR_TYPE_IDS, otherwise null; getWebModule
     * below does the same with WEB_TYPE_IDS.
     */
    protected IModule getEarModule(IWeblogicModule weblogicModule)
    {
        IModule module = weblogicModule.getModule();
        String typeId = module.getModuleType().getId();
        if (EAR_TYPE_IDS.contains(typeId))
        {
            return module;
        }
        return null;
    }

    protected IModule getWebModule(IWeblogicModule weblogicModule)
    {
        IModule module = weblogicModule.getModule();
        String typeId = module.getModuleType().getId();
        if (WEB_TYPE_IDS.contains(typeId))
        {
            return module;
        }
        return null;
    }

    protected void updateSplitSourceDescriptor(IModule earModule, IModule webModule,
            IProgressMonitor monitor, IPath generatedWebRoot) throws CoreException
    {
        File file = null;
        VirtualFileSystem vfs = null;
        // originalException is thrown after the write-back, or in its place when writing back also
        // fails.
        CoreException originalException = null;
        // The descriptor lives at the EAR's deployment path; it is read into a VirtualFileSystem,
        // linked, and written back to the same file.
        IPath filePath = getDeploymentPath(earModule);
        file = filePath.toFile();
        try
        {
            vfs = VirtualEarManager.readDescriptor(file);
            if (generatedWebRoot != null)
            {
                // The link name is the URI under which the EAR maps the web component. The
                // artifact edit is disposed even when the URI lookup throws.
                EARArtifactEdit appEdit = EARArtifactEdit.getEARArtifactEditForRead(earModule.getProject());
                IVirtualComponent c = ComponentCore.createComponent(webModule.getProject());
                String uri;
                try
                {
                    uri = appEdit.getModuleURI(c);
                }
                finally
                {
                    appEdit.dispose();
                }
                vfs.link(generatedWebRoot.toString(), uri);
            }
        }
        catch (Exception e)
        {
            IStatus status = new Status(IStatus.ERROR, "com.bea.workshop.wls.core", IStatus.ERROR,
                    "error.split.source", e);
            originalException = new CoreException(status);
        }
        finally
        {
            // Write-back runs whenever the read succeeded, even if linking failed, so the
            // descriptor is rewritten with whatever vfs holds. A failed read leaves vfs null and
            // skips the write.
            if (vfs != null)
            {
                try
                {
                    VirtualEarManager.writeDescriptor(file, vfs);
                }
                catch (IOException e)
                {
                    if (originalException == null)
                    {
                        IStatus status = new Status(IStatus.ERROR, "com.bea.workshop.wls.core", IStatus.ERROR,
                                _resourceLoader.resource("error.split.source", new Object[0]), e);
                        throw new CoreException(status);
                    }
                    else
                    {
                        throw originalException;
                    }
                }
            }
        }
        if (originalException != null)
        {
            throw originalException;
        }
    }

    @SuppressWarnings("restriction")
    protected void updateAutoGeneratedSplitSourceDescriptor(IModule webModule,
            IProgressMonitor monitor, IPath generatedWebRoot) throws CoreException
    {
        VirtualFileSystem vfs = null;
        CoreException originalException = null;
        // The descriptor here is read from and written to a folder under the server's temp
        // directory, one per domain, e.g. <temp>/mydomain/_workshop_auto_generated_ear_ for domain
        // mydomain. The cast to the internal Server class provides getTempDirectory.
        Server server = (Server) _server;
        IPath path = server.getTempDirectory();
        WeblogicServerBehaviour weblogicServer = (WeblogicServerBehaviour) server.loadAdapter(
                WeblogicServerBehaviour.class, monitor);
        ServerInfo serverInfo = weblogicServer.getServerInfo();
        IPath dirPath = path.append(serverInfo.getDomainName()).append(
                "_workshop_auto_generated_ear_");
        File earRoot = dirPath.toFile();
        try
        {
            vfs = VirtualEarManager.readDescriptor(earRoot);
            if (generatedWebRoot != null)
            {
                // The link name is the module name plus ".war", e.g. a module named shop is linked
                // as shop.war.
                String uri = webModule.getName() + ".war";
                vfs.link(generatedWebRoot.toString(), uri);
            }
        }
        catch (Exception e)
        {
            IStatus status = new Status(IStatus.ERROR, "com.bea.workshop.wls.core", IStatus.ERROR,
                    "error.split.source", e);
            originalException = new CoreException(status);
        }
        finally
        {
            // Same error order as updateSplitSourceDescriptor: a write-back failure throws its own
            // error only when no earlier error exists; otherwise the earlier error is thrown.
            if (vfs != null)
            {
                try
                {
                    VirtualEarManager.writeDescriptor(earRoot, vfs);
                }
                catch (IOException e)
                {
                    if (originalException == null)
                    {
                        IStatus status = new Status(IStatus.ERROR, "com.bea.workshop.wls.core", IStatus.ERROR,
                                _resourceLoader.resource("error.split.source", new Object[0]), e);
                        throw new CoreException(status);
                    }
                    else
                    {
                        throw originalException;
                    }
                }
            }
        }
        if (originalException != null)
        {
            throw originalException;
        }
    }

    /**
     * Subclass hook that runs after the conditional processWebModule for every web module that
     * shouldRun accepts; earModule is null for a standalone module.
     */
    protected abstract void processWebModuleEvenIfNoChanges(IModule earModule, IModule webModule,
            IProgressMonitor monitor) throws CoreException;

    /**
     * Called only when hasPublishableChanges returns true; rootModule and earModule are both null
     * for a standalone web module.
     */
    protected abstract void processWebModule(IWeblogicModule rootModule, IModule earModule,
            IModule webModule, IProgressMonitor monitor) throws CoreException;

    /**
     * Gate checked first for each web module; returning false skips both processing hooks.
     */
    protected abstract boolean shouldRun(IModule earModule, IModule webModule)
            throws CoreException;

    /**
     * For a standalone module, rootModule is null and childModule is the root itself.
     */
    protected abstract boolean hasPublishableChanges(IWeblogicModule rootModule,
            IWeblogicModule childModule) throws CoreException;

}
