// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.wtp.java.core.libprov;

import org.eclipse.wst.common.project.facet.core.IActionConfigFactory;

/** Config factory for the install and uninstall actions of a facet whose libraries come from a provider. */
public final class LibrariesFacetConfigFactory implements IActionConfigFactory {

  public Object create() {
    return new LibrariesFacetConfig();
  }
}
