/*
 * Contract for an external process that holds a domain path and admin credentials, can be
 * validated, and does its work in apply.
 */
package com.bea.workshop.wls.core.server;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IWeblogicDomainConfigurator extends IExternalProcess, IValidatable {
	/**
	 * Fixed key string for this configurator task.
	 */
	public static final String TASK_MODEL_KEY = "domain-configurator";

	public void setDomainPath(IPath domainPath);

	public void setCredential(String username, String password);

	/**
	 * Redeclares the IExternalProcess operation with the same signature.
	 */
	public void apply(IProgressMonitor monitor) throws CoreException;

	public IPath getDomainPath();


}
