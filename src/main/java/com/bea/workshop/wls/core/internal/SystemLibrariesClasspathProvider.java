/*
 * Answers, facet by facet, which classpath entries a WebLogic runtime component contributes. For
 * the listed J2EE module facets it returns the single System Libraries container entry, and for
 * any other facet null. The nested Factory is an adapter factory that hands out a new provider for
 * every request.
 */
package com.bea.workshop.wls.core.internal;

import com.bea.workshop.wls.core.SystemLibrariesContainer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jst.common.project.facet.core.IClasspathProvider;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;

/**
 * Puts the System Libraries container on the classpath of the J2EE modules targeted to a WebLogic
 * runtime, as the runtime component's classpath provider.
 */
public final class SystemLibrariesClasspathProvider
  implements IClasspathProvider
{
  private static final List<String> MODULE_FACETS = 
    Arrays.asList("jst.web", "jst.ejb", "jst.utility", "jst.connector", "jst.appclient"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

  public List getClasspathEntries(IProjectFacetVersion fv)
  {
    // Only the facet id is compared, so every version of, say, jst.web gets the container, while
    // jst.ear gets null.
    if (MODULE_FACETS.contains(fv.getProjectFacet().getId())) {
      return Collections.singletonList(JavaCore.newContainerEntry(SystemLibrariesContainer.CONTAINER_PATH));
    }
    return null;
  }

  public static final class Factory
    implements IAdapterFactory
  {
    public Object getAdapter(Object adaptable, Class adapterType)
    {
      // Both arguments are ignored; the provider has no state, so a new instance is returned every
      // time.
      return new SystemLibrariesClasspathProvider();
    }

    public Class[] getAdapterList()
    {
      return new Class[] { IClasspathProvider.class };
    }
  }
}
