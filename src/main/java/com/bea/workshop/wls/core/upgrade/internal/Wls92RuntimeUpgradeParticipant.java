/*
 * Replaces every server runtime of the old type with a new WLS runtime of the same name and
 * location. check counts old runtimes. execute wraps the replacement in an IOperation handed to
 * ServerUtil.modifyServerCoreMetadata, which deletes each old runtime and creates its successor. A
 * runtime counts as old when its type ID matches the previous ID, or, when its type is null, when
 * ServerCorePrefs lists a runtime with the same name and that type ID.
 */
package com.bea.workshop.wls.core.upgrade.internal;

import com.bea.workshop.common.upgrade.IWorkspaceUpgradeParticipant;
import com.bea.workshop.common.util.IOperation;
import com.bea.workshop.common.util.wtp.ServerCorePrefs;
import com.bea.workshop.common.wtp.core.ServerUtil;
import com.bea.workshop.wls.core.WlsRuntimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.ServerCore;

public final class Wls92RuntimeUpgradeParticipant implements IWorkspaceUpgradeParticipant
{
  private static final String PREVIOUS_SERVER_RUNTIME_TYPE_ID = "com.bea.wlw.server.runtime";

  public boolean check() throws CoreException
  {
    return getWls92Runtimes().length > 0;
  }

  public void execute( IProgressMonitor monitor ) throws CoreException
  {
    IOperation operation = new IOperation()
    {
      @Override
      public void execute( IProgressMonitor monitor2 ) 
        throws CoreException 
      {
        // The runtime list is fetched again inside the operation, not reused from check.
        final IRuntime[] wls92runtimes = getWls92Runtimes();
        
        for( IRuntime runtime : wls92runtimes )
        {
          // Name and location are read before delete so they can still be passed to
          // createWlsRuntime.
          String name = runtime.getName();
          File location = runtime.getLocation().toFile();
          runtime.delete();
          WlsRuntimeUtil.createWlsRuntime( location, name );
        }
      }
    };
    
    ServerUtil.modifyServerCoreMetadata( operation );
  }

  private IRuntime[] getWls92Runtimes()
    throws CoreException
  {
    final ArrayList<IRuntime> wls92Runtimes = new ArrayList<IRuntime>();
    final IRuntime[] runtimes = ServerCore.getRuntimes();
    
    for( IRuntime runtime : runtimes )
    {
      if( isPrevVersionServerRuntime( runtime ) )
      {
        wls92Runtimes.add( runtime );
      }
    }
    return wls92Runtimes.toArray( new IRuntime[ wls92Runtimes.size() ] );
  }
  
  private boolean isPrevVersionServerRuntime( IRuntime runtime )
    throws CoreException
  {
    if( runtime.getRuntimeType() != null )
    {
      return PREVIOUS_SERVER_RUNTIME_TYPE_ID.equals( runtime.getRuntimeType().getId() );
    }
    else
    {
      // This fallback matches by name only, so any runtime whose name matches a prefs entry with
      // the old type ID counts as old.
      Set<ServerCorePrefs.Runtime> runtimes = ServerCorePrefs.getInstance().getRuntimes();
      
      for( ServerCorePrefs.Runtime rt : runtimes )
      {
        if( rt.getName().equals( runtime.getName() ) &&
            rt.getRuntimeTypeId().equals( PREVIOUS_SERVER_RUNTIME_TYPE_ID ) )
        {
          return true;
        }
      }
    }
    
    return false;
  }
}
