// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.wtp.java.core.libprov;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;

/** A provider's install or uninstall step. */
public interface IOperation {

  void execute(IFacetedProject project, IOperationConfig config, IProgressMonitor monitor) throws CoreException;
}
