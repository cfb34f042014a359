/*
 * Adapts a project, faceted project, Java project or compilation unit to the WebLogic runtime
 * class loader. Each input is reduced to its faceted project, whose primary runtime is then asked
 * for a WlsRuntimeClassLoader adapter. Any other input, a non-faceted project or a project without
 * a primary runtime yields null.
 */
package com.bea.workshop.wls.core.internal;

import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.wls.core.WlsRuntimeClassLoader;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntime;

public final class WlsClassloaderProjectAdapterFactory implements IAdapterFactory
{

   public Object getAdapter(Object adaptableObject, Class adapterType)
   {
      assert adapterType != null;
      assert ClassLoader.class.isAssignableFrom(adapterType);

      // Stays null for any other object type, which makes the method return null.
      IFacetedProject fproj = null;
      if (adaptableObject instanceof IProject) {
         IProject project = (IProject)adaptableObject;
         fproj = getFacetedProject(project);
      }
      else if (adaptableObject instanceof IFacetedProject) {
         fproj = (IFacetedProject)adaptableObject;
      }
      else if (adaptableObject instanceof IJavaProject) {
         IJavaProject jproj = (IJavaProject)adaptableObject;
         fproj = getFacetedProject(jproj.getProject());
      }
      else if (adaptableObject instanceof ICompilationUnit) {
         ICompilationUnit cu = (ICompilationUnit)adaptableObject;
         IJavaProject jproj = cu.getJavaProject();
         fproj = getFacetedProject(jproj.getProject());
      }

      if (fproj == null) {
         return null;
      }

      IRuntime runtime = fproj.getPrimaryRuntime();
      return runtime != null ? runtime.getAdapter(WlsRuntimeClassLoader.class) : null;
   }

   /**
    * A facet lookup failure is logged and treated like a non-faceted project, so getAdapter
    * returns null.
    */
   private IFacetedProject getFacetedProject(IProject project)
   {
      try {
         return ProjectFacetsManager.create(project);
      }
      catch (CoreException ce) {
         LoggingService.logException(WlsCorePlugin.getInstance(), ce);
         return null;
      }
   }

   public Class[] getAdapterList()
   {
      throw new UnsupportedOperationException("WlsClassloaderProjectAdapterFactory.getAdapterList is unsupported");
   }
}
