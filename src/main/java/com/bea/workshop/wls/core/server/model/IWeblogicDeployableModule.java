package com.bea.workshop.wls.core.server.model;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;

/**
 * Sub class of {@link IWeblogicModule} that holds state for deployable modules.
 */
public interface IWeblogicDeployableModule extends IWeblogicModule
{
    /**
     * Where this module is deployed; its publish status is held alongside.
     */
    IPath getDeploymentPath();

    IStatus getPublishStatus();

    void setPublishStatus(IStatus status);
}
