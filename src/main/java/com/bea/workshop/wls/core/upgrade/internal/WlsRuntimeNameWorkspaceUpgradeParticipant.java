/*
 * Renames workspace server runtimes that still carry an old WebLogic name to the current name.
 * check reports work only when an old name exists without its new counterpart, so a runtime under
 * the new name is never duplicated. execute repeats that scan inside an operation handed to
 * ServerUtil.modifyServerCoreMetadata. For each runtime to rename, it collects the servers using
 * it, saves a renamed copy, points those servers at the copy, and renames the VM install called
 * "<old name> JRE". All names come from the project participant's constants.
 */
package com.bea.workshop.wls.core.upgrade.internal;

import com.bea.workshop.common.upgrade.IWorkspaceUpgradeParticipant;
import com.bea.workshop.common.util.IOperation;
import com.bea.workshop.common.wtp.core.ServerUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IRuntimeWorkingCopy;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.core.internal.RuntimeWorkingCopy;

/**
 * Upgrades the runtime names in the workspace if the runtime name is
 * out of sync.
 */
 @SuppressWarnings("restriction")
public final class WlsRuntimeNameWorkspaceUpgradeParticipant
    implements IWorkspaceUpgradeParticipant
{
  public boolean check()
    throws CoreException
  {
    boolean hasOld92 = false;
    boolean hasNew92 = false;
    boolean hasOld100 = false;
    boolean hasNew100 = false;

    for ( final IRuntime runtime : ServerCore.getRuntimes() )
    {
      final String name = runtime.getName();

      if ( name.equals( WlsRuntimeNameProjectUpgradeParticipant.OLD_RUNTIME_NAME_9_2 ) )
      {
        hasOld92 = true;
      }
      else if ( name.equals( WlsRuntimeNameProjectUpgradeParticipant.NEW_RUNTIME_NAME_9_2 ) )
      {
        hasNew92 = true;
      }
      else if ( name.equals( WlsRuntimeNameProjectUpgradeParticipant.OLD_RUNTIME_NAME_10_0 ) )
      {
        hasOld100 = true;
      }
      else if ( name.equals( WlsRuntimeNameProjectUpgradeParticipant.NEW_RUNTIME_NAME_10_0 ) )
      {
        hasNew100 = true;
      }
    }

    // Each version is judged on its own. Example: with the old and new 9.2 names present but only
    // the old 10.0 name, the 9.2 side is false and the 10.0 side makes the result true.
    return ( hasOld92 && !hasNew92 ) || ( hasOld100 && !hasNew100 );
  }

  public void execute( final IProgressMonitor monitor )
    throws CoreException
  {
    final IOperation operation = new IOperation()
    {
      public void execute(IProgressMonitor monitor) throws CoreException 
      {
        // These flags are recomputed here, so the runtimes present when the operation runs decide
        // what is renamed.
        boolean hasNew92 = false;
        boolean hasNew100 = false;

        for ( final IRuntime runtime : ServerCore.getRuntimes() )
        {
          final String name = runtime.getName();

          if ( name.equals( WlsRuntimeNameProjectUpgradeParticipant.NEW_RUNTIME_NAME_9_2 ) )
          {
            hasNew92 = true;
          }
          else if ( name.equals( WlsRuntimeNameProjectUpgradeParticipant.NEW_RUNTIME_NAME_10_0 ) )
          {
            hasNew100 = true;
          }
        }

        for ( IRuntime runtime : ServerCore.getRuntimes() )
        {
          final String name = runtime.getName();

          // This applies the same per-version rule as check.
          if (  ( name.equals( WlsRuntimeNameProjectUpgradeParticipant.OLD_RUNTIME_NAME_9_2 ) && !hasNew92 ) ||    
                ( name.equals( WlsRuntimeNameProjectUpgradeParticipant.OLD_RUNTIME_NAME_10_0 ) && !hasNew100 ) )
          {
            // Update the runtime to use the new name

            // First get the servers (if any) that are using this runtime
            final List<IServer> servers = new ArrayList<IServer>();

            // Servers are collected before the save below, while they can still be matched against
            // this runtime object.
            for ( final IServer server : ServerCore.getServers() )
            {
              final IRuntime serverRuntime = server.getRuntime();

              if ( serverRuntime != null &&
                serverRuntime.equals( runtime ) )
              {
                servers.add( server );
              }
            }

            // Now create a new runtime based on the old one
            // except for the name
            final IRuntimeWorkingCopy rwc = runtime.createWorkingCopy();

            // Reset the id rather than pick up the id of the runtime we cloned
            ((RuntimeWorkingCopy)rwc).setAttribute( "id-set", false );
            rwc.setName( convertName( name ) );
            // The loop variable now holds the runtime returned by save, which is the one the
            // servers below are assigned.
            runtime = rwc.save( true, null );

            // Now update all servers to use new runtime 
            for ( final IServer server : servers )
            {
              final IServerWorkingCopy swc = server.createWorkingCopy();
              // save is called with force set to true for each server working copy.
              swc.setRuntime( runtime );
              swc.save( true, null );
            }

            // Set VM install associated with the server's JRE to new name

            for ( final IVMInstallType vmInstallType : JavaRuntime.getVMInstallTypes() )
            {
              for ( final IVMInstall vmInstall : vmInstallType.getVMInstalls() )
              {
                // The matching VM install is named after the old runtime name plus " JRE". It is
                // renamed to the new name plus the suffix, which matches the JRE container names
                // the project participant writes.
                if ( vmInstall.getName().equals( name + WlsRuntimeNameProjectUpgradeParticipant.JRE_NAME_SUFFIX ) )
                {
                  vmInstall.setName( rwc.getName() + WlsRuntimeNameProjectUpgradeParticipant.JRE_NAME_SUFFIX );
                  JavaRuntime.saveVMConfiguration();
                }
              }
            }
          }
        }
      }
    };

    // All the runtime, server and VM changes above run inside the operation passed here.
    ServerUtil.modifyServerCoreMetadata( operation );
  }

  private static String convertName( final String oldName )
  {
    if ( oldName.equals( WlsRuntimeNameProjectUpgradeParticipant.OLD_RUNTIME_NAME_9_2 ) )
    {
      return WlsRuntimeNameProjectUpgradeParticipant.NEW_RUNTIME_NAME_9_2;
    }
    else if ( oldName.equals( WlsRuntimeNameProjectUpgradeParticipant.OLD_RUNTIME_NAME_10_0 ) )
    {
      return WlsRuntimeNameProjectUpgradeParticipant.NEW_RUNTIME_NAME_10_0;
    }
    else
    {
      // execute calls this only after matching one of the two old names, so this branch covers any
      // other input.
      throw new IllegalStateException();
    }
  }
}
