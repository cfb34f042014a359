/*
 * Static helpers that detect, add and remove one container entry, identified by CONTAINER_PATH, on
 * a Java project's raw classpath, and hand out the SystemLibrariesContainerDef for a project. The
 * IProject overloads act only on Java projects: otherwise they report false or do nothing. The
 * IJavaProject overloads do the actual work. Adding checks for the entry first, so repeated calls
 * never put it on the classpath twice.
 */
package com.bea.workshop.wls.core;

import com.bea.workshop.common.util.jdt.JavaProjectUtil;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

public final class SystemLibrariesContainer
{
  public static final String CONTAINER_ID = "com.bea.workshop.wls.syslib";
  public static final IPath CONTAINER_PATH = new Path( CONTAINER_ID );

  public static boolean isOnClasspath( final IProject project )

    throws CoreException
      
  {
    if( JavaProjectUtil.isJavaProject( project ) )
    {
      return isOnClasspath( JavaCore.create( project ) );
    }
    
    return false;
  }

  public static boolean isOnClasspath( final IJavaProject project )

    throws CoreException
      
  {
    final IClasspathEntry[] oldcp = project.getRawClasspath();
    
    for( IClasspathEntry cpe : oldcp )
    {
      // Compares the whole entry path, so a container path carrying extra segments after the ID
      // does not count as present.
      if( cpe.getPath().equals( CONTAINER_PATH ) )
      {
        return true;
      }
    }
    
    return false;
  }

  public static void addToClasspath( final IProject project )

    throws CoreException
      
  {
    if( JavaProjectUtil.isJavaProject( project ) )
    {
      addToClasspath( JavaCore.create( project ) );
    }    
  }

  public static void addToClasspath( final IJavaProject project )

    throws CoreException
      
  {
    if( ! isOnClasspath( project ) )
    {
      final IClasspathEntry[] oldcp = project.getRawClasspath();
      final IClasspathEntry[] newcp = new IClasspathEntry[ oldcp.length + 1 ];
      System.arraycopy( oldcp, 0, newcp, 0, oldcp.length );
      // The new entry is appended after every existing entry; for example, a classpath of 3
      // entries becomes 4, with the container at index 3.
      newcp[ newcp.length - 1 ] = JavaCore.newContainerEntry( CONTAINER_PATH );
      project.setRawClasspath( newcp, null );
    }    
  }

  public static void removeFromClasspath( final IProject project )

    throws CoreException
      
  {
    if( JavaProjectUtil.isJavaProject( project ) )
    {
      removeFromClasspath( JavaCore.create( project ) );
    }    
  }

  public static void removeFromClasspath( final IJavaProject project )

    throws CoreException
      
  {
    final IClasspathEntry[] oldcp = project.getRawClasspath();
    
    // Builds a copy one slot shorter without the matching entry, keeping the order of the rest.
    for( int i = 0; i < oldcp.length; i++ )
    {
      if( oldcp[ i ].getPath().equals( CONTAINER_PATH ) )
      {
        final IClasspathEntry[] newcp = 
          new IClasspathEntry[ oldcp.length - 1 ];
        
        System.arraycopy( oldcp, 0, newcp, 0, i );
        // Shifts the tail left by one to close the gap; with 5 entries and a match at i=1, entries
        // 2..4 move to slots 1..3.
        System.arraycopy( oldcp, i + 1, newcp, i, oldcp.length - i - 1 );
        
        project.setRawClasspath( newcp, null );
        // Only the first matching entry is removed, with a single write of the classpath.
        break;
      }
    }    
  }

  /**
   * Each call builds a new definition object, whose constructor reads the project's settings file
   * again.
   */
  public static SystemLibrariesContainerDef getContainerDef( final IProject project )
  {
    return new SystemLibrariesContainerDef( project );
  }

  public static SystemLibrariesContainerDef getContainerDef( final IJavaProject project )
  {
    return new SystemLibrariesContainerDef( project.getProject() );
  }

  private SystemLibrariesContainer() {}
}
