/*
 * Keeps the registered library modules in memory and mirrors them to an XML file. The constructor
 * loads the file once, if it exists. add and swap change the list and rewrite the whole file while
 * holding the object's lock, then notify listeners after releasing it. resolve works on a copy
 * taken from list: it keeps the modules that satisfy the reference and returns the one strictly
 * newer than every other candidate, ranking versions with Version.compareTo and treating a null
 * version as lowest.
 */
package com.bea.workshop.wls.core.j2eelib;

import com.bea.workshop.common.util.logging.LoggingService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The registered library modules, kept in an XML file that is rewritten on every change. A file
 * that can't be read is logged and gives an empty registry.
 * <p>
 * A reference resolves to the registered module of its name that satisfies it and has the highest
 * specification version, then the highest implementation version (a module without a version
 * comes below one with a version). No such module makes the reference unresolvable; several that
 * can't be told apart make it ambiguous.
 */
public final class LibraryModuleRegistry
{
  /**
   * Told after the registered modules have changed.
   */
  public interface IListener
  {
    void registryChanged();
  }

  /**
   * The XML file that load reads and save rewrites; its parent folder also becomes the temp folder
   * passed to every loaded module.
   */
  private final File file;
  /**
   * Guarded by this object's lock in every method that reads or changes it, except load, which
   * runs only from the constructor.
   */
  private final List<LibraryModule> modules = new ArrayList<LibraryModule>();
  /**
   * Copy-on-write, so fireRegistryChanged can walk it without the lock while listeners are added
   * or removed.
   */
  private final List<IListener> listeners = new CopyOnWriteArrayList<IListener>();

  /**
   * A path that is missing or is a folder gives an empty registry without logging; the file is
   * created by the first add or swap.
   */
  public LibraryModuleRegistry(File file)
  {
    this.file = file;
    if (file.isFile())
      load();
  }

  public synchronized Collection<LibraryModule> list()
  {
    // A snapshot, so callers can iterate it while another thread adds or swaps modules.
    return new ArrayList<LibraryModule>(this.modules);
  }

  /**
   * Not synchronized itself; it only sees the snapshot from list, so a concurrent change does not
   * affect a resolution in progress.
   */
  public LibraryModule resolve(LibraryModuleRef ref)
    throws UnresolvableReferenceException, AmbiguousReferenceException
  {
    List<LibraryModule> candidates = new ArrayList<LibraryModule>();
    for (LibraryModule module : list())
    {
      if (ref.isSatisfiedBy(module.getName(), module.getSpecificationVersion(), module.getImplementationVersion()))
        candidates.add(module);
    }
    // No module of the reference's name and versions is registered.
    if (candidates.isEmpty())
      throw new UnresolvableReferenceException(ref);
    // With one candidate the inner loop skips itself, so newest stays true and that candidate is
    // returned.
    for (LibraryModule candidate : candidates)
    {
      boolean newest = true;
      for (LibraryModule other : candidates)
      {
        if (other == candidate)
          continue;
        // Example: spec 1.0 vs spec 1.0 with impl 2 vs none gives 1, so the one with the
        // implementation version wins; two modules with equal versions give 0 against each other
        // and neither wins.
        Integer order = compare(candidate, other);
        // A tie or an unorderable pair disqualifies the candidate; if no candidate beats all
        // others, the reference is ambiguous.
        if (order == null || order.intValue() <= 0)
          newest = false;
      }
      if (newest)
        return candidate;
    }
    throw new AmbiguousReferenceException(ref);
  }

  /**
   * Whether a registered module other than the one to ignore has the same name and versions as the
   * candidate.
   */
  public synchronized boolean isConflicting(LibraryModule candidate, LibraryModule ignore)
  {
    for (LibraryModule module : this.modules)
    {
      // Compares the name with equals and the versions with Version.equals, so 1.0 and 1.0.0
      // conflict; passing null as ignore checks against every module.
      if (module != ignore && module.getName().equals(candidate.getName())
        && equal(module.getSpecificationVersion(), candidate.getSpecificationVersion())
        && equal(module.getImplementationVersion(), candidate.getImplementationVersion()))
        return true;
    }
    return false;
  }

  public void add(LibraryModule module)
  {
    synchronized (this)
    {
      // Duplicates are not rejected here; callers can check isConflicting first.
      this.modules.add(module);
      // Saved inside the lock so the file always matches one complete state of the list.
      save();
    }
    // Fired outside the lock, so a listener that calls back into the registry cannot block on it.
    fireRegistryChanged();
  }

  /**
   * Puts the new module in the place of the old one.
   */
  public void swap(LibraryModule oldModule, LibraryModule newModule)
  {
    synchronized (this)
    {
      // Found by equals; when the old module is not registered, the new one is appended instead.
      int index = this.modules.indexOf(oldModule);
      if (index < 0)
        this.modules.add(newModule);
      else
        this.modules.set(index, newModule);
      save();
    }
    fireRegistryChanged();
  }

  public void addListener(IListener listener)
  {
    this.listeners.add(listener);
  }

  public void removeListener(IListener listener)
  {
    this.listeners.remove(listener);
  }

