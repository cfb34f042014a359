package com.bea.workshop.wls.core.upgrade.internal;

import com.bea.workshop.wls.core.j2eelib.LibraryModuleRef;
import com.bea.workshop.wls.core.j2eelib.Version;

/**
 * Upgrade participants related to wls.logging facets.
 */
public final class WlsCommonsLoggingBridgeFacetUpgradeParticipants
{
  private static final String EAR_J2EE_LIBRARY = "wls-commonslogging-bridge";
  private static final String WAR_J2EE_LIBRARY = "wls-commonslogging-bridge-war";
  private static final String VERSION_1_0 = "1.0";

  /**
   * Upgrades the references to the commons logging bridge J2EE libraries
   * from the old 1.0 reference form to the current one.
   */
  public static final class J2EELibraryRefUpgradeParticipant
    extends com.bea.workshop.wls.core.upgrade.J2EELibraryRefUpgradeParticipant
  {
    public J2EELibraryRefUpgradeParticipant()
    {
      // Both mappings share one 1.0 version object.
      final Version v1 = new Version( VERSION_1_0 );

      // The old reference, with 1.0 in both version positions and the flag true, maps to 1.0 in
      // the first position only, null in the second, and the flag false.
      addMapping( new LibraryModuleRef( EAR_J2EE_LIBRARY, v1, v1, true ),
                  new LibraryModuleRef( EAR_J2EE_LIBRARY, v1, null, false ) );

      addMapping( new LibraryModuleRef( WAR_J2EE_LIBRARY, v1, v1, true ),
                  new LibraryModuleRef( WAR_J2EE_LIBRARY, v1, null, false ) );
    }
  }

}
