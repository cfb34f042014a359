// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.util.wtp;

import com.bea.workshop.common.util.internal.CommonUtilPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The project's facet metadata file read as plain XML, so that facet versions and runtime names
 * that the platform does not know survive a rewrite.
 */
public final class FacetedProjectMetadata {

  private static final String FILE = ".settings/org.eclipse.wst.common.project.facet.core.xml";

  private final Document document;

  public static boolean isFacetedProject(final IProject project) {
    return project.getFile(FILE).exists();
  }

  public FacetedProjectMetadata(final IProject project) throws CoreException {
    try {
      final InputStream in = project.getFile(FILE).getContents(true);
      try {
        this.document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
      }
      finally {
        in.close();
      }
    }
    catch (CoreException e) {
      throw e;
    }
    catch (Exception e) {
      throw new CoreException(new Status(IStatus.ERROR, CommonUtilPlugin.PLUGIN_ID, 0, e.getMessage(), e));
    }
  }

  public Iterable<InstalledFacet> getInstalledFacets() {
    final List<InstalledFacet> facets = new ArrayList<InstalledFacet>();
    for (Element e : elements("installed")) {
      facets.add(new InstalledFacet(e));
    }
    return facets;
  }

  public Runtime getPrimaryRuntime() {
    final List<Element> runtimes = elements("runtime");
    return runtimes.isEmpty() ? null : new Runtime(runtimes.get(0));
  }

  public Iterable<Runtime> getSecondaryRuntimes() {
    final List<Runtime> runtimes = new ArrayList<Runtime>();
    for (Element e : elements("secondary-runtime")) {
      runtimes.add(new Runtime(e));
    }
    return runtimes;
  }

  public void save(final IProject project) throws CoreException {
    try {
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(this.document), new StreamResult(out));
      final IFile file = project.getFile(FILE);
      file.setContents(new ByteArrayInputStream(out.toByteArray()), true, false, null);
    }
    catch (CoreException e) {
      throw e;
    }
    catch (Exception e) {
      throw new CoreException(new Status(IStatus.ERROR, CommonUtilPlugin.PLUGIN_ID, 0, e.getMessage(), e));
    }
  }

  private List<Element> elements(final String name) {
    final List<Element> result = new ArrayList<Element>();
    for (Node n = this.document.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && n.getNodeName().equals(name)) {
        result.add((Element) n);
      }
    }
    return result;
  }

  public static final class InstalledFacet {

    private final Element element;

    InstalledFacet(final Element element) {
      this.element = element;
    }

    public String getFacetId() {
      return this.element.getAttribute("facet");
    }

    public String getVersion() {
      return this.element.getAttribute("version");
    }

    public void setVersion(final String version) {
      this.element.setAttribute("version", version);
    }
  }

  public static final class Runtime {

    private final Element element;

    Runtime(final Element element) {
      this.element = element;
    }

    public String getName() {
      return this.element.getAttribute("name");
    }

    public void setName(final String name) {
      this.element.setAttribute("name", name);
    }
  }
}
