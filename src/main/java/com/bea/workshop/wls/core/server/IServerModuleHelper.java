package com.bea.workshop.wls.core.server;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;

/**
 * Helper for the modules supported by the WebLogic server
 */
public interface IServerModuleHelper {
	/**
	 * Convert the specified module into root modules if possible
	 * 
	 * @param module
	 * @return
	 */
	public IModule[] getRootModules(final IModule module);

	/**
	 * Return an OK status if the specified module can be supported by the server otherwise return a non OK status
	 * 
	 * @param server
	 * @param destDir
	 * @param module
	 * @return
	 */
	public IStatus canSupportModule(final IServer server, File destDir, final IModule module);
}
