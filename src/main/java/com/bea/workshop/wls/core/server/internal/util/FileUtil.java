package com.bea.workshop.wls.core.server.internal.util;

import com.bea.workshop.common.util.Pair;
import com.bea.workshop.wls.core.server.CorePlugin;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.Queue;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jst.server.core.internal.Messages;
import org.eclipse.jst.server.core.internal.ProgressUtil;
import org.eclipse.osgi.util.NLS;

/**
 * Handles file utilities.
 */
@SuppressWarnings("restriction")
public class FileUtil
{
  /**
   * Copies a single file.
   */
  public static final void copy( IFile source, File file )
    throws CoreException
  {
    // Both streams start null so the finally block can close whichever ones were opened. The
    // target file is truncated, not appended to.
    InputStream is = null;
    OutputStream os = null;
    try
    {
      is = source.getContents();
      os = new FileOutputStream( file, false );

      // Read in 4K chunks
      byte[] buf = new byte[ 1024 * 4 ];

      int i = is.read( buf );
      // read returns -1 at end of stream, and the loop also stops on 0.
      while( i > 0 )
      {
        os.write( buf, 0, i );
        i = is.read( buf );
      }
    }
    catch( IOException ioe )
    {
      // Only IOException is wrapped here; a CoreException from getContents propagates unchanged.
      String msg = CorePlugin.getString( "errorPathIOException" );
      throw new CoreException( CorePlugin.createErrorStatus( msg,
                                                             ioe ) );
    }
    finally
    {
      close( is );
      close( os );
    }
  }


  /**
   * Copies source container (source) to dest folder, using an iterative
   * approach.
   */
  public static final void copy( IContainer sourceRoot, File destRoot )
    throws CoreException
  {
    // fail fast on null arguments
    sourceRoot.hashCode();
    // These calls throw NullPointerException before anything on disk is touched.
    destRoot.hashCode();
    // A missing source is a silent no-op, and the destination is not created.
    if( !sourceRoot.exists() )
      return;

    assertFolder( destRoot );
    // Breadth-first traversal with a queue instead of recursion. Each pair maps a workspace
    // container to its on-disk folder, and that folder already exists when the pair is queued.
    Queue<Pair<IContainer, File>> queue = new LinkedList<Pair<IContainer, File>>();
    queue.add( new Pair<IContainer, File>( sourceRoot, destRoot ) );
    while( !queue.isEmpty() )
    {
      Pair<IContainer, File> cur = queue.poll();

      for( IResource member : cur.getFirst().members() )
      {
        // Phantom members are skipped, and members that are neither files nor folders are ignored.
        if( member.isPhantom() )
          continue;

        if( member.getType() == IResource.FILE )
        {
          IFile source = (IFile)member;
          copy( source,
                new File( cur.getSecond(),
                          source.getName() ) );
        }
        else if( member.getType() == IResource.FOLDER )
        {
          IFolder source = (IFolder)member;
          File dest = new File( cur.getSecond(),
                                source.getName() );
          // Created here so that empty folders are copied as well.
          assertFolder( dest );
          queue.add( new Pair<IContainer, File>( source, dest ) );
        }
      }
    }
  }


  /**
   * Deletes a folder and contents recursively.
   */
  public static void deleteDirectory( File dir,
                                      IProgressMonitor monitor )
    throws CoreException
  {
    // A missing path or a plain file is left alone without error.
    if( !dir.exists() || !dir.isDirectory() )
    {
      return;
    }

    File[] files = dir.listFiles();
    int size = files.length;

    // compute the total amount of work
    monitor = ProgressUtil.getMonitorFor( monitor );
    // Each entry is worth 10 units; 3 entries give 30. Subdirectories report through a 10-unit
    // sub-monitor.
    monitor.beginTask( NLS.bind( Messages.deletingTask,
                                 new String[] { dir.getAbsolutePath() } ),
                       size * 10 );

    for( int i = 0; i < size; i++ )
    {
      File current = files[ i ];
      if( current.isFile() )
      {
        // A failed delete throws at once and leaves the remaining entries in place.
        if( !current.delete() )
        {
          String msg = CorePlugin.getString( "errorPathDeleteFile",   //$NON-NLS-1$
                                             current );
          throw new CoreException( CorePlugin.createErrorStatus( msg ) );
        }

        monitor.worked( 10 );
      }
      else if( current.isDirectory() )
      {
        monitor.subTask( NLS.bind( Messages.deletingTask,
                                   new String[] { current.getAbsolutePath() } ) );
        deleteDirectory( current,
                         ProgressUtil.getSubMonitorFor( monitor,
                                                        10 ) );
      }
    }

    // The directory can only be removed after all of its children are gone.
    if( !dir.delete() )
    {
      String msg = CorePlugin.getString( "errorPathDelete",  //$NON-NLS-1$
                                         dir );
      throw new CoreException( CorePlugin.createErrorStatus( msg ) );
    }

    monitor.done();
  }


