// Stand-in for the WTP bundle org.eclipse.jst.j2ee.web, which Maven Central does not serve.
package org.eclipse.jst.j2ee.web.project.facet;

import org.eclipse.wst.common.project.facet.core.IProjectFacet;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

/** The dynamic web module facet and its versions. */
public final class WebFacetUtils {

  public static final IProjectFacet WEB_FACET = ProjectFacetsManager.getProjectFacet("jst.web");
  public static final IProjectFacetVersion WEB_22 = WEB_FACET.getVersion("2.2");
  public static final IProjectFacetVersion WEB_23 = WEB_FACET.getVersion("2.3");
  public static final IProjectFacetVersion WEB_24 = WEB_FACET.getVersion("2.4");
  public static final IProjectFacetVersion WEB_25 = WEB_FACET.getVersion("2.5");

  private WebFacetUtils() {
  }
}
