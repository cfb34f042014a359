package com.bea.workshop.wls.core.server;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Job model interface
 */
public interface IExternalProcess {
	/**
	 * Apply operation
	 * 
	 * @param monitor
	 * @throws CoreException
	 */
	public void apply(IProgressMonitor monitor) throws CoreException;
}
