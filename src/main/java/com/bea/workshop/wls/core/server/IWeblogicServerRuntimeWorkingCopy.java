/*
 * Writable form of the server runtime contract, adding setters for the VM entry and patch profile.
 */
package com.bea.workshop.wls.core.server;

import org.eclipse.core.runtime.IPath;

public interface IWeblogicServerRuntimeWorkingCopy extends IWeblogicServerRuntime {
	public void setVMEntry(IPath vmEntry);
	
	public void setPatchProfile(final String profile);
}
