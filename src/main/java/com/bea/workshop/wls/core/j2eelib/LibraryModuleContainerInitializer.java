/*
 * Creates and updates library module containers for JDT. initialize builds a
 * LibraryModuleContainer for the path and installs it on the one requesting project.
 * requestClasspathContainerUpdate reads the source and javadoc attachments set on the container's
 * entries and keys them by each entry's path relative to the module's exploded root. It then
 * builds a new LibraryModule from them and swaps it into the registry, where existing containers
 * see it as a changed module on their next refresh. Comparison IDs use the full portable path.
 */
package com.bea.workshop.wls.core.j2eelib;

import com.bea.workshop.common.util.logging.LoggingService;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.ClasspathContainerInitializer;
import org.eclipse.jdt.core.IClasspathAttribute;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

public final class LibraryModuleContainerInitializer extends ClasspathContainerInitializer
{
  /**
   * {@inheritDoc}
   * 
   * @see org.eclipse.jdt.core.ClasspathContainerInitializer#initialize(IPath, IJavaProject)
   */
  public void initialize(IPath path, IJavaProject jproj) throws CoreException
  {
    final IJavaProject[] projects =
      {jproj};

    // The constructor records resolution and I/O failures inside the container rather than
    // throwing, so this method fails only on a malformed path or a failing setClasspathContainer.
    LibraryModuleContainer container = new LibraryModuleContainer(jproj, path);
    final IClasspathContainer[] containers =
      {container};

    JavaCore.setClasspathContainer(path, projects, containers, null);
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.eclipse.jdt.core.ClasspathContainerInitializer#canUpdateClasspathContainer(IPath,IJavaProject)
   */
  @Override
  public boolean canUpdateClasspathContainer(IPath containerPath, IJavaProject project)
  {
    // Returning true lets JDT offer attachment edits on these containers and route them to
    // requestClasspathContainerUpdate.
    return true;
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.eclipse.jdt.core.ClasspathContainerInitializer#requestClasspathContainerUpdate(IPath,IJavaProject,IClasspathContainer)
   */
  @Override
  public void requestClasspathContainerUpdate(IPath containerPath, IJavaProject project,
    IClasspathContainer container) throws CoreException
  {
    LibraryModuleRef libmodref = LibraryModuleContainer.convert(containerPath);
    LibraryModule libmod = LibraryModulesSvc.resolve(libmodref);
    IPath root;

    try
    {
      // Attachments are stored against paths relative to this exploded root; an I/O failure is
      // logged and the update is dropped.
      root = new Path(libmod.explode().getAbsolutePath());
    }
    catch (IOException e)
    {
      LoggingService.logException("com.bea.workshop.wls.core", e);
      return;
    }

    Map<String, File> sourceLocations = new HashMap<String, File>();
    Map<String, URL> javadocLocations = new HashMap<String, URL>();
    boolean changed = true;

    for (IClasspathEntry cpe : container.getClasspathEntries())
    {
      // Example: with root /tmp/m (2 segments), the entry /tmp/m/WEB-INF/lib/a.jar becomes
      // WEB-INF/lib/a.jar. Clearing the device keeps a drive letter out of the key.
      IPath p = cpe.getPath().removeFirstSegments(root.segmentCount());
      p = p.setDevice(null);

      String pathstr = p.toPortableString();

      File src = getSourceLocation(cpe);
      URL javadoc = getJavadocLocation(cpe);

      // Compares each edited attachment with the module's current value for the same relative key,
      // using null-safe equality.
      if (!equals(src, libmod.getSourceLocation(pathstr)) || !equals(javadoc, libmod.getJavadocLocation(pathstr)))
      {
        changed = true;
      }

      // Only non-null attachments are recorded, so an attachment removed by the user is simply
      // absent from the new maps.
      if (src != null)
        sourceLocations.put(pathstr, src);
      if (javadoc != null)
        javadocLocations.put(pathstr, javadoc);
    }
    
    if (changed)
    {
      LibraryModule newLibraryModule; 
      
      try
      {
        // The new module keeps the old location, name and versions; only the attachment maps
        // differ.
        newLibraryModule = new LibraryModule(
          libmod.getLocation(), 
          libmod.getName(), 
          libmod.getSpecificationVersion(), 
          libmod.getImplementationVersion(), 
          sourceLocations, 
          javadocLocations, 
          LibraryModulesSvc.getTempDir());
      }
      catch (IOException e)
      {
        LoggingService.logException("com.bea.workshop.wls.core", e);
        return;
      }

      // Replaces the old module in the registry, so containers holding the old instance see a
      // different module when they next refresh.
      LibraryModulesSvc.getRegistry().swap(libmod, newLibraryModule);
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.eclipse.jdt.core.ClasspathContainerInitializer#getComparisonID(IPath,IJavaProject)
   */
  @Override
  public Object getComparisonID(IPath containerPath, IJavaProject project)
  {
    /**
     * The full container path is used, so that containers whose paths
     * differ only in later segments (such as the version) are not
     * treated as equivalent.
     */
    if (containerPath == null)
      return null;

    return containerPath.toPortableString();
  }
  
  /**
   * Null-safe equality: two nulls are equal, one null is not, and otherwise equals decides.
   */
  private static boolean equals(Object obj1, Object obj2)
  {
    if (obj1 == null && obj2 == null)
      return true;

    if (obj1 == null || obj2 == null)
      return false;

    return obj1.equals(obj2);
  }

  private static final File getSourceLocation(IClasspathEntry cpe)
  {
    IPath path = cpe.getSourceAttachmentPath();
    return path == null ? null : path.toFile();
  }
  
  private static final URL getJavadocLocation(IClasspathEntry cpe)
  {
    for (IClasspathAttribute attr : cpe.getExtraAttributes())
    {
      // The first attribute named javadoc_location wins. A malformed URL throws
      // MalformedURLException, which is an IOException, and gives null.
      if (attr.getName().equals("javadoc_location"))
        try
        {
          return new URL(attr.getValue());
        }
        catch (IOException e)
        {
          return null;
        }
    }
    
    return null;
  }
}
