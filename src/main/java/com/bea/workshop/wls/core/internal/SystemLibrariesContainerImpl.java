/*
 * Builds and maintains a JDT classpath container that lists WebLogic Server system library jars
 * for a project. The jars are resolved against the WebLogic install of the project's primary facet
 * runtime. JDT calls the nested Initializer, which on first use registers a server-runtime
 * listener and a workspace resource listener, starts one background refresher thread, and then
 * builds the container with createContainer. Both listeners only push projects onto the refresher
 * thread's queue. That thread takes projects one at a time, rebuilds each container inside a
 * workspace operation, and replaces it only when its entries differ from the current ones.
 */
package com.bea.workshop.wls.core.internal;

import com.bea.workshop.common.util.jdt.JavaProjectUtil;
import com.bea.workshop.wls.core.SystemLibrariesContainer;
import com.bea.workshop.wls.core.SystemLibrariesContainerDef;
import com.bea.workshop.wls.core.SystemLibrary;
import com.bea.workshop.wls.core.WebLogicServerInstall;
import com.bea.workshop.wls.core.WlsRuntimeUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.ClasspathContainerInitializer;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IRuntimeLifecycleListener;
import org.eclipse.wst.server.core.ServerCore;

/**
 * The implementation behind {@link SystemLibrariesContainer}. It manages the
 * automatic maintenance of WebLogic Server system classpath entries. If a
 * client is interested in getting a {@link SystemLibrariesContainer} for their
 * project then they should go through {@link SystemLibrariesContainer}.
 * Specifically they should acquire a {@link IClasspathEntry}.
 */
public final class SystemLibrariesContainerImpl implements IClasspathContainer
{

   /**
    * NLS bundle holding the localized container label; initializeMessages fills the static field
    * from the message bundle whose base name is the outer class's name.
    */
   private static final class Resources extends NLS
   {
      public static String containerLabel;
      static
      {
         initializeMessages(SystemLibrariesContainerImpl.class.getName(), Resources.class);
      }
   }

   /**
    * Guards initialize so the listeners are registered and the thread is started only once per
    * class load; it is read and written only inside the synchronized initialize.
    */
   private static boolean initialized = false;

   /**
    * The single refresher thread shared by both listeners; it is null until initialize has run.
    */
   private static ContainersRefresherThread containersRefresherThread = null;

   /**
    * Entries handed to JDT; equals compares these element by element to decide whether a refresh
    * must replace the container.
    */
   private final IClasspathEntry[] entries;

   private SystemLibrariesContainerImpl(IClasspathEntry[] entries)
   {
      this.entries = entries;
   }

   public IClasspathEntry[] getClasspathEntries()
   {
      return this.entries;
   }

   public String getDescription()
   {
      return Resources.containerLabel;
   }

   /**
    * K_SYSTEM tells JDT these entries are system libraries rather than application libraries.
    */
   public int getKind()
   {
      return IClasspathContainer.K_SYSTEM;
   }

   public IPath getPath()
   {
      return SystemLibrariesContainer.CONTAINER_PATH;
   }

   /**
    * Equal only to another instance holding the same entries in the same order; refreshContainer
    * relies on this to skip replacing an unchanged container.
    */
   @Override
   public boolean equals(Object obj)
   {
      if (!(obj instanceof SystemLibrariesContainerImpl)) {
         return false;
      }

      return Arrays.equals(this.entries, ((SystemLibrariesContainerImpl)obj).entries);
   }

   /**
    * Null passes through, so a library without a source location yields an entry with no source
    * attachment.
    */
   private static final IPath toPath(String str)
   {
      if (str == null) {
         return null;
      }
      return new Path(str);
   }

   /**
    * Returns null both for a missing location and for one that is not a well-formed URL, so a bad
    * javadoc location only leaves the entry without javadoc instead of failing container creation.
    */
   private static final URL toUrl(String str)
   {
      if (str != null) {
         try {
            return new URL(str);
         }
         catch (MalformedURLException ex) {
            // nothing to do.
         }
      }
      return null;
   }

   /**
    * Synchronized so concurrent initializer calls cannot register the listeners twice or start two
    * threads.
    */
   private static synchronized void initialize()
   {
      if (!initialized) {
         initialized = true;

         RuntimeLifecycleListener.register();
         ResourceChangeListener.register();
         containersRefresherThread = new ContainersRefresherThread();
         containersRefresherThread.start();
      }
   }

   private static ContainersRefresherThread getContainersRefresherThread()
   {
      return containersRefresherThread;
   }

