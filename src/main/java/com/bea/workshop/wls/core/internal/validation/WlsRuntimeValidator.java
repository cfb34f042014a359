/*
 * Checks each runtime that a faceted project targets; when a runtime has a WebLogic component
 * whose resolved home directory is not a valid WebLogic home, it adds an error marker to the
 * project. The marker's message and attribute both carry the runtime name.
 */
package com.bea.workshop.wls.core.internal.validation;

import com.bea.workshop.wls.core.WlsRuntimeUtil;

import java.io.File;
import java.util.Iterator;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.osgi.util.NLS;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IFacetedProjectValidator;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntime;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntimeComponent;

/**
 * Flags targeted WebLogic runtimes whose location is not a valid WebLogic home.
 */
public final class WlsRuntimeValidator implements IFacetedProjectValidator {

  /**
   * Marker type passed to createErrorMarker, so these markers can be looked up by this ID.
   */
  private static final String INVALID_RUNTIME_LOCATION_MARKER = "com.bea.workshop.wls.core.invalidRuntimeLocation"; //$NON-NLS-1$

  /* Attributes */
  private static final String ATTR_RUNTIME = "runtime"; //$NON-NLS-1$


  public void validate(final IFacetedProject fproj) throws CoreException {
    for (Iterator itr = fproj.getTargetedRuntimes().iterator(); itr.hasNext();) {
      IRuntime runtime = (IRuntime) itr.next();

      IRuntimeComponent rc = WlsRuntimeUtil.getWlsRuntimeComponent(runtime);

      // Runtimes without a WebLogic component are skipped, so they never get a marker.
      if (rc != null) {
        final File wlhome = WlsRuntimeUtil.getWlsRuntimePath(rc);

        if (!WlsRuntimeUtil.isValidWebLogicHome(wlhome)) {
          final String msg = NLS.bind(Resources.invalidRuntimeLocation,
              runtime.getName());

          IMarker marker = fproj.createErrorMarker(
              INVALID_RUNTIME_LOCATION_MARKER, msg);
          // Records which runtime the marker refers to.
          marker.setAttribute(ATTR_RUNTIME, runtime.getName());
        }
      }

    }
  }

  /* Resources */

  private static final class Resources extends NLS {
    static {
      // Fills the static message fields below from the bundle named after the outer class.
      initializeMessages(WlsRuntimeValidator.class.getName(), Resources.class);
    }

    public static String invalidRuntimeLocation;
  }

}
