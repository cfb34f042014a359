// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.util.fileio.virtualfs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A virtual tree made of physical paths linked at virtual URIs. Several folders may be linked at
 * one URI and are then merged in link order; a file can't share its URI with another path.
 */
public class VirtualFileSystem {

  private final Map<String, List<String>> mappings = new LinkedHashMap<String, List<String>>();

  public void link(final String physicalPath, final String virtualUri) throws ConflictingPathsException {
    List<String> paths = this.mappings.get(virtualUri);
    if (paths == null) {
      paths = new ArrayList<String>();
      this.mappings.put(virtualUri, paths);
    }
    if (paths.contains(physicalPath)) {
      return;
    }
    if (!paths.isEmpty() && (new File(physicalPath).isFile() || new File(paths.get(0)).isFile())) {
      throw new ConflictingPathsException(virtualUri + " is linked to " + paths.get(0) + ", can't link " 
        + physicalPath);
    }
    paths.add(physicalPath);
  }

  /** URI to the physical paths linked there, in link order. */
  public Map<String, List<String>> getMappings() {
    return Collections.unmodifiableMap(this.mappings);
  }
}
