package com.bea.workshop.wls.core.upgrade.internal;

import com.bea.workshop.common.util.CollectionsUtil;
import com.bea.workshop.wls.core.facets.WlsCommonsLoggingFacet;
import com.bea.workshop.wls.core.facets.WlsWebFacet;
import com.bea.workshop.wls.core.upgrade.J2EELibraryProviderLibInstallRecordUpgradeParticipant;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

/**
 * {@link J2EELibraryProviderLibInstallRecordUpgradeParticipant}
 * for CommonsLogging Bridge Facet.
 */
public final class WlsCommonsLoggingBridgeFacetLibInstallRecordUpgradeParticipant
  extends J2EELibraryProviderLibInstallRecordUpgradeParticipant
{
  private static final String EAR_J2EE_LIBRARY = "wls-commonslogging-bridge";
  private static final String WAR_J2EE_LIBRARY = "wls-commonslogging-bridge-war";
  // web project (has wls.web facet), extract libraries into module
  private static final String WEB_PROJ_J2EE_LIB_PROVIDER =
    "j2ee-library-provider-wls.logging-web";
  // web project (has wls.web facet), expand libraries into module
  private static final String WEB_PROJ_ALT_PROVIDER =
    "expanded-j2ee-library-provider-wls.logging-web";
  // utility project (hasn't wls.web facet), extract libraries into EAR
  private static final String UTILITY_PROJ_J2EE_LIB_PROVIDER =
    "j2ee-library-provider-wls.logging-ear";

  /**
   * Configures this participant for the wls.logging facet at version 1.0 only, covering both the
   * EAR and the WAR bridge libraries.
   */
  public WlsCommonsLoggingBridgeFacetLibInstallRecordUpgradeParticipant()
  {
    setProjectFacet( WlsCommonsLoggingFacet.FACET );
    setProjectFacetVersions( CollectionsUtil.set( new IProjectFacetVersion[] { WlsCommonsLoggingFacet.VERSION_1_0 } ) );
    setJ2EELibraries( CollectionsUtil.set( new String[] { EAR_J2EE_LIBRARY, WAR_J2EE_LIBRARY } ) );
  }

  /**
   * Chooses the library providers per project before the inherited upgrade runs. The providers are
   * set on this instance on each call, so both are always set in each branch rather than carried
   * over from an earlier project.
   */
  @Override
  public void execute( final IProject project,
                       final IProgressMonitor monitor )
    throws CoreException
  {
    // first we check to see if the project in question has wls.web facet, and if so we set web provider(s)
    final IFacetedProject fproj = ProjectFacetsManager.create( project );

    // Only projects with the wls.web facet get the web provider and the expanded alternative.
    if( fproj.hasProjectFacet( WlsWebFacet.FACET ) )
    {
      setJ2EELibraryProviderId( WEB_PROJ_J2EE_LIB_PROVIDER );
      setAlternativeProviderId( WEB_PROJ_ALT_PROVIDER );
    }
    else
    {
      setJ2EELibraryProviderId( UTILITY_PROJ_J2EE_LIB_PROVIDER );
      // Utility projects have no alternative provider, so it is cleared explicitly.
      setAlternativeProviderId( null );
    }

    // perform installation record upgrade with configured provider(s).
    super.execute( project, monitor );
  }
}
