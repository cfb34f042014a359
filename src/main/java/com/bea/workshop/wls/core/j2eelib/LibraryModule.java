/*
 * Describes one registered shared library and lazily turns it into classpath entries.
 * getClasspathEntries calls explode, which uses a folder library as it is or unpacks the archive
 * into explodeDir, and then walks the layout that fits the library's type. explode records the
 * archive's last-modified time in explodedStamp, so a later call unpacks again only after the file
 * has changed, and only then notifies the Listener objects, on a new thread. Attachment maps are
 * copied at construction and keyed by paths relative to the unpacked root, such as
 * WEB-INF/lib/a.jar.
 */
package com.bea.workshop.wls.core.j2eelib;

import com.bea.workshop.common.util.fileio.FileUtil;
import com.bea.workshop.common.util.fileio.ManifestUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A WebLogic shared library: an EAR, WAR or JAR archive (or its exploded folder) with a name and
 * optional specification and implementation versions. The archive is unpacked into a folder of its
 * own under the temp folder; the classpath entries live in that folder, and source and javadoc
 * attachments are keyed by the entries' paths relative to it (a class folder by the path of the
 * classes.jar that the container builds beside it).
 */
public final class LibraryModule
{
  public enum Type
  {
    EAR, WAR, JAR
  }

  /**
   * Told when the library's archive has changed on disk and has been unpacked again.
   */
  public interface Listener
  {
    void libraryArchiveChanged();
  }

  private final File location;
  private final String name;
  private final Version specVersion;
  private final Version implVersion;
  private final Map<String, File> sourceLocations;
  private final Map<String, URL> javadocLocations;
  private final File explodeDir;
  /**
   * A copy-on-write list lets the notification thread iterate while listeners are added or
   * removed.
   */
  private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
  /**
   * -1 means never unpacked, which keeps the first unpack from counting as a change.
   */
  private long explodedStamp = -1;

  public LibraryModule(File location, String name, Version specVersion, Version implVersion,
    Map<String, File> sourceLocations, Map<String, URL> javadocLocations, File tempDir)
    throws IOException
  {
    this.location = location;
    this.name = name;
    this.specVersion = specVersion;
    this.implVersion = implVersion;
    // Maps are copied, so later changes by the caller have no effect, and null becomes an empty
    // map so lookups just return null.
    this.sourceLocations = sourceLocations == null ? new HashMap<String, File>()
      : new HashMap<String, File>(sourceLocations);
    this.javadocLocations = javadocLocations == null ? new HashMap<String, URL>()
      : new HashMap<String, URL>(javadocLocations);
    // Only tempDir must exist now; explodeDir itself is created by explode.
    if (!tempDir.isDirectory() && !tempDir.mkdirs())
      throw new IOException("Unable to create " + tempDir);
    // For name mylib, versions 1.0 and 1.0.1, the folder is "mylib_1.0_1.0.1_" plus the hex hash
    // of the absolute path, so equal names from different files get different folders; a null
    // version appears as "null".
    this.explodeDir = new File(tempDir, name + "_" + specVersion + "_" + implVersion + "_"
      + Integer.toHexString(location.getAbsolutePath().hashCode()));
  }

  /**
   * Reads the name and versions of a library archive from its manifest. The name falls back to the
   * file name without its extension.
   */
  public static LibraryModuleRef getLibVersion(File jar)
    throws IOException
  {
    Map<String, String> manifest = ManifestUtil.readManifest(jar);
    String name = manifest.get("Extension-Name");
    // A missing Extension-Name falls back to the file name without its extension; the resulting
    // ref does not allow newer versions.
    return new LibraryModuleRef(name == null ? FileUtil.getNameWithoutExtension(jar) : name,
      Version.create(manifest.get("Specification-Version")), Version.create(manifest.get("Implementation-Version")),
      false);
  }

  public Type getType()
  {
    // A folder is typed by its contents and an archive by its lowercased extension, so "lib.WAR"
    // is a WAR.
    String fname = this.location.getName().toLowerCase();
    if (this.location.isDirectory())
    {
      if (new File(this.location, "WEB-INF").isDirectory())
        return Type.WAR;
      // A folder that has both WEB-INF and META-INF/application.xml counts as a WAR, because that
      // check comes first.
      if (new File(this.location, "META-INF/application.xml").isFile())
        return Type.EAR;
      return Type.JAR;
    }
    if (fname.endsWith(".war"))
      return Type.WAR;
    if (fname.endsWith(".ear"))
      return Type.EAR;
    return Type.JAR;
  }

  public File getLocation()
  {
    return this.location;
  }

  public String getName()
  {
    return this.name;
  }

  public Version getSpecificationVersion()
  {
    return this.specVersion;
  }

  public Version getImplementationVersion()
  {
    return this.implVersion;
  }

  public boolean exists()
  {
    return this.location.exists();
  }

