/*
 * Drives a WebLogic server for the WTP server framework. A ServerWatcher, created lazily and
 * shared by every start, stop and attach path, calls back serverStateChanged, which turns its
 * state into the server's state and status. launch runs the start command as a process of the
 * Eclipse launch, and attach retries the debugger connection until the server opens its port. Each
 * publish builds a tree of modules with their change kinds, runs the publish tasks, then deploys
 * through the runtime's helper between deployStart and deployFinish. Roots that fail are recorded
 * in failed so publishModule marks them for a full publish next time.
 */
package com.bea.workshop.wls.core.server.internal;

import com.bea.workshop.common.wtp.core.RuntimeBridgeUtil;
import com.bea.workshop.wls.core.server.CorePlugin;
import com.bea.workshop.wls.core.server.IJ2EEDeploymentHelper;
import com.bea.workshop.wls.core.server.IWeblogicServer;
import com.bea.workshop.wls.core.server.IWeblogicServerDeployment;
import com.bea.workshop.wls.core.server.IWlsDeployRuntime;
import com.bea.workshop.wls.core.server.ServerInfo;
import com.bea.workshop.wls.core.server.internal.util.FacetUtil;
import com.bea.workshop.wls.core.server.internal.util.ModuleUtil;
import com.bea.workshop.wls.core.server.model.IWeblogicModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMConnector;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.internal.Server;
import org.eclipse.wst.server.core.model.IModuleResourceDelta;
import org.eclipse.wst.server.core.model.PublishOperation;
import org.eclipse.wst.server.core.model.ServerBehaviourDelegate;

/**
 * The behaviour of a WebLogic server: starts the domain's script and attaches the debugger, stops
 * the server, maps what the {@link ServerWatcher} sees to the server's state, hands the publish
 * operations the module tree (task model key "weblogic_modules") and then deploys the modules
 * through the runtime's {@link IJ2EEDeploymentHelper}, and copies changed static web files into
 * deployed web modules ({@link StandaloneWebUpdater}).
 */
