package com.bea.workshop.wls.core.server;

import com.bea.workshop.wls.core.server.internal.WeblogicServer;
import com.bea.workshop.wls.core.server.model.IWeblogicModule;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.wst.server.core.internal.Server;

/**
 * Deployment helper for J2EE modules
 */
public interface IJ2EEDeploymentHelper {
	/**
	 * Initialize the deployment helper
	 * 
	 * @param server
	 */
	public void initialize(final WeblogicServer server);

	/**
	 * Perform the pre-deploy tasks
	 * 
	 * @param monitor
	 * @throws CoreException
	 */
	public void deployStart(IProgressMonitor monitor) throws CoreException;

	/**
	 * Perform the post-deploy tasks
	 * 
	 * @param monitor
	 */
	public void deployFinish(IProgressMonitor monitor);

	/**
	 * Auto-Generate the module
	 * 
	 * @param server
	 * @param list
	 * @param monitor
	 * 
	 * @throws CoreException
	 */
	public void deployAutoGenerateEarApplication(final Server server, final List<IWeblogicModule> list,
	                                             IProgressMonitor monitor) throws CoreException;

	/**
	 * Deploy the module
	 * 
	 * @param module
	 * @param monitor
	 * 
	 * @throws CoreException
	 */
	public void deploy(IWeblogicModule module, IProgressMonitor monitor) throws CoreException;

	/**
	 * Re-deploy the module
	 * 
	 * @param module
	 * @param monitor
	 * 
	 * @throws CoreException
	 */
	public void redeploy(IWeblogicModule module, IProgressMonitor monitor) throws CoreException;

	/**
	 * Remove the deployed module
	 * 
	 * @param key
	 * @param monitor
	 * @return if module is removed or not
	 * 
	 * @throws CoreException
	 */
	public boolean undeploy(String key, IProgressMonitor monitor) throws CoreException;

	/**
	 * Remove the deployed module
	 * 
	 * @param module
	 * @param monitor
	 * @return true if module is removed, false otherwise
	 * 
	 * @throws CoreException
	 */
	public boolean undeploy(IWeblogicModule module, IProgressMonitor monitor) throws CoreException;

	/**
	 * Get the list of the deployed modules
	 * 
	 * @param monitor
	 * @return
	 * 
	 * @throws CoreException
	 */
	public String[] getModules(IProgressMonitor monitor) throws CoreException;

	/**
	 * Get the list of the available modules
	 * 
	 * @param monitor
	 * @return
	 * 
	 * @throws CoreException
	 */
	public String getAvailableModuleNames(IProgressMonitor monitor) throws CoreException;

	/**
	 * Validate the server configuration for remote deployment
	 * 
	 * @param server
	 * @return
	 */
	public IStatus validateRemote(WeblogicServer server);

	/**
	 * Get the server admin username
	 * 
	 * @param domainPath
	 * @param serverName
	 * @return
	 * 
	 * @throws CoreException
	 */
	public String getAdminUsername(String domainPath, String serverName) throws CoreException;

	/**
	 * Get the server admin password
	 * 
	 * @param domainPath
	 * @param serverName
	 * @return
	 * 
	 * @throws CoreException
	 */
	public String getAdminPassword(String domainPath, String serverName) throws CoreException;
}
