/*
 * Keeps the ordered list of SystemLibrary entries of a container and converts it between the
 * system-libraries XML and memory. load replaces the list from a stream or from the version's
 * bundled default, getLibraries exposes it read-only, and save(OutputStream) writes it back in the
 * same format. Subclasses decide where a definition is stored, through save() and delete().
 */
package com.bea.workshop.wls.core;

import com.bea.workshop.common.util.logging.LoggingService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The libraries of a System Libraries container, read from and written as XML:
 * <pre>
 * &lt;system-libraries&gt;
 *   &lt;library path="server/lib/weblogic.jar" source="/src/weblogic-src.zip" javadoc="file:/doc/api/"/&gt;
 * &lt;/system-libraries&gt;
 * </pre>
 * Without a definition of its own, a container has the default libraries of its WebLogic version
 * (systemlibs-&lt;version&gt;.xml beside this class).
 */
public abstract class AbstractSystemLibrariesContainerDef
{
  private final List<SystemLibrary> libraries = new ArrayList<SystemLibrary>();

  /**
   * Reads the definition; a null stream gives the default libraries of the version, and none
   * without a version.
   */
  protected void load(InputStream in, String version)
  {
    // The list is cleared first, so a missing default or a failed parse leaves no stale libraries
    // behind.
    this.libraries.clear();
    InputStream stream = in;
    if (stream == null)
    {
      if (version == null)
        return;
      // The resource is resolved beside this class, e.g. version "10.0" looks for
      // systemlibs-10.0.xml in its package; an unknown version quietly gives an empty list.
      stream = AbstractSystemLibrariesContainerDef.class.getResourceAsStream("systemlibs-" + version + ".xml");
      if (stream == null)
        return;
    }
    try
    {
      // Every library element anywhere in the document is read, in document order.
      NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream)
        .getElementsByTagName("library");
      for (int i = 0; i < list.getLength(); i++)
      {
        Element e = (Element)list.item(i);
        // A missing path attribute reads as an empty string, whereas a missing source or javadoc
        // becomes null.
        this.libraries.add(new SystemLibrary(e.getAttribute("path"), attr(e, "source"), attr(e, "javadoc")));
      }
    }
    catch (Exception e)
    {
      // A parse error is only logged; libraries added before the error stay in the list.
      LoggingService.logException("com.bea.workshop.wls.core", e); //$NON-NLS-1$
    }
    finally
    {
      // Only a stream opened here is closed; a caller's stream is left open for the caller.
      if (stream != in)
      {
        try
        {
          stream.close();
        }
        catch (IOException e)
        {
          // ignore
        }
      }
    }
  }

  public List<SystemLibrary> getLibraries()
  {
    return Collections.unmodifiableList(this.libraries);
  }

  protected void save(OutputStream out)
    throws IOException
  {
    // The writer is flushed but not closed, so the caller's stream stays open.
    Writer w = new OutputStreamWriter(out, "UTF-8");
    w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<system-libraries>\n");
    for (SystemLibrary lib : this.libraries)
    {
      w.write("  <library path=\"" + xml(lib.getPath()) + "\"");
      // Null attachments are left out, and load reads a missing attribute back as null, so a save
      // then load round trip keeps them null.
      if (lib.getSourceLocation() != null)
        w.write(" source=\"" + xml(lib.getSourceLocation()) + "\"");
      if (lib.getJavadocLocation() != null)
        w.write(" javadoc=\"" + xml(lib.getJavadocLocation()) + "\"");
      w.write("/>\n");
    }
    w.write("</system-libraries>\n");
    w.flush();
  }

  public abstract void save()
    throws CoreException;

  public abstract void delete()
    throws CoreException;

  private static String attr(Element e, String name)
  {
    return e.hasAttribute(name) ? e.getAttribute(name) : null;
  }

  private static String xml(String s)
  {
    // "&" is replaced first so the entities added after it are not escaped again, e.g. a&b"
    // becomes a&amp;b&quot;.
    return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
  }
}
