package com.bea.workshop.wls.core.server;

import org.eclipse.core.runtime.IPath;
import org.eclipse.wst.server.core.IModule;

/**
 * Contract between the Weblogic tools and the server project to get needed information about the host server deployment
 */
public interface IWeblogicServerDeployment {
	/**
	 * Deployment launch configuration attribute
	 */
	public static final String TASK_WEBLOGIC_MODULES = "weblogic_modules";

	/**
	 * Return the deployment path for the specified module
	 * 
	 * @param module
	 * @return
	 */
	IPath getDeploymentPath(final IModule module);

}