  private void fireRegistryChanged()
  {
    for (IListener listener : this.listeners)
    {
      // One failing listener is logged and does not stop the others from being told.
      try
      {
        listener.registryChanged();
      }
      catch (RuntimeException e)
      {
        LoggingService.logException("com.bea.workshop.wls.core", e); //$NON-NLS-1$
      }
    }
  }

  /**
   * Orders by specification version, then implementation version; null when the two can't be
   * ordered.
   */
  private static Integer compare(LibraryModule a, LibraryModule b)
  {
    // Implementation versions are compared only when the specification versions are equal.
    Integer order = compare(a.getSpecificationVersion(), b.getSpecificationVersion());
    if (order == null || order.intValue() != 0)
      return order;
    return compare(a.getImplementationVersion(), b.getImplementationVersion());
  }

  private static Integer compare(Version a, Version b)
  {
    // Null sorts below any version and equals null: (null, 1.0) gives -1, (1.0, null) gives 1,
    // (null, null) gives 0.
    if (a == null || b == null)
      return Integer.valueOf(a == null ? (b == null ? 0 : -1) : 1);
    return a.compareTo(b);
  }

  private static boolean equal(Version a, Version b)
  {
    // Null-aware equality, matching Version.equals for non-null values.
    return a == null ? b == null : a.equals(b);
  }

  private void load()
  {
    try
    {
      // Reads every library element anywhere in the document.
      NodeList libs = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(this.file)
        .getElementsByTagName("library");
      // Every module gets the registry file's folder as its temp folder.
      File tempDir = this.file.getParentFile();
      for (int i = 0; i < libs.getLength(); i++)
      {
        Element lib = (Element)libs.item(i);
        Map<String, File> sources = new HashMap<String, File>();
        NodeList list = lib.getElementsByTagName("source");
        for (int j = 0; j < list.getLength(); j++)
        {
          Element e = (Element)list.item(j);
          // Each source element maps its path attribute to a location file; a repeated path keeps
          // the last one.
          sources.put(e.getAttribute("path"), new File(e.getAttribute("location")));
        }
        Map<String, URL> javadocs = new HashMap<String, URL>();
        list = lib.getElementsByTagName("javadoc");
        for (int j = 0; j < list.getLength(); j++)
        {
          Element e = (Element)list.item(j);
          // A malformed url throws MalformedURLException, which fails the whole load.
          javadocs.put(e.getAttribute("path"), new URL(e.getAttribute("url")));
        }
        // A missing location or name attribute reads as an empty string, because DOM getAttribute
        // returns "" for absent attributes.
        this.modules.add(new LibraryModule(new File(lib.getAttribute("location")), lib.getAttribute("name"),
          version(lib, "spec-version"), version(lib, "impl-version"), sources, javadocs, tempDir));
      }
    }
    catch (Exception e)
    {
      LoggingService.logException("com.bea.workshop.wls.core", e); //$NON-NLS-1$
      // Any failure drops the modules read so far, leaving an empty registry rather than a partial
      // one.
      this.modules.clear();
    }
  }

  private static Version version(Element e, String attr)
  {
    // The attribute is written only for non-null versions, so its absence reads back as null.
    return e.hasAttribute(attr) ? new Version(e.getAttribute(attr)) : null;
  }

  private void save()
  {
    try
    {
      // Creates the parent folder for a first save into a new location.
      this.file.getParentFile().mkdirs();
      // Overwrites the file in place; an IOException from any write is logged and the in-memory
      // list stays changed.
      Writer out = new OutputStreamWriter(new FileOutputStream(this.file), "UTF-8");
      try
      {
        // load reads only library, source and javadoc elements, so the registry element and its
        // version attribute are just a wrapper.
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<registry version=\"1\">\n");
        for (LibraryModule module : this.modules)
        {
          out.write("  <library location=\"" + xml(module.getLocation().getPath()) + "\" name=\""
            + xml(module.getName()) + "\"");
          // Optional attributes are left out for null versions so that version() rebuilds the
          // null.
          if (module.getSpecificationVersion() != null)
            out.write(" spec-version=\"" + xml(module.getSpecificationVersion().toString()) + "\"");
          if (module.getImplementationVersion() != null)
            out.write(" impl-version=\"" + xml(module.getImplementationVersion().toString()) + "\"");
          out.write(">\n");
          for (Map.Entry<String, File> e : module.getSourceLocations().entrySet())
            out.write("    <source path=\"" + xml(e.getKey()) + "\" location=\"" + xml(e.getValue().getPath()) + "\"/>\n");
          for (Map.Entry<String, URL> e : module.getJavadocLocations().entrySet())
            out.write("    <javadoc path=\"" + xml(e.getKey()) + "\" url=\"" + xml(e.getValue().toString()) + "\"/>\n");
          out.write("  </library>\n");
        }
        out.write("</registry>\n");
      }
      finally
      {
        // Closed in finally so the stream is released even if a write fails.
        out.close();
      }
    }
    catch (IOException e)
    {
      LoggingService.logException("com.bea.workshop.wls.core", e); //$NON-NLS-1$
    }
  }

  private static String xml(String s)
  {
    // Replaces & first, so the entities added afterwards are not escaped a second time; the result
    // is used only inside double-quoted attribute values.
    return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
  }
}
