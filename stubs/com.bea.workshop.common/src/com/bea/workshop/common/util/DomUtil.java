// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class DomUtil {

  private DomUtil() {
  }

  /** The document element of the XML file, or null when it can't be read. */
  public static Element root(final File file) {
    try {
      final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      return factory.newDocumentBuilder().parse(file).getDocumentElement();
    }
    catch (Exception e) {
      return null;
    }
  }

  /** The first child element with that local name, or null. */
  public static Element element(final Element parent, final String name) {
    if (parent == null) {
      return null;
    }
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        final String local = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
        if (local.equals(name)) {
          return (Element) n;
        }
      }
    }
    return null;
  }

  /** The trimmed text of the element, or null for a null element. */
  public static String text(final Element element) {
    return element == null ? null : element.getTextContent().trim();
  }
}
