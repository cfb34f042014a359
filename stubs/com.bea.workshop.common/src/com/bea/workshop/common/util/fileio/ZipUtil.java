// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.util.fileio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipUtil {

  private ZipUtil() {
  }

  /** Zips the folder's contents, with entry names relative to it. */
  public static void zip(final File dir, final File zipFile) throws IOException {
    final ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
    try {
      add(out, dir, "");
    }
    finally {
      out.close();
    }
  }

  private static void add(final ZipOutputStream out, final File dir, final String prefix) throws IOException {
    for (File file : dir.listFiles()) {
      final String name = prefix + file.getName();
      if (file.isDirectory()) {
        out.putNextEntry(new ZipEntry(name + "/"));
        out.closeEntry();
        add(out, file, name + "/");
      }
      else {
        out.putNextEntry(new ZipEntry(name));
        final InputStream in = new FileInputStream(file);
        try {
          final byte[] buffer = new byte[8192];
          for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
          }
        }
        finally {
          in.close();
        }
        out.closeEntry();
      }
    }
  }
}
