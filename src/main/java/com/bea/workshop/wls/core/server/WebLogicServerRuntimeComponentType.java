/*
 * Looks up the WebLogic facet runtime component type and its 10.0 version once, during class
 * initialization, and keeps both for shared use.
 */
package com.bea.workshop.wls.core.server;

import org.eclipse.wst.common.project.facet.core.runtime.IRuntimeComponentType;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntimeComponentVersion;
import org.eclipse.wst.common.project.facet.core.runtime.RuntimeManager;

/**
 * Runtime component type for WebLogic server
 */
public final class WebLogicServerRuntimeComponentType {

	public static final String ID = "com.bea.weblogic";

	/**
	 * Must stay declared before VERSION_100, because that field's initializer reads it and static
	 * fields initialize in order.
	 */
	public static final IRuntimeComponentType COMPONENT_TYPE = RuntimeManager.getRuntimeComponentType(ID);

	public static final IRuntimeComponentVersion VERSION_100 = COMPONENT_TYPE.getVersion("10.0");

}
