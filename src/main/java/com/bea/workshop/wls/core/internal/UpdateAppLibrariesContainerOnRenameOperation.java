/*
 * Workspace rename step for EAR projects. It walks the projects the renamed EAR references and
 * rewrites any app-libraries container entry still naming the EAR's old name so that it names the
 * renamed project. The original and renamed project metadata come from the operation's data model.
 * Progress is split into one unit for finding the projects and nine shared among them.
 */
package com.bea.workshop.wls.core.internal;

import com.bea.workshop.common.util.ProgressMonitorUtil;
import com.bea.workshop.common.util.jdt.JavaProjectUtil;
import com.bea.workshop.common.util.wtp.WtpProjectUtil;
import com.bea.workshop.wls.core.AppLibrariesContainer;

import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jst.j2ee.project.facet.EARFacetUtils;
import org.eclipse.jst.j2ee.refactor.operations.ProjectRefactorMetadata;
import org.eclipse.wst.common.frameworks.datamodel.AbstractDataModelOperation;
import org.eclipse.wst.common.project.facet.core.FacetedProjectFramework;

public final class UpdateAppLibrariesContainerOnRenameOperation extends
		AbstractDataModelOperation {
	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		// Ten units in all; the non-EAR path reports all ten at once.
		ProgressMonitorUtil.beginTask(monitor, 10);

		try {
			IProject project = getRenamedProjectMetadata().getProject();

			if (FacetedProjectFramework.hasProjectFacet(project,
					EARFacetUtils.EAR_FACET.getId())) {
				Set<IProject> referencedProjects = WtpProjectUtil
						.findProjectsReferencedByEar(project);

				// +1
				ProgressMonitorUtil.worked(monitor, 1);
				// For example, with three referenced projects the nine-unit submonitor counts
				// three ticks, each worth three of the parent's units.
				IProgressMonitor submon = ProgressMonitorUtil
						.submon(monitor, 9);
				ProgressMonitorUtil.beginTask(submon,
						referencedProjects.size());

				try {
					String oldName = getOriginalProjectMetadata()
							.getProjectName();

					// Check all Java projects for an app library container that still refers
					// to the old EAR name and point it at the renamed EAR.
					for (IProject referencedProject : WtpProjectUtil
							.findProjectsReferencedByEar(project)) {
						// Non-Java projects have no raw classpath to update, but they still count
						// one tick so the submonitor completes.
						if (!JavaProjectUtil.isJavaProject(referencedProject)) {
							ProgressMonitorUtil.worked(submon, 1);
							continue;
						}

						IJavaProject jproj = JavaCore.create(referencedProject);

						for (IClasspathEntry cpe : jproj.getRawClasspath()) {
							// There is at most one container of this type on a Java classpath so we can break at
							// this point.
							if (AppLibrariesContainer.check(cpe)
									&& AppLibrariesContainer.convert(cpe)
											.getName().equals(oldName)) {
								// The new entry is built from the renamed project itself, not from
								// its name.
								IClasspathEntry newcpe = AppLibrariesContainer
										.convert(project);
								JavaProjectUtil.replaceClasspathEntry(
										jproj, cpe, newcpe);
								break;
							}
						}

						// +#projects
						ProgressMonitorUtil.worked(submon, 1);
					}
				} finally {
					ProgressMonitorUtil.done(submon);
				}
			} else {
				ProgressMonitorUtil.worked(monitor, 10);
			}
		} catch (CoreException ex) {
			// Wraps the CoreException so callers of the operation framework see an
			// ExecutionException with the same message and cause.
			throw new ExecutionException(ex.getMessage(), ex);
		} finally {
			ProgressMonitorUtil.done(monitor);
		}
		return Status.OK_STATUS;
	}

	/**
	 * Neither redo nor undo is offered, so the rewrite cannot be reversed through the operation
	 * history.
	 */
	@Override
	public boolean canRedo() {
		return false;
	}

	@Override
	public boolean canUndo() {
		return false;
	}

	/**
	 * Reads the pre-rename metadata stored under this string key in the data model; the cast
	 * assumes the caller stored a ProjectRefactorMetadata there.
	 */
	private ProjectRefactorMetadata getOriginalProjectMetadata() {
		return (ProjectRefactorMetadata) this.model
				.getProperty("ProjectRefactoringProperties.ORIGINAL_PROJECT_METADATA");
	}

	protected ProjectRefactorMetadata getRenamedProjectMetadata() {
		return (ProjectRefactorMetadata) this.model
				.getProperty("ProjectRefactoringProperties.PROJECT_METADATA");
	}
}
