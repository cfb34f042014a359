// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.wtp.core.fproj;

import java.util.Collections;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntime;

/** A pending modification of a faceted project, as the facet action configs see it. */
public final class ModifyFacetedProjectOperationConfig {

  private IProject project;
  private Set<IProjectFacetVersion> projectFacets = Collections.emptySet();
  private Set<IFacetedProject.Action> actions = Collections.emptySet();
  private Set<IRuntime> targetedRuntimes = Collections.emptySet();

  /** The project, or null when it does not exist yet. */
  public IProject getProject() {
    return this.project;
  }

  public void setProject(final IProject project) {
    this.project = project;
  }

  /** The facets the project will have. */
  public Set<IProjectFacetVersion> getProjectFacets() {
    return this.projectFacets;
  }

  public void setProjectFacets(final Set<IProjectFacetVersion> projectFacets) {
    this.projectFacets = projectFacets;
  }

  public Set<IFacetedProject.Action> getActions() {
    return this.actions;
  }

  public void setActions(final Set<IFacetedProject.Action> actions) {
    this.actions = actions;
  }

  public Set<IRuntime> getTargetedRuntimes() {
    return this.targetedRuntimes;
  }

  public void setTargetedRuntimes(final Set<IRuntime> targetedRuntimes) {
    this.targetedRuntimes = targetedRuntimes;
  }
}
