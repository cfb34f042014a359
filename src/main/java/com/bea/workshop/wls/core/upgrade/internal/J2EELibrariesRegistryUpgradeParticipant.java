/*
 * Copies library module entries from the old workspace-level registry file into the current
 * registry, then removes the old registry directory. check only tests whether the old directory
 * exists. execute reads the old file if present, copies each module whose location still exists
 * and that does not conflict with the new registry, then starts a background thread that deletes
 * the directory. Both methods resolve paths against the workspace root from getWorkspaceLocation.
 */
package com.bea.workshop.wls.core.upgrade.internal;

import com.bea.workshop.common.upgrade.IWorkspaceUpgradeParticipant;
import com.bea.workshop.common.util.fileio.FileUtil;
import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.wls.core.j2eelib.LibraryModule;
import com.bea.workshop.wls.core.j2eelib.LibraryModuleRegistry;
import com.bea.workshop.wls.core.j2eelib.LibraryModulesSvc;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This upgrade participant does two things:
 *  <ul>
 *  <li>It migrates entries from the old registry to the new registry (if one exists)</li>
 *  <li>It deletes any registry-specific files from the old registry location</li>
 *  </ul>
 *
 */
public final class J2EELibrariesRegistryUpgradeParticipant
    implements IWorkspaceUpgradeParticipant
{
    private static final String OLD_REGISTRY_DIR =
        ".metadata/.plugins/com.bea.wlw.libmodules.core";
    private static final String OLD_REGISTRY_FILE =
        OLD_REGISTRY_DIR + "/libmodules.xml";


    public boolean check() {
        File wsdir = getWorkspaceLocation();
        File regdir = new File( wsdir, OLD_REGISTRY_DIR );
        return regdir.exists();
    }

    public void execute( IProgressMonitor monitor )
        throws CoreException
    {
        // Retrieve old registry contents.

        File wsdir = getWorkspaceLocation();
        File regdir = new File( wsdir, OLD_REGISTRY_DIR );
        File regfile = new File( wsdir, OLD_REGISTRY_FILE );

        // The directory can exist without the file; then no entries are migrated, but the
        // directory is still deleted below.
        if( regfile.exists() )
        {
            LibraryModuleRegistry oldRegistry =
                new LibraryModuleRegistry( regfile );

            LibraryModuleRegistry newRegistry =
                LibraryModulesSvc.getRegistry();

            for( LibraryModule libmod : oldRegistry.list() )
            {
                // Modules whose location is gone, or that conflict with a module already in the
                // new registry, are skipped without logging.
                if( libmod.getLocation().exists() )
                    if( !newRegistry.isConflicting( libmod, null ) )
                    {
                        try
                        {
                            // A new module is built from the old one's fields plus the current
                            // temp dir; an IOException only skips that module after logging it,
                            // and the loop goes on.
                            LibraryModule molimod = new LibraryModule(
                                libmod.getLocation(),
                                libmod.getName(),
                                libmod.getSpecificationVersion(),
                                libmod.getImplementationVersion(),
                                libmod.getSourceLocations(),
                                libmod.getJavadocLocations(),
                                LibraryModulesSvc.getTempDir() );

                            newRegistry.add( molimod );
                        }
                        catch( IOException e )
                        {
                            LoggingService.logException( "com.bea.workshop.wls.core", e );
                        }
                    }
            }
        }

        // Try and delete old registry files.

        if( regdir.exists() )
            new DeleteThread( regdir ).start();
    }

    /**
     * The workspace root location as a java.io.File, used as the base for the relative registry
     * paths.
     */
    private static File getWorkspaceLocation()
    {
        IWorkspace ws = ResourcesPlugin.getWorkspace();
        return ws.getRoot().getLocation().toFile();
    }

    /**
     * Deletes the directory recursively and retries every two seconds while it still exists; since
     * it runs on its own thread, execute returns before deletion finishes.
     */
    private static final class DeleteThread extends Thread
    {
        private final File dir;

        public DeleteThread( File dir )
        {
            this.dir = dir;
        }

        public void run()
        {
            // An IOException from FileUtil.delete is rethrown and ends this thread; an interrupt
            // during the sleep is ignored and the loop continues.
            while( dir.exists() )
            {
                try
                {
                    FileUtil.delete( dir, true );
                }
                catch( IOException e )
                {
                    throw new IllegalStateException( e );
                }

                try
                {
                    Thread.sleep( 2000 );
                }
                catch( InterruptedException e )
                {
                    // ignored
                }
            }
        }
    }

}
