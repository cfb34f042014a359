/*
 * Renames old WebLogic runtime names to the current runtime type names in a project's facet
 * metadata. In Java projects it also renames the matching JRE container entry in .classpath and
 * moves that entry's classpath helper preference node. check returns false once the upgrade log
 * holds an entry under this class's name; otherwise it looks for an old name among the runtimes.
 * prepare lists the files that execute edits. The name constants are package-visible and are
 * shared with the workspace participant, so both map the same old names to the same new ones.
 */
package com.bea.workshop.wls.core.upgrade.internal;

import com.bea.workshop.common.upgrade.AbstractProjectUpgradeParticipant;
import com.bea.workshop.common.upgrade.IProjectUpgradeLog;
import com.bea.workshop.common.upgrade.IProjectUpgradeParticipant;
import com.bea.workshop.common.upgrade.UpgradeFramework;
import com.bea.workshop.common.util.jdt.JavaProjectUtil;
import com.bea.workshop.common.util.wtp.FacetedProjectMetadata;
import com.bea.workshop.wls.core.internal.WlsCorePlugin;
import com.bea.workshop.wls.core.server.IWeblogicServerRuntime;

import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Upgrades the project properties file and the .classpath file to replace the old runtime names
 */
 public final class WlsRuntimeNameProjectUpgradeParticipant
    extends AbstractProjectUpgradeParticipant
{
  static final String OLD_RUNTIME_NAME_9_2 = "BEA WebLogic v9.2";
  /**
   * The new names come from the runtime type objects, so they follow whatever names those types
   * report.
   */
  static final String NEW_RUNTIME_NAME_9_2 = IWeblogicServerRuntime.RUNTIME_TYPE_9_2.getName();
  static final String OLD_RUNTIME_NAME_10_0 = "BEA WebLogic v10.0";
  static final String NEW_RUNTIME_NAME_10_0 = IWeblogicServerRuntime.RUNTIME_TYPE_10_0.getName();

  /**
   * A JRE container path ends with the runtime name plus this suffix, for example "BEA WebLogic
   * v9.2 JRE".
   */
  static final String JRE_NAME_SUFFIX = " JRE";
    
  public boolean check( final IProject project )
    throws CoreException
  {
    final IProjectUpgradeLog upgradeLog = UpgradeFramework.getProjectUpgradeLog( project );
    
    if (upgradeLog.findLastLogEntry(getClass().getName()) != null)
      return false;
    
    if ( !FacetedProjectMetadata.isFacetedProject( project ) )
    {
      return false;
    }

    final FacetedProjectMetadata md = new FacetedProjectMetadata( project );
    FacetedProjectMetadata.Runtime primaryRuntime = null;
    primaryRuntime = md.getPrimaryRuntime();

    // Secondary runtimes are examined only when a primary runtime is set; execute follows the same
    // rule.
    if ( primaryRuntime != null )
    {
      if ( checkRuntime( primaryRuntime ) )
      {
        return true;
      }
      
      
      for ( final FacetedProjectMetadata.Runtime runtime : md.getSecondaryRuntimes() )
      {
        if ( checkRuntime( runtime ) )
        {
          return true;
        }
      }
    }

    return false;
  }

  private static boolean checkRuntime( final FacetedProjectMetadata.Runtime runtime )
  {
    final String name = runtime.getName();
    return name.equals( OLD_RUNTIME_NAME_9_2 ) || name.equals( OLD_RUNTIME_NAME_10_0 );
  }

  protected void prepare( final IProject project,
                          final Set<IProjectUpgradeParticipant.Action> actions )
    throws CoreException
  {
    IFile f = project.getFile( ".settings/org.eclipse.wst.common.project.facet.core.xml" );
    actions.add( new IProjectUpgradeParticipant.Action( IProjectUpgradeParticipant.Action.Type.EDIT, f ) );
    
    // The classpath and its preferences are listed only for Java projects, which is exactly the
    // case in which execute edits them.
    if ( JavaProjectUtil.isJavaProject( project ) )
    {
      // Update .classpath for runtime change
      f = project.getFile( ".classpath" );
      actions.add( new IProjectUpgradeParticipant.Action( IProjectUpgradeParticipant.Action.Type.EDIT, f ) );
    
      //  Update classpath container preferences
      f = project.getFile( ".settings/org.eclipse.jst.common.project.facet.core.prefs" );
      actions.add( new IProjectUpgradeParticipant.Action( IProjectUpgradeParticipant.Action.Type.EDIT, f ) );
    }
  }
  
  public void execute( final IProject project,
                       final IProgressMonitor monitor )
    throws CoreException
  {
    // Update WTP Faceted Metadata
    final FacetedProjectMetadata md = new FacetedProjectMetadata( project );
    FacetedProjectMetadata.Runtime primaryRuntime = null;
    primaryRuntime = md.getPrimaryRuntime();

    if ( primaryRuntime != null )
    {
      // Update primary runtime

      String newRuntimeName = convertOldName( primaryRuntime.getName() );
      // A null result means the name is not an old one, and it stays unchanged.
      if ( newRuntimeName != null )
      {
        primaryRuntime.setName( newRuntimeName );
      }

      // Check secondary runtimes
      for ( final FacetedProjectMetadata.Runtime runtime : md.getSecondaryRuntimes() )
      {
        newRuntimeName = convertOldName( runtime.getName() );
        if ( newRuntimeName != null )
        {
          runtime.setName( newRuntimeName );
        }
      }
    }
    
    // The metadata is saved whether or not any runtime name changed.
    md.save( project );
    
    // Apply same changes to classpath file and classpath helper preferences

    if ( !JavaProjectUtil.isJavaProject( project ) )
        
    {
      // A non-Java project has no .classpath or classpath helper preferences, so only the facet
      // metadata is updated.
      return;
    }

    final IJavaProject jproj = JavaCore.create( project );

    IClasspathEntry oldClasspathEntry = null;
    IClasspathEntry newClasspathEntry = null;
    
    for (final IClasspathEntry cpentry : jproj.getRawClasspath())
    {
      if (cpentry.getEntryKind() == IClasspathEntry.CPE_CONTAINER)
      {
        final IPath path = cpentry.getPath();
      
        // A JRE container path has the form JRE_CONTAINER/vm type/vm name. Only the three-segment
        // form names a specific VM, so only that form can carry a runtime name.
        if (path.segment(0).equals("org.eclipse.jdt.launching.JRE_CONTAINER"))
        {
          if (path.segmentCount() == 3)
          {
                    
            final String jreName = path.segment(2);
            if (jreName.endsWith(JRE_NAME_SUFFIX))
            {
              // Example: "BEA WebLogic v10.0 JRE" loses its 4-character suffix to give "BEA
              // WebLogic v10.0". That maps to the new 10.0 name, and the suffix is appended back.
              final String oldName = jreName.substring(0, jreName.length() - JRE_NAME_SUFFIX.length());
              String newName = convertOldName(oldName);
              if (newName != null)
              {
                oldClasspathEntry = cpentry;
                String newJreName = newName + JRE_NAME_SUFFIX;
                // Only the last segment is replaced, so the VM type segment is kept. The new entry
                // copies the old entry's access rules, extra attributes and exported flag.
                IPath newPath = path.removeLastSegments(1).append(newJreName);
                             
                newClasspathEntry = JavaCore.newContainerEntry(newPath,
                                                               cpentry.getAccessRules(),
                                                               cpentry.getExtraAttributes(),
                                                               cpentry.isExported());
                // Only the first matching JRE container is renamed.
                break;
              }
            }
          }
        }
      }
    }
        
    if (newClasspathEntry != null)        
    {                  
      // Replace classpath entry in .classpath
      JavaProjectUtil.replaceClasspathEntry(jproj, oldClasspathEntry, newClasspathEntry);
          
      // Replace classpath entry in classpath helper preferences
      try
      {
        // The children of this node are keyed by the encoded container path, so the old entry's
        // settings must be moved to a key built from the new path.
        Preferences prefs = getClasspathHelperPrefsNode( project );
                
        for (String name : prefs.childrenNames())
        {
          // Example: "org.eclipse.jdt.launching.JRE_CONTAINER/t/BEA WebLogic v9.2 JRE" encodes to
          // "org.eclipse.jdt.launching.JRE_CONTAINER::t::BEA WebLogic v9.2 JRE".
          if (name.equals(encode(oldClasspathEntry.getPath())))
          {
            Preferences oldNode = prefs.node(name);
            Preferences newNode = prefs.node(encode(newClasspathEntry.getPath()));
              
            for (String key : oldNode.keys())
            {
              // Every key listed by keys() has a value, so the null default is not expected to be
              // stored.
              newNode.put(key, oldNode.get(key, null));
            }
              
            // The old node is removed only after all of its keys have been copied. flush then
            // writes the change to the project preferences file named in prepare.
            oldNode.removeNode();
            prefs.flush();
            break;
          }
        }
      }
      catch ( BackingStoreException e )
      {
        // The checked preferences exception is wrapped so that callers see only CoreException.
        throw new CoreException( WlsCorePlugin.createErrorStatus( e ) );
      }        
    }     
  }

  /**
   * Returns null for any name other than the two old ones, and every caller treats null as "no
   * change".
   */
  private static final String convertOldName( final String name )
  {
    if ( name.equals( OLD_RUNTIME_NAME_9_2 ) )
    {
      return NEW_RUNTIME_NAME_9_2;
    }
    else if ( name.equals( OLD_RUNTIME_NAME_10_0 ) )
    {
      return NEW_RUNTIME_NAME_10_0;
    }

    return null;
  }

  private static Preferences getClasspathHelperPrefsNode(final IProject project)
  {
    final ProjectScope scope = new ProjectScope( project );
    final IEclipsePreferences pluginRoot = scope.getNode( "org.eclipse.jst.common.project.facet.core" );
    return pluginRoot.node( "classpath.helper" );
  }

  // Preference node names use "::" in place of path separators
  private static String encode(IPath path)
  {
    // replaceAll takes a regular expression, but "/" has no special meaning in one, so every slash
    // becomes "::".
    return path.toString().replaceAll( "/", "::" );
  }
}
