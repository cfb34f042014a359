// Stand-in for the plug-in com.bea.workshop.wls.descriptors.diablo (not available): the WebLogic
// deployment descriptors, read and written with the DOM.
package com.bea.workshop.wls.descriptors.diablo;

import com.bea.workshop.wls.core.descriptors.IWebLogicDescriptor;
import com.bea.workshop.wls.core.j2eelib.LibraryModuleRef;
import com.bea.workshop.wls.core.j2eelib.Version;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A descriptor file held as a DOM document. New elements take the namespace of the root and go
 * where the schema orders them among the root's children. Writing marks the document dirty;
 * saveIfNecessary writes it back.
 */
abstract class Descriptor implements IWebLogicDescriptor {

  private final IFile file;
  private final File external;
  private final boolean readOnly;
  private final List<String> order;
  final Document doc;
  private boolean dirty;

  Descriptor(final IFile file, final File external, final boolean readOnly, final String rootName,
             final String namespace, final String[] order) throws Exception {
    this.file = file;
    this.external = external;
    this.readOnly = readOnly;
    this.order = Arrays.asList(order);
    final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    if (file != null && file.exists()) {
      final InputStream in = file.getContents(true);
      try {
        doc = factory.newDocumentBuilder().parse(in);
      } finally {
        in.close();
      }
    } else if (external != null) {
      doc = factory.newDocumentBuilder().parse(external);
    } else {
      doc = factory.newDocumentBuilder().newDocument();
      doc.appendChild(doc.createElementNS(namespace, rootName));
      dirty = true;
    }
  }

  Element root() {
    return doc.getDocumentElement();
  }

  static List<Element> children(final Element parent, final String name) {
    final List<Element> list = new ArrayList<Element>();
    if (parent != null) {
      for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (n instanceof Element && name.equals(local(n))) {
          list.add((Element) n);
        }
      }
    }
    return list;
  }

  static Element child(final Element parent, final String name) {
    final List<Element> list = children(parent, name);
    return list.isEmpty() ? null : list.get(0);
  }

  static String text(final Element parent, final String name) {
    final Element e = child(parent, name);
    return e == null ? null : e.getTextContent().trim();
  }

  static List<String> texts(final Element parent, final String name) {
    final List<String> list = new ArrayList<String>();
    for (Element e : children(parent, name)) {
      list.add(e.getTextContent().trim());
    }
    return list;
  }

  static boolean bool(final Element parent, final String name, final boolean dflt) {
    final String s = text(parent, name);
    return s == null ? dflt : Boolean.valueOf(s).booleanValue();
  }

  static int integer(final Element parent, final String name, final int dflt) {
    final String s = text(parent, name);
    return s == null ? dflt : Integer.parseInt(s);
  }

  private static String local(final Node n) {
    return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
  }

  /** A new element for the parent, not yet in the document. */
  Element create(final String name) {
    return doc.createElementNS(root().getNamespaceURI(), name);
  }

  /** Appends a child with the text when the value is not null. */
  Element append(final Element parent, final String name, final Object value) {
    if (value == null) {
      return null;
    }
    final Element e = create(name);
    e.setTextContent(String.valueOf(value));
    parent.appendChild(e);
    return e;
  }

  /** Puts the element among the root's children, after those that come before it in the schema. */
  void insert(final Element e) {
    final int rank = order.indexOf(local(e));
    for (Node n = root().getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && order.indexOf(local(n)) > rank) {
        root().insertBefore(e, n);
        changed();
        return;
      }
    }
    root().appendChild(e);
    changed();
  }

  /** Removes the root's children of that name. */
  void removeAll(final String name) {
    for (Element e : children(root(), name)) {
      root().removeChild(e);
      changed();
    }
  }

  void changed() {
    dirty = true;
  }

  // library references

  public List<LibraryModuleRef> getLibraryRefs() {
    final List<LibraryModuleRef> refs = new ArrayList<LibraryModuleRef>();
    for (Element e : children(root(), "library-ref")) {
      refs.add(toRef(e));
    }
    return refs;
  }

  private static LibraryModuleRef toRef(final Element e) {
    return new LibraryModuleRef(text(e, "library-name"), Version.create(text(e, "specification-version")),
      Version.create(text(e, "implementation-version")), !bool(e, "exact-match", false));
  }

  private Element toElement(final LibraryModuleRef ref) {
    final Element e = create("library-ref");
    append(e, "library-name", ref.getName());
    append(e, "specification-version", ref.getSpecificationVersion());
    append(e, "implementation-version", ref.getImplementationVersion());
    append(e, "exact-match", Boolean.valueOf(!ref.getAllowNewerVersions()));
    return e;
  }

  public void addLibraryRef(final LibraryModuleRef ref) {
    addLibraryRef(ref, Collections.<String>emptySet());
  }

  /**
   * Replaces the reference of the same name; otherwise adds it before the first reference whose
   * name is among the names, or after the others.
   */
  public void addLibraryRef(final LibraryModuleRef ref, final Set<String> names) {
    final Element e = toElement(ref);
    for (Element old : children(root(), "library-ref")) {
      if (ref.getName().equals(text(old, "library-name"))) {
        root().replaceChild(e, old);
        changed();
        return;
      }
    }
    for (Element old : children(root(), "library-ref")) {
      if (names.contains(text(old, "library-name"))) {
        root().insertBefore(e, old);
        changed();
        return;
      }
    }
    insert(e);
  }

  public void removeLibraryRef(final String name) {
    for (Element e : children(root(), "library-ref")) {
      if (name.equals(text(e, "library-name"))) {
        root().removeChild(e);
        changed();
      }
    }
  }

  public boolean updateLibraryRef(final String name, final LibraryModuleRef ref) {
    for (Element e : children(root(), "library-ref")) {
      if (name.equals(text(e, "library-name")) && !toRef(e).equals(ref)) {
        root().replaceChild(toElement(ref), e);
        changed();
        return true;
      }
    }
    return false;
  }

  // the file

  public IFile getWorkspaceFile() {
    return file;
  }

  public String getAbsolutePath() {
    if (external != null) {
      return external.getAbsolutePath();
    }
    return file.getLocation() == null ? null : file.getLocation().toOSString();
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public void saveIfNecessary(final IProgressMonitor monitor) {
    if (!dirty || readOnly) {
      return;
    }
    try {
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      final Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.INDENT, "yes");
      t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      t.transform(new DOMSource(doc), new StreamResult(out));
      if (external != null) {
        final FileOutputStream f = new FileOutputStream(external);
        f.write(out.toByteArray());
        f.close();
      } else if (file.exists()) {
        file.setContents(new ByteArrayInputStream(out.toByteArray()), true, true, monitor);
      } else {
        createFolders(file.getParent());
        file.create(new ByteArrayInputStream(out.toByteArray()), true, monitor);
      }
      dirty = false;
    } catch (Exception e) {
      DescriptorFactory.log(e);
    }
  }

  private static void createFolders(final IContainer c) throws CoreException {
    if (c instanceof IFolder && !c.exists()) {
      createFolders(c.getParent());
      ((IFolder) c).create(true, true, null);
    }
  }

  public void dispose() {
  }

  static CoreException error(final Exception e) {
    return new CoreException(new Status(IStatus.ERROR, DescriptorFactory.ID, 0, String.valueOf(e.getMessage()), e));
  }
}
