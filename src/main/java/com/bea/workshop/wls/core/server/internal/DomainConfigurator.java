/*
 * Checks that a WebLogic runtime install holds the domain configuration script, then launches that
 * script in its own console so the user can run the configuration wizard interactively. initialize
 * must be called first, because validate throws IllegalStateException while the runtime or its
 * WebLogic adapter is unset. apply runs validate, only logs a failing status, and then starts the
 * script anyway. The script's process is started without waiting for it or reading its output.
 */
package com.bea.workshop.wls.core.server.internal;

import com.bea.workshop.wls.core.server.CorePlugin;
import com.bea.workshop.wls.core.server.IExternalProcess;
import com.bea.workshop.wls.core.server.IWeblogicServerRuntime;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.wst.server.core.IRuntime;

/**
 * create, configure, and/or upgrade a Weblogic domain
 */
public class DomainConfigurator implements IExternalProcess
{

    /**
     * Taken from the "file.separator" system property, falling back to "/".
     */
    protected static final String SEPARATOR = System.getProperties().getProperty("file.separator",
            "/");
    protected static final String TEMPLATE_PATH = "common" + SEPARATOR + "templates" + SEPARATOR
            + "domains";
    protected static final String BIN_PATH = "common" + SEPARATOR + "bin";
    /**
     * Base name only; invoke and validateShellScript both append CorePlugin.getScriptExtension().
     */
    protected static final String BIN_COMMAND = "config";

    protected IRuntime runtime;
    protected IWeblogicServerRuntime weblogic;

    public DomainConfigurator()
    {
        super();
    }

    public void initialize(IRuntime runtime, IProgressMonitor monitor)
    {
        // The hashCode calls make a null runtime, or a runtime with no WebLogic adapter, fail at
        // once with NullPointerException.
        runtime.hashCode();
        this.runtime = runtime;
        this.weblogic = (IWeblogicServerRuntime)runtime.loadAdapter(IWeblogicServerRuntime.class, monitor);
        weblogic.hashCode();
    }

    public IStatus validate()
    {
        if (this.runtime == null || this.weblogic == null)
        {
            String msg = CorePlugin.getString("errorServerConfigGeneral"); //$NON-NLS-1$
            throw new IllegalStateException(msg);
        }

        // Checks run in order and the first failing status is returned: runtime validity, then a
        // non-empty common/bin, then the script, then the host name.
        IStatus status = weblogic.validate();
        if (!status.isOK())
        {
            return status;
        }

        IPath path = runtime.getLocation();
        IPath binPath = path.append(BIN_PATH);
        status = Paths.validateNonEmptyDirectory(binPath);
        if (!status.isOK())
        {
            return status;
        }

        status = Paths.validateShellScript(binPath, BIN_COMMAND);
        if (!status.isOK())
        {
            return status;
        }

        // Check hostname
        String host = ServerConfiguration.getNonLoopbackLocalHost();
        if ((host == null) || (host.trim().length() == 0))
        {
            // hostname not available
            String msg = CorePlugin.getString("errorServerConfigHostname"); //$NON-NLS-1$
            return CorePlugin.createErrorStatus(msg);
        }

        return CorePlugin.STATUS_OK;
    }

    public void apply(IProgressMonitor monitor) throws CoreException
    {
        try
        {
            IStatus status = validate();
            if (!status.isOK())
            {
                // invalid configuration is only logged
                CorePlugin.getLevelLog().logDebug(status.getMessage());
            }

            // Runs even when validation failed, so a broken install surfaces as a launch error
            // from invoke instead.
            this.execute(monitor);
        }
        finally
        {
            monitor.done();
        }
    }

    private void execute(IProgressMonitor monitor) throws CoreException
    {
        IPath wlPath = runtime.getLocation();
        String wlHome = wlPath.toString();
        monitor.subTask(CorePlugin.getString("msgWizardDomainConfig")); //$NON-NLS-1$
        monitor.worked(5);

        // Execution of the config script in common/bin brings up the domain
        // configuration wizard
        // TODO: programmatic configuration
        invoke(monitor, wlHome);
        // The steps report 5 and then 65 units of work against the caller's monitor.
        monitor.worked(65);

        monitor.done();
    }

    /**
     * Invokes the external process on the given command.
     */
    private static void invoke(IProgressMonitor monitor, String wlHome) throws CoreException
    {
        String[] cmd = null;
        String command = BIN_COMMAND + "." + CorePlugin.getScriptExtension();

        // On Windows the script name is quoted and run through cmd.exe /C. On Unix it is run with
        // sh inside an xterm window.
        if (CorePlugin.IS_WINDOWS)
        {
            // Spawn a separate console window on Windows so the user
            // can interact with the configuration wizard.
            cmd = new String[]
            {
                    "cmd.exe", //$NON-NLS-1$
                    "/C", //$NON-NLS-1$
                    "\"" + command + "\"" //$NON-NLS-1$ //$NON-NLS-2$
            };
        }
        else if (CorePlugin.IS_UNIX)
        {
            cmd = new String[]
            {
                    "xterm", //$NON-NLS-1$
                    "-e", //$NON-NLS-1$
                    "sh", //$NON-NLS-1$
                    command
            };
        }
        else
        {
            // Any platform that is neither Windows nor Unix is rejected before a process is
            // started.
            String msg = CorePlugin.getString("errorWizardUnsupportedOS", Platform.getOS()); //$NON-NLS-1$
            throw new CoreException(CorePlugin.createErrorStatus(msg));
        }

        try
        {
            File execDir = new File(wlHome + SEPARATOR + BIN_PATH);
            // The working directory is wlHome plus common/bin, which is why the script is named
            // without a path. A null environment means the child inherits this process's
            // environment.
            Runtime.getRuntime().exec(cmd, null, execDir);
            Thread.yield(); // Send the wizard to the foreground
        }
        catch (IOException ioe)
        {
            // An IOException, such as the console program not being found, is rethrown as a
            // CoreException that keeps it as the cause.
            throw new CoreException(CorePlugin.createErrorStatus(ioe.getMessage(), ioe));
        }
    }

}
