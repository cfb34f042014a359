package com.bea.workshop.wls.core.server;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.wst.server.core.IModule;

/**
 * WebLogic interface
 */
public interface IWeblogicServer extends IValidatable {

	/**
	 * Full server type id; it starts with ID_WEBLOGIC_SERVER_TYPE_PREFIX.
	 */
	String ID_WEBLOGIC_SERVER_TYPE = "com.bea.wlw.server100";
	String ID_WEBLOGIC_SERVER_TYPE_PREFIX = "com.bea.wlw.server";
	String ID_WEBLOGIC_SERVER_TYPE_PREFIX2 = "com.bea.weblogic";

	/**
	 * Problem states: 0 means unknown and 1 means no problem.
	 */
	int STATE_PROBLEM_UNKNOWN = 0;
	int STATE_PROBLEM_NONE = 1;
	int STATE_PROBLEM_AUTH_FAILED = 2;
	int STATE_PROBLEM_NOCAJUN = 3;
	int STATE_PROBLEM_MISMATCHED = 4;

	/**
	 * Each of these keys has the same text as its constant name.
	 */
	String RUN_WEB_MODULE_FROM_WORKSPACE = "RUN_WEB_MODULE_FROM_WORKSPACE";
	String START_SERVER_IN_CONSOLE = "START_SERVER_IN_CONSOLE";
	String LAUNCH_BROWSER_AFTER_START = "LAUNCH_BROWSER_AFTER_START";
	String IGNORE_COMPILER_ERRORS = "IGNORE_COMPILER_ERRORS";
	/**
	 * Same text as IWeblogicServerLaunchConfiguration.ATTR_REMOTE_DEBUG, so both refer to one
	 * attribute.
	 */
	String ATTACH_DEBUG = "attachDebug";

	/**
	 * if server is to be started with the debugger attached
	 */
	public static final String ATTR_WEBLOGIC_START_WITH_DEBUG = "start_with_debug";

	/**
	 * Return the WebLogic home
	 * 
	 * @return
	 */
	public IPath getWeblogicHome();

	/**
	 * Get the server info
	 * 
	 * @return
	 */
	public ServerInfo getServerInfo();

	/**
	 * Get the domain path
	 * 
	 * @return
	 */
	public IPath getDomainPath();

	/**
	 * Determine whether or not to use the boot.properties
	 */
	public boolean isBootPropUsed();

	/**
	 * Determine whether or not to use the config.xml direct file read
	 */
	public boolean isConfigFileUsed();

	/**
	 * Check the type of module that is to be supported by the specified server.
	 * 
	 * @param module
	 * @return a valid status if the server can support the specified module
	 */
	public IStatus canSupportModule(final IModule module);

	/**
	 * Get the credential info
	 * 
	 * @return the credential info
	 */
	public CredentialInfo getCredentialInfo();
}
