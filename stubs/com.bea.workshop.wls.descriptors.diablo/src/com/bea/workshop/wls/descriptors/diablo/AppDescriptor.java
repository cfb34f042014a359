// Stand-in for the plug-in com.bea.workshop.wls.descriptors.diablo (not available):
// META-INF/weblogic-application.xml.
package com.bea.workshop.wls.descriptors.diablo;

import com.bea.workshop.wls.core.descriptors.ApplicationParamElement;
import com.bea.workshop.wls.core.descriptors.ClassloaderStructureElement;
import com.bea.workshop.wls.core.descriptors.EjbElement;
import com.bea.workshop.wls.core.descriptors.IWebLogicAppDescriptor;
import com.bea.workshop.wls.core.descriptors.LibCtxRootOverrideElement;
import com.bea.workshop.wls.core.descriptors.ListenerElement;
import com.bea.workshop.wls.core.descriptors.SecRoleAssignmentElement;
import com.bea.workshop.wls.core.descriptors.SecurityElement;
import com.bea.workshop.wls.core.descriptors.ShutdownElement;
import com.bea.workshop.wls.core.descriptors.StartupElement;
import com.bea.workshop.wls.core.descriptors.XmlElement;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.w3c.dom.Element;

/** The weblogic-application descriptor. */
final class AppDescriptor extends Descriptor implements IWebLogicAppDescriptor {

  private static final String[] ORDER = { "description", "weblogic-version", "ejb", "xml", "jdbc-connection-pool",
    "security", "application-param", "classloader-structure", "listener", "singleton-service", "startup", "shutdown",
    "work-manager", "logging", "library-ref", "fair-share-request", "response-time-request", "context-request",
    "max-threads-constraint", "min-threads-constraint", "capacity", "library-context-root-override",
    "component-factory-class-name", "application-admin-mode-trigger", "session-descriptor" };

  AppDescriptor(final IFile file, final boolean readOnly, final String namespace) throws Exception {
    super(file, null, readOnly, "weblogic-application", namespace, ORDER);
  }

  // library context-root overrides

  public List<LibCtxRootOverrideElement> getLibraryContextRootOverride() {
    final List<LibCtxRootOverrideElement> list = new ArrayList<LibCtxRootOverrideElement>();
    for (Element e : children(root(), "library-context-root-override")) {
      list.add(new LibCtxRootOverrideElement(text(e, "context-root"), text(e, "override-value")));
    }
    return list;
  }

  public void replaceLibraryContextOverride(final List<LibCtxRootOverrideElement> overrides) {
    removeAll("library-context-root-override");
    for (LibCtxRootOverrideElement o : overrides) {
      addLibraryContextRootOverride(o);
    }
  }

  public void addLibraryContextRootOverride(final LibCtxRootOverrideElement o) {
    final Element e = create("library-context-root-override");
    append(e, "context-root", o.getContextRoot());
    append(e, "override-value", o.getOverrideValue());
    insert(e);
  }

  public void removeLibraryContextRootOverride(final LibCtxRootOverrideElement o) {
    for (Element e : children(root(), "library-context-root-override")) {
      if (o.getContextRoot().equals(text(e, "context-root"))) {
        root().removeChild(e);
        changed();
      }
    }
  }

  // classloader structure

  /** The classloader-structure elements as the children of a root that stands for the application. */
  public ClassloaderStructureElement getClassloaderStructure() {
    return structure(root());
  }

  private static ClassloaderStructureElement structure(final Element e) {
    final ClassloaderStructureElement s = new ClassloaderStructureElement();
    for (Element ref : children(e, "module-ref")) {
      s.addModuleRef(text(ref, "module-uri"));
    }
    for (Element child : children(e, "classloader-structure")) {
      s.addClassloaderStructure(structure(child));
    }
    return s;
  }

  // ejb, xml and security

  public EjbElement getEjb() {
    final Element e = child(root(), "ejb");
    if (e == null) {
      return null;
    }
    final EjbElement ejb = new EjbElement();
    final List<EjbElement.EntityCache> caches = new ArrayList<EjbElement.EntityCache>();
    for (Element c : children(e, "entity-cache")) {
      final EjbElement.EntityCache cache = new EjbElement.EntityCache(text(c, "entity-cache-name"));
      cache.setMaxBeansInCache(integer(c, "max-beans-in-cache", EjbElement.EntityCache.DEFAULT_MAX_BEANS));
      final Element size = child(c, "max-cache-size");
      cache.setMaxCacheSizeBytes(integer(size, "bytes", EjbElement.EntityCache.VALUE_NOT_SET));
      cache.setMaxCacheSizeMegaBytes(integer(size, "megabytes", EjbElement.EntityCache.VALUE_NOT_SET));
      cache.setMaxQueries(integer(c, "max-queries-in-cache", 0));
      final String strategy = text(c, "caching-strategy");
      if (strategy != null) {
        cache.setStrategy(EjbElement.EntityCache.CachingStrategy.valueOf(strategy.replace('-', '_').toUpperCase()));
      }
      caches.add(cache);
    }
    ejb.setEntityCache(caches);
    ejb.setStartMdbs(bool(e, "start-mdbs-with-application", true));
    return ejb;
  }

