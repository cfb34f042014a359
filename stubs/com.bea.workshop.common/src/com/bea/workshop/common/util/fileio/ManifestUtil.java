// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.util.fileio;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public final class ManifestUtil {

  private ManifestUtil() {
  }

  /** The main attributes of an archive's or an exploded folder's manifest; empty without one. */
  public static Map<String, String> readManifest(final File location) throws IOException {
    Manifest manifest = null;
    if (location.isDirectory()) {
      final File file = new File(location, JarFile.MANIFEST_NAME);
      if (file.isFile()) {
        final InputStream in = new FileInputStream(file);
        try {
          manifest = new Manifest(in);
        }
        finally {
          in.close();
        }
      }
    }
    else {
      final JarFile jar = new JarFile(location);
      try {
        manifest = jar.getManifest();
      }
      finally {
        jar.close();
      }
    }
    final Map<String, String> result = new HashMap<String, String>();
    if (manifest != null) {
      for (Map.Entry<Object, Object> e : manifest.getMainAttributes().entrySet()) {
        result.put(((Attributes.Name) e.getKey()).toString(), (String) e.getValue());
      }
    }
    return result;
  }
}
