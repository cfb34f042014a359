package com.bea.workshop.wls.core.j2eelib;

import com.bea.workshop.common.util.ProjectUtil;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Tools.
 *
 */
public final class J2EELibraryToolsFramework {

  /**
   * The ID of the J2EE library framework validation builder.
   */
  public static final String VALIDATION_BUILDER_ID = "com.bea.workshop.wls.core.j2eeLibraryFrameworkValidator"; //$NON-NLS-1$

  /**
   * @param project
   *          a project
   * @return <code>true</code> if the specified project has the validation builder
   *         {@link #VALIDATION_BUILDER_ID}, <code>false</code> otherwise
   * @throws CoreException
   *           if the builders of the project could not be checked
   */
  public static boolean isValidationBuilderInstalled(final IProject project) throws CoreException {
    // Detection goes by the builder ID alone, the same ID that installValidationBuilder adds.
    return ProjectUtil.hasBuilder(project, VALIDATION_BUILDER_ID);
  }

  /**
   * @param project
   *          a project
   * @throws CoreException
   *           if the validation builder could not be installed
   * @see #VALIDATION_BUILDER_ID
   */
  public static void installValidationBuilder(final IProject project) throws CoreException {
    // Adds the builder under VALIDATION_BUILDER_ID, the ID isValidationBuilderInstalled checks
    // for.
    ProjectUtil.addBuilder(project, VALIDATION_BUILDER_ID);
  }

}
