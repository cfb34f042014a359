/*
 * Node in the tree of modules being published. It holds the server module, its module path, a
 * kind, a resource delta and a list of children that callers fill in. setRedeploy(true) climbs
 * through parents, marking each one, but stops at web modules and at EJB modules whose deploy name
 * has a custom classloader in the parent. setFullRedeploy sets only this node's flag.
 */
package com.bea.workshop.wls.core.server.internal;

import com.bea.workshop.wls.core.server.internal.util.ModuleUtil;
import com.bea.workshop.wls.core.server.model.IWeblogicModule;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.model.IModuleResourceDelta;

/**
 * Simple SWTE module contribution for WebLogic-specific model This is the
 * common contribution that all modules within WebLogic must extend
 * 
 */
public class WeblogicModule implements IWeblogicModule
{

    private IWeblogicModule parent;
    private IModule module;
    private IModule[] path;
    /**
     * Stored and returned as given; this class does not interpret it.
     */
    private int kind;
    private IModuleResourceDelta[] delta;
    private boolean redeploy;
    private boolean fullredeploy;
    /**
     * getChildModules returns this list itself, so callers add children to it directly.
     */
    private List<IWeblogicModule> children;
    private String deployName;

    /**
     * parent is null for a root module, and that ends redeploy propagation.
     */
    public WeblogicModule( IWeblogicModule parent, IModule module,
        String deployName )
    {
        this.parent = parent;
        this.module = module;
        this.deployName = deployName;
        children = new ArrayList<IWeblogicModule>();
    }

    public void setModulePath( IModule[] path )
    {
        this.path = path;
    }

    public void setKind( int kind )
    {
        this.kind = kind;
    }

    public int getKind()
    {
        return kind;
    }

    public void setDelta( IModuleResourceDelta[] delta )
    {
        this.delta = delta;
    }

    public IWeblogicModule getParent()
    {
        return parent;
    }

    public IModule getModule()
    {
        return module;
    }

    public IModule[] getModulePath()
    {
        return path;
    }

    public String getDeployName()
    {
        return deployName;
    }

    public IModuleResourceDelta[] getResourceDelta()
    {
        return delta;
    }

    public boolean redeploy()
    {
        return redeploy;
    }

    public void setRedeploy( boolean redeploy )
    {
        // The own flag is set before any propagation check, and passing false never clears the
        // parents.
        this.redeploy = redeploy;
        // propagate up the chain to the parent,
        // but NOT if you are a webmodule
        if( !redeploy )
        {
            // no propagation if there is no redeploy
            return;
        }
        // For example, an EJB jar in an EAR marks the EAR for redeploy, while a web module in an
        // EAR marks only itself.
        if( parent != null && !ModuleUtil.isWebModule( module ) )
        {
            // A new helper is built from the parent on each call.
            ClassloaderStructureHelper helper = new ClassloaderStructureHelper( parent );
            // an EJB with its own classloader doesn't force the parent to redeploy
            if( ModuleUtil.isEJBModule( module ) && helper.hasCustomClassloader(deployName) )
            {
                return;
            }
            // Recursive, so marking continues up the chain until a parent is null or a stop rule
            // applies.
            parent.setRedeploy( redeploy );
        }
    }

    public boolean fullRedeploy()
    {
        return fullredeploy;
    }

    public void setFullRedeploy()
    {
        // Sets only this node's flag; nothing clears it once set.
        this.fullredeploy = true;
        if( parent != null && !ModuleUtil.isWebModule( module ) )
        {
            return;
        }
    }

    public List<IWeblogicModule> getChildModules()
    {
        return children;
    }

}
