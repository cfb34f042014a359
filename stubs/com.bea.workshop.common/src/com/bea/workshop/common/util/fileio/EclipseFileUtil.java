// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.util.fileio;

import com.bea.workshop.common.util.internal.CommonUtilPlugin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

public final class EclipseFileUtil {

  private EclipseFileUtil() {
  }

  /** Creates the file, with missing parent folders, or replaces its contents. */
  public static void writeFile(final IFile file, final byte[] contents) throws CoreException {
    write(file, new ByteArrayInputStream(contents));
  }

  /** Copies an entry of the bundle into the workspace file. */
  public static void copyFromPlugin(final Bundle bundle, final IPath path, final IFile dest) throws CoreException {
    final URL url = bundle.getEntry(path.toString());
    if (url == null) {
      throw new CoreException(new Status(IStatus.ERROR, CommonUtilPlugin.PLUGIN_ID, 0, 
        path + " not found in " + bundle.getSymbolicName(), null));
    }
    try {
      final InputStream in = url.openStream();
      try {
        write(dest, in);
      }
      finally {
        in.close();
      }
    }
    catch (IOException e) {
      throw new CoreException(new Status(IStatus.ERROR, CommonUtilPlugin.PLUGIN_ID, 0, e.getMessage(), e));
    }
  }

  /** Copies the folder's contents into the destination, recursively, overwriting. */
  public static void copyFiles(final File srcDir, final File destDir) throws IOException {
    FileUtil.copy(srcDir, destDir);
  }

  private static void write(final IFile file, final InputStream in) throws CoreException {
    if (file.exists()) {
      file.setContents(in, true, false, null);
    }
    else {
      createFolders(file.getParent());
      file.create(in, true, null);
    }
  }

  private static void createFolders(final IContainer container) throws CoreException {
    if (container instanceof IFolder && !container.exists()) {
      createFolders(container.getParent());
      ((IFolder) container).create(true, true, null);
    }
  }
}
