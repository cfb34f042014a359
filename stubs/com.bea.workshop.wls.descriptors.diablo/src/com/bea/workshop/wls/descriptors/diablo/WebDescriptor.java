// Stand-in for the plug-in com.bea.workshop.wls.descriptors.diablo (not available): WEB-INF/weblogic.xml.
package com.bea.workshop.wls.descriptors.diablo;

import com.bea.workshop.wls.core.descriptors.IWebLogicWebDescriptor;
import com.bea.workshop.wls.core.descriptors.JspDescriptorElement;
import com.bea.workshop.wls.core.descriptors.SecRoleAssignmentElement;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.w3c.dom.Element;

/** The weblogic-web-app descriptor. */
final class WebDescriptor extends Descriptor implements IWebLogicWebDescriptor {

  private static final String[] ORDER = { "description", "weblogic-version", "security-role-assignment",
    "run-as-role-assignment", "resource-description", "resource-env-description", "ejb-reference-description",
    "service-reference-description", "message-destination-descriptor", "session-descriptor", "jsp-descriptor",
    "auth-filter", "container-descriptor", "charset-params", "virtual-directory-mapping", "url-match-map",
    "security-permission", "context-root", "wl-dispatch-policy", "servlet-descriptor", "work-manager", "logging",
    "library-ref" };

  WebDescriptor(final IFile file, final File external, final boolean readOnly, final String namespace) throws Exception {
    super(file, external, readOnly, "weblogic-web-app", namespace, ORDER);
  }

  public String getContextRoot() {
    return text(root(), "context-root");
  }

  public void setContextRoot(final String contextRoot) {
    removeAll("context-root");
    if (contextRoot != null) {
      final Element e = create("context-root");
      e.setTextContent(contextRoot);
      insert(e);
    }
  }

  public List<SecRoleAssignmentElement> getSecurityRoleAssignments() {
    return roleAssignments(root());
  }

  static List<SecRoleAssignmentElement> roleAssignments(final Element parent) {
    final List<SecRoleAssignmentElement> list = new ArrayList<SecRoleAssignmentElement>();
    for (Element e : children(parent, "security-role-assignment")) {
      final SecRoleAssignmentElement role = new SecRoleAssignmentElement(text(e, "role-name"),
        texts(e, "principal-name"));
      role.setExternallyDefined(child(e, "externally-defined") != null);
      list.add(role);
    }
    return list;
  }

  static Element roleAssignment(final Descriptor d, final SecRoleAssignmentElement role) {
    final Element e = d.create("security-role-assignment");
    d.append(e, "role-name", role.getRoleName());
    if (role.isExternallyDefined()) {
      e.appendChild(d.create("externally-defined"));
    } else {
      for (String principal : role.getPrincipalNames()) {
        d.append(e, "principal-name", principal);
      }
    }
    return e;
  }

  public void addOrUpdateSecurityRoleAssignment(final SecRoleAssignmentElement role) {
    final Element e = roleAssignment(this, role);
    for (Element old : children(root(), "security-role-assignment")) {
      if (role.getRoleName().equals(text(old, "role-name"))) {
        root().replaceChild(e, old);
        changed();
        return;
      }
    }
    insert(e);
  }

  public void removeSecurityRoleAssignment(final String roleName) {
    for (Element e : children(root(), "security-role-assignment")) {
      if (roleName.equals(text(e, "role-name"))) {
        root().removeChild(e);
        changed();
      }
    }
  }

  /** The jsp-descriptor, with the defaults for what it leaves out; null without one. */
  public JspDescriptorElement getJspDescriptor() {
    final Element e = child(root(), "jsp-descriptor");
    if (e == null) {
      return null;
    }
    final JspDescriptorElement jsp = new JspDescriptorElement();
    jsp.setKeepGenerated(bool(e, "keepgenerated", JspDescriptorElement.DEFAULT_KEEP_GENERATED));
    jsp.setPackagePrefix(text(e, "package-prefix"));
    jsp.setSuperClass(text(e, "super-class"));
    jsp.setPageCheckSeconds(integer(e, "page-check-seconds", JspDescriptorElement.DEFAULT_PAGE_CHECK_SECONDS));
    jsp.setPrecompile(bool(e, "precompile", JspDescriptorElement.DEFAULT_PRECOMPILE));
    jsp.setPrecompileContinue(bool(e, "precompile-continue", JspDescriptorElement.DEFAULT_PRECOMPILE_CONTINUE));
    jsp.setVerbose(bool(e, "verbose", JspDescriptorElement.DEFAULT_VERBOSE));
    jsp.setWorkingDir(text(e, "working-dir"));
    jsp.setBackwardCompatible(bool(e, "backward-compatible", JspDescriptorElement.DEFAULT_BACKWARD_COMPATIBLE));
    jsp.setPrintNulls(bool(e, "print-nulls", JspDescriptorElement.DEFAULT_PRINT_NULLS));
    jsp.setEncoding(text(e, "encoding"));
    jsp.setExactMapping(bool(e, "exact-mapping", JspDescriptorElement.DEFAULT_EXACT_MAPPING));
    jsp.setDefaultFileName(text(e, "default-file-name"));
    jsp.setRtexprvalueJspParamName(bool(e, "rtexprvalue-jsp-param-name", JspDescriptorElement.DEFAULT_RT_EXP_VALUE));
    jsp.setDebug(bool(e, "debug", JspDescriptorElement.DEFAULT_DEBUG));
    return jsp;
  }

  public void setJspDescriptor(final JspDescriptorElement jsp) {
    removeAll("jsp-descriptor");
    final Element e = create("jsp-descriptor");
    append(e, "keepgenerated", Boolean.valueOf(jsp.isKeepGenerated()));
    append(e, "package-prefix", jsp.getPackagePrefix());
    append(e, "super-class", jsp.getSuperClass());
    append(e, "page-check-seconds", Integer.valueOf(jsp.getPageCheckSeconds()));
    append(e, "precompile", Boolean.valueOf(jsp.isPrecompile()));
    append(e, "precompile-continue", Boolean.valueOf(jsp.isPrecompileContinue()));
    append(e, "verbose", Boolean.valueOf(jsp.isVerbose()));
    append(e, "working-dir", jsp.getWorkingDir());
    append(e, "backward-compatible", Boolean.valueOf(jsp.isBackwardCompatible()));
    append(e, "print-nulls", Boolean.valueOf(jsp.isPrintNulls()));
    append(e, "encoding", jsp.getEncoding());
    append(e, "exact-mapping", Boolean.valueOf(jsp.isExactMapping()));
    append(e, "default-file-name", jsp.getDefaultFileName());
    append(e, "rtexprvalue-jsp-param-name", Boolean.valueOf(jsp.isRtexprvalueJspParamName()));
    append(e, "debug", Boolean.valueOf(jsp.isDebug()));
    insert(e);
  }

  public void removeJspDescriptor() {
    removeAll("jsp-descriptor");
  }
}
