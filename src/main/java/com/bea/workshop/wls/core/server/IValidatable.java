package com.bea.workshop.wls.core.server;

import org.eclipse.core.runtime.IStatus;

/**
 * Validatable interface
 */
public interface IValidatable {
	/**
	 * Check to see if the element is valid or not
	 * 
	 * @return
	 */
	public IStatus validate();
}
