package com.bea.workshop.wls.core.j2eelib;

import com.bea.workshop.common.wtp.core.fproj.ModifyFacetedProjectOperationConfig;
import com.bea.workshop.common.wtp.java.core.libprov.LibrariesFacetConfig;
import com.bea.workshop.wls.core.WebLogicServerUtil;
import com.bea.workshop.wls.core.WlsEarUtil;
import com.bea.workshop.wls.core.facets.WlsEarFacet;

import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jst.j2ee.web.project.facet.WebFacetUtils;
import org.eclipse.wst.common.frameworks.datamodel.DataModelEvent;
import org.eclipse.wst.common.frameworks.datamodel.IDataModel;
import org.eclipse.wst.common.frameworks.datamodel.IDataModelListener;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntime;

/**
 * Enhanced installation operation configuration with support for automatically adapting the the library type if the
 * project is part of an EAR project.
 * 
 * <p>
 * Parameters:
 * </p>
 * <ul>
 *   <li>ear.library.name: The name of the J2EE library module used as the default shared library in an EAR context
 * (optional, no default);</li>
 *   <li>ear.library.spec.version: The specification version of the J2EE library module used as the default shared
 * library in an EAR context (represented as a format string) (optional, no default);</li>
 *   <li>ear.library.impl.version: The implementation version of the J2EE library module used as the default shared
 * library in an EAR context (represented as a format string) (optional, no default);</li>
 *   <li>ear.library.allow.newer: Whether newer versions of the J2EE library module used as the default shared library
 * in an EAR context are acceptable (represented as a format string) (optional, no default);</li>
 *   <li>war.library.name: The name of the J2EE library module used as the default shared library in an WAR context
 * (optional, no default);</li>
 *   <li>war.library.spec.version: The specification version of the J2EE library module used as the default shared
 * library in an WAR context (represented as a format string) (optional, no default);</li>
 *   <li>war.library.impl.version: The implementation version of the J2EE library module used as the default shared
 * library in an WAR context (represented as a format string) (optional, no default);</li>
 *   <li>war.library.allow.newer: Whether newer versions of the J2EE library module used as the default shared library
 * in an WAR context are acceptable (represented as a format string) (optional, no default).</li>
 * </ul>
 *
 */
@SuppressWarnings("restriction")
public final class J2EELibraryProviderExInstallOperationConfig extends J2EELibraryProviderInstallOperationConfig {
  /**
   * Parameter keys for this subclass. The ear.* set applies when the project is, or will be, in a
   * WebLogic EAR; the war.* set applies otherwise. The plain library.* keys of the superclass are
   * not read.
   */
  private static final String PARAM_EAR_LIBRARY_NAME = "ear.library.name"; //$NON-NLS-1$
  private static final String PARAM_EAR_LIBRARY_SPEC_VERSION = "ear.library.spec.version"; //$NON-NLS-1$
  private static final String PARAM_EAR_LIBRARY_IMPL_VERSION = "ear.library.impl.version"; //$NON-NLS-1$
  private static final String PARAM_EAR_LIBRARY_ALLOW_NEWER = "ear.library.allow.newer"; //$NON-NLS-1$
  private static final String PARAM_WAR_LIBRARY_NAME = "war.library.name"; //$NON-NLS-1$
  private static final String PARAM_WAR_LIBRARY_SPEC_VERSION = "war.library.spec.version"; //$NON-NLS-1$
  private static final String PARAM_WAR_LIBRARY_IMPL_VERSION = "war.library.impl.version"; //$NON-NLS-1$
  private static final String PARAM_WAR_LIBRARY_ALLOW_NEWER = "war.library.allow.newer"; //$NON-NLS-1$

  /**
   * Property names on the web facet install data model. A change to any of these three re-selects
   * the EAR or WAR library values.
   */
  private static final String PROP_ADD_TO_EAR = "IJ2EEFacetInstallDataModelProperties.ADD_TO_EAR"; //$NON-NLS-1$
  private static final String PROP_EAR_PROJECT_NAME = "IJ2EEFacetInstallDataModelProperties.EAR_PROJECT_NAME"; //$NON-NLS-1$
  private static final String PROP_RUNTIME = "IFacetProjectCreationDataModelProperties.FACET_RUNTIME"; //$NON-NLS-1$

  /* Parameter data */
  private String earLibraryName;
  private Version earLibrarySpecVersion;
  private Version earLibraryImplVersion;
  private boolean earLibraryAllowNewer;
  private String warLibraryName;
  private Version warLibrarySpecVersion;
  private Version warLibraryImplVersion;
  private boolean warLibraryAllowNewer;

  /* Extra data */
  private IDataModel jstWebFacetInstallConfig; /* The web facet installation configuration */
  private IDataModelListener addToEarListener; /* The listener used to be notified when the add-to-EAR, EAR project
                                                 name or runtime properties were changed */

  /**
   * Constructor.
   */
  public J2EELibraryProviderExInstallOperationConfig() {
    super();
  }

