package com.bea.workshop.wls.core.server;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.wst.server.core.IServer;

/**
 * Getters read from an ILaunchConfiguration, and setters write to an
 * ILaunchConfigurationWorkingCopy.
 */
public interface IWeblogicServerLaunchConfiguration {
	/**
	 * Attribute keys under which the launch settings are stored.
	 */
	public static final String ATTR_ALLOW_HOT_ATTACH = "attr-allow-hot-attach";
	public static final String ATTR_DEBUG_PORT = "attr-debug-port";
	public static final String ATTR_START_SCRIPT = "attr-start-script";

	/**
	 * if server is to be started with the debugger attached
	 */
	public static final String ATTR_REMOTE_DEBUG = "attachDebug";

	/**
	 * @param configuration
	 * @return
	 */
	public IStatus validateStartable(final ILaunchConfiguration configuration);

	/**
	 * Returns the server that the configuration is set to launch.
	 */
	public IServer getServer(final ILaunchConfiguration configuration);

	/**
	 * @param configuration
	 * @return
	 */
	public String getDebugPort(ILaunchConfiguration configuration);

	/**
	 * @param configuration
	 * @return
	 */
	public String getStartScript(ILaunchConfiguration configuration);

	/**
	 * @param configuration
	 * @return
	 */
	public boolean isHotAttachAllowed(final ILaunchConfiguration configuration);

	/**
	 * @param configuration
	 * @return
	 */
	public boolean isRunWithDebug(final ILaunchConfiguration configuration);

	/**
	 * @param workingCopy
	 * @param server
	 */
	public void setServer(ILaunchConfigurationWorkingCopy workingCopy, final IServer server);

	/**
	 * @param workingCopy
	 * @param debugPort
	 */
	public void setDebugPort(ILaunchConfigurationWorkingCopy workingCopy, String debugPort);

	/**
	 * @param workingCopy
	 * @param allowHotSwap
	 */
	public void setHotAttachAllowed(ILaunchConfigurationWorkingCopy workingCopy, boolean allowHotSwap);

	/**
	 * @param workingCopy
	 * @param runWithDebug
	 */
	public void setRunWithDebug(ILaunchConfigurationWorkingCopy workingCopy, final boolean runWithDebug);

	/**
	 * @param workingCopy
	 * @param script
	 */
	public void setStartScript(ILaunchConfigurationWorkingCopy workingCopy, String script);

	/**
	 * @param workingCopy
	 */
	public void setDefaults(ILaunchConfigurationWorkingCopy workingCopy);


	/**
	 * Returns the servers the given configuration may be used with.
	 */
	public IServer[] getSupportedServers(final ILaunchConfiguration config);
}
