// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.util.fileio;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtil {

  private FileUtil() {
  }

  /** Accepts folders and files whose extension is one of these, ignoring case. */
  public static FileFilter getExtensionFilter(final String[] extensions) {
    return new FileFilter() {
      public boolean accept(final File file) {
        final String name = file.getName();
        final int dot = name.lastIndexOf('.');
        if (dot < 0 || file.isDirectory()) {
          return false;
        }
        for (String extension : extensions) {
          if (name.substring(dot + 1).equalsIgnoreCase(extension)) {
            return true;
          }
        }
        return false;
      }
    };
  }

  public static String getNameWithoutExtension(final File file) {
    final String name = file.getName();
    final int dot = name.lastIndexOf('.');
    return dot < 0 ? name : name.substring(0, dot);
  }

  /** Copies a file, or a folder recursively; parent folders are created. */
  public static void copy(final File src, final File dest) throws IOException {
    copy(src, dest, null);
  }

  /** Copies the accepted files of the folder tree, keeping their relative layout. */
  public static void copy(final File src, final File dest, final FileFilter filter) throws IOException {
    if (src.isDirectory()) {
      dest.mkdirs();
      final File[] children = src.listFiles();
      for (File child : children) {
        if (child.isDirectory() || filter == null || filter.accept(child)) {
          copy(child, new File(dest, child.getName()), filter);
        }
      }
      return;
    }
    dest.getAbsoluteFile().getParentFile().mkdirs();
    final InputStream in = new FileInputStream(src);
    try {
      final OutputStream out = new FileOutputStream(dest);
      try {
        final byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
          out.write(buffer, 0, n);
        }
      }
      finally {
        out.close();
      }
    }
    finally {
      in.close();
    }
    dest.setLastModified(src.lastModified());
  }

  /** Whether every accepted file under the source stands at the same relative path under dest. */
  public static boolean containsTree(final File srcDir, final File destDir, final FileFilter filter) {
    final File[] children = srcDir.listFiles();
    if (children == null) {
      return true;
    }
    for (File child : children) {
      final File target = new File(destDir, child.getName());
      if (child.isDirectory()) {
        if (!containsTree(child, target, filter)) {
          return false;
        }
      }
      else if ((filter == null || filter.accept(child)) && !target.isFile()) {
        return false;
      }
    }
    return true;
  }

  /** Deletes the file or folder tree. */
  public static void delete(final File file) throws IOException {
    delete(file, true);
  }

  public static void delete(final File file, final boolean recursive) throws IOException {
    if (recursive && file.isDirectory()) {
      for (File child : file.listFiles()) {
        delete(child, true);
      }
    }
    if (file.exists() && !file.delete()) {
      throw new IOException("Unable to delete " + file);
    }
  }
}
