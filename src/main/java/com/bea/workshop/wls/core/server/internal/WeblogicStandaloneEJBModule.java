/*
 * Standalone EJB module deployment whose deployment name is always the module's own name.
 */
package com.bea.workshop.wls.core.server.internal;

import org.eclipse.core.runtime.IPath;
import org.eclipse.wst.server.core.IModule;

public class WeblogicStandaloneEJBModule extends WeblogicDeployableModule {
	public WeblogicStandaloneEJBModule(IPath deployPath, IModule module) {
		super( deployPath, module, module.getName( ));
	}
}