  /**
   * The folder holding the library's contents: the library itself when it is a folder, otherwise
   * the archive unpacked (a JAR library is copied there). The archive is unpacked again when it has
   * changed since, and the listeners are then told, on a thread of their own.
   */
  public synchronized File explode()
    throws IOException
  {
    // A folder library is never copied, so its listeners are never told of changes.
    if (this.location.isDirectory())
      return this.location;
    long stamp = this.location.lastModified();
    // The archive is also unpacked again when explodeDir has gone missing, even if its timestamp
    // is unchanged.
    if (stamp != this.explodedStamp || !this.explodeDir.isDirectory())
    {
      boolean changed = this.explodedStamp != -1;
      // The old folder is deleted first, so entries removed from the archive do not linger.
      FileUtil.delete(this.explodeDir);
      this.explodeDir.mkdirs();
      // A JAR library is copied whole, so addJars finds it by its own name at the root of
      // explodeDir.
      if (getType() == Type.JAR)
        FileUtil.copy(this.location, new File(this.explodeDir, this.location.getName()));
      else
        unzip(this.location, this.explodeDir);
      // The stamp is recorded before listeners are told, so a listener calling explode again does
      // not trigger another unpack.
      this.explodedStamp = stamp;
      if (changed)
        fireArchiveChanged();
    }
    return this.explodeDir;
  }

  /**
   * A WAR's WEB-INF/classes and WEB-INF/lib jars; an EAR's APP-INF/classes, APP-INF/lib jars and
   * the jars at its root; a JAR itself.
   */
  public List<ClasspathEntry> getClasspathEntries()
    throws IOException
  {
    File root = explode();
    List<ClasspathEntry> entries = new ArrayList<ClasspathEntry>();
    switch (getType())
    {
    case WAR:
      addFolder(entries, root, "WEB-INF/classes");
      addJars(entries, root, "WEB-INF/lib");
      break;
    case EAR:
      addFolder(entries, root, "APP-INF/classes");
      addJars(entries, root, "APP-INF/lib");
      // Jars at the EAR root are listed after APP-INF, keyed by their bare file names.
      addJars(entries, root, "");
      break;
    default:
      // For a JAR, this finds the copied archive; for a folder library of type JAR, it finds the
      // jars directly inside that folder.
      addJars(entries, root, "");
    }
    return entries;
  }

  public File getSourceLocation(String path)
  {
    return this.sourceLocations.get(path);
  }

  public URL getJavadocLocation(String path)
  {
    return this.javadocLocations.get(path);
  }

  public Map<String, File> getSourceLocations()
  {
    return Collections.unmodifiableMap(this.sourceLocations);
  }

  public Map<String, URL> getJavadocLocations()
  {
    return Collections.unmodifiableMap(this.javadocLocations);
  }

  public void addListener(Listener listener)
  {
    this.listeners.add(listener);
  }

  public void removeListener(Listener listener)
  {
    this.listeners.remove(listener);
  }

  @Override
  public String toString()
  {
    return this.name + " " + this.specVersion + "/" + this.implVersion + " (" + this.location + ")";
  }

  private void addFolder(List<ClasspathEntry> entries, File root, String path)
  {
    File folder = new File(root, path);
    if (folder.isDirectory())
      entries.add(new ClasspathEntry(folder, getSourceLocation(path + ".jar"), getJavadocLocation(path + ".jar")));
  }

  private void addJars(List<ClasspathEntry> entries, File root, String path)
  {
    File[] files = new File(root, path).listFiles();
    if (files == null)
      return;
    List<File> jars = new ArrayList<File>();
    for (File f : files)
    {
      // classes.jar is excluded because that name is the key for the class folder beside it, not a
      // library jar.
      if (f.isFile() && f.getName().toLowerCase().endsWith(".jar") && !f.getName().equals("classes.jar"))
        jars.add(f);
    }
    // Files sort by their abstract path names, which makes the entry order the same on every call.
    Collections.sort(jars);
    for (File jar : jars)
    {
      // Jars at the root are keyed by bare name, others by path, e.g. "APP-INF/lib/a.jar".
      String key = path.length() == 0 ? jar.getName() : path + "/" + jar.getName();
      entries.add(new ClasspathEntry(jar, getSourceLocation(key), getJavadocLocation(key)));
    }
  }

  private void fireArchiveChanged()
  {
    // Listeners run on a new thread, so explode returns, and releases this module's lock, without
    // waiting for them.
    new Thread("Library archive changed: " + this.name)
    {
      @Override
      public void run()
      {
        for (Listener listener : LibraryModule.this.listeners)
          listener.libraryArchiveChanged();
      }
    }.start();
  }

  private static void unzip(File archive, File dir)
    throws IOException
  {
    ZipFile zip = new ZipFile(archive);
    try
    {
      for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();)
      {
        ZipEntry entry = e.nextElement();
        // Entry names are resolved relative to the target folder.
        File target = new File(dir, entry.getName());
        if (entry.isDirectory())
        {
          target.mkdirs();
          continue;
        }
        // Parent folders are created here, since an archive need not hold directory entries
        // before, or at all for, the files inside them.
        target.getParentFile().mkdirs();
        InputStream in = zip.getInputStream(entry);
        OutputStream out = new FileOutputStream(target);
        try
        {
          byte[] buffer = new byte[8192];
          for (int n = in.read(buffer); n > 0; n = in.read(buffer))
            out.write(buffer, 0, n);
        }
        finally
        {
          out.close();
          in.close();
        }
      }
    }
    finally
    {
      zip.close();
    }
  }
}
