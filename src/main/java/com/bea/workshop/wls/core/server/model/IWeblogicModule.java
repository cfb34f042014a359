package com.bea.workshop.wls.core.server.model;

import java.util.List;

import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.model.IModuleResourceDelta;

/**
 * Represents wls internals of a given module.
 */
public interface IWeblogicModule
{
    /**
     * Returns the kind of this module.
     */
    int getKind();

    IWeblogicModule getParent();

    IModule getModule();

    IModule[] getModulePath();

    String getDeployName();

    /**
     * Returns the IModuleResourceDelta array of this module.
     * @return a non-null array
     */
    IModuleResourceDelta[] getResourceDelta();

    /**
     * There is no setter to clear the full-redeploy flag; it can only be turned on.
     */
    boolean redeploy();

    void setRedeploy(boolean value);

    boolean fullRedeploy();

    void setFullRedeploy();

    /**
     * Must not return null: hasChanges iterates it directly. An empty list marks a leaf.
     */
    List<IWeblogicModule> getChildModules();

}
