/*
 * Adapter factory whose constructor registers the deploy-runtime implementation class and, for
 * WebLogic 10.0 and 9.2, the core bundle jar that supplies it.
 */
package com.bea.workshop.wls.core.server;

import com.bea.workshop.wls.core.WlsRuntimeAdapterFactory;
import com.bea.workshop.wls.core.WlsRuntimeComponentType;

public final class WlsCoreClassloaderAdapterFactory
  extends WlsRuntimeAdapterFactory
{

  public WlsCoreClassloaderAdapterFactory()
  {
    // Interface and implementation are given as class-name strings.
    mapType(
            "com.bea.workshop.wls.core.server.IWlsDeployRuntime",
            "com.bea.workshop.wls.core.server.WlsDeployRuntimeImpl" );
    

    // Each runtime version gets its own jar within the same bundle.
    mapBundleVersion(
      WlsRuntimeComponentType.VERSION_10_0,
      "com.bea.workshop.wls.core",
      "wls-core-wls10.jar" );
    
    mapBundleVersion(
      WlsRuntimeComponentType.VERSION_9_2,
      "com.bea.workshop.wls.core",
      "wls-core-wls9.jar" );
  }

}