   /**
    * Returns a container for any project. It is empty when the project is not faceted, has no
    * WebLogic runtime location, or points at an install that fails isValid. Otherwise each library
    * from the project's container definition is resolved against the install and kept only if the
    * resolved file exists. For example, a definition with three libraries, one of which resolves
    * to a missing file, yields a two-entry container.
    */
   private static SystemLibrariesContainerImpl createContainer(IJavaProject project) throws CoreException
   {
      WebLogicServerInstall wlsInstall = null;
      List<IClasspathEntry> cpEntries = new ArrayList<IClasspathEntry>();

      // Only do these steps on WLS projects.
      IFacetedProject fproj = ProjectFacetsManager.create(project.getProject());
      if (fproj != null) {
         // Find the current WLS install.
         File location = WlsRuntimeUtil.getWlsRuntimePath(fproj.getPrimaryRuntime());
         if (location != null) {
            wlsInstall = new WebLogicServerInstall(location);
            // An invalid install is treated like no install, which leads to an empty container.
            if (!wlsInstall.isValid()) {
               wlsInstall = null;
            }
         }
      }

      // Don't generate a classpath entry for an invalid install.
      if (wlsInstall != null) {
         // Get a list of the libraries we are managed on command to include
         // in a classpath container.
         SystemLibrariesContainerDef def = SystemLibrariesContainer.getContainerDef(project);
         List<SystemLibrary> libraries = def.getLibraries();
         // Turn each managed library into a classpath that is appropriate for the
         // WLS install we just discovered.
         for (SystemLibrary library : libraries) {
            File resolvedLibPath = library.getResolvedLibraryPath(wlsInstall);
            // Libraries missing from this install are skipped rather than added as broken entries.
            if (resolvedLibPath != null && resolvedLibPath.exists()) {
               IClasspathEntry cpe = JavaProjectUtil.newLibraryEntry(
                  new Path(resolvedLibPath.getAbsolutePath()),
                  toPath(library.getSourceLocation()),
                  toUrl(library.getJavadocLocation()));
               cpEntries.add(cpe);
            }
         }
      }

      // Create a container to hold the classpath entries.
      IClasspathEntry[] cpEntriesArray = cpEntries.toArray(new IClasspathEntry[cpEntries.size()]);
      return new SystemLibrariesContainerImpl(cpEntriesArray);
   }

   /**
    * Entry point JDT uses to resolve the container path for a project; it is the one place that
    * triggers the one-time setup of the listeners and the refresher thread.
    */
   public static final class Initializer extends ClasspathContainerInitializer
   {

      @Override
      public void initialize(IPath containerPath, IJavaProject project) throws CoreException
      {
         SystemLibrariesContainerImpl.initialize();

         // Create the container and assign it to the project.
         SystemLibrariesContainerImpl container = createContainer(project);
         // Only this project receives the new container; the null monitor means no progress is
         // reported.
         JavaCore.setClasspathContainer(SystemLibrariesContainer.CONTAINER_PATH,
            new IJavaProject[] { project }, new IClasspathContainer[] { container }, null);
      }
   }
   /**
    * Reacts to any added, changed or removed server runtime by queuing every workspace project
    * whose primary facet runtime name equals that server runtime's id.
    */
   private static final class RuntimeLifecycleListener implements IRuntimeLifecycleListener
   {
      public static void register()
      {
         ServerCore.addRuntimeLifecycleListener(new RuntimeLifecycleListener());
      }

      public void runtimeAdded(IRuntime runtime)
      {
         handleEvent(runtime);
      }

      public void runtimeChanged(IRuntime runtime)
      {
         handleEvent(runtime);
      }

      public void runtimeRemoved(IRuntime runtime)
      {
         handleEvent(runtime);
      }

      /**
       * Scans all workspace projects; a CoreException on one project is logged and the loop moves
       * on to the next.
       */
      private void handleEvent(IRuntime runtime)
      {
         for (final IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
            try {
               final IFacetedProject fproj = ProjectFacetsManager.create(project);
               if (fproj != null) {
                  final org.eclipse.wst.common.project.facet.core.runtime.IRuntime r = fproj.getPrimaryRuntime();
                  // Projects with no primary runtime are never queued.
                  if (r != null && r.getName().equals(runtime.getId())) {
                     getContainersRefresherThread().addProjectToQueue(project);
                  }
               }
            }
            catch (CoreException ex) {
               WlsCorePlugin.logException(ex);
            }
         }
      }
   }

   /**
    * Queues a project when one of its facet or system-library settings files changed and the
    * project has this container on its classpath.
    */
   private static final class ResourceChangeListener implements IResourceChangeListener
   {
      /**
       * Project-relative paths of the files whose change triggers a refresh; filled once in the
       * constructor.
       */
      private final List<IPath> triggerFiles = new ArrayList<IPath>();

