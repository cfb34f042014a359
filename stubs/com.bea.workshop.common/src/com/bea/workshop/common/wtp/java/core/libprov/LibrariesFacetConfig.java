// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.wtp.java.core.libprov;

import com.bea.workshop.common.wtp.core.fproj.ModifyFacetedProjectOperationConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.common.project.facet.core.IActionConfig;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;

/** The config of a facet action whose libraries come from a libraries provider. */
public class LibrariesFacetConfig implements IActionConfig {

  private IProjectFacetVersion version;
  private String projectName;
  private ModifyFacetedProjectOperationConfig parent;
  private ILibrariesProvider provider;
  private final Map<ILibrariesProvider, AbstractOperationConfig> opConfigs = 
    new HashMap<ILibrariesProvider, AbstractOperationConfig>();

  public void setVersion(final IProjectFacetVersion version) {
    this.version = version;
  }

  public IProjectFacetVersion getVersion() {
    return this.version;
  }

  public void setProjectName(final String projectName) {
    this.projectName = projectName;
  }

  public String getProjectName() {
    return this.projectName;
  }

  public ModifyFacetedProjectOperationConfig getParent() {
    return this.parent;
  }

  public void setParent(final ModifyFacetedProjectOperationConfig parent) {
    this.parent = parent;
  }

  /** The providers that serve the facet version in the parent's context. */
  public List<ILibrariesProvider> getLibrariesProviders() {
    return new ArrayList<ILibrariesProvider>(LibrariesProviderFramework.getProviders(this.version, this.parent));
  }

  /** The chosen provider; the first one that serves the facet version until one is chosen. */
  public ILibrariesProvider getLibrariesProvider() {
    if (this.provider == null) {
      final List<ILibrariesProvider> providers = getLibrariesProviders();
      return providers.isEmpty() ? null : providers.get(0);
    }
    return this.provider;
  }

  public void setLibrariesProvider(final ILibrariesProvider provider) {
    this.provider = provider;
  }

  /** The install operation config of the chosen provider. */
  public AbstractOperationConfig getOperationConfig() throws CoreException {
    return getOperationConfig("install-operation");
  }

  AbstractOperationConfig getOperationConfig(final String kind) throws CoreException {
    final LibrariesProvider p = (LibrariesProvider) getLibrariesProvider();
    AbstractOperationConfig config = this.opConfigs.get(p);
    if (config == null) {
      config = p.createOperationConfig(kind);
      config.setParent(this);
      this.opConfigs.put(p, config);
    }
    return config;
  }

  /**
   * No provider is an error; otherwise the chosen provider's config decides. Until the action's
   * delegate gives the config its operation context there is nothing to check.
   */
  public IStatus validate() {
    if (this.parent == null) {
      return Status.OK_STATUS;
    }
    if (getLibrariesProvider() == null) {
      return new Status(IStatus.ERROR, "com.bea.workshop.common", 0, "No libraries provider serves " + this.version, 
        null);
    }
    try {
      return getOperationConfig().validate();
    }
    catch (CoreException e) {
      return e.getStatus();
    }
  }

  /** Disposes the operation configs made for this config. */
  public void dispose() {
    for (AbstractOperationConfig config : this.opConfigs.values()) {
      config.dispose();
    }
    this.opConfigs.clear();
  }
}
