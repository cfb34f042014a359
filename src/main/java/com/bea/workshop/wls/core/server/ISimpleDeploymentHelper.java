/*
 * Lists deployed module keys and removes one deployment by key, with progress reported through the
 * monitor.
 */
package com.bea.workshop.wls.core.server;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface ISimpleDeploymentHelper {

	public String[] getModules(IProgressMonitor monitor) throws CoreException;

	/**
	 * Returns nothing; failure shows only as a CoreException.
	 */
	public void undeploy(String key,
	                     IProgressMonitor monitor) throws CoreException;

}
