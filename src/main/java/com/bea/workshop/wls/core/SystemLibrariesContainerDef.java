/*
 * Keeps a project's system-library container definition in a file under the project's .settings
 * folder, loading it at construction and writing or deleting it on request. The constructor looks
 * up the project's WLS runtime version and passes the file's stream (or null) and that version
 * string (or null) to the inherited load. Saving serializes through the inherited writer into
 * memory and then writes the bytes to the same file.
 */
package com.bea.workshop.wls.core;

import com.bea.workshop.common.util.fileio.EclipseFileUtil;
import com.bea.workshop.wls.core.internal.WlsCorePlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntimeComponentVersion;

public final class SystemLibrariesContainerDef

  extends AbstractSystemLibrariesContainerDef

{
  
  private final IProject project;

  public SystemLibrariesContainerDef( final IProject project )
  {
    super();
    this.project = project;
    final IRuntimeComponentVersion wlsVersion = 
      WlsRuntimeUtil.getWlsRuntimeVersion(this.project);
    
    String wlsVersionString = null;
    if(wlsVersion != null)
    {
      wlsVersionString = wlsVersion.getVersionString();
    }
    
    final IFile f = this.getContainerDefFile();
    
    InputStream contents = null;
  
    // A missing or inaccessible file, or a failure while reading it, leaves contents null, so load
    // gets null instead of the constructor failing.
    if( f.isAccessible() )
    {
      try
      {
        contents = f.getContents();
      }
      catch( final CoreException ce )
      {
        // continue on
      }
    }
    
    try
    {
      //Create the SystemLibrariesContainer with the supported sys libs for this WLS version
      load(contents, wlsVersionString);
    }
    finally
    {
      // The stream is closed even when load throws; a failure while closing is ignored.
      if( contents != null )
      {
        try
        {
          contents.close();
        }
        catch( final IOException ioe )
        {
          // ignore
        }
      }
    }
  }

  @Override
  
  public synchronized void save()

    throws CoreException
      
  {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    
    try
    {
      super.save( out );
    }
    catch( final IOException ioe )
    {
      // shouldn't happen from ByteArrayOutputStream
      
      WlsCorePlugin.logException( ioe );
    }
    
    // Buffering first lets the file be written in one call after serialization has finished.
    EclipseFileUtil.writeFile( getContainerDefFile(), out.toByteArray() );
  }

  @Override
  
  public void delete()

    throws CoreException
      
  {
    // Passing true forces deletion even when the workspace is not in sync with the file system.
    getContainerDefFile().delete( true, null );
  }

  private IFile getContainerDefFile()
  {
    return project.getFile( ".settings/com.bea.workshop.wls.core.systemlibs.xml" );
  }
}
