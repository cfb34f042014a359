/*
 * External-process contract for a domain upgrade that holds the domain path it acts on.
 */
package com.bea.workshop.wls.core.server;

import org.eclipse.core.runtime.IPath;

public interface IWeblogicDomainUpgrade extends IExternalProcess {
	public static final String TASK_MODEL_KEY = "domain-upgrade";
	
	public void setDomainPath(IPath domainPath);
	
	public IPath getDomainPath();
}
