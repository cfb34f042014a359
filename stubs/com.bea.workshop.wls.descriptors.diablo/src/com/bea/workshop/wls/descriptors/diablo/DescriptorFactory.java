// Stand-in for the plug-in com.bea.workshop.wls.descriptors.diablo (not available): the factory
// of the WebLogic deployment descriptors that com.bea.workshop.wls.core loads by name.
package com.bea.workshop.wls.descriptors.diablo;

import com.bea.workshop.wls.core.descriptors.IWebLogicAppDescriptor;
import com.bea.workshop.wls.core.descriptors.IWebLogicWebDescriptor;
import com.bea.workshop.wls.core.descriptors.internal.IDescriptorFactory;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntime;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntimeComponent;

/**
 * The descriptors of a project's component (WEB-INF/weblogic.xml, META-INF/weblogic-application.xml
 * under its root folder) or at a path of the project. A descriptor for read is null when the file
 * does not exist; one for write starts a new document then, in the namespace of the project's
 * WebLogic version (its wls.web or wls.ear facet, else its WebLogic runtime): 9.2 or 10.0.
 */
public final class DescriptorFactory implements IDescriptorFactory {

  static final String ID = "com.bea.workshop.wls.descriptors.diablo";
  private static final String NS_92 = "http://www.bea.com/ns/weblogic/90";
  private static final String NS_100_WEB = "http://www.bea.com/ns/weblogic/weblogic-web-app";
  private static final String NS_100_APP = "http://www.bea.com/ns/weblogic/weblogic-application";

  public IWebLogicWebDescriptor getWebDescriptorForWrite(final IProject project) {
    return web(componentFile(project, IWebLogicWebDescriptor.WEBAPP_DD_URI), false, project);
  }

  public IWebLogicWebDescriptor getWebDescriptorForRead(final IProject project) {
    return web(componentFile(project, IWebLogicWebDescriptor.WEBAPP_DD_URI), true, project);
  }

  public IWebLogicWebDescriptor getExternalWebDescriptor(final File file) {
    try {
      return file.isFile() ? new WebDescriptor(null, file, false, NS_100_WEB) : null;
    } catch (Exception e) {
      log(e);
      return null;
    }
  }

  public IWebLogicAppDescriptor getAppDescriptorForWrite(final IProject project) {
    return app(componentFile(project, IWebLogicAppDescriptor.APPLICATION_DD_URI), false, project);
  }

  public IWebLogicAppDescriptor getAppDescriptorForRead(final IProject project) {
    return app(componentFile(project, IWebLogicAppDescriptor.APPLICATION_DD_URI), true, project);
  }

  public IWebLogicAppDescriptor getAppDescriptorForRead(final IProject project, final String path) {
    return app(project.getFile(path), true, project);
  }

  public IWebLogicAppDescriptor getAppDescriptorForWrite(final IProject project, final String path) {
    return app(project.getFile(path), false, project);
  }

  private static IWebLogicWebDescriptor web(final IFile file, final boolean read, final IProject project) {
    if (file == null || (read && !file.exists())) {
      return null;
    }
    try {
      return new WebDescriptor(file, null, read, version(project, "wls.web").equals("9.2") ? NS_92 : NS_100_WEB);
    } catch (Exception e) {
      log(e);
      return null;
    }
  }

  private static IWebLogicAppDescriptor app(final IFile file, final boolean read, final IProject project) {
    if (file == null || (read && !file.exists())) {
      return null;
    }
    try {
      return new AppDescriptor(file, read, version(project, "wls.ear").equals("9.2") ? NS_92 : NS_100_APP);
    } catch (Exception e) {
      log(e);
      return null;
    }
  }

  /** The descriptor's file under the root folder of the project's component; null without one. */
  private static IFile componentFile(final IProject project, final String path) {
    final IVirtualComponent component = ComponentCore.createComponent(project);
    return component == null ? null : component.getRootFolder().getFile(path).getUnderlyingFile();
  }

  /** The WebLogic version of the project: of the facet, else of its runtime; 10.0 without either. */
  private static String version(final IProject project, final String facetId) {
    try {
      final IFacetedProject fproj = ProjectFacetsManager.create(project);
      if (fproj == null) {
        return "10.0";
      }
      final IProjectFacetVersion fv = fproj.getInstalledVersion(ProjectFacetsManager.getProjectFacet(facetId));
      if (fv != null) {
        return fv.getVersionString();
      }
      final IRuntime runtime = fproj.getPrimaryRuntime();
      if (runtime != null) {
        for (Object o : runtime.getRuntimeComponents()) {
          final IRuntimeComponent rc = (IRuntimeComponent) o;
          if (rc.getRuntimeComponentType().getId().equals("com.bea.weblogic")) {
            return rc.getRuntimeComponentVersion().getVersionString();
          }
        }
      }
    } catch (Exception e) {
      log(e);
    }
    return "10.0";
  }

  static void log(final Throwable e) {
    Platform.getLog(Platform.getBundle(ID)).log(new Status(IStatus.ERROR, ID, 0, String.valueOf(e.getMessage()), e));
  }
}