  /**
   * This method will not actually delete and re-copy the deployed directories
   * but will make sure that the deployments and server are in sync. This will
   * not check the contents of the files.
   * 
   * @param resources
   * @param toPath
   * @param monitor
   * @throws CoreException
   */
  public static void smartCopy( IResource[] resources,
                                IPath toPath,
                                IProgressMonitor monitor )
    throws CoreException
  {
    if( resources == null )
      return;

    File toDir = toPath.toFile();
    // We don't use this if it's a file
    File[] toFiles = toDir.listFiles();
    int fromSize = resources.length;

    // A missing destination, or a file in its place, is replaced by an empty directory. Nothing
    // needs pruning in that case.
    if( ( !toDir.exists() ) || ( !toDir.isDirectory() ) )
    {
      if( toDir.isFile() )
      {
        if( !toDir.delete() )
        {
          String msg = CorePlugin.getString( "errorPathDeleteFile",
                                             toDir );
          throw new CoreException( CorePlugin.createErrorStatus( msg ) );
        }
      }

      // mkdir creates only the last segment, so the parent must already exist.
      if( !toDir.mkdir() )
      {
        // For paths over 255 characters, the path length is added as a nested status explaining
        // the failure.
        if( toDir.getPath().length() > 255 )
        {
          String overLength = CorePlugin.getString( "errorFileLength" );
          IStatus status = CorePlugin.createErrorStatus( overLength );
          String msg = CorePlugin.getString( "errorPathCreate",
                                             toDir );
          throw new CoreException( CorePlugin.createMultiStatus( msg,
                                                                 status ) );
        }
        else
        {
          String msg = CorePlugin.getString( "errorPathCreate",
                                             toDir );
          throw new CoreException( CorePlugin.createErrorStatus( msg ) );
        }
      }
    }
    else
    {
      // the directory exists (otherwise, we would not be in this part of the
      // logic), and it is a directory (so not first part of the logic)

      // calculate what children are already deployed
      int toSize = toFiles.length;
      // Deletes destination entries that have no resource of the same name and kind. For example,
      // a directory "a" is removed when resource "a" is a file.
      for( int i = 0; i < toSize; i++ )
      {
        String name = toFiles[ i ].getName();
        boolean isDir = toFiles[ i ].isDirectory();

        // see if that child exists in the from tree
        boolean found = false;
        for( int j = 0; j < fromSize; j++ )
        {
          if( name.equals( resources[ j ].getName() )
              && ( isDir == ( resources[ j ] instanceof IFolder ) ) )
            found = true;
        }

        if( !found )
        {
          if( isDir )
            deleteDirectory( toFiles[ i ],
                             null );
          else
          {
            if( !toFiles[ i ].delete() )
            {
              String msg = CorePlugin.getString( "errorPathDeleteFile",
                                                 toFiles[ i ] );
              throw new CoreException( CorePlugin.createErrorStatus( msg ) );
            }
          }
        }

        // Cancelling returns at once without calling done.
        if( monitor.isCanceled() )
          return;
      }
    }

    // The pruning pass is worth 50 units and the copy pass 500.
    monitor.worked( 50 );

    // Now go through the hierarchy and copy any new or changed
    toFiles = toDir.listFiles();
    int toSize = toFiles.length;
    // The 500 units are split over the entries now on disk. For example, 4 entries give 125 each
    // and 3 give 166 each.
    int dw = ( toSize > 0 ) ? ( 500 / toSize ) : 0;
    for( int i = 0; i < fromSize; i++ )
    {
      IResource current = resources[ i ];
      boolean copy = true;
      boolean currentIsDir = ( current instanceof IFolder );
      // Folders are always recursed into. Files are compared by timestamp only, not by content.
      if( !currentIsDir )
      {
        String name = current.getName();
        File file = toPath.append( name ).toFile();
        // A file is skipped only if its source is older than the copy. File.lastModified returns 0
        // for a missing file, so missing files are always copied.
        if( current.getLocalTimeStamp() < file.lastModified() )
          copy = false;
      }

      if( copy )
      {
        IPath toPath2 = toPath.append( current.getName() );
        if( !currentIsDir )
        {
          IFile mf = (IFile)current;
          copy( mf,
                toPath2.toFile() );
          monitor.worked( dw );
        }
        else
        {
          IFolder folder = (IFolder)current;
          IResource[] children = folder.members();
          monitor.subTask( NLS.bind( Messages.copyingTask,
                                     new String[] {
                                         resources[ i ].getName(),
                                         current.getName() } ) );
          // The recursive call creates toPath2 when it is missing.
          smartCopy( children,
                     toPath2,
                     ProgressUtil.getSubMonitorFor( monitor,
                                                    dw ) );
        }
      }

      if( monitor.isCanceled() )
        return;
    }

    // Tops up the rounding remainder; with 3 entries, 500 - 3 * 166 = 2.
    monitor.worked( 500 - ( dw * toSize ) );
    monitor.done();
  }


