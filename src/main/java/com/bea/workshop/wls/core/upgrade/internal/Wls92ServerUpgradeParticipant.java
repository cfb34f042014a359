/*
 * Replaces each WebLogic server of the old server type with a newly created server that keeps the
 * old one's settings. check counts matches from getPrevWls92Servers. execute passes an IOperation
 * to ServerUtil.modifyServerCoreMetadata, which rebuilds each server. For each old server that is
 * an internal Server instance, a working copy is created from its runtime, domain path attribute
 * and name. Its modules, publish and state properties and four boolean attributes are then copied,
 * the old server is deleted, and the copy is saved.
 */
package com.bea.workshop.wls.core.upgrade.internal;

import com.bea.workshop.common.upgrade.IWorkspaceUpgradeParticipant;
import com.bea.workshop.common.util.IOperation;
import com.bea.workshop.common.wtp.core.ServerUtil;
import com.bea.workshop.wls.core.WebLogicServerUtil;

import java.util.ArrayList;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.internal.Server;
import org.eclipse.wst.server.core.internal.ServerWorkingCopy;

public final class Wls92ServerUpgradeParticipant implements IWorkspaceUpgradeParticipant
{
  private static final String PREVIOUS_SERVER_TYPE_ID = 
      "com.bea.wlw.server";
  
  private static final String ATTR_WEBLOGIC_DOMAIN_PATH =
    "weblogic_domain_path";

  public boolean check() throws CoreException
  {
    return getPrevWls92Servers().length > 0;
  }

  public void execute( IProgressMonitor monitor ) throws CoreException
  {
    IOperation operation = new IOperation()
    {
      @Override
      public void execute( IProgressMonitor monitor2 ) 
        throws CoreException 
      {
        final IServer[] prev92servers = getPrevWls92Servers();
        
        for( IServer iServer : prev92servers )
        {
          if (iServer instanceof Server)
          {
            Server server = ( Server ) iServer;
            // Read from the weblogic_domain_path attribute, with null as the default when the
            // attribute is unset.
            String domainPath = server.getAttribute( ATTR_WEBLOGIC_DOMAIN_PATH, ( String ) null );
            ServerWorkingCopy serverWC = (ServerWorkingCopy) WebLogicServerUtil.createWebLogicServer( server.getRuntime(), 
                new Path( domainPath ), 
                server.getName() );
           
            IModule[] modules = server.getModules();
            
            // Modules are only added, never removed, which is why the second array is empty.
            if (modules != null && modules.length > 0)
            {
              serverWC.modifyModules( modules, new IModule[0], monitor2 );
            }
           
            serverWC.setAutoPublishSetting( server.getAutoPublishSetting() );
            serverWC.setAutoPublishTime( server.getAutoPublishTime() );
            serverWC.setHost( server.getHost() );
            serverWC.setMode( server.getMode() );
            serverWC.setFile( server.getFile() );
            serverWC.setPrivate( server.isPrivate() );
            serverWC.setReadOnly( server.isReadOnly() );
            serverWC.setServerConfiguration( server.getServerConfiguration() );
            serverWC.setServerPublishState( server.getServerPublishState() );
            serverWC.setServerRestartState( server.getServerRestartState() );
            serverWC.setServerState( server.getServerState() );
            serverWC.setServerStatus( server.getServerStatus() );
            
            // Each flag is copied using a default when the old server lacks it: false for the
            // compiler-errors and browser flags, true for the workspace and console flags.
            boolean ignoreCompilerErrors = server.getAttribute("IGNORE_COMPILER_ERRORS", false);
            serverWC.setAttribute("IGNORE_COMPILER_ERRORS", ignoreCompilerErrors);
            boolean launchBrowser = server.getAttribute("LAUNCH_BROWSER_AFTER_START", false);
            serverWC.setAttribute("LAUNCH_BROWSER_AFTER_START", launchBrowser);
            boolean runWebModuleFromWorkspace = server.getAttribute("RUN_WEB_MODULE_FROM_WORKSPACE", true);
            serverWC.setAttribute("RUN_WEB_MODULE_FROM_WORKSPACE", runWebModuleFromWorkspace);
            boolean startServerInConsole = server.getAttribute("START_SERVER_IN_CONSOLE", true);
            serverWC.setAttribute("START_SERVER_IN_CONSOLE", startServerInConsole);
           
            // The old server is removed before the working copy is saved; save(true, null) forces
            // the save without a progress monitor.
            server.delete();
            
            serverWC.save( true, null );
          }
        }
      }
    };
    
    ServerUtil.modifyServerCoreMetadata( operation );
  }

  private IServer[] getPrevWls92Servers()
    throws CoreException
  {
    final ArrayList<IServer> prevServers = new ArrayList<IServer>();
    final Set<IServer> servers = WebLogicServerUtil.getWebLogicServers();
    
    for( IServer server : servers )
    {
      if( isPrevVersionServer( server ) )
      {
        prevServers.add( server );
      }
    }
    return prevServers.toArray( new IServer[ prevServers.size() ] );
  }
  
  /**
   * A server whose type is null counts as old; otherwise its type ID must equal the previous ID.
   * Candidates come only from WebLogicServerUtil.getWebLogicServers.
   */
  private boolean isPrevVersionServer( IServer server )
    throws CoreException
  {
    if( server.getServerType() != null )
    {
      String typeId = server.getServerType().getId();
      return PREVIOUS_SERVER_TYPE_ID.equals( typeId );
    }
    
    return true;
  }
}
