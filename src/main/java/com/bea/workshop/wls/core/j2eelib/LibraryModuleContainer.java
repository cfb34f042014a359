/*
 * Provides a JDT classpath container that parses its container path into a library module
 * reference, resolves that reference through the registry, and exposes the module's classpath as
 * library entries. The entries are built once, in the constructor. Any later change is applied by
 * building a fresh container and installing it with JavaCore.setClasspathContainer, after which
 * the old instance counts as replaced. A rebuild is started by a module listener event, by the
 * registry-change sweep over all workspace Java projects, or by the stale check that runs whenever
 * entries are read.
 */
package com.bea.workshop.wls.core.j2eelib;

import com.bea.workshop.common.util.fileio.ZipUtil;
import com.bea.workshop.common.util.jdt.JavaProjectUtil;
import com.bea.workshop.common.util.logging.LoggingService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.osgi.util.NLS;

public final class LibraryModuleContainer implements IClasspathContainer
{
  /**
   * First segment of every container path; both check and convert(IPath) require it.
   */
  public static final String CONTAINER_ID = "com.bea.workshop.wls.j2eelib";

  private final IJavaProject jproj;
  private final LibraryModuleRef ref;
  /**
   * Stays null when resolution throws; in that case error holds the exception and no listener is
   * registered.
   */
  private LibraryModule libmodule;
  private IClasspathEntry[] cpentries;
  /**
   * Holds the last failure seen while building. Refresh compares a new resolution exception
   * against this object by identity.
   */
  private Exception error = null;
  private LibraryModule.Listener listener;
  /**
   * Set once by refresh. compareAndSet lets only one caller install a replacement, even if the
   * listener, the stale-check thread and the registry sweep call refresh concurrently.
   */
  private final AtomicBoolean replaced = new AtomicBoolean();