  public void setEjb(final EjbElement ejb) {
    removeAll("ejb");
    final Element e = create("ejb");
    for (EjbElement.EntityCache cache : ejb.getEntityCache()) {
      final Element c = create("entity-cache");
      append(c, "entity-cache-name", cache.getName());
      if (cache.getMaxCacheSizeBytes() != EjbElement.EntityCache.VALUE_NOT_SET
          || cache.getMaxCacheSizeMegaBytes() != EjbElement.EntityCache.VALUE_NOT_SET) {
        final Element size = create("max-cache-size");
        if (cache.getMaxCacheSizeBytes() != EjbElement.EntityCache.VALUE_NOT_SET) {
          append(size, "bytes", Integer.valueOf(cache.getMaxCacheSizeBytes()));
        } else {
          append(size, "megabytes", Integer.valueOf(cache.getMaxCacheSizeMegaBytes()));
        }
        c.appendChild(size);
      } else {
        append(c, "max-beans-in-cache", Integer.valueOf(cache.getMaxBeansInCache()));
      }
      append(c, "max-queries-in-cache", Integer.valueOf(cache.getMaxQueries()));
      append(c, "caching-strategy", cache.getStrategy().name().replace('_', '-'));
      e.appendChild(c);
    }
    append(e, "start-mdbs-with-application", Boolean.valueOf(ejb.isStartMdbs()));
    insert(e);
  }

  public XmlElement getXml() {
    final Element e = child(root(), "xml");
    if (e == null) {
      return null;
    }
    final XmlElement xml = new XmlElement();
    final Element pf = child(e, "parser-factory");
    if (pf != null) {
      final XmlElement.ParserFactory factory = new XmlElement.ParserFactory();
      factory.setSaxParserFactory(text(pf, "saxparser-factory"));
      factory.setDocBuilderFactory(text(pf, "document-builder-factory"));
      factory.setTransformerFactory(text(pf, "transformer-factory"));
      xml.setParserFactory(factory);
    }
    final List<XmlElement.EntityMapping> mappings = new ArrayList<XmlElement.EntityMapping>();
    for (Element m : children(e, "entity-mapping")) {
      final XmlElement.EntityMapping mapping = new XmlElement.EntityMapping();
      mapping.setName(text(m, "entity-mapping-name"));
      mapping.setPublicId(text(m, "public-id"));
      mapping.setSystemId(text(m, "system-id"));
      mapping.setEntityUri(text(m, "entity-uri"));
      final String when = text(m, "when-to-cache");
      if (when != null) {
        mapping.setWhenToCache(XmlElement.EntityMapping.WhenToCache.valueOf(when.replace('-', '_').toUpperCase()));
      }
      mapping.setCacheTimeoutInterval(integer(m, "cache-timeout-interval", XmlElement.EntityMapping.VALUE_NOT_SET));
      mappings.add(mapping);
    }
    xml.setEntityMapping(mappings);
    return xml;
  }

  public void setXml(final XmlElement xml) {
    removeAll("xml");
    final Element e = create("xml");
    final XmlElement.ParserFactory factory = xml.getParserFactory();
    if (factory != null) {
      final Element pf = create("parser-factory");
      append(pf, "saxparser-factory", factory.getSaxParserFactory());
      append(pf, "document-builder-factory", factory.getDocBuilderFactory());
      append(pf, "transformer-factory", factory.getTransformerFactory());
      e.appendChild(pf);
    }
    for (XmlElement.EntityMapping mapping : xml.getEntityMappings()) {
      final Element m = create("entity-mapping");
      append(m, "entity-mapping-name", mapping.getName());
      append(m, "public-id", mapping.getPublicId());
      append(m, "system-id", mapping.getSystemId());
      append(m, "entity-uri", mapping.getEntityUri());
      append(m, "when-to-cache", mapping.getWhenToCache().name().toLowerCase().replace('_', '-'));
      if (mapping.getCacheTimeoutInterval() != XmlElement.EntityMapping.VALUE_NOT_SET) {
        append(m, "cache-timeout-interval", Integer.valueOf(mapping.getCacheTimeoutInterval()));
      }
      e.appendChild(m);
    }
    insert(e);
  }