  /**
   * Closes a stream.
   * 
   * @param stream
   */
  public static void close( Closeable stream )
  {
    // Null is ignored and IOException is swallowed, so this is safe to call from finally blocks.
    if( stream == null )
      return;

    try
    {
      stream.close();
    }
    catch( IOException ioe )
    {
      // do nothing, intentionally
    }
  }


  /**
   * Given a folder, if it exists, delete it and its contents; then recreate it.
   * 
   * @param dir
   * @throws CoreException
   */
  public static void recreate( File dir )
    throws CoreException
  {
    if( dir.exists() )
    {
      try
      {
        // Removes the folder and its contents before it is recreated empty.
        com.bea.workshop.common.util.fileio.FileUtil.delete( dir );
      }
      catch( IOException ioe )
      {
        String msg = CorePlugin.getString( "errorPathClean", dir );
        throw new CoreException( CorePlugin.createErrorStatus( msg,
                                                               ioe ) );
      }
    }

    // mkdirs also creates missing parents, and a failure is reported as a CoreException.
    if( !dir.mkdirs() )
    {
      String msg = CorePlugin.getString( "errorPathCreate", dir );
      throw new CoreException( CorePlugin.createErrorStatus( msg ) );
    }
  }


  /**
   * Validates to ensure a folder exists. If it doesn't exist, it will create
   * all necessary parent paths as well. If the folder path does exist
   * but is a file, this will replace the file with a folder by the same name.
   */
  private static void assertFolder( File folder )
    throws CoreException
  {
    if( !folder.exists() )
    {
      // Creates any missing parent folders too.
      if( !folder.mkdirs() )
      {
        String msg = CorePlugin.getString( "errorPathCreate", folder );
        throw new CoreException( CorePlugin.createErrorStatus( msg ) );
      }
    }
    else if( !folder.isDirectory() )
    {
      // A file with the folder's name is deleted and replaced by a folder.
      if( !folder.delete() )
      {
        String msg = CorePlugin.getString( "errorPathDelete", folder );
        throw new CoreException( CorePlugin.createErrorStatus( msg ) );
      }

      // mkdir is enough here because the parent already held the deleted file.
      if( !folder.mkdir() )
      {
        String msg = CorePlugin.getString( "errorPathCreate", folder );
        throw new CoreException( CorePlugin.createErrorStatus( msg ) );
      }
    }
  }
}
