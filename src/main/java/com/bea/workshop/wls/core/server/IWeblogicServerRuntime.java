package com.bea.workshop.wls.core.server;

import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jst.server.core.IJavaRuntime;
import org.eclipse.wst.server.core.IRuntimeType;
import org.eclipse.wst.server.core.ServerCore;

public interface IWeblogicServerRuntime extends IValidatable, IJavaRuntime {
	/**
	 * Looked up once, when the interface is initialized; either constant is null if no runtime
	 * type with that id is registered.
	 */
	public static final IRuntimeType RUNTIME_TYPE_9_2 = ServerCore.findRuntimeType("com.bea.weblogic92");
	
	public static final IRuntimeType RUNTIME_TYPE_10_0 = ServerCore.findRuntimeType("com.bea.weblogic100");
	
	/**
	 * Return the VM entry path
	 */
	public IPath getVMEntry();

	/**
	 * Get the default jre path
	 * 
	 * @return
	 */
	public IPath getInstallationDefaultVMPath();

	/**
	 * Current patch profile name.
	 */
	public String getPatchProfile();

	/**
	 * The profile names that can be chosen for this runtime.
	 */
	public List<String> getPossiblePatchProfiles();

	/**
	 * Returns the path to the patch profile jar
	 * 
	 * @return
	 */
	public IPath getPatchProfileJarPath();

	/**
	 * Create a script domain generator
	 * 
	 * @param monitor
	 * @return
	 */
	public IWeblogicDomainConfigurator createSilentScriptDomainConfigurator(IProgressMonitor monitor);

	/**
	 * @param monitor
	 * @return
	 */
	public IExternalProcess createDomainConfigurator(IProgressMonitor monitor);

	/**
	 * @param monitor
	 * @return
	 */
	public IWeblogicDomainUpgrade createSilentDomainUpgrade(IProgressMonitor monitor);

	/**
	 * @param monitor
	 * @return
	 */
	public IWeblogicDomainUpgrade createDomainUpgrade(IProgressMonitor monitor);
	
}
