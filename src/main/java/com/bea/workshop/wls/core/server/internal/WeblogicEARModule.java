/*
 * EAR adapter that reads its deployment path as a descriptor to build a virtual file system, and
 * that finds child modules by name among the children of the WeblogicModule base.
 */
package com.bea.workshop.wls.core.server.internal;

import com.bea.workshop.common.util.fileio.virtualfs.ConflictingPathsException;
import com.bea.workshop.common.util.fileio.virtualfs.VirtualFileSystem;
import com.bea.workshop.wls.core.server.VirtualEarManager;
import com.bea.workshop.wls.core.server.model.IWeblogicModule;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.wst.server.core.IModule;

/**
 * EAR module adapter
 * 
 */
public class WeblogicEARModule extends WeblogicDeployableModule
{

    public WeblogicEARModule( IPath deployPath, IModule module )
    {
        // The deploy name is the module's own name.
        super( deployPath, module, module.getName() );
    }

    public VirtualFileSystem getSplitSourceMap() throws IOException,
        ConflictingPathsException
    {
        IPath filePath = getDeploymentPath();
        File file = filePath.toFile();

        // IOException and ConflictingPathsException from reading the descriptor pass straight to
        // the caller.
        VirtualFileSystem vfs = VirtualEarManager.readDescriptor( file );

        return vfs;
    }

    /**
     * Given a module name, find the child module
     * 
     * @param name the module name
     * @return the matching child module, or <code>null</code> if none
     */
    public IWeblogicModule findChildModule( String name )
    {
        // Linear scan in list order, so with duplicate names the first child wins.
        for( IWeblogicModule m : getChildModules() )
        {
            // Compared exactly, so the match is case-sensitive.
            String moduleName = m.getModule().getName();

            if( moduleName.equals( name ) )
                return m;
        }

        return null;
    }

}
