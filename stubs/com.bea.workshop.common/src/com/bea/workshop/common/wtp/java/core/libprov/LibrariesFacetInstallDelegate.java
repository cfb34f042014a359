// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.wtp.java.core.libprov;

import com.bea.workshop.common.util.ProgressMonitorUtil;
import com.bea.workshop.common.wtp.core.fproj.ModifyFacetedProjectOperationConfig;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.wst.common.project.facet.core.IDelegate;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

/**
 * Installs a facet's libraries through the chosen provider's install operation and records the
 * provider in the project's libraries install record.
 */
public class LibrariesFacetInstallDelegate implements IDelegate {

  public void execute(final IProject project, final IProjectFacetVersion fv, final Object config, 
                      final IProgressMonitor monitor) throws CoreException {
    ProgressMonitorUtil.beginTask(monitor, "", 2);
    final LibrariesFacetConfig cfg = prepare(project, fv, config, IFacetedProject.Action.Type.INSTALL);
    try {
      final LibrariesProvider provider = (LibrariesProvider) cfg.getLibrariesProvider();
      final IStatus status = cfg.validate();
      if (status.getSeverity() == IStatus.ERROR) {
        throw new CoreException(status);
      }
      final IFacetedProject fproj = ProjectFacetsManager.create(project);
      provider.createOperation("install-operation").execute(fproj, cfg.getOperationConfig(), 
        ProgressMonitorUtil.submon(monitor, 1));
      final LibrariesInstallRecord record = new LibrariesInstallRecord(project);
      record.addEntry(new LibrariesInstallRecord.Entry(fv.getProjectFacet().getId(), provider.getId()));
      record.save();
      ProgressMonitorUtil.worked(monitor, 1);
    }
    finally {
      cfg.dispose();
      ProgressMonitorUtil.done(monitor);
    }
  }

  /** The action's config, made when the facet framework gave none, with its project and context set. */
  static LibrariesFacetConfig prepare(final IProject project, final IProjectFacetVersion fv, final Object config, 
                                      final IFacetedProject.Action.Type type) throws CoreException {
    final LibrariesFacetConfig cfg = config instanceof LibrariesFacetConfig ? (LibrariesFacetConfig) config 
      : new LibrariesFacetConfig();
    cfg.setVersion(fv);
    cfg.setProjectName(project.getName());
    if (cfg.getParent() == null) {
      final IFacetedProject fproj = ProjectFacetsManager.create(project);
      final Set<IProjectFacetVersion> facets = new HashSet<IProjectFacetVersion>(fproj.getProjectFacets());
      if (type == IFacetedProject.Action.Type.INSTALL) {
        facets.add(fv);
      }
      else {
        facets.remove(fv);
      }
      final ModifyFacetedProjectOperationConfig parent = new ModifyFacetedProjectOperationConfig();
      parent.setProject(project);
      parent.setProjectFacets(facets);
      parent.setActions(Collections.singleton(new IFacetedProject.Action(type, fv, cfg)));
      parent.setTargetedRuntimes(fproj.getTargetedRuntimes());
      cfg.setParent(parent);
    }
    return cfg;
  }
}
