package com.bea.workshop.wls.core.j2eelib;

import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.common.wtp.java.core.libprov.LibrariesFacetConfig;

import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * Enhanced uninstallation operation configuration.
 * 
 * <p>
 * Parameters:
 * </p>
 * <ul>
 *   <li>ear.library.name: The name of the J2EE library module used as the default shared library in an EAR context
 * (optional, no default);</li>
 *   <li>war.library.name: The name of the J2EE library module used as the default shared library in an WAR context
 * (optional, no default).</li>
 * </ul>
 *
 */
public final class J2EELibraryProviderExUninstallOperationConfig extends J2EELibraryProviderUninstallOperationConfig {
  private static final String PARAM_EAR_LIBRARY_NAME = "ear.library.name"; //$NON-NLS-1$
  private static final String PARAM_WAR_LIBRARY_NAME = "war.library.name"; //$NON-NLS-1$

  private String earLibraryName;
  private String warLibraryName;

  /**
   * Constructor.
   */
  public J2EELibraryProviderExUninstallOperationConfig() {
    super();
  }

  /**
   * Only the ear/war names are read; the plain library.name key of the superclass is ignored.
   */
  @Override
  public synchronized void setParams(final Map<String,String> params) {
    /* Store parameters */
    this.earLibraryName = params.get(PARAM_EAR_LIBRARY_NAME);
    this.warLibraryName = params.get(PARAM_WAR_LIBRARY_NAME);
  }

  /**
   * Picks the EAR or WAR library name, whichever appears first among the project's classpath
   * references. If neither appears, or the references cannot be read, the EAR name is used.
   */
  @Override
  public synchronized void setParent(final LibrariesFacetConfig parent) {
    /* Super implementation */
    super.setParent(parent);

    /* Find out which of the EAR or WAR library the project's classpath currently references */
    IWorkspaceRoot wsroot = ResourcesPlugin.getWorkspace().getRoot();
    String pjname = parent.getProjectName();
    IProject pj = wsroot.getProject(pjname);
    String libraryName = null;
    try {
      Iterator iterator = LibraryModulesSvc.getClasspathReferences(pj).iterator();
      while (iterator.hasNext()) {
        final LibraryModuleRef ref = (LibraryModuleRef) iterator.next();
        final String name = ref.getName();
        // References matching neither name are skipped; the first match ends the search.
        if (name.equals(this.earLibraryName)) {
          libraryName = this.earLibraryName;
          break;
        }
        if (name.equals(this.warLibraryName)) {
          libraryName = this.warLibraryName;
          break;
        }
      }
    }
    catch (CoreException e) {
      // The failure is only logged; the fallback below still sets a name.
      LoggingService.logException("com.bea.workshop.wls.core", e); //$NON-NLS-1$
    }

    if (libraryName == null) {
      /* We'll assume the library applied to the project is the EAR one */
      libraryName = this.earLibraryName;
    }

    // May set null when ear.library.name was not given; validate then reports the missing name.
    setLibraryName(libraryName);
  }

}
