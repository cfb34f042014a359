package com.bea.workshop.wls.core.server.internal;

import com.bea.workshop.wls.core.server.CorePlugin;
import com.bea.workshop.wls.core.server.IWeblogicServer;
import com.bea.workshop.wls.core.server.IWeblogicServerLaunchConfiguration;
import com.bea.workshop.wls.core.server.ServerInfo;
import com.bea.workshop.wls.core.server.internal.util.ServerLaunchUtils;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.launching.AbstractJavaLaunchConfigurationDelegate;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jst.j2ee.internal.project.J2EEProjectUtilities;
import org.eclipse.swt.widgets.Display;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.core.internal.ProgressUtil;
import org.eclipse.wst.server.core.internal.ServerWorkingCopy;

/**
 * This class is responsible for launching the WebLogic server.
 */

public class WeblogicServerLaunchConfigurationDelegate extends
		AbstractJavaLaunchConfigurationDelegate implements
		IWeblogicServerLaunchConfiguration {

	/**
	 * A zero-length array cannot be changed, so one instance serves every caller.
	 */
	private static final IServer[] EMPTY_SERVERS = new IServer[0];

	/** Whether the debug port is open by default */
	private static final boolean DEFAULT_DEBUG_PORT_OPEN = true;

	/** Default debug port */
	private static final String DEFAULT_DEBUG_PORT = "8453";

	/** Default local host */
	private static final String LOCAL_HOST = "localhost";

	/** debug mode */
	private static final String DEBUG_MODE = "debug";

	/** Attribute indicating a restart, which allows starting a server that is not stopped. */
	public static final String ATTR_SEMI_RESTART = "attr-semi-restart";

	/** Attribute indicating if the server has been initialized. */
	private static final String ATTR_WEBLOGIC_INIT_FLAG = "attr-weblogic-initialized";

	public void launch(ILaunchConfiguration config, String mode,
			ILaunch launch, IProgressMonitor monitor) throws CoreException {
		// Remote debugging skips validation and the local start entirely. It only attaches and
		// then returns.
		boolean isRemoteDebugging = config.getAttribute("attachDebug", false);
		if (isRemoteDebugging) {
			ServerLaunchUtils.confirmRemoteServerRunning(config);
			attachToRemoteServer(config, mode, launch, monitor);
			return;
		}
		
		// Validation runs before anything reads the server, so getServer below cannot return null
		// for a missing or unknown id.
		IStatus status = validateConfiguration(config);
		if (!status.isOK()) {
			throw new CoreException(status);
		}

		ILaunchConfigurationWorkingCopy workingCopy = config.getWorkingCopy();
		monitor = ProgressUtil.getMonitorFor(monitor);

		IServer server = getServer(config);

		WeblogicServerBehaviour behaviour = (WeblogicServerBehaviour) getServer(
				config).loadAdapter(WeblogicServerBehaviour.class, null);
		behaviour.setupLaunchConfiguration(workingCopy, monitor);

		behaviour.startServerWatcher();
		// This writes DEFAULT_URL and clears the browser-launch flag in the working copy before
		// the server is started.
		setDefaultLaunchURL(workingCopy, server);

		// Check to see if we have a web module; if not, ask the user whether to continue
		boolean debugging = DEBUG_MODE.equals(mode);
		if (debugging && !ServerLaunchUtils.hasWebModule(server)) {
			// The one-element array lets the Runnable hand back the answer. syncExec blocks until
			// the dialog closes, so results[0] is set before it is read.
			final boolean[] results = new boolean[1];
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					String workshopDilaogTitle = CorePlugin.getResourceString("workshopDilaogTitle"); //$NON-NLS-1$
					String message = CorePlugin.getResourceString("msgWarnDebugWithoutWebModule"); //$NON-NLS-1$

					message = String.format(message, server.getName());					
					results[0] = MessageDialog.openQuestion(
							Display.getDefault().getActiveShell(), workshopDilaogTitle, 
							message);
				}
			});

			boolean bContinue = results[0];

			if (bContinue == false) {
				throw new CoreException(Status.CANCEL_STATUS);
			}

			// Records that the user has already accepted debugging without a web module.
			behaviour.setSurpassNoWebModuleWarning(true);
		}

		// Start a new server instance
		if (server.getServerState() == IServer.STATE_STOPPED
				|| server.getServerState() == IServer.STATE_UNKNOWN
				|| server.getServerState() == IServer.STATE_STARTING) {

			try {
				// Work is 60000 ticks for the launch plus 10000 for the attach step in debug mode.
				// Example: 70000 in total when debugging.
				monitor.beginTask("", 60000 + (debugging ? 10000 : 0)); //$NON-NLS-1$

				monitor.subTask(CorePlugin.getString("msgJobServerLaunch")); //$NON-NLS-1$

				if (debugging) {
					setRunWithDebug(workingCopy, true);
				}

				launch(workingCopy, launch, mode, monitor);

				if (!debugging) {
					// The launch is attached in run mode as well, not only in debug mode.
					attach(workingCopy, mode, launch, monitor);
				} else {
					monitor.subTask(CorePlugin.getString("msgJobServerAttach")); //$NON-NLS-1$
					attach(workingCopy, mode, launch, monitor);
					behaviour.setLaunchMode(DEBUG_MODE);
				}
			} finally {
				monitor.done();
			}

			// If the server is already started
		} else if (server.getServerState() == IServer.STATE_STARTED) {
			// The server is already running and there is nothing to debug, so the launch is
			// removed and nothing else happens.
			if (!debugging) {
				DebugPlugin.getDefault().getLaunchManager()
						.removeLaunch(launch);
				return;
			}

			if (!isHotAttachAllowed(config)) {
				String msg = CorePlugin
						.getString("errorServerStartHotAttachDisabled"); //$NON-NLS-1$
				throw new CoreException(CorePlugin.createErrorStatus(msg));
			}

			try {
				// The server is already attached in debug mode, so this second launch is dropped
				// instead of attaching again.
				if (behaviour.getLaunchMode() == DEBUG_MODE) {
					DebugPlugin.getDefault().getLaunchManager()
							.removeLaunch(launch);
				} else {
					monitor.beginTask(CorePlugin
							.getString("msgJobServerAttach"), 10000); //$NON-NLS-1$

					attach(workingCopy, mode, launch, monitor);
					behaviour.setLaunchMode(DEBUG_MODE);
				}
			} catch (CoreException ce) {
				// When debugFlag is already "true" in the environment, the original failure is
				// rethrown. Otherwise the server was probably started without its debug port open,
				// so the error is wrapped with that message.
				if (isRunWithDebug(config)) {
					throw ce;
				}

				String msg = CorePlugin
						.getString("errorServerStartDebugPortNotOpened"); //$NON-NLS-1$
				throw new CoreException(CorePlugin.createErrorStatus(msg, ce));
			} finally {
				monitor.done();
			}
		}
	}
	
	/**
	 * Failures here are not thrown. A CoreException shows a connection-refused dialog, and any
	 * other exception forces the server to stop.
	 */
	private void attachToRemoteServer(ILaunchConfiguration config, String mode,
			ILaunch launch, IProgressMonitor monitor) throws CoreException {
		IServer server = getServer(config);
		WeblogicServerBehaviour behaviour = (WeblogicServerBehaviour) getServer(
				config).loadAdapter(WeblogicServerBehaviour.class, null);
		
		behaviour.startServerWatcher();
		
		try {
			ILaunchConfigurationWorkingCopy workingCopy = config.getWorkingCopy();
			setDefaultLaunchURL(workingCopy, server);
			behaviour.attach(workingCopy, mode, launch, monitor);
			ServerLaunchUtils.openInBrowser(workingCopy);
		} catch (CoreException ce) {
			String msg = CorePlugin.getString("errorServerStartConnectionRefused");
			CorePlugin.getLevelLog().logDebug(msg);
			// asyncExec keeps the launching thread from waiting on the user.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					MessageDialog.openError(Display.getDefault().getActiveShell(), "",
							msg);
				}
			});
		} catch (Exception e) {
			behaviour.stop(true);
			e.printStackTrace();
		}
	}
	
	private void setDefaultLaunchURL(ILaunchConfigurationWorkingCopy configuration, IServer server) {		
		try {
			IProject webProject = null;
			String webProjectName =
				configuration.getAttribute(
					IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME,
					"");                              //$NON-NLS-1$
			if (webProjectName.length() != 0) {		
				webProject =
					ResourcesPlugin.getWorkspace().getRoot().getProject(webProjectName);
			} else {
				webProject = ServerLaunchUtils.getFirstWebModuleInServer(server);
			}
			WeblogicServer wls = (WeblogicServer) server.loadAdapter(WeblogicServer.class, null);
			if (webProject != null && wls != null) {
				String contextRoot = J2EEProjectUtilities
					.getServerContextRoot(webProject);
				configuration.setAttribute("LAUNCH_BROWSER_AFTER_START", false);
				if (!configuration.getAttribute("attachDebug", false)) {
					String defaultUrl = "http://"
						+ wls.getServerInfo().getHostName()
						+ ":" + wls.getServerInfo().getPortNumber()
						+ "/" + contextRoot;
					configuration.setAttribute("DEFAULT_URL", defaultUrl);
				} else {
					// For remote attach, the host comes from the connect map while the port still
					// comes from the server info. When the map is absent, DEFAULT_URL is left
					// unchanged.
					Map<String, Object> args = configuration.getAttribute(
							IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP,
							(Map<String, Object>) null);
					if (args != null) {
						String defaultUrl = "http://"
							+ args.get("hostname") + ":" + wls.getServerInfo().getPortNumber()
							+ "/" + contextRoot;
						configuration.setAttribute("DEFAULT_URL", defaultUrl);
					}
				}
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Launch the server with the given launch configuration
	 * 
	 * @param config
	 *            the launch configuration
	 * @param launch
	 *            the launch
	 * @param mode
	 *            the launch mode
	 * @param monitor
	 *            a progress monitor
	 * @throws CoreException
	 *             if the server cannot be started
	 */
	private void launch(ILaunchConfigurationWorkingCopy config,
			ILaunch launch, String mode, IProgressMonitor monitor)
			throws CoreException {
		
		if (!CorePlugin.IS_WINDOWS && !CorePlugin.IS_UNIX) {
			String msg = CorePlugin.getString(
					"errorWizardUnsupportedOS", Platform.getOS()); //$NON-NLS-1$
			throw new CoreException(CorePlugin.createErrorStatus(msg));
		}

		IWeblogicServer weblogic = (IWeblogicServer) getServer(config)
				.loadAdapter(IWeblogicServer.class, null);

		WeblogicServerBehaviour behaviour = (WeblogicServerBehaviour) getServer(
				config).loadAdapter(WeblogicServerBehaviour.class, null);

		// The launch is removed so that no stale entry stays in the launch manager after the
		// failure.
		if (behaviour == null) {
			DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
			String msg = CorePlugin.getString(
					"errorServerStartGeneral"); //$NON-NLS-1$

			throw new CoreException(CorePlugin.createErrorStatus(msg));
		}

		ServerInfo info = weblogic.getServerInfo();
		String termName = "WebLogic Server - " + info.getConfigVersion() + " [" + info.getDomainName() + "]";
		String command = getStartScript(config);

		if (command == null || command.length() == 0) {
			String msg = CorePlugin.getString("errorServerStartScriptNotSpecified"); //$NON-NLS-1$
			throw new CoreException(CorePlugin.createErrorStatus(msg));
		}		

		IServer server = this.getServer(config);
		// This working copy is only read, for start_with_debug and START_SERVER_IN_CONSOLE. It is
		// never saved here.
		ServerWorkingCopy swc = (ServerWorkingCopy)server.createWorkingCopy();
		
		boolean startWithDebug = swc.getAttribute("start_with_debug", false);

		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		String[] env = manager.getEnvironment(config);
		// Null means the configuration sets no variables: the native environment is used.
		if (env == null) {
			env = new String[0];
			for (Map.Entry<?, ?> var : ((Map<?, ?>) manager.getNativeEnvironment()).entrySet())
				env = setEnv(env, (String) var.getKey(), (String) var.getValue());
		}

		// Debug comes either from the launch mode or from the server's start_with_debug attribute.
		// Without debug, Windows gets " nodebug " appended to the command string, while Unix
		// passes "nodebug" as a separate argument below.
		if (!DEBUG_MODE.equals(mode) && !startWithDebug) {
			env = setEnv(env, "debugFlag", "false"); //$NON-NLS-1$ //$NON-NLS-2$

			if (CorePlugin.IS_WINDOWS) {
				command += " nodebug "; //$NON-NLS-1$
			}
		} else {
			env = setEnv(env, "debugFlag", "true"); //$NON-NLS-1$ //$NON-NLS-2$

			// Add the debug port
			env = setEnv(env, "DEBUG_PORT", getDebugPort(config)); //$NON-NLS-1$
		}
		
		//If this property is specified, the server will be launched in the same console window 
		//of the caller (e.g. multiple servers can be launched in the same window). 
		boolean launchInConsole = swc.getAttribute("START_SERVER_IN_CONSOLE", true);
		
		String[] cmd = null;

		if (CorePlugin.IS_WINDOWS) {			
			String pathWithArgs = command + " doExit";
						
			if(launchInConsole) {
				cmd = new String[] { "cmd.exe" , "/C" , pathWithArgs };
			}
			else { 				
				// START opens a separate minimized window titled termName. The title is quoted
				// because it contains spaces and brackets, and the inner cmd.exe /C runs the
				// script.
				cmd = new String[] { "cmd.exe", "/C", "START", "\"" + termName + "\"" , "/MIN", "cmd.exe", "/C", pathWithArgs};
			}
		} else if (CorePlugin.IS_UNIX) {
			if(launchInConsole) {
				if (!DEBUG_MODE.equals(mode) && !startWithDebug) { 
					cmd = new String[] { "sh", command, "nodebug" };
				}
				else {
					cmd = new String[] { "sh", command };
				}	
			} else {
				if (!DEBUG_MODE.equals(mode) && !startWithDebug) { 
					cmd = new String[] { "xterm" , "-T", termName,  "-e", "sh", command, "nodebug" };
				}
				else {
					cmd = new String[] { "xterm" , "-T", termName,  "-e", "sh", command };
				}
			}
			
		}

		try {
			// cmd can only be null when neither OS flag is set, and the check at the top of this
			// method rules that out.
			behaviour.launch(cmd, env, config, launch, monitor);
		} catch (CoreException ce) {
			// The launch is removed before the failure is rethrown, with the cause's status nested
			// in the multi-status.
			DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
			String msg = CorePlugin.getString(
					"errorServerStartGeneral"); //$NON-NLS-1$
			throw new CoreException(CorePlugin.createMultiStatus(msg, ce
					.getStatus()));
		}
	}

	/**
	 * Attach to the debugger with the given launch configuration
	 * 
	 * @param config
	 *            the launch configuration
	 * @param launch
	 *            the launch
	 * @param mode
	 *            the launch mode
	 * @param monitor
	 *            a progress monitor
	 * @throws CoreException
	 *             if the server cannot be attached to
	 */
	public void attach(ILaunchConfigurationWorkingCopy config, String mode,
			ILaunch launch, IProgressMonitor monitor) throws CoreException {
		// The hostname is always overwritten with localhost, while the port gets the default only
		// when it is empty.
		setDebugArgument(config, "hostname", LOCAL_HOST);
		String port = getDebugPort(config);

		if (port == null || port.length() == 0) {
			setDebugPort(config, DEFAULT_DEBUG_PORT);
		}

		WeblogicServerBehaviour behaviour = (WeblogicServerBehaviour) getServer(
				config).loadAdapter(WeblogicServerBehaviour.class, null);

		behaviour.attach(config, mode, launch, monitor);
	}

	/**
	 * Set the value for the given key in the given environment string array.
	 * 
	 * @param env
	 *            a string array of the form '<key>=<value>'
	 * @param key
	 * @param value
	 * @return a modified string array
	 */
	private static String[] setEnv(String[] env, String key, String value) {
		// When the key exists, the passed array is changed in place and returned; otherwise a new
		// array one element longer is returned. The "key=" prefix keeps "debugFlag" from matching
		// "debugFlagX", and only the first match is replaced. Example: ["A=1"] with key B and
		// value 2 gives ["A=1", "B=2"].
		int len = env.length;

		for (int i = 0; i < len; i++) {
			if (env[i].startsWith(key + "=")) { //$NON-NLS-1$
				env[i] = key + "=" + value; //$NON-NLS-1$

				return env;
			}
		}

		String[] result = new String[env.length + 1];
		System.arraycopy(env, 0, result, 0, env.length);
		result[result.length - 1] = key + "=" + value; //$NON-NLS-1$

		return result;
	}

	/**
	 * Utility method to abort a task.
	 */
	protected void abort(String message, Throwable exception, int code)
			throws CoreException {
		throw new CoreException(CorePlugin
				.createErrorStatus(message, exception, code));
	}

	/**
	 * Shortcut method to return the server referenced by the given launch
	 * configuration.
	 * 
	 * @param config
	 *            a launch configuration
	 * @return the server
	 */
	public IServer getServer(ILaunchConfiguration config) {
		// Returns null when the id is missing, unknown, or cannot be read.
		try {
			String serverId = config.getAttribute(
					"server-id", "");

			if (serverId == null || serverId.length() == 0) {
				return null;
			}

			return ServerCore.findServer(serverId);
		} catch (CoreException e) {
			// ignore
		}

		return null;
	}

	/**
	 * Set default values in the launch configuration of a newly created
	 * WebLogic server.
	 * 
	 * @param config
	 *            a launch configuration working copy
	 */
	public void setDefaults(ILaunchConfigurationWorkingCopy config) {
		try {
			// Don't reset the values
			if (config.getAttribute(ATTR_WEBLOGIC_INIT_FLAG, false)) {
				return;
			}

			IServer[] servers = getSupportedServers(config);

			if (servers != null && servers.length > 0) {
				// The first supported server becomes the default, or none if no supported server
				// exists.
				setServer(config, servers[0]);
			} else {
				setServer(config, null);
			}

			setDebugPort(config, DEFAULT_DEBUG_PORT);
			setDebugArgument(config, "hostname", LOCAL_HOST);
			setRunWithDebug(config, true);
			setHotAttachAllowed(config, true);
			setStartScript(config, "startWebLogic."+ CorePlugin.getScriptExtension());

			config
					.setAttribute(
							IJavaLaunchConfigurationConstants.ATTR_ALLOW_TERMINATE,
							false);
			config.setAttribute(ATTR_WEBLOGIC_INIT_FLAG, true);
		} catch (CoreException ce) {
			CorePlugin.getLevelLog().log(ce.getStatus());
		}
	}

	/**
	 * Returns the configured debug port, or an empty string if none
	 * specified.
	 * 
	 * @param config
	 *            a launch configuration
	 * @return the debug port, or an empty string if none
	 */
	public String getDebugPort(ILaunchConfiguration config) {
		return getDebugArgument(config, "port");
	}

	/**
	 * Return the specified argument from the launch configuration
	 * 
	 * @param config
	 *            a launch configuration
	 * @param key
	 *            an argument
	 * @return an argument or an empty string
	 */
	private String getDebugArgument(ILaunchConfiguration config, String key) {
		try {
			Map<String, Object> args = config.getAttribute(
					IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP,
					(Map<String, Object>) null);

			if (args == null || args.size() == 0) {
				return "";
			}

			if (!args.containsKey(key)) {
				return "";
			}

			return args.get(key).toString();
		} catch (CoreException ce) {
			CorePlugin.getLevelLog().log(ce.getStatus());
		}

		return "";
	}

	/**
	 * Returns the name of the script used to start the WebLogic server
	 * 
	 * @param config
	 *            a launch configuration
	 * @return the script used to launch the WebLogic server, or <code>null</code>
	 */
	public String getStartScript(ILaunchConfiguration config) {
		try {
			String scriptName = config
					.getAttribute(
							"attr-start-script",
							(String) null);

			return scriptName;
		} catch (CoreException ce) {
			return null;
		}
	}

	/**
	 * Set the start script in the launch configuration working copy
	 * 
	 * @param config
	 *            a launch configuration working copy
	 * @param start
	 *            the start script
	 */
	public void setStartScript(ILaunchConfigurationWorkingCopy config,
			String start) {
		config.setAttribute("attr-start-script", start);
	}

	/**
	 * Returns <code>true</code> if it is allowed to attach to an
	 * instance of WebLogic that is already running, or <code>false</code>
	 * otherwise.
	 * 
	 * @param config
	 *            a launch configuration
	 * @return whether hot attach is allowed
	 */
	public boolean isHotAttachAllowed(ILaunchConfiguration config) {
		try {
			return config.getAttribute(
					"attr-allow-hot-attach", false);
		} catch (CoreException ce) {
			return false;
		}
	}

	/**
	 * Returns <code>true</code> if the server will run with debug turned on.
	 * 
	 * @param config
	 *            a launch configuration
	 * @return whether the server will run with debug turned on
	 */
	public boolean isRunWithDebug(ILaunchConfiguration config) {
		try {
			Map<?, ?> map = config.getAttribute(
					ILaunchManager.ATTR_ENVIRONMENT_VARIABLES,
					(Map<?, ?>) null);

			if (map == null) {
				return false;
			}

			// Only the exact value "true" counts as running with debug.
			String value = (String) map.get("debugFlag");

			if (value == null || !value.equals("true")) {
				return false;
			}

			return true;
		} catch (CoreException ce) {
			return false;
		}
	}

	/**
	 * Set the WebLogic server in the launch configuration working copy.
	 */
	public void setServer(ILaunchConfigurationWorkingCopy config,
			IServer server) {
		if (server != null) {
			config.setAttribute("server-id", server.getId());
		} else {
			config.setAttribute("server-id", (String) null);
		}
	}

	/**
	 * Set the debug port in the launch configuration working copy.
	 */
	public void setDebugPort(ILaunchConfigurationWorkingCopy config,
			String port) {
		setDebugArgument(config, "port", port);
	}

	/**
	 * Set the specified argument from the launch configuration working copy.
	 */
	private void setDebugArgument(ILaunchConfigurationWorkingCopy config,
			String key, String arg) {
		try {
			Map<String, Object> args = config.getAttribute(
					IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP,
					(Map<String, Object>) null);

			if (args != null) {
				// The map is copied before it is changed, so the map returned by getAttribute is
				// never modified in place.
				args = new HashMap<String, Object>(args);
			} else {
				args = new HashMap<String, Object>();
			}

			args.put(key, String.valueOf(arg));
			config.setAttribute(
					IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, args);
		} catch (CoreException ce) {
			CorePlugin.getLevelLog().log(ce.getStatus());
		}
	}

	/**
	 * Sets whether it is permitted to attach to a running server for debugging
	 * 
	 * @param config
	 *            a launch configuration working copy
	 * @param allow
	 *            whether it is permitted to attach to a running server for
	 *            debugging
	 */
	public void setHotAttachAllowed(ILaunchConfigurationWorkingCopy config,
			boolean allow) {
		config.setAttribute("attr-allow-hot-attach",
				allow);
	}

	/**
	 * Sets whether the server will be started in debug mode.
	 * 
	 * @param config
	 *            a launch configuration working copy
	 * @param debug
	 *            whether the server will be started in debug mode
	 */
	public void setRunWithDebug(ILaunchConfigurationWorkingCopy config,
			boolean debug) {
		try {
			Map<String, String> map = config.getAttribute(
					ILaunchManager.ATTR_ENVIRONMENT_VARIABLES,
					(Map<String, String>) null);

			if (debug) {
				if (map == null) {
					map = new HashMap<String, String>();
				} else {
					map = new HashMap<String, String>(map);
				}

				// Map.put returns the previous value, so the attribute is written only when
				// debugFlag was not already "true", which leaves the working copy unchanged when
				// nothing differs.
				if (!"true".equals(map.put("debugFlag", "true"))) {
					config.setAttribute(
							ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, map);
				}

				return;
			}

			if (map == null) {
				return;
			}

			if (map.containsKey("debugFlag")) {
				// The map is copied before removal, for the same reason as in the debug branch.
				map = new HashMap<String, String>(map);
				map.remove("debugFlag");
				config.setAttribute(
						ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, map);
			}
		} catch (CoreException ce) {
			CorePlugin.getLevelLog().log(ce.getStatus());
		}
	}

	/**
	 * Utility to concatenate a set of strings
	 * 
	 * @param parts
	 *            a set of string parts
	 * @return a concatenated string
	 */
	private String concat(String[] parts) {
		if (parts == null || parts.length == 0) {
			return "";
		} else if (parts.length == 1) {
			return parts[0] == null ? "" : parts[0];
		} else {
			StringBuffer buffer = new StringBuffer();

			for (int i = 0; i < parts.length; i++) {
				if (i > 0) {
					buffer.append(" ");
				}

				buffer.append(parts[i]);
			}

			return buffer.toString();
		}
	}

	/**
	 * Validates the configuration and checks that the server can be started.
	 */
	public IStatus validateStartable(ILaunchConfiguration config) {
		IStatus status = validateConfiguration(config);

		if (!status.isOK()) {
			return status;
		}

		try {
			String serverId = config
					.getAttribute("server-id",
							(String) null);

			if (serverId == null || serverId.length() == 0) {
				String msg = CorePlugin.getString("errorServerNotSet");

				return CorePlugin.createErrorStatus(msg);
			}

			IServer server = ServerCore.findServer(serverId);

			if (server == null) {
				String msg = CorePlugin.getString("errorServerInvalid");

				return CorePlugin.createErrorStatus(msg);
			}

			// A semi-restart skips the requirement that the server be stopped or in an unknown
			// state.
			boolean restart = config.getAttribute(ATTR_SEMI_RESTART, false);

			if (!restart && server.getServerState() != IServer.STATE_STOPPED
					&& server.getServerState() != IServer.STATE_UNKNOWN) {
				String msg = CorePlugin.getString("errorServerAlreadyStarted");

				return CorePlugin.createErrorStatus(msg);
			}

			return CorePlugin.STATUS_OK;
		} catch (CoreException ce) {
			return ce.getStatus();
		}
	}

	/**
	 * Check that the configuration is valid
	 * 
	 * @param config
	 *            a launch configuration
	 * @return ok status if the configuration is valid
	 */
	public IStatus validateConfiguration(ILaunchConfiguration config) {
		try {
			String serverId = config
					.getAttribute("server-id",
							(String) null);

			if (serverId == null || serverId.length() == 0) {
				String msg = CorePlugin.getString("errorServerNotSet"); //$NON-NLS-1$

				return CorePlugin.createErrorStatus(msg);
			}

			IServer server = ServerCore.findServer(serverId);

			if (server == null) {
				String msg = CorePlugin.getString("errorServerInvalid"); //$NON-NLS-1$

				return CorePlugin.createErrorStatus(msg);
			}

			IWeblogicServer weblogic = (IWeblogicServer) server.loadAdapter(
					IWeblogicServer.class, null);
			IStatus weblogicStatus = weblogic.validate();

			if (!weblogicStatus.isOK()) {
				return weblogicStatus;
			}

			String portString = getDebugPort(config);

			if (portString == null || portString.trim().length() == 0) {
				String msg = CorePlugin.getString(
						"errorServerInvalidDebugPort", DEFAULT_DEBUG_PORT); //$NON-NLS-1$

				return CorePlugin.createErrorStatus(msg);
			}

			try {
				int port = Integer.parseInt(portString);

				// Any value from 0 to 65535 is accepted. Every rejection message quotes the
				// default port.
				if (port < 0 || port > 65535) {
					String msg = CorePlugin.getString(
							"errorServerInvalidDebugPort", DEFAULT_DEBUG_PORT); //$NON-NLS-1$

					return CorePlugin.createErrorStatus(msg);
				}
			} catch (NumberFormatException nfe) {
				String msg = CorePlugin.getString(
						"errorServerInvalidDebugPort", DEFAULT_DEBUG_PORT); //$NON-NLS-1$

				return CorePlugin.createErrorStatus(msg);
			}

			String scriptString = getStartScript(config);

			if (scriptString == null || scriptString.trim().length() == 0) {
				String msg = CorePlugin
						.getString("errorServerStartScriptNotSpecified"); //$NON-NLS-1$

				return CorePlugin.createErrorStatus(msg);
			}
			File domain = new File(weblogic.getDomainPath().toOSString());
			// The script name is resolved against the domain directory.
			File script = new File(domain, scriptString);

			if (!script.exists()) {
				String msg = CorePlugin
						.getString("errorServerStartScriptMissing"); //$NON-NLS-1$

				return CorePlugin.createErrorStatus(msg);
			}
		} catch (CoreException ce) {
			return ce.getStatus();
		}

		return CorePlugin.STATUS_OK;
	}

	/**
	 * Attempt to open a port and return a status if it fails
	 * 
	 * @param port
	 *            a port number
	 * @return status ok if the port can be opened
	 */
	private IStatus pingPort(int port) {
		Socket socket = null;

		try {
			socket = new Socket(LOCAL_HOST, port);

			return CorePlugin.STATUS_OK;
		} catch (NumberFormatException nfe) {
			String msg = CorePlugin.getString("errorServerInvalidDebugPort",
					DEFAULT_DEBUG_PORT); //$NON-NLS-1$
			return CorePlugin.createErrorStatus(msg, nfe);
		} catch (UnknownHostException uhe) {
			return CorePlugin.createErrorStatus("Debug port error! "
					+ uhe.getMessage(), uhe);
		} catch (IOException ioe) {
			return CorePlugin.createErrorStatus("Debug port error! "
					+ ioe.getMessage(), ioe);
		} finally {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * Returns the set of servers supported by this launch configuration.
	 * 
	 * @param config
	 *            a launch configuration
	 * @return an array of servers supported by the launch configuration
	 */
	public IServer[] getSupportedServers(ILaunchConfiguration config) {
		List<IServer> list = new ArrayList<IServer>();

		for (IServer server : ServerCore.getServers()) {			
			if (server.getServerType() != null &&
					isSupportedServer(server.getServerType().getId())) {
				list.add(server);
			}
		}

		// The shared empty array is returned when no server type matches.
		if (list.size() <= 0) {
			return EMPTY_SERVERS;
		}

		return list.toArray(new IServer[list.size()]);
	}

	/**
	 * Returns <code>true</code> if the given server type id is supported,
	 * or <code>false</code> otherwise.
	 * 
	 * @param id
	 *            a server type id
	 * @return <code>true</code> if the given server type id is supported
	 */
	protected boolean isSupportedServer(String id) {
		// Support any server that starts with "com.bea.wlw.server"
		if (matches("com.bea.wlw.server", id)) { //$NON-NLS-1$
			return true;
		}

		// Support any server that starts with "com.bea.weblogic"
		if (matches("com.bea.weblogic", id)) { //$NON-NLS-1$
			return true;
		}

		return false;
	}

	/**
	 * Returns true when either value is null or "*", or when either string is a prefix of the
	 * other. Example: "com.bea.weblogic" matches both "com.bea.weblogic.v10" and "com.bea".
	 */
	protected static boolean matches(String first, String second) {
		if (first != null && second != null && !"*".equals(first)
				&& !"*".equals(second)) {
			if (!first.startsWith(second) && !second.startsWith(first)) {
				return false;
			}
		}

		return true;
	}
}
