// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.wtp.java.core.libprov;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/** The config of a version change of a facet whose libraries come from a libraries provider. */
public class LibrariesFacetVersionChangeConfig extends LibrariesFacetConfig {

  /** The provider recorded for the installed version, or null. */
  public ILibrariesProvider getOldLibrariesProvider() {
    try {
      final LibrariesInstallRecord.Entry entry = new LibrariesInstallRecord(
        ResourcesPlugin.getWorkspace().getRoot().getProject(getProjectName())).getEntry(getVersion().getProjectFacet());
      return entry == null ? null : LibrariesProviderFramework.getProvider(entry.getLibrariesProviderId());
    }
    catch (CoreException e) {
      return null;
    }
  }
}
