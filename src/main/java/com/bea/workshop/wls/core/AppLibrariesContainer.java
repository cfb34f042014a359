package com.bea.workshop.wls.core;

import com.bea.workshop.common.util.logging.LoggingService;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jst.common.jdt.internal.classpath.FlexibleProjectContainer;
import org.eclipse.jst.j2ee.componentcore.util.EARVirtualRootFolder;
import org.eclipse.osgi.util.NLS;
import org.eclipse.wst.common.componentcore.resources.IVirtualFolder;
import org.eclipse.wst.common.componentcore.resources.IVirtualResource;

/**
 * Classpath container exposing an application project's APP-INF/lib and
 * APP-INF/classes contents.
 */
public final class AppLibrariesContainer
  extends FlexibleProjectContainer
{
  public static final String CONTAINER_ID = "com.bea.workshop.wls.core.AppLibrariesContainer";
  
  /**
   * PATHS and TYPES are parallel arrays: TYPES[i] describes PATHS[i], so both must keep the same
   * length and order.
   */
  private static final IPath[] PATHS =
  {
     new Path( "APP-INF/lib" ),
     new Path( "APP-INF/classes" )
  };
  
  private static final PathType[] TYPES =
  {
     PathType.LIB_DIRECTORY,
     PathType.CLASSES_DIRECTORY
  };

  /**
   * Constructor.
   * 
   * @param path the classpath container path
   * @param jproj Java project associated with the classpath
   */
  
  public AppLibrariesContainer( final IPath path,
                                final IJavaProject jproj )
  {
    // project() is static because it runs before super; the project comes from the path's second
    // segment and need not be jproj.
    super( path, jproj, project( path ), PATHS, TYPES );
  }
  
  /**
   * Determine the project associated with a classpath container path.
   * 
   * @param path the classpath container path
   * @return the associated project
   */
  
  private static final IProject project( final IPath path )
  {
    // Container paths have the form CONTAINER_ID/projectName, so "…AppLibrariesContainer/MyEar"
    // yields "MyEar"; the path must have at least two segments.
    String pjname = path.segment( 1 );
    return ResourcesPlugin.getWorkspace().getRoot().getProject( pjname );
  }

  /**
   * Label used to describe this type of classpath container.
   * 
   * @return type label
   */
  
  public String getDescription()
  {
    return NLS.bind( Resources.label, project.getName() );
  }

  /**
   * Register this container.
   * 
   * @exception JavaModelException registration failed
   */
  
  public void install()
    throws JavaModelException
  {
    // The container is registered for the owning Java project only.
    final IJavaProject[] projects = { owner };
    final IClasspathContainer[] conts = { this };

    JavaCore.setClasspathContainer( path, projects, conts, null );
  }

  /**
   * Refresh this container,
   */
  
  public void refresh()
  {    
    try
    {
      // Installs a freshly built container for the same path and owner. A failure is logged, so
      // callers never see an exception.
      new AppLibrariesContainer( path, owner ).install();
    }
    catch( final JavaModelException jme )
    {
      LoggingService.logException( "com.bea.workshop.wls.core", jme );
    }
  }

  /**
   * Convert an Eclipse project to a classpath container entry.
   * 
   * @param project the project to convert
   * @return the classpath container entry corresponding to <code>project</code>
   */
  
  public static IClasspathEntry convert( final IProject project )
  {
    String pjname = project.getName();
    final IPath path =
      new Path( CONTAINER_ID ).append( pjname );
    return JavaCore.newContainerEntry( path );
  }

  /**
   * Convert a classpath container entry to the Eclipse project
   * associated with the entry.
   * 
   * @param cpe the classpath container entry to convert
   * @return the Eclipse project associated with <code>cpe</code>
   */
  
  public static IProject convert( final IClasspathEntry cpe )
  {
    // This is the inverse of convert(IProject): segment 1 holds the project name that was appended
    // after CONTAINER_ID.
    String pjname = cpe.getPath().segment( 1 );
    return ResourcesPlugin.getWorkspace().getRoot().getProject( pjname );
  }

  /**
   * Test to check if a classpath entry represents a containter of this class.
   * 
   * @param cpe the classpath entry to test
   * @return <code>true</code> if <code>cpe</code> represents a container
   * of this class
   */
  
  public static boolean check( final IClasspathEntry cpe )
  {
    if( cpe.getEntryKind() == IClasspathEntry.CPE_CONTAINER )
    {
      final IPath p = cpe.getPath();
      // Only the first segment is compared, so this matches a container for any project, or for
      // none if the path has just one segment.
      return p.segmentCount() >= 1 && p.segment( 0 ).equals( CONTAINER_ID );
    }
    
    return false;
  }

  /**
   * @see FlexibleProjectContainer#members(IVirtualFolder)
   */
  
  protected IVirtualResource[] members( final IVirtualFolder vf )
    throws CoreException
  {
    final IVirtualResource[] contents;
    
    if( vf instanceof EARVirtualRootFolder )
    {
      // list the EAR root folder's underlying members
      contents = ( (EARVirtualRootFolder) vf ).superMembers();
    }
    else
    {
      contents = vf.members();
    }
    
    return contents;
  }

  /**
   * NLS fills each static field from the key of the same name in the bundle named after
   * AppLibrariesContainer, so label must match a key there.
   */
  private static final class Resources

    extends NLS

  {
    public static String label;
    
    static 
    {
      initializeMessages( AppLibrariesContainer.class.getName(), 
                          Resources.class );
    }
  }
}