  public SecurityElement getSecurity() {
    final Element e = child(root(), "security");
    if (e == null) {
      return null;
    }
    final SecurityElement security = new SecurityElement();
    security.setRealmName(text(e, "realm-name"));
    security.setSecurityRoles(WebDescriptor.roleAssignments(e));
    return security;
  }

  public void setSecurity(final SecurityElement security) {
    removeAll("security");
    final Element e = create("security");
    append(e, "realm-name", security.getRealmName());
    for (SecRoleAssignmentElement role : security.getSecurityRoles()) {
      e.appendChild(WebDescriptor.roleAssignment(this, role));
    }
    insert(e);
  }

  // application params, listeners, startup and shutdown classes

  public List<ApplicationParamElement> getApplicationParams() {
    final List<ApplicationParamElement> list = new ArrayList<ApplicationParamElement>();
    for (Element e : children(root(), "application-param")) {
      final ApplicationParamElement p = new ApplicationParamElement();
      p.setDescription(text(e, "description"));
      p.setParamName(text(e, "param-name"));
      p.setParamValue(text(e, "param-value"));
      list.add(p);
    }
    return list;
  }

  public void setApplicationParams(final List<ApplicationParamElement> params) {
    removeAll("application-param");
    for (ApplicationParamElement p : params) {
      addOrUpdateApplicationParam(p);
    }
  }

  public void addOrUpdateApplicationParam(final ApplicationParamElement p) {
    final Element e = create("application-param");
    append(e, "description", p.getDescription());
    append(e, "param-name", p.getParamName());
    append(e, "param-value", p.getParamValue());
    addOrReplace(e, "application-param", "param-name", p.getParamName());
  }

  public List<ListenerElement> getListeners() {
    final List<ListenerElement> list = new ArrayList<ListenerElement>();
    for (Element e : children(root(), "listener")) {
      final ListenerElement l = new ListenerElement();
      l.setListenerClass(text(e, "listener-class"));
      l.setListenerUri(text(e, "listener-uri"));
      list.add(l);
    }
    return list;
  }

  public void setListeners(final List<ListenerElement> listeners) {
    removeAll("listener");
    for (ListenerElement l : listeners) {
      addOrUpdateListener(l);
    }
  }

  public void addOrUpdateListener(final ListenerElement l) {
    addOrReplace(classElement("listener", l.getListenerClass(), l.getListenerUri()), "listener", "listener-class",
      l.getListenerClass());
  }

  public List<StartupElement> getStartups() {
    final List<StartupElement> list = new ArrayList<StartupElement>();
    for (Element e : children(root(), "startup")) {
      final StartupElement s = new StartupElement();
      s.setStartupClass(text(e, "startup-class"));
      s.setStartupUri(text(e, "startup-uri"));
      list.add(s);
    }
    return list;
  }

  public void setStartups(final List<StartupElement> startups) {
    removeAll("startup");
    for (StartupElement s : startups) {
      addOrUpdateStartup(s);
    }
  }

  public void addOrUpdateStartup(final StartupElement s) {
    addOrReplace(classElement("startup", s.getStartupClass(), s.getStartupUri()), "startup", "startup-class",
      s.getStartupClass());
  }

  public List<ShutdownElement> getShutdowns() {
    final List<ShutdownElement> list = new ArrayList<ShutdownElement>();
    for (Element e : children(root(), "shutdown")) {
      final ShutdownElement s = new ShutdownElement();
      s.setShutdownClass(text(e, "shutdown-class"));
      s.setShutdownUri(text(e, "shutdown-uri"));
      list.add(s);
    }
    return list;
  }

  public void setShutdowns(final List<ShutdownElement> shutdowns) {
    removeAll("shutdown");
    for (ShutdownElement s : shutdowns) {
      addOrUpdateShutdown(s);
    }
  }

  public void addOrUpdateShutdown(final ShutdownElement s) {
    addOrReplace(classElement("shutdown", s.getShutdownClass(), s.getShutdownUri()), "shutdown", "shutdown-class",
      s.getShutdownClass());
  }

  /** An element with a <name>-class and a <name>-uri. */
  private Element classElement(final String name, final String className, final String uri) {
    final Element e = create(name);
    append(e, name + "-class", className);
    append(e, name + "-uri", uri);
    return e;
  }

  /** Puts the element in place of the one with the same key, or adds it. */
  private void addOrReplace(final Element e, final String name, final String keyName, final String key) {
    for (Element old : children(root(), name)) {
      if (key != null && key.equals(text(old, keyName))) {
        root().replaceChild(e, old);
        changed();
        return;
      }
    }
    insert(e);
  }
}
