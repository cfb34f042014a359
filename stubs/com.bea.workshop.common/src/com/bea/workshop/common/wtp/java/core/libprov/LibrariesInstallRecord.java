// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.wtp.java.core.libprov;

import com.bea.workshop.common.util.fileio.EclipseFileUtil;
import com.bea.workshop.common.util.internal.CommonUtilPlugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.common.project.facet.core.IProjectFacet;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Which libraries provider installed the libraries of each facet of a project. */
public final class LibrariesInstallRecord {

  private static final String FILE = ".settings/com.bea.workshop.common.wtp.java.core.libprov.xml";

  private final IProject project;
  private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();

  public LibrariesInstallRecord(final IProject project) throws CoreException {
    this.project = project;
    final IFile file = project.getFile(FILE);
    if (!file.exists()) {
      return;
    }
    try {
      final InputStream in = file.getContents(true);
      try {
        final NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
          .getElementsByTagName("entry");
        for (int i = 0; i < list.getLength(); i++) {
          final Element e = (Element) list.item(i);
          addEntry(new Entry(e.getAttribute("facet"), e.getAttribute("provider")));
        }
      }
      finally {
        in.close();
      }
    }
    catch (CoreException e) {
      throw e;
    }
    catch (Exception e) {
      throw new CoreException(new Status(IStatus.ERROR, CommonUtilPlugin.PLUGIN_ID, 0, 
        "Unable to read " + file.getFullPath(), e));
    }
  }

  public Entry getEntry(final IProjectFacet facet) {
    return this.entries.get(facet.getId());
  }

  public Collection<Entry> getEntries() {
    return new ArrayList<Entry>(this.entries.values());
  }

  /** Adds the entry, in place of the one for the same facet. */
  public void addEntry(final Entry entry) {
    this.entries.put(entry.facetId, entry);
  }

  void removeEntry(final IProjectFacet facet) {
    this.entries.remove(facet.getId());
  }

  public void save() throws CoreException {
    final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<libraries-install-record>\n");
    for (Entry entry : this.entries.values()) {
      xml.append("  <entry facet=\"").append(entry.facetId).append("\" provider=\"").append(entry.providerId)
        .append("\"/>\n");
    }
    xml.append("</libraries-install-record>\n");
    try {
      EclipseFileUtil.writeFile(this.project.getFile(FILE), xml.toString().getBytes("UTF-8"));
    }
    catch (java.io.UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  public static final class Entry {

    private final String facetId;
    private final String providerId;

    public Entry(final String facetId, final String providerId) {
      this.facetId = facetId;
      this.providerId = providerId;
    }

    /** The facet, or null when it is not defined. */
    public IProjectFacet getProjectFacet() {
      return ProjectFacetsManager.isProjectFacetDefined(this.facetId) 
        ? ProjectFacetsManager.getProjectFacet(this.facetId) : null;
    }

    public String getLibrariesProviderId() {
      return this.providerId;
    }
  }
}
