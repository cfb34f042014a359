/*
 * Classifies a server module by the id of its module type: web for "jst.web" or "j2ee.web", EJB
 * for "jst.ejb"; a null module or type matches neither.
 */
package com.bea.workshop.wls.core.server.internal.util;

import org.eclipse.wst.server.core.IModule;

/**
 * Tells module types apart.
 */
public final class ModuleUtil
{
	private ModuleUtil()
	{
	}

	public static boolean isWebModule(IModule module)
	{
		return isOfType(module, "jst.web") || isOfType(module, "j2ee.web");
	}

	public static boolean isEJBModule(IModule module)
	{
		return isOfType(module, "jst.ejb");
	}

	private static boolean isOfType(IModule module, String typeId)
	{
		return module != null && module.getModuleType() != null && typeId.equals(module.getModuleType().getId());
	}
}
