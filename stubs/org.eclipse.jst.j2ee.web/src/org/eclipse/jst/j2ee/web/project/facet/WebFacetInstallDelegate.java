// Stand-in for the WTP bundle org.eclipse.jst.j2ee.web, which Maven Central does not serve.
package org.eclipse.jst.j2ee.web.project.facet;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jst.common.project.facet.core.ClasspathHelper;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.ModuleCoreNature;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.project.facet.core.IDelegate;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;

/**
 * Makes the project a web module: a component rooted at /WebContent with WEB-INF/lib, the Java
 * source folders deployed to WEB-INF/classes, the project name as its context root, and the
 * classpath entries of its runtime for the facet.
 */
public final class WebFacetInstallDelegate implements IDelegate {

  /**
   * The config argument is ignored here: the content folder is always WebContent and the context
   * root the project name, while WTP's delegate reads both from its install data model.
   */
  public void execute(final IProject project, final IProjectFacetVersion fv, final Object config,
                      final IProgressMonitor monitor) throws CoreException {
    ModuleCoreNature.addModuleCoreNatureIfNecessary(project, monitor);
    final IFolder content = project.getFolder("WebContent");
    create(content.getFolder("WEB-INF").getFolder("lib"));
    create(content.getFolder("META-INF"));
    final IVirtualComponent component = ComponentCore.createComponent(project);
    component.create(0, monitor);
    component.getRootFolder().createLink(new Path("/WebContent"), 0, monitor);
    if (project.hasNature(JavaCore.NATURE_ID)) {
      for (IClasspathEntry entry : JavaCore.create(project).getRawClasspath()) {
        if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE) {
          component.getRootFolder().getFolder("/WEB-INF/classes").createLink(
            entry.getPath().removeFirstSegments(1), 0, monitor);
        }
      }
    }
    component.setMetaProperty("context-root", project.getName());
    component.setMetaProperty("java-output-path", "/build/classes/");
    ClasspathHelper.addClasspathEntries(project, fv);
  }

  private static void create(final IFolder folder) throws CoreException {
    if (!folder.exists()) {
      if (folder.getParent() instanceof IFolder) {
        create((IFolder) folder.getParent());
      }
      folder.create(true, true, null);
    }
  }
}
