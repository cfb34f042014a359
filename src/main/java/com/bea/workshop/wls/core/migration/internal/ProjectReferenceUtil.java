/*
 * Computes the set of workspace projects to migrate together with a given project. The set holds
 * that project, every source project it references transitively, and every project that references
 * anything already collected, repeated until a pass finds nothing new. References are read from
 * component virtual references, and binary components are never followed.
 */
package com.bea.workshop.wls.core.migration.internal;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualReference;

public final class ProjectReferenceUtil {
  public static Set<IProject> getRelatedProjects(IProject projectToMigrate) {
    IWorkspace workspace = ResourcesPlugin.getWorkspace();
    // Also acts as the visited set that stops the recursion on reference cycles.
    Set<IProject> projectsToMigrate = new HashSet<IProject>();
    IProject[] allProjects = workspace.getRoot().getProjects();

    addProjectToMigrate(projectToMigrate, projectsToMigrate);
    int numProjectsToMigratePreviousIteration = 0;

    // Keep adding projects that reference a collected project until no new ones are found
    do {
      // The size is recorded before each pass. Example: for P, with workspace order [C, B] where B
      // references P and C references B, pass one skips C and adds B, pass two adds C, and pass
      // three adds nothing, so the loop stops.
      numProjectsToMigratePreviousIteration = projectsToMigrate.size();

      for(IProject project : allProjects) {
        if (!projectsToMigrate.contains(project)) {
          IVirtualComponent virtualComponent = ComponentCore.createComponent(project);
          
          if (virtualComponent != null) {
            IVirtualReference[] refs = virtualComponent.getReferences();

            if (refs != null) {
              for(IVirtualReference ref : refs) {
                IVirtualComponent referencedComponent = ref.getReferencedComponent();

                if (referencedComponent != null
                    && !referencedComponent.isBinary()) {
                  IProject referencedProject = referencedComponent.getProject();

                  if (projectsToMigrate.contains(referencedProject)) {
                    // Adding through addProjectToMigrate also pulls in everything the new project
                    // references; one match is enough, so the scan of its references stops.
                    addProjectToMigrate(project, projectsToMigrate);
                    break;
                  }
                }
              }
            }
          }
        }
      }
    } while(numProjectsToMigratePreviousIteration < projectsToMigrate.size());
    
    return projectsToMigrate;
  }

  private static void addProjectToMigrate(IProject projectToMigrate, Set<IProject> projectsToMigrate) {
    // Projects already collected are skipped, which ends the recursion even when references form a
    // cycle.
    if (!projectsToMigrate.contains(projectToMigrate)) {
      projectsToMigrate.add(projectToMigrate);
     
      IVirtualComponent virtualComponent = ComponentCore.createComponent(projectToMigrate);
      // A project with no component is still collected but has no references to follow.
      if (virtualComponent == null) {
        return;
      }
      
      IVirtualReference[] projectRefs = virtualComponent.getReferences();

      if (projectRefs != null) {
        for(IVirtualReference ref : projectRefs) {
          IVirtualComponent referencedComponent = ref.getReferencedComponent();

          if (referencedComponent != null && !referencedComponent.isBinary()) {
            IProject referencedProject = referencedComponent.getProject();
            addProjectToMigrate(referencedProject, projectsToMigrate);
          }
        }
      }
    }
  }
}
