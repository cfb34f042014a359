package com.bea.workshop.wls.core.server;

/**
 * Weblogic runtime attributes
 */
public interface IWlsDeployRuntime {

	/**
	 * Returns the deployment helper
	 * 
	 * @return
	 */
	public IJ2EEDeploymentHelper getJ2EEDeploymentHelper();

	/**
	 * Returns the EJB helper
	 * 
	 * @return
	 */
	public IEJBHelper getEJBHelper();

	/**
	 * Returns the JSP compiler
	 * 
	 * @return
	 */
	public IJspCompiler getJspCompiler();

}