      public static void register()
      {
         IWorkspace ws = ResourcesPlugin.getWorkspace();
         // Only POST_CHANGE events are received, so the listener runs after the workspace change
         // has completed.
         ws.addResourceChangeListener(new ResourceChangeListener(),
            IResourceChangeEvent.POST_CHANGE);
      }

      private ResourceChangeListener()
      {
         // Stuff we care about that will enable/disable the managed container.
         triggerFiles.add(new Path(".settings/org.eclipse.wst.common.project.facet.core.xml")); //$NON-NLS-1$

         // Stuff we care about that will force changes to the current container definition.
         triggerFiles.add(new Path(".settings/com.bea.workshop.wls.core.systemlibs.xml")); //$NON-NLS-1$
      }

      /**
       * The root delta's children are taken to be projects, and the cast to IProject relies on
       * that. The inner loop stops at the first trigger file found in a project's delta, so a
       * project that changed both files is queued once. If isOnClasspath fails, the error is
       * logged and the project is not queued.
       */
      public void resourceChanged(IResourceChangeEvent event)
      {
         for (IResourceDelta subdelta : event.getDelta().getAffectedChildren()) {
            IProject project = (IProject)subdelta.getResource();
            boolean relevant = false;
            for (IPath p : triggerFiles) {
               if (subdelta.findMember(p) != null) {
                  try {
                     if (SystemLibrariesContainer.isOnClasspath(project)) {
                        // The project is not only a WTP project but it also has our classpath container on
                        // its classpath.
                        relevant = true;
                     }
                  }
                  catch (CoreException ex) {
                     WlsCorePlugin.logException(ex);
                  }
                  break;
               }
            }

            if (relevant) {
               // Mark the project as one whose classpath has to be refreshed.
               getContainersRefresherThread().addProjectToQueue(project);
            }
         }
      }
   }

   /**
    * Worker that serializes refreshes: the listeners add projects from their own threads while
    * this thread removes them, and the list's monitor guards both sides.
    */
   private static final class ContainersRefresherThread extends Thread
   {
      /**
       * FIFO queue; a project added twice is refreshed twice, and the second refresh finds equal
       * containers and changes nothing.
       */
      private final LinkedList<IProject> projects = new LinkedList<IProject>();

      public ContainersRefresherThread()
      {
         // nothing to do
      }

      /**
       * Blocks until a project is queued; an interrupt while waiting returns null, which makes run
       * end the thread.
       */
      public IProject getProjectFromQueue()
      {
         synchronized (this.projects) {
            // A loop rather than a single wait guards against spurious wakeups.
            while (this.projects.isEmpty()) {
               try {
                  this.projects.wait();
               }
               catch (InterruptedException e) {
                  return null;
               }
            }
            return this.projects.removeFirst();
         }
      }

      public void addProjectToQueue(IProject project)
      {
         synchronized (this.projects) {
            this.projects.addLast(project);
            // notify wakes the single waiting consumer, since only this thread takes from the
            // queue.
            this.projects.notify();
         }
      }

      @Override
      public void run()
      {
         for (;;) {
            final IProject project = getProjectFromQueue();
            if (project == null) {
               return;
            }

            // Running inside a workspace operation scoped to the root batches the resulting
            // resource changes; a CoreException is logged and the thread continues with the next
            // project.
            try {
               IWorkspaceRunnable wsr = new IWorkspaceRunnable()
               {
                  public void run(IProgressMonitor monitor) throws CoreException
                  {
                     refreshContainer(project);
                  }
               };
               IWorkspace ws = ResourcesPlugin.getWorkspace();
               ws.run(wsr, ws.getRoot(), 0, null);
            }
            catch (CoreException ex) {
               WlsCorePlugin.logException(ex);
            }
         }
      }

      /**
       * Rebuilds the container and hands it to JDT only when its entries differ from the current
       * container, so unchanged projects get no classpath update.
       */
      private static void refreshContainer(IProject project) throws CoreException
      {
         final IJavaProject jproj = JavaCore.create(project);

         final IClasspathContainer cont = JavaCore.getClasspathContainer(SystemLibrariesContainer.CONTAINER_PATH, jproj);
         final SystemLibrariesContainerImpl existingContainer = ((SystemLibrariesContainerImpl)cont);

         final SystemLibrariesContainerImpl newContainer = SystemLibrariesContainerImpl.createContainer(jproj);

         if (!existingContainer.equals(newContainer)) {
            // Replace the existing container.
            final IJavaProject[] projectsArray = new IJavaProject[] { jproj };
            final IClasspathContainer[] containersArray = new IClasspathContainer[] { newContainer };
            JavaCore.setClasspathContainer(SystemLibrariesContainer.CONTAINER_PATH,
               projectsArray, containersArray, null);
         }
      }
   }
}
