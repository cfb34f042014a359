// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.util.wtp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualReference;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacet;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

/** Questions about WTP projects. */
public final class WtpProjectUtil {

  private WtpProjectUtil() {
  }

  public static boolean hasProjectFacet(final IProject project, final IProjectFacet facet) {
    try {
      if (!project.isAccessible()) {
        return false;
      }
      final IFacetedProject fproj = ProjectFacetsManager.create(project);
      return fproj != null && fproj.hasProjectFacet(facet);
    }
    catch (Exception e) {
      return false;
    }
  }

  public static boolean isEarProject(final IProject project) {
    return hasFacet(project, "jst.ear");
  }

  public static boolean isDynamicWebProject(final IProject project) {
    return hasFacet(project, "jst.web");
  }

  public static boolean isUtilityProject(final IProject project) {
    return hasFacet(project, "jst.utility");
  }

  /** The EAR projects whose component references the project. */
  public static Set<IProject> findReferencingEarProjects(final IProject project) {
    final Set<IProject> ears = new LinkedHashSet<IProject>();
    for (IProject candidate : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
      if (isEarProject(candidate) && findProjectsReferencedByEar(candidate).contains(project)) {
        ears.add(candidate);
      }
    }
    return ears;
  }

  /** The workspace projects that are modules of the EAR. */
  public static Set<IProject> findProjectsReferencedByEar(final IProject ear) {
    return referencedProjects(ear, false, false);
  }

  public static Collection<IProject> findDynamicWebProjects() {
    final Collection<IProject> webs = new ArrayList<IProject>();
    for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
      if (isDynamicWebProject(project)) {
        webs.add(project);
      }
    }
    return webs;
  }

  /** The projects the web component references, with those they reference when transitive. */
  public static Collection<IProject> findProjectsReferencedByWebApp(final IProject web, final boolean includeBinary, 
                                                                    final boolean transitive) {
    return referencedProjects(web, includeBinary, transitive);
  }

  private static Set<IProject> referencedProjects(final IProject project, final boolean includeBinary, 
                                                  final boolean transitive) {
    final Set<IProject> result = new LinkedHashSet<IProject>();
    final IVirtualComponent component = project.isAccessible() ? ComponentCore.createComponent(project) : null;
    if (component == null) {
      return result;
    }
    for (IVirtualReference ref : component.getReferences()) {
      final IVirtualComponent target = ref.getReferencedComponent();
      if (target == null || (target.isBinary() && !includeBinary)) {
        continue;
      }
      final IProject referenced = target.getProject();
      if (referenced != null && !referenced.equals(project) && result.add(referenced) && transitive) {
        result.addAll(referencedProjects(referenced, includeBinary, true));
      }
    }
    return result;
  }

  private static boolean hasFacet(final IProject project, final String facetId) {
    return ProjectFacetsManager.isProjectFacetDefined(facetId) 
      && hasProjectFacet(project, ProjectFacetsManager.getProjectFacet(facetId));
  }
}
