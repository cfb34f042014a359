/*
 * Answers whether the project behind a server module has a given project facet. Facet handles are
 * looked up by id when the class loads. Every convenience check passes one of them to
 * hasProjectFacet, which turns a missing module, a missing project, a non-faceted project or a
 * CoreException into false.
 */
package com.bea.workshop.wls.core.server.internal.util;

import com.bea.workshop.wls.core.facets.WlsEarFacet;
import com.bea.workshop.wls.core.facets.WlsWebFacet;
import com.bea.workshop.wls.core.server.CorePlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacet;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.server.core.IModule;

/**
 * Utility methods to deal with flexible project facets.
 */
public class FacetUtil
{
  /**
   * Looked up once, during class initialization, so every later check reuses the same facet
   * handle.
   */
  public static final IProjectFacet FACET_JST_EAR         = ProjectFacetsManager.getProjectFacet( "jst.ear" );
  public static final IProjectFacet FACET_JST_WEB         = ProjectFacetsManager.getProjectFacet( "jst.web" );
  public static final IProjectFacet FACET_JST_UTE         = ProjectFacetsManager.getProjectFacet( "jst.utility" );
  public static final IProjectFacet FACET_JST_RAR         = ProjectFacetsManager.getProjectFacet( "jst.connector" );
  public static final IProjectFacet FACET_JST_EJB         = ProjectFacetsManager.getProjectFacet( "jst.ejb" );

  public final static CorePlugin.LevelLog LOG = CorePlugin.getLevelLog();
  /**
   * A null module, a null project or a null faceted project short-circuits to false before the
   * facet is queried.
   */
  public static final boolean hasProjectFacet( IModule module, IProjectFacet facet )
  {
    try
    {
      if( module == null )
        return false;

      if( module.getProject() == null )
        return false;

      IFacetedProject facetProject = ProjectFacetsManager.create( module.getProject() );
      if( facetProject == null )
        return false;

      return facetProject.hasProjectFacet( facet );
    }
    catch( CoreException ce )
    {
      // A CoreException counts as "facet absent", so callers get a plain boolean and never have to
      // handle the exception.
      return false;
    }
  }


  public static final boolean hasEarFacet( IModule module )
  {
    return hasProjectFacet( module, FACET_JST_EAR );
  }


  /**
   * Tests WlsEarFacet.FACET, not the standard jst.ear facet that hasEarFacet checks.
   */
  public static final boolean hasWebLogicEarFacet( IModule module )
  {
    return hasProjectFacet( module, WlsEarFacet.FACET );
  }


  public static final boolean hasWebFacet( IModule module )
  {
    return hasProjectFacet( module, FACET_JST_WEB );
  }


  public static final boolean hasWebLogicWebFacet( IModule module )
  {
    return hasProjectFacet( module, WlsWebFacet.FACET );
  }


  public static final boolean hasEjbFacet( IModule module )
  {
    return hasProjectFacet( module, FACET_JST_EJB );
  }


  public static final boolean hasUtilityFacet( IModule module )
  {
    return hasProjectFacet( module, FACET_JST_UTE );
  }


  public static final boolean hasConnectorFacet( IModule module )
  {
    return hasProjectFacet( module, FACET_JST_RAR );
  }
}
