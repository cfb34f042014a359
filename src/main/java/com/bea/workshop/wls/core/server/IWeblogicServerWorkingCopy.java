/*
 * Writable form of the server contract, adding setters for the domain path, the boot-properties
 * and config-file flags, and server info.
 */
package com.bea.workshop.wls.core.server;

import org.eclipse.core.runtime.IPath;

public interface IWeblogicServerWorkingCopy extends IWeblogicServer {
	public void setDomainPath(IPath domainPath);

	public void setBootPropUsed(boolean isBootPropUsed);

	public void setConfigFileUsed(boolean isConfigFileUsed);

	public void setServerInfo(ServerInfo si);
}
