package com.bea.workshop.wls.core.internal;

import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.common.wtp.core.ServerUtil;
import com.bea.workshop.wls.core.WebLogicServerUtil;
import com.bea.workshop.wls.core.server.IWeblogicServer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.internal.Server;

/**
 * Listens for changes to the project facet metadata of projects. When the facets
 * of a project change, a background thread checks the WebLogic servers associated
 * with the project: modules the server can no longer support are removed, and on
 * started servers an EAR containing the project is marked as needing a full publish.
 */
 
public final class FacetedProjectListener

    implements IResourceChangeListener

{

    /**
     * Registered for POST_CHANGE only, so deltas arrive after the workspace change has completed.
     */
    public static void register()
    {
        final IWorkspace ws = ResourcesPlugin.getWorkspace();
        ws.addResourceChangeListener( new FacetedProjectListener(), IResourceChangeEvent.POST_CHANGE );
    }

    public void resourceChanged( final IResourceChangeEvent event )
    {
        // Project-relative path of the facet metadata file. A change to this file means the
        // project's facets changed.
        final IPath mdfile = new Path( ".settings/org.eclipse.wst.common.project.facet.core.xml" );
        // Stays null until a match, so events without a facet change allocate nothing and start no
        // thread.
        Set<IProject> changedProjects = null;
        
        // Only direct children of the root delta are examined, one per affected project.
        for( final IResourceDelta subdelta : event.getDelta().getAffectedChildren() )
        {
            if( subdelta.findMember( mdfile ) != null )
            {
                if( changedProjects == null )
                {
                    changedProjects = new HashSet<IProject>();
                }
                
                // Children of the workspace root delta are projects, which is why the cast is
                // made.
                final IProject project = (IProject) subdelta.getResource(); 
                
                // Kept in a set so each project is processed once per event.
                changedProjects.add( project );
            }
        }
        
        if( changedProjects != null )
        {
        	final Set<IProject> projects = changedProjects;
        	
        	// Server lookups and module removal run on a separate thread rather than inside the
        	// listener notification.
        	final Thread t = new Thread()
        	{
        		public void run()
        		{
        			for( final IProject project : projects )
        			{
        			    processChangedProject( project );
        			}
        		}
        	};
        	
        	t.start();
        }
    }
    
    /**
     * For each WebLogic server tied to the project, modules the server now rejects are removed. On
     * a started server, each EAR it still supports gets a job that may mark it for a full publish.
     */
    private static void processChangedProject( final IProject project )
    {
        for( final IServer server : WebLogicServerUtil.getWebLogicServers() )
        {
            if( ServerUtil.isAssociatedWithServer( server, project ) )
            {
                final IWeblogicServer wlServer
                    = (IWeblogicServer) server.getAdapter( IWeblogicServer.class );
                List<IModule> modulesNoLongerSupported = null;

                for( final IModule module : server.getModules() )
                {
                    // Rejected modules are collected here and removed together after the loop.
                    if( ! wlServer.canSupportModule( module ).isOK() )
                    {
                        if( modulesNoLongerSupported == null )
                        {
                            modulesNoLongerSupported = new ArrayList<IModule>();
                        }

                        modulesNoLongerSupported.add( module );
                    }
                    else if( server.getServerState() == IServer.STATE_STARTED &&
                             module.getModuleType().getId().equals( "jst.ear" ) )
                    {
                        // OK.  Now we have to see if the module publishing is needed.
                        // The user might have removed a facet from a child module, in which
                        // case the server state of this module should change to indicate
                        // "REDEPLOY".

                        final IModule earModule = module;
                        // Final copies so the anonymous Job can capture them.
                        final IServer server2 = server;
                        final IProject project2 = project;

                        // One job per EAR module. The job lists the EAR's child modules and looks
                        // for the changed project among them.
                        Job job = new Job( "Updating module publishing state" )
                        {
                            protected IStatus run( final IProgressMonitor monitor )
                            {
                                IModule[] childModules = server2.getChildModules( new IModule[] { earModule }, monitor );

                                for(int i = 0; i < childModules.length; i++)
                                {
                                	// Projects are compared by their handles' equality.
                                	if(project2.equals(childModules[i].getProject())) {
                                	  // Note that this assumes each project is used as a single child module within an ear
                                      // If this facet change affects a child module, then the child
                                      // is no longer in synch with its EAR parent, so change the redeploy
                                      // state of the EAR.

                                      System.out.println( "Redeploy all is needed for EAR " + earModule.getName() );
                                                               
                                      ((Server) server2).setModulePublishState(
                                                        new IModule[] { earModule }, IServer.PUBLISH_STATE_FULL );     
                                	}
                                }

                                return Status.OK_STATUS;
                            }
                        };

                        // The job runs asynchronously, so the removals below do not wait for it.
                        job.schedule();

                    }
                }

                if( modulesNoLongerSupported != null )
                {
                    try
                    {
                        ServerUtil.removeModulesFromServer
                            ( server, modulesNoLongerSupported );
                    }
                    catch( final CoreException e )
                    {
                        // A removal failure is logged, and the remaining servers are still
                        // processed.
                        LoggingService.logException( "com.bea.workshop.wls.core", e );
                    }
                }
            }
        }
    }

}