  /**
   * Missing version keys become null and missing boolean keys become false. This also clears the
   * listener references, so calling it after setParent drops the reference that dispose needs to
   * unregister.
   */
  @Override
  public synchronized void setParams(final Map<String,String> params) {
    /* Store parameters */
    this.earLibraryName = params.get(PARAM_EAR_LIBRARY_NAME);
    this.earLibrarySpecVersion = parseVersion(params.get(PARAM_EAR_LIBRARY_SPEC_VERSION));
    this.earLibraryImplVersion = parseVersion(params.get(PARAM_EAR_LIBRARY_IMPL_VERSION));
    this.earLibraryAllowNewer = parseBoolean(params.get(PARAM_EAR_LIBRARY_ALLOW_NEWER));
    this.warLibraryName = params.get(PARAM_WAR_LIBRARY_NAME);
    this.warLibrarySpecVersion = parseVersion(params.get(PARAM_WAR_LIBRARY_SPEC_VERSION));
    this.warLibraryImplVersion = parseVersion(params.get(PARAM_WAR_LIBRARY_IMPL_VERSION));
    this.warLibraryAllowNewer = parseBoolean(params.get(PARAM_WAR_LIBRARY_ALLOW_NEWER));

    /* Initialize extra data */
    this.jstWebFacetInstallConfig = null;
    this.addToEarListener = null;
  }

  /**
   * Listens to the data model of the web facet INSTALL action, then applies the EAR or WAR values
   * once right away. That way the library fields are set even if none of the watched properties
   * ever changes.
   */
  @Override
  public synchronized void setParent(final LibrariesFacetConfig parent) {
    /* Super implementation */
    super.setParent(parent);

    /* Listen to the web facet install data model so that the library type follows its EAR settings */
    ModifyFacetedProjectOperationConfig rootOpConfig = parent.getParent();
    for (IFacetedProject.Action action : rootOpConfig.getActions()) {
      // Only a web facet install action is watched; other facets and other action types are
      // ignored.
      if (action.getProjectFacetVersion().getProjectFacet() == WebFacetUtils.WEB_FACET && action.getType() == IFacetedProject.Action.Type.INSTALL) {
        this.addToEarListener = new IDataModelListener() {
          public void propertyChanged(final DataModelEvent event) {
            final String propName = event.getPropertyName();
            if (event.getFlag() == DataModelEvent.VALUE_CHG
                && (propName.equals(PROP_ADD_TO_EAR) || propName.equals(PROP_EAR_PROJECT_NAME) || propName.equals(PROP_RUNTIME))) {
              refreshLibraryType();
            }
          }
        };

        this.jstWebFacetInstallConfig = (IDataModel) action.getConfig();
        this.jstWebFacetInstallConfig.addListener(this.addToEarListener);
      }
    }

    /* Refresh the library type with current data */
    refreshLibraryType();
  }

  /**
   * Removes the listener added in setParent. Does nothing if no web facet install action was
   * found.
   */
  public synchronized void dispose() {
    /* Unregister the listener */
    if (this.jstWebFacetInstallConfig != null) {
      this.jstWebFacetInstallConfig.removeListener(this.addToEarListener);
    }
  }

  /**
   * Copies one of the two parameter sets into the inherited fields through the setters, each of
   * which notifies listeners. For example, an EAR name naming an existing project with the
   * WebLogic EAR facet selects the ear.* values.
   */
  private synchronized void refreshLibraryType() {
    /* Set either WAR library or EAR library */
    if (isPartOfEar()) {
      setLibraryName(this.earLibraryName);
      setSpecificationVersion(this.earLibrarySpecVersion);
      setImplementationVersion(this.earLibraryImplVersion);
      setAllowNewerVersions(this.earLibraryAllowNewer);
    }
    else {
      setLibraryName(this.warLibraryName);
      setSpecificationVersion(this.warLibrarySpecVersion);
      setImplementationVersion(this.warLibraryImplVersion);
      setAllowNewerVersions(this.warLibraryAllowNewer);
    }
  }

  /**
   * Returns <code>true</code> if the WAR is part of an EAR project
   */
  private boolean isPartOfEar() {
    /* If the project already exists, look it up within its existing WebLogic EAR project references */
    ModifyFacetedProjectOperationConfig rootOpConfig = getParent().getParent();
    IProject project = rootOpConfig.getProject();
    if (project != null) {
      // For an existing project, only references from WebLogic EAR projects decide; the data model
      // settings are not consulted.
      return WlsEarUtil.isReferencedByWlsEar(project, true);
    }

    /* If we are here, then the project doesn't exist yet */
    /* Let's check if the user wants to add this WAR to an EAR, and let's make a decision depending on this */
    if (this.jstWebFacetInstallConfig != null && this.jstWebFacetInstallConfig.getBooleanProperty(PROP_ADD_TO_EAR)) {
      /* We want to add the WAR to an EAR project! */
      String earProjectName = this.jstWebFacetInstallConfig.getStringProperty(PROP_EAR_PROJECT_NAME);
      // A null or blank EAR name, such as "  ", is treated as no EAR.
      if (earProjectName != null && earProjectName.trim().length() > 0) {
        /* An EAR name has been provided!  We will check if:
         * 1. The EAR exists in the workspace already
         * 2. The EAR will need to be created
         */
        IWorkspaceRoot wsroot = ResourcesPlugin.getWorkspace().getRoot();
        IProject earProject = wsroot.getProject(earProjectName);
        // An existing EAR counts only if it has the WebLogic EAR facet installed.
        if (earProject.exists()) {
          /* The EAR exists, so let's make a decision based on the kind of project it is */
          return WlsEarFacet.isInstalled(earProject);
        }

        /* The EAR will be created: it counts if the targeted runtime is a WebLogic runtime */
        IRuntime runtime = (IRuntime) this.jstWebFacetInstallConfig.getProperty(PROP_RUNTIME);
        // The EAR does not exist yet, so the runtime chosen in the data model decides. No runtime,
        // or a non-WebLogic one, means not part of an EAR.
        if (runtime != null && WebLogicServerUtil.isWebLogicRuntime(runtime)) {
          return true;
        }

        return false;
      }
    }

    /* Definitely not an EAR */
    return false;
  }

}
