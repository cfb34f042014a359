// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.wtp.java.core.libprov;

import com.bea.workshop.common.util.ProgressMonitorUtil;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.common.project.facet.core.IDelegate;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

/**
 * Removes a facet's libraries through the uninstall operation of the provider that the project's
 * libraries install record names, and drops the record's entry.
 */
public class LibrariesFacetUninstallDelegate implements IDelegate {

  public void execute(final IProject project, final IProjectFacetVersion fv, final Object config, 
                      final IProgressMonitor monitor) throws CoreException {
    ProgressMonitorUtil.beginTask(monitor, "", 2);
    final LibrariesFacetConfig cfg = LibrariesFacetInstallDelegate.prepare(project, fv, config, 
      IFacetedProject.Action.Type.UNINSTALL);
    try {
      final LibrariesInstallRecord record = new LibrariesInstallRecord(project);
      final LibrariesInstallRecord.Entry entry = record.getEntry(fv.getProjectFacet());
      if (entry == null || !LibrariesProviderFramework.isProviderDefined(entry.getLibrariesProviderId())) {
        return;
      }
      final LibrariesProvider provider = (LibrariesProvider) LibrariesProviderFramework.getProvider(
        entry.getLibrariesProviderId());
      cfg.setLibrariesProvider(provider);
      provider.createOperation("uninstall-operation").execute(ProjectFacetsManager.create(project), 
        cfg.getOperationConfig("uninstall-operation"), ProgressMonitorUtil.submon(monitor, 1));
      record.removeEntry(fv.getProjectFacet());
      record.save();
      ProgressMonitorUtil.worked(monitor, 1);
    }
    finally {
      cfg.dispose();
      ProgressMonitorUtil.done(monitor);
    }
  }
}
