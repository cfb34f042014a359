// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.util.wtp;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The runtimes as the server core saved them in its preferences, readable even when their runtime
 * type is no longer defined.
 */
public final class ServerCorePrefs {

  private ServerCorePrefs() {
  }

  public static ServerCorePrefs getInstance() {
    return new ServerCorePrefs();
  }

  public Set<Runtime> getRuntimes() {
    final Set<Runtime> runtimes = new LinkedHashSet<Runtime>();
    final String xml = new InstanceScope().getNode("org.eclipse.wst.server.core").get("runtimes", null);
    if (xml == null || xml.length() == 0) {
      return runtimes;
    }
    try {
      final NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
        new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement().getElementsByTagName("runtime");
      for (int i = 0; i < list.getLength(); i++) {
        final Element e = (Element) list.item(i);
        runtimes.add(new Runtime(e.getAttribute("name"), e.getAttribute("runtime-type-id")));
      }
    }
    catch (Exception e) {
      // unreadable preferences hold no runtimes
    }
    return runtimes;
  }

  public static final class Runtime {

    private final String name;
    private final String runtimeTypeId;

    Runtime(final String name, final String runtimeTypeId) {
      this.name = name;
      this.runtimeTypeId = runtimeTypeId;
    }

    public String getName() {
      return this.name;
    }

    public String getRuntimeTypeId() {
      return this.runtimeTypeId;
    }
  }
}
