// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.wtp.java.core.libprov;

import com.bea.workshop.common.util.internal.CommonUtilPlugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.ExpressionConverter;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;

import com.bea.workshop.common.wtp.core.fproj.ModifyFacetedProjectOperationConfig;

/** A provider read from the librariesProviders extension point; what it leaves out it takes from its base. */
final class LibrariesProvider implements ILibrariesProvider {

  private final IConfigurationElement element;
  private LibrariesProvider base;

  LibrariesProvider(final IConfigurationElement element) {
    this.element = element;
  }

  void setBaseProvider(final LibrariesProvider base) {
    this.base = base;
  }

  public String getId() {
    return this.element.getAttribute("id");
  }

  public ILibrariesProvider getBaseProvider() {
    return this.base;
  }

  public ILibrariesProvider getRootProvider() {
    return this.base == null ? this : this.base.getRootProvider();
  }

  boolean isAbstract() {
    return Boolean.valueOf(this.element.getAttribute("abstract")).booleanValue();
  }

  /** The parameters of the base chain, this provider's own last. */
  Map<String, String> getParams() {
    final Map<String, String> params = this.base == null ? new HashMap<String, String>() : this.base.getParams();
    for (IConfigurationElement param : this.element.getChildren("param")) {
      params.put(param.getAttribute("name"), param.getAttribute("value"));
    }
    return params;
  }

  /** Whether the provider serves the facet version in that context. */
  boolean isEnabledFor(final IProjectFacetVersion fv, final ModifyFacetedProjectOperationConfig context) {
    final IConfigurationElement facet = child("facet");
    if (isAbstract() || facet == null || !facet.getAttribute("id").equals(fv.getProjectFacet().getId())
        || (facet.getAttribute("version") != null && !facet.getAttribute("version").equals(fv.getVersionString()))) {
      return false;
    }
    final IConfigurationElement enablement = child("enablement");
    if (enablement == null) {
      return true;
    }
    final Set<String> facetIds = new HashSet<String>();
    for (IProjectFacetVersion f : context.getProjectFacets()) {
      facetIds.add(f.getProjectFacet().getId());
    }
    final EvaluationContext ctx = new EvaluationContext(null, fv);
    ctx.addVariable("projectFacets", facetIds);
    ctx.addVariable("targetedRuntimes", context.getTargetedRuntimes());
    try {
      return ExpressionConverter.getDefault().perform(enablement).evaluate(ctx) == EvaluationResult.TRUE;
    }
    catch (CoreException e) {
      CommonUtilPlugin.getPlugin().getLog().log(e.getStatus());
      return false;
    }
  }

  IOperation createOperation(final String kind) throws CoreException {
    return (IOperation) operationElement(kind).createExecutableExtension("class");
  }

  /** A new config of the operation, holding this provider's parameters. */
  AbstractOperationConfig createOperationConfig(final String kind) throws CoreException {
    final AbstractOperationConfig config = (AbstractOperationConfig) operationElement(kind).createExecutableExtension(
      "config");
    config.setLibrariesProvider(this);
    config.setParams(getParams());
    return config;
  }

  private IConfigurationElement operationElement(final String kind) throws CoreException {
    final IConfigurationElement op = child(kind);
    if (op == null) {
      throw new CoreException(new Status(IStatus.ERROR, CommonUtilPlugin.PLUGIN_ID, 0, 
        "Libraries provider " + getId() + " has no " + kind, null));
    }
    return op;
  }

  /** The child element of this provider, or of the nearest base that has one. */
  private IConfigurationElement child(final String name) {
    final IConfigurationElement[] children = this.element.getChildren(name);
    if (children.length > 0) {
      return children[0];
    }
    return this.base == null ? null : this.base.child(name);
  }

  public String toString() {
    return getId();
  }
}