  public LibraryModuleContainer(IJavaProject jproj, IPath path)
  {
    this.jproj = jproj;
    // convert throws IllegalArgumentException for paths with fewer than 2 or more than 5 segments,
    // so construction fails before any resolution.
    this.ref = convert(path);

    // resolve reference
    try
    {
      this.libmodule = LibraryModulesSvc.getRegistry().resolve(ref);

      // A module that resolves but does not exist stays in libmodule, so the listener below is
      // still attached while the entries remain empty.
      if (!this.libmodule.exists())
        this.error = new FileNotFoundException();
    }
    catch (UnresolvableReferenceException e)
    {
      this.error = e;
    }
    catch (AmbiguousReferenceException e)
    {
      this.error = e;
    }

    // Empty default, so getClasspathEntries never returns null for unresolved references, missing
    // modules or I/O failures.
    this.cpentries = EMPTY_CP;

    if (this.libmodule != null)
    {
      if (libmodule.exists())
      {
        List<ClasspathEntry> cp = null;

        try
        {
          cp = this.libmodule.getClasspathEntries();
        }
        catch (IOException e)
        {
          this.error = e;
        }

        if (cp != null)
        {
          this.cpentries = new IClasspathEntry[cp.size()];

          // Entry i of cpentries matches entry i of the module's list, and isOutOfDate relies on
          // this index alignment.
          for (int i = 0, n = cp.size(); i < n; i++)
          {
            ClasspathEntry cpe = cp.get(i);

            // A directory entry is replaced by a classes.jar archive of its
            // contents, created next to the directory if it does not exist yet;
            // when the archive can't be created, the directory itself is the entry.
            File f = cpe.getLocation();

            if (f.isDirectory())
            {
              File jar = new File(f.getParentFile(), "classes.jar");

              // An existing classes.jar is reused as it is, even if the directory contents changed
              // after it was written.
              if (!jar.exists())
              {
                try
                {
                  ZipUtil.zip(f, jar);
                }
                catch (IOException e)
                {
                  LoggingService.logException("com.bea.workshop.wls.core", e);
                  jar = f;
                }
              }

              f = jar;
            }

            IPath p = new Path(f.getPath());

            File src = cpe.getSourceLocation();
            // The source path is made absolute, while the library path keeps f.getPath() exactly
            // as given.
            IPath srcpath = null == src ? null : new Path(src.getAbsolutePath());

            IClasspathEntry entry = JavaProjectUtil.newLibraryEntry(p, srcpath, cpe.getJavadocLocation());
            this.cpentries[i] = entry;
          }
        }
      }

      // An archive change forces a rebuild, whatever the registry now returns for the reference.
      this.listener = new LibraryModule.Listener()
      {
        @Override
        public void libraryArchiveChanged()
        {
          LibraryModuleContainer.this.refresh(true);
        }
      };

      this.libmodule.addListener(this.listener);
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.eclipse.jdt.core.IClasspathContainer#getClasspathEntries()
   */
  public IClasspathEntry[] getClasspathEntries()
  {
    // The stale check runs on every read. The rebuild runs on a new thread, so this call returns
    // the current entries at once and the replacement container arrives later through
    // setClasspathContainer.
    if (isOutOfDate())
    {
      final Thread refreshThread = new Thread()
      {
        @Override
        public void run()
        {
          LibraryModuleContainer.this.refresh(true);
        }
      };
      
      refreshThread.start();
    }

    return this.cpentries;
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.eclipse.jdt.core.IClasspathContainer#getDescription()
   */
  public String getDescription()
  {
    // Binds the reference name into the label message loaded by Resources.
    return NLS.bind(Resources.label, this.ref.getName());
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.eclipse.jdt.core.IClasspathContainer#getKind()
   */
  public int getKind()
  {
    return IClasspathContainer.K_APPLICATION;
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.eclipse.jdt.core.IClasspathContainer#getPath()
   */
  public IPath getPath()
  {
    // The path is rebuilt from ref, so it comes back in normalized form; for example,
    // "com.bea.workshop.wls.j2eelib/foo" returns "com.bea.workshop.wls.j2eelib/foo/allow-newer".
    return convert(this.ref);
  }

  /**
   * Check whether or not the given classpath entry represents a classpath entry managed by this
   * class.
   */
  public static boolean check(IClasspathEntry cpe)
  {
    if (cpe.getEntryKind() == IClasspathEntry.CPE_CONTAINER)
    {
      IPath path = cpe.getPath();
      int segments = path.segmentCount();

      // Accepts the same 2 to 5 segment range that convert(IPath) parses, so any entry passing
      // this check can be converted.
      return (segments >= 2) && (segments <= 5) && path.segment(0).equals(CONTAINER_ID);
    }

    return false;
  }

  public static LibraryModuleRef convert(IClasspathEntry cpe)
  {
    return convert(cpe.getPath());
  }

  public static LibraryModuleRef convert(IPath path)
  {
    int segments = path.segmentCount();
    String name = null;
    Version specVersion = null;
    Version implVersion = null;
    boolean allowNewerVersions = true;

    // Example: "com.bea.workshop.wls.j2eelib/foo/exact/1.0/1.2" gives name foo, newer versions not
    // allowed, specification 1.0 and implementation 1.2. "com.bea.workshop.wls.j2eelib/foo" gives
    // name foo, newer versions allowed and no versions.
    if (segments >= 2 && segments <= 5)
    {
      if (segments >= 2)
        name = path.segment(1);

      // Any third segment other than "exact", including "allow-newer", leaves newer versions
      // allowed.
      if (segments >= 3 && path.segment(2).equals("exact"))
        allowNewerVersions = false;
      
      if (segments >= 4)
        specVersion = new Version(path.segment(3));

      if (segments == 5)
        implVersion = new Version(path.segment(4));

      return new LibraryModuleRef(name, specVersion, implVersion, allowNewerVersions);
    }

    throw new IllegalArgumentException(path.toPortableString());
  }

  public static IPath convert(LibraryModuleRef ref)
  {
    // The third segment is always written. For example, name foo with newer versions allowed and
    // specification 1.0 gives "com.bea.workshop.wls.j2eelib/foo/allow-newer/1.0".
    IPath path = new Path(CONTAINER_ID);
    path = path.append(ref.getName());

    if (ref.getAllowNewerVersions())
    {
      path = path.append("allow-newer");
    }
    else
    {
      path = path.append("exact");
    }

    Version specVersion = ref.getSpecificationVersion();

    if (specVersion != null)
    {
      path = path.append(specVersion.toString());
    }

    Version implVersion = ref.getImplementationVersion();

    if (implVersion != null)
    {
      path = path.append(implVersion.toString());
    }

    return path;
  }

  /**
   * Visits every raw classpath entry that check accepts in every Java project and calls refresh
   * without force, so only containers whose resolution outcome changed are replaced. A
   * CoreException ends the whole sweep after it is logged.
   */
  public static void handleRegistryChangedEvent()
  {
    try
    {
      IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();

      for (IProject project : projects)
      {
        if (JavaProjectUtil.isJavaProject(project))
        {
          IJavaProject jpj = JavaCore.create(project);

          for (IClasspathEntry cpe : jpj.getRawClasspath())
          {
            if (LibraryModuleContainer.check(cpe))
            {
              IClasspathContainer container = JavaCore.getClasspathContainer(cpe.getPath(), jpj);
              ((LibraryModuleContainer) container).refresh();
            }
          }
        }
      }
    }
    catch (CoreException e)
    {
      LoggingService.logException("com.bea.workshop.wls.core", e);
    }
  }

  private void refresh()
  {
    refresh(false);
  }
  
  /**
   * A rebuild happens when the registry now returns a different module instance, when resolution
   * throws an exception other than the stored error object, or when force is set. A container is
   * replaced once: a later refresh of it does nothing.
   */
  private void refresh(boolean force)
  {
    boolean needsRefresh = false;

    try
    {
      // The new module is compared by identity. A registry swap, such as the one done by the
      // initializer, yields a different instance and triggers a rebuild.
      LibraryModule newlibmod = LibraryModulesSvc.getRegistry().resolve(this.ref);

      if (newlibmod != this.libmodule)
        needsRefresh = true;
    }
    catch (Exception e)
    {
      // Compared by identity, a fresh exception for a reference that still fails is a different
      // object. It therefore counts as a change, though replaced still limits each container to
      // one replacement.
      if (e != this.error)
        needsRefresh = true;
    }

    // compareAndSet is checked after the condition, so a call that finds nothing to do leaves the
    // container open to later refreshes.
    if ((needsRefresh || force) && this.replaced.compareAndSet(false, true))
    {
      // Detaches this container from the old module, so that module's archive events no longer
      // reach the retired instance.
      if (this.libmodule != null)
        this.libmodule.removeListener(this.listener);

      final IJavaProject[] projects =
        {this.jproj};

      // The new container resolves the reference again and rebuilds its entries in its own
      // constructor, using this container's normalized path.
      LibraryModuleContainer container = new LibraryModuleContainer(this.jproj, getPath());
      final IClasspathContainer[] containers =
        {container};

      try
      {
        // Installs the replacement for this container's project only, without a progress monitor.
        JavaCore.setClasspathContainer(getPath(), projects, containers, null);
      }
      catch (CoreException e)
      {
        LoggingService.logException("com.bea.workshop.wls.core", e);
      }
    }
  }

  /**
   * The container is out of date when the module's current entry list differs in length, or in any
   * location, from the built entries. Directories are mapped to their sibling classes.jar, as in
   * the constructor, or kept where the constructor kept them. Returns false when there is no module
   * or the module does not exist.
   */
  private boolean isOutOfDate()
  {
    if (this.libmodule != null && this.libmodule.exists())
    {
      List<ClasspathEntry> cp = Collections.emptyList();

      try
      {
        cp = this.libmodule.getClasspathEntries();
      }
      catch (IOException e)
      {
        // ignore for now
      }

      // Example: if the module now lists 3 entries but 2 were built, the container is stale.
      if (this.cpentries.length != cp.size())
      {
        return true;
      }

      for (int i = 0; i < this.cpentries.length; i++)
      {
        File x = cp.get(i).getLocation();

        if (x.isDirectory())
        {
          x = new File(x.getParentFile(), "classes.jar");
        }

        File y = this.cpentries[i].getPath().toFile();

        // Either the classes.jar mapping or the raw location counts as a match, which covers both
        // outcomes of the constructor.
        if (!x.equals(y) && !cp.get(i).getLocation().equals(y))
        {
          return true;
        }
      }

      return false;
    }
    
    return false;
  }
  
  
  /**
   * The label is loaded from a message bundle whose name is the fully qualified name of
   * LibraryModuleContainer.
   */
  private static final class Resources extends NLS
  {
    static
    {
      initializeMessages(LibraryModuleContainer.class.getName(), Resources.class);
    }

    public static String label;
  }
  
  /**
   * Zero-length, so a single instance can be shared by every container.
   */
  private static final IClasspathEntry[] EMPTY_CP = new IClasspathEntry[0];
}