@SuppressWarnings("restriction")
public class WeblogicServerBehaviour extends ServerBehaviourDelegate
	implements IWeblogicServerDeployment, IServerStateListener, IDebugEventSetListener
{
	/**
	 * The launch mode for which attach connects the debugger.
	 */
	private static final String DEBUG_MODE = "debug";
	/**
	 * Milliseconds attach keeps retrying; with the 500 ms pause between tries that is about 120
	 * attempts.
	 */
	private static final int ATTACH_TIMEOUT = 60000;
	private static final String[] AUTO_DEPLOY_PATTERNS = { "*.jsp", "*.jspf", "*.html", "*.htm", "*.css", "*.js",
			"*.gif", "*.jpg", "*.png" };

	/**
	 * Web modules are deployed through the server's auto-generated EAR of split-source web
	 * modules, instead of one copied folder each (server attribute RUN_WEB_MODULE_FROM_WORKSPACE).
	 */
	public boolean deployWebModuleInSplitSrcEAR;

	/**
	 * Null until startServerWatcher; dispose and serverStateChanged check for null before using
	 * it.
	 */
	private ServerWatcher watcher;
	private StandaloneWebUpdater webUpdater;
	/**
	 * Reset to null when the server is seen stopped, so a server later found started without
	 * setLaunchMode is reported in run mode.
	 */
	private String launchMode;
	private boolean surpassNoWebModuleWarning;
	/**
	 * The launch whose processes stop terminates and whose TERMINATE events handleDebugEvents
	 * watches; attach sets it only when launch has not.
	 */
	private ILaunch launch;
	/**
	 * Read by buildModuleTree: PUBLISH_FULL and PUBLISH_CLEAN mark every root module for full
	 * redeploy.
	 */
	private int publishKind;
	/** The root modules whose deploy failed in this publish: they stay to be published. */
	private final Set<IModule> failed = new HashSet<IModule>();

	@Override
	protected void initialize(IProgressMonitor monitor)
	{
		// The mode is read before the updater and watcher exist, and read again at every publish
		// and resource change.
		updateDeployMode();
		webUpdater = new StandaloneWebUpdater(this);
		startServerWatcher();
	}

	/** Follows the server's attribute, which the user may change while the server exists. */
	private void updateDeployMode()
	{
		// Defaults to true when the attribute was never set.
		deployWebModuleInSplitSrcEAR = ((Server)getServer()).getAttribute(IWeblogicServer.RUN_WEB_MODULE_FROM_WORKSPACE, true);
	}

	@Override
	public void dispose()
	{
		// Unregisters from the watcher before stopping it, so no state change arrives during
		// dispose.
		if (watcher != null)
		{
			watcher.removeServerStateListeners(this);
			watcher.stopWatcher();
		}
		DebugPlugin.getDefault().removeDebugEventListener(this);
		super.dispose();
	}

	WeblogicServer getWeblogicServer()
	{
		return (WeblogicServer)getServer().loadAdapter(WeblogicServer.class, null);
	}

	public ServerInfo getServerInfo()
	{
		return getWeblogicServer().getServerInfo();
	}

	public synchronized void startServerWatcher()
	{
		// Synchronized so concurrent callers create one watcher; a watcher that was stopped is
		// started again.
		if (watcher == null)
		{
			watcher = new ServerWatcher(this);
			watcher.addServerStateListeners(this);
		}
		if (!watcher.isWatcherStarted() || watcher.isWatcherStopped())
			watcher.startWatcher();
	}

	/**
	 * Maps the watcher's state to the server's: started, starting, stopping, stopped (the port
	 * answers to another server or refuses the credentials), or unknown; the watcher's status tells
	 * why.
	 */
	public void serverStateChanged()
	{
		// Called by the watcher after its state changes; the checks run in order, so a started
		// server wins over a still-set starting flag.
		if (watcher == null)
			return;
		int state;
		if (watcher.isServerStarted())
		{
			state = IServer.STATE_STARTED;
			// Clears the flag set by launch so later updates don't report starting again.
			watcher.setServerStarting(false);
		}
		else if (watcher.getServerState() == ServerWatcher.SERVER_STATE_STARTING)
			state = IServer.STATE_STARTING;
		else if (watcher.getServerState() == ServerWatcher.SERVER_STATE_STOPPING)
			state = IServer.STATE_STOPPING;
		else if (watcher.isServerStopped())
		{
			state = IServer.STATE_STOPPED;
			watcher.setServerStopping(false);
			launchMode = null;
		}
		else
			state = IServer.STATE_UNKNOWN;
		IStatus status = watcher.getServerStatus();
		// An OK status clears any earlier error status on the server.
		setServerStatus(status == null || status.isOK() ? null : status);
		// A server found started with no mode from setLaunchMode is put in run mode.
		if (state == IServer.STATE_STARTED && launchMode == null)
			setMode(ILaunchManager.RUN_MODE);
		setServerState(state);
	}

	public IStatus validateConfiguration()
	{
		return getWeblogicServer().validate();
	}

	/** Whether something listens on the server's listen address and port. */
	public IStatus validatePingable()
	{
		// Connects with a 2000 ms timeout; an unknown host, a refusal or a timeout gives an error
		// naming host:port.
		ServerInfo info = getServerInfo();
		if (info == null)
			return CorePlugin.createErrorStatus(CorePlugin.getString("errorServerConfigProbe"));
		Socket socket = new Socket();
		try
		{
			socket.connect(new InetSocketAddress(info.getHostName(), info.getPortNumber()), 2000);
			return CorePlugin.STATUS_OK;
		}
		catch (Exception e)
		{
			return CorePlugin.createErrorStatus(info.getHostName() + ":" + info.getPortNumber() + ": " + e.getMessage(), e);
		}
		finally
		{
			try
			{
				socket.close();
			}
			catch (Exception e)
			{
				// closed anyway
			}
		}
	}

	/** Whether the server on the port is this domain's server and takes its credentials. */
	public IStatus validateRemote()
	{
		IJ2EEDeploymentHelper helper = getDeploymentHelper();
		// Without a deployment helper the credentials cannot be checked, so the error carries
		// ERR_CONN_DRIVER.
		if (helper == null)
			return CorePlugin.createErrorStatus(CorePlugin.getString("errorCredentialDetectCodeNotFound"), null,
					ErrorCode.ERR_CONN_DRIVER);
		return helper.validateRemote(getWeblogicServer());
	}

	/** The deployment helper of the server's runtime, initialized for this server; null without one. */
	IJ2EEDeploymentHelper getDeploymentHelper()
	{
		// Each step can give null: no facet runtime, no IWlsDeployRuntime adapter, or no helper,
		// and then the result is null.
		org.eclipse.wst.common.project.facet.core.runtime.IRuntime runtime =
			RuntimeBridgeUtil.bridge(getServer().getRuntime());
		IWlsDeployRuntime deployRuntime = runtime == null ? null
				: (IWlsDeployRuntime)runtime.getAdapter(IWlsDeployRuntime.class);
		IJ2EEDeploymentHelper helper = deployRuntime == null ? null : deployRuntime.getJ2EEDeploymentHelper();
		// Initialized on every call, so each caller gets a helper set up for this server.
		if (helper != null)
			helper.initialize(getWeblogicServer());
		return helper;
	}

	@Override
	public void setupLaunchConfiguration(ILaunchConfigurationWorkingCopy workingCopy, IProgressMonitor monitor)
		throws CoreException
	{
		new WeblogicServerLaunchConfigurationDelegate().setDefaults(workingCopy);
		// Ties the launch configuration to this server by its id.
		workingCopy.setAttribute("server-id", getServer().getId());
	}

	/**
	 * Runs the start command in the domain folder as a process of the launch; the server is
	 * starting until the watcher sees it answer.
	 */
	public void launch(String[] cmd, String[] env, ILaunchConfigurationWorkingCopy config, ILaunch launch,
			IProgressMonitor monitor) throws CoreException
	{
		// Ensures the watcher exists before the launch is handed to it.
		startServerWatcher();
		File domain = getWeblogicServer().getDomainPath().toFile();
		this.launch = launch;
		watcher.setLaunch(launch);
		// Flagged as starting before the process starts, so the watcher reports starting rather
		// than stopped while the server comes up.
		watcher.setServerStarting(true);
		setServerState(IServer.STATE_STARTING);
		// Runs in the domain folder with the given environment.
		Process process = DebugPlugin.exec(cmd, domain, env);
		IProcess iprocess = DebugPlugin.newProcess(launch, process, getServer().getName());
		StringBuilder cmdline = new StringBuilder();
		// Arguments are joined with single spaces and no quoting: {"a", "b c"} shows as "a b c".
		for (String arg : cmd)
			cmdline.append(cmdline.length() == 0 ? "" : " ").append(arg);
		iprocess.setAttribute(IProcess.ATTR_CMDLINE, cmdline.toString());
		// Registered so handleDebugEvents sees the process end if the server dies while starting.
		DebugPlugin.getDefault().addDebugEventListener(this);
		watcher.updateState();
	}

	/**
	 * In debug mode, connects the Java debugger of the launch to the server's debug port (the
	 * connect map of the configuration), trying until the server opens it; in run mode there is
	 * nothing to attach.
	 */
	@SuppressWarnings("unchecked")
	public void attach(ILaunchConfigurationWorkingCopy config, String mode, ILaunch launch,
			IProgressMonitor monitor) throws CoreException
	{
		startServerWatcher();
		// Keeps the launch set by launch; only a launch that did not come through launch is taken
		// here.
		if (this.launch == null)
		{
			this.launch = launch;
			watcher.setLaunch(launch);
		}
		if (!DEBUG_MODE.equals(mode))
			return;
		Map<String, String> args = config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP,
				(Map<String, String>)null);
		IVMConnector connector = JavaRuntime.getVMConnector(IJavaLaunchConfigurationConstants.ID_SOCKET_ATTACH_VM_CONNECTOR);
		// The deadline for the whole retry loop.
		long end = System.currentTimeMillis() + ATTACH_TIMEOUT;
		for (;;)
		{
			try
			{
				connector.connect(args, monitor == null ? new NullProgressMonitor() : monitor, launch);
				return;
			}
			catch (CoreException e)
			{
				// Gives up when the deadline has passed or the launch's processes have ended;
				// otherwise it waits 500 ms and tries again.
				if (System.currentTimeMillis() > end || isLaunchTerminated(launch))
				{
					String msg = CorePlugin.getString("errorServerStartConnectionRefused");
					throw new CoreException(CorePlugin.createMultiStatus(msg, e.getStatus()));
				}
			}
			try
			{
				Thread.sleep(500);
			}
			catch (InterruptedException ie)
			{
				// try again
			}
		}
	}

	private static boolean isLaunchTerminated(ILaunch launch)
	{
		IProcess[] processes = launch.getProcesses();
		// A launch with no processes never counts as terminated, so attaching to it retries until
		// the timeout.
		return processes.length > 0 && launch.isTerminated();
	}

	/**
	 * Stops the server with the domain's stop script; when forced, or when the script is missing or
	 * fails, the processes of the launch are ended. A server that the IDE did not start and that the
	 * script can't stop stays started, with the script's error as its status.
	 */
	@Override
	public void stop(boolean force)
	{
		int state = getServer().getServerState();
		// A stopped server needs nothing; any other state, including unknown, goes through the
		// stop.
		if (state == IServer.STATE_STOPPED)
			return;
		startServerWatcher();
		watcher.setServerStopping(true);
		setServerState(IServer.STATE_STOPPING);
		// Null means forced: the script is skipped and the launch is terminated directly.
		IStatus status = force ? null : runStopScript();
		if (status != null && !status.isOK())
			CorePlugin.getLevelLog().log(status);
		if (status == null || !status.isOK())
		{
			// A live launch is terminated; the watcher should then see the server go away.
			if (launch != null && !launch.isTerminated())
			{
				try
				{
					launch.terminate();
				}
				catch (Exception e)
				{
					CorePlugin.getLevelLog().log(CorePlugin.createErrorStatus(CorePlugin.getString("errorServerStopGeneral"), e));
				}
			}
			else
			{
				// With no live launch nothing can be killed: a stopping watcher state goes back to
				// SERVER_STATE_MATCHED, other states are kept, and the status is the script's
				// error or a general stop error.
				watcher.setServerStopping(false);
				watcher.changeState(watcher.getServerState() == ServerWatcher.SERVER_STATE_STOPPING
						? ServerWatcher.SERVER_STATE_MATCHED : watcher.getServerState(), status != null ? status
						: CorePlugin.createErrorStatus(CorePlugin.getString("errorServerStopGeneral")));
			}
		}
		// Makes the watcher re-check so the server state follows what happened.
		watcher.updateState();
	}

	/** Runs the domain's stop script: an error status with its output when it is missing or fails. */
	private IStatus runStopScript()
	{
		// The script is domain/bin/stopWebLogic with the platform's script extension.
		File script = getWeblogicServer().getDomainPath().append("bin").append(
				"stopWebLogic." + CorePlugin.getScriptExtension()).toFile();
		String msg = CorePlugin.getString("errorServerStopGeneral");
		try
		{
			if (!script.isFile())
				throw new FileNotFoundException(script.getPath());
			// Windows runs the script through cmd.exe /C, other systems through sh.
			String[] cmd = CorePlugin.IS_WINDOWS ? new String[] { "cmd.exe", "/C", script.getPath() }
					: new String[] { "sh", script.getPath() };
			// Runs from the domain folder, the script's grandparent, with stderr merged into
			// stdout so one read gets all the output.
			Process p = new ProcessBuilder(cmd).directory(script.getParentFile().getParentFile())
					.redirectErrorStream(true).start();
			// Closing stdin gives a script that waits for input end-of-file instead of hanging.
			p.getOutputStream().close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = p.getInputStream();
			byte[] buffer = new byte[4096];
			// All output is read before waitFor, so the script cannot block on a full pipe.
			for (int n = in.read(buffer); n > 0; n = in.read(buffer))
				out.write(buffer, 0, n);
			// Only exit code 0 counts as success; otherwise the trimmed output goes into the error
			// message.
			return p.waitFor() == 0 ? CorePlugin.STATUS_OK : CorePlugin.createErrorStatus(msg + "\n" + out.toString().trim());
		}
		catch (Exception e)
		{
			return CorePlugin.createErrorStatus(msg, e);
		}
	}

	/** A launch process that ends while the server starts means it did not start. */
	public void handleDebugEvents(DebugEvent[] events)
	{
		for (DebugEvent event : events)
		{
			// Only the end of a process belonging to this behaviour's launch counts.
			if (event.getKind() == DebugEvent.TERMINATE && event.getSource() instanceof IProcess && launch != null
					&& ((IProcess)event.getSource()).getLaunch() == launch && watcher != null)
			{
				// Clearing the starting flag lets the watcher report stopped instead of starting
				// forever.
				watcher.setServerStarting(false);
				watcher.updateState();
			}
		}
	}

	public String getLaunchMode()
	{
		return launchMode;
	}

	public void setLaunchMode(String mode)
	{
		launchMode = mode;
		// Also sets the framework's server mode, so both stay in step.
		setMode(mode);
	}

	public void setSurpassNoWebModuleWarning(boolean surpass)
	{
		surpassNoWebModuleWarning = surpass;
	}

	/** The folder a module is deployed from: the server's temp folder, its domain, the module. */
	public IPath getDeploymentPath(IModule module)
	{
		ServerInfo info = getServerInfo();
		// Example: temp folder T, domain "mydomain", module "shop" gives T/mydomain/shop; without
		// server info the domain part is "domain".
		return getTempDirectory().append(info == null ? "domain" : info.getDomainName()).append(module.getName());
	}

	public IModuleResourceDelta[] getUnfilteredResourceDelta(IModule[] modules)
	{
		return getPublishedResourceDelta(modules);
	}

	public String[] getAutoDeployPatterns()
	{
		return AUTO_DEPLOY_PATTERNS;
	}

	/** Whether the file name matches one of the patterns ("*" stands for any characters). */
	public static boolean matchesPattern(String name, String[] patterns)
	{
		for (String pattern : patterns)
		{
			// Each "*" becomes ".*" between \Q...\E quotes, so "*.js" matches "app.js" but not
			// "app.json", since matches needs the whole name; '.' stays literal.
			if (name.matches("\\Q" + pattern.replace("*", "\\E.*\\Q") + "\\E"))
				return true;
		}
		return false;
	}

	/** Keeps the kind: a full or clean publish redeploys the root modules whole. */
	@Override
	public IStatus publish(int kind, IProgressMonitor monitor)
	{
		publishKind = kind;
		return super.publish(kind, monitor);
	}

	/**
	 * Puts the module tree in the tasks' model, runs the publish operations, then deploys: the
	 * added modules, the changed ones marked for redeploy, and the removed ones are undeployed. A
	 * module that fails is reported and the others go on; what failed stays to be published.
	 */
	@Override
	protected MultiStatus performTasks(PublishOperation[] tasks, IProgressMonitor monitor)
	{
		// Re-reads the mode so a change made since the last publish applies now.
		updateDeployMode();
		// Only this publish's failures are kept for publishModule.
		failed.clear();
		List<IWeblogicModule> modules = buildModuleTree();
		for (PublishOperation task : tasks)
			task.getTaskModel().putObject(TASK_WEBLOGIC_MODULES, modules);
		MultiStatus status = super.performTasks(tasks, monitor);
		IJ2EEDeploymentHelper helper = getDeploymentHelper();
		// A missing helper adds an error, so the status check below returns before helper is used.
		if (helper == null)
			status.add(CorePlugin.createErrorStatus(CorePlugin.getString("errorCredentialDetectCodeNotFound")));
		if (!status.isOK())
		{
			// A failed task or missing helper skips all deploying and marks every root as failed.
			for (IWeblogicModule module : modules)
				failed.add(module.getModule());
			return status;
		}
		try
		{
			// deployStart and deployFinish bracket all deploys; the finally block runs
			// deployFinish even after a failure.
			helper.deployStart(monitor);
			if (deployWebModuleInSplitSrcEAR)
				deploy(helper, null, modules, status, monitor);
			for (IWeblogicModule module : modules)
			{
				if (!deployWebModuleInSplitSrcEAR || !FacetUtil.hasWebFacet(module.getModule()))
					deploy(helper, module, modules, status, monitor);
			}
		}
		catch (CoreException e)
		{
			// Reached only from deployStart, because deploy catches its own CoreExceptions; then
			// every root is failed.
			status.add(e.getStatus());
			for (IWeblogicModule module : modules)
				failed.add(module.getModule());
		}
		finally
		{
			helper.deployFinish(monitor);
		}
		return status;
	}

	/**
	 * Deploys, redeploys or undeploys a root module, or with none the auto-generated EAR of the web
	 * modules; a failure goes into the status and marks the module, or the web modules, as failed.
	 */
	private void deploy(IJ2EEDeploymentHelper helper, IWeblogicModule module, List<IWeblogicModule> modules,
			MultiStatus status, IProgressMonitor monitor)
	{
		try
		{
			if (module == null)
				helper.deployAutoGenerateEarApplication((Server)getServer(), modules, monitor);
			else if (module.getKind() == REMOVED)
				helper.undeploy(module, monitor);
			else if (module.getKind() == ADDED)
				helper.deploy(module, monitor);
			else
				redeploy(helper, module, monitor);
		}
		catch (CoreException e)
		{
			status.add(e.getStatus());
			for (IWeblogicModule m : modules)
			{
				// An EAR failure marks every web module; otherwise only the module itself.
				if (module == null ? FacetUtil.hasWebFacet(m.getModule()) : m == module)
					failed.add(m.getModule());
			}
		}
	}

	/**
	 * Changed child modules are marked for redeploy, which also marks their application unless the
	 * module is a web module or an EJB with its own class loader; then the application is redeployed,
	 * or else only its marked modules.
	 */
	private static void redeploy(IJ2EEDeploymentHelper helper, IWeblogicModule module, IProgressMonitor monitor)
		throws CoreException
	{
		// Any child kind other than NO_CHANGE counts, so added, changed and removed children are
		// all marked.
		for (IWeblogicModule child : module.getChildModules())
		{
			if (child.getKind() != NO_CHANGE)
				child.setRedeploy(true);
		}
		// The whole application is redeployed when it is marked, flagged for full redeploy, or has
		// its own resource changes; otherwise only the marked children are.
		if (module.redeploy() || module.fullRedeploy() || module.getResourceDelta().length > 0)
			helper.redeploy(module, monitor);
		else
		{
			for (IWeblogicModule child : module.getChildModules())
			{
				if (child.redeploy())
					helper.redeploy(child, monitor);
			}
		}
	}

	/** The server's root modules, with their child modules, kinds and deltas, and the removed ones. */
	@SuppressWarnings("unchecked")
	private List<IWeblogicModule> buildModuleTree()
	{
		// A copy, because the removed module paths are added to it and kinds is filled by index
		// alongside it.
		List<IModule[]> paths = new ArrayList<IModule[]>(getAllModules());
		List<Integer> kinds = new ArrayList<Integer>();
		for (IModule[] path : paths)
		{
			// Never published gives ADDED, a published delta gives CHANGED, anything else
			// NO_CHANGE.
			if (!hasBeenPublished(path))
				kinds.add(ADDED);
			else if (getPublishedResourceDelta(path).length > 0)
				kinds.add(CHANGED);
			else
				kinds.add(NO_CHANGE);
		}
		// Adds the removed module paths and their kinds at the same indexes.
		addRemovedModules(paths, kinds);
		List<IWeblogicModule> roots = new ArrayList<IWeblogicModule>();
		for (int i = 0; i < paths.size(); i++)
		{
			IModule[] path = paths.get(i);
			IModule module = path[0];
			// Paths of length 1 are root modules; longer paths are handled in the second pass.
			if (path.length == 1)
			{
				WeblogicModule root;
				// An EAR facet wins, then a web module, and anything else is treated as an EJB
				// module.
				if (FacetUtil.hasEarFacet(module))
					root = new WeblogicEARModule(getDeploymentPath(module), module);
				else if (ModuleUtil.isWebModule(module))
					root = new WeblogicStandaloneWARModule(getDeploymentPath(module), module, module.getName());
				else
					root = new WeblogicStandaloneEJBModule(getDeploymentPath(module), module);
				init(root, path, kinds.get(i));
				// A publish state of PUBLISH_STATE_FULL, set by publishModule after a failure,
				// forces a full redeploy next time.
				if (publishKind == IServer.PUBLISH_FULL || publishKind == IServer.PUBLISH_CLEAN
						|| getServer().getModulePublishState(path) == IServer.PUBLISH_STATE_FULL)
					root.setFullRedeploy();
				roots.add(root);
			}
		}
		// A second pass, so every root exists before its children are attached, whatever the order
		// of paths.
		for (int i = 0; i < paths.size(); i++)
		{
			IModule[] path = paths.get(i);
			if (path.length < 2)
				continue;
			for (IWeblogicModule root : roots)
			{
				if (root.getModule().equals(path[0]))
				{
					// The child is the last module of the path: [ear, web, util] adds util
					// directly under ear, named after util.
					WeblogicModule child = new WeblogicModule(root, path[path.length - 1], path[path.length - 1].getName());
					init(child, path, kinds.get(i));
					root.getChildModules().add(child);
				}
			}
		}
		return roots;
	}

	private void init(WeblogicModule module, IModule[] path, int kind)
	{
		module.setModulePath(path);
		module.setKind(kind);
		// Removed modules get no delta, since their published delta is no longer needed.
		module.setDelta(kind == REMOVED ? new IModuleResourceDelta[0] : getPublishedResourceDelta(path));
	}

	@Override
	protected void publishModule(int kind, int deltaKind, IModule[] module, IProgressMonitor monitor)
		throws CoreException
	{
		// Only records state, since deploying happens in performTasks: a failed root and all its
		// children stay PUBLISH_STATE_FULL so the next publish includes them again.
		setModulePublishState(module, failed.contains(module[0]) ? IServer.PUBLISH_STATE_FULL
				: IServer.PUBLISH_STATE_NONE);
	}

	/** Copies changed static files of deployed web modules right away, without a publish. */
	@Override
	public void handleResourceChange()
	{
		updateDeployMode();
		// Copying applies only when web modules are deployed as copied folders and the server is
		// started.
		if (deployWebModuleInSplitSrcEAR || getServer().getServerState() != IServer.STATE_STARTED)
			return;
		for (Object path : getAllModules())
		{
			IModule[] modules = (IModule[])path;
			// Only published root modules are passed on; child module paths are skipped.
			if (modules.length == 1 && hasBeenPublished(modules))
				webUpdater.processModuleChange(modules);
		}
	}
}
