/*
 * Standalone WAR module deployment whose deployment name is supplied by the caller rather than
 * taken from the module.
 */
package com.bea.workshop.wls.core.server.internal;

import org.eclipse.core.runtime.IPath;
import org.eclipse.wst.server.core.IModule;

public class WeblogicStandaloneWARModule extends WeblogicDeployableModule {
	public WeblogicStandaloneWARModule(
		IPath deployPath, IModule module, String deployName) {
		super( deployPath, module, deployName );
	}
}
