/*
 * Base adapter for deployable EAR, WAR and JAR modules that are tree roots, with no parent. It
 * keeps the deployment path given at construction and a publish status that starts as OK and can
 * be replaced through its setter.
 */
package com.bea.workshop.wls.core.server.internal;

import com.bea.workshop.wls.core.server.CorePlugin;
import com.bea.workshop.wls.core.server.model.IWeblogicDeployableModule;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.wst.server.core.IModule;

/**
 * Common module adapter for deployable modules: EAR, WAR, JAR
 * 
 */
public abstract class WeblogicDeployableModule extends WeblogicModule
    implements IWeblogicDeployableModule
{
    
    private IPath deployPath;
    private IStatus publishStatus;

    public WeblogicDeployableModule( IPath deployPath, IModule module, String deployName ) {
        // The parent is null, so these modules start a tree and redeploy propagation in
        // WeblogicModule stops at them.
        super( null, module, deployName );
        // A new module reports OK until a publish result is recorded.
        publishStatus = CorePlugin.STATUS_OK;
        this.deployPath = deployPath;
    }
    
    /* (non-Javadoc)
     * @see com.bea.workshop.wls.core.server.model.IWeblogicDeployableModule#getDeploymentPath()
     */
    @Override
    public IPath getDeploymentPath()
    {
        return deployPath;
    }
    
    /* (non-Javadoc)
     * @see com.bea.workshop.wls.core.server.model.IWeblogicDeployableModule#getPublishStatus()
     */
    @Override
    public IStatus getPublishStatus()
    {
        return publishStatus;
    }
    
    /* (non-Javadoc)
     * @see com.bea.workshop.wls.core.server.model.IWeblogicDeployableModule#setPublishStatus(org.eclipse.core.runtime.IStatus)
     */
    @Override
    public void setPublishStatus( IStatus status )
    {
        // Stored as given, with no null check; getPublishStatus returns it unchanged.
        publishStatus = status;
    }
    
}
