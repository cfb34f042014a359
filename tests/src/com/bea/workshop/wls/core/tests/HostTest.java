/*
 * Checks that the plug-in's bundle is active in the running platform and that its server runtime
 * types, server types, project facets with their versions, and classpath container initializers
 * are registered under the identifiers the rest of the code looks up. One failed lookup fails the
 * whole test.
 */
package com.bea.workshop.wls.core.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.server.core.ServerCore;
import org.junit.Test;
import org.osgi.framework.Bundle;

/** The plug-in in its host: started, and its types, facets and containers registered. */
public class HostTest {

  @Test
  public void pluginIsActiveAndRegistered() {
    assertEquals(Bundle.ACTIVE, Platform.getBundle("com.bea.workshop.wls.core").getState());
    assertNotNull(ServerCore.findRuntimeType("com.bea.weblogic92"));
    assertNotNull(ServerCore.findRuntimeType("com.bea.weblogic100"));
    // Each server type must point at its matching runtime type, so a server type paired with the
    // wrong runtime fails here even though both ids exist.
    assertEquals("com.bea.weblogic92", ServerCore.findServerType("com.bea.wlw.server92").getRuntimeType().getId());
    assertEquals("com.bea.weblogic100", ServerCore.findServerType("com.bea.wlw.server100").getRuntimeType().getId());
    for (String facet : new String[] { "wls.ear", "wls.web", "wls.utility" }) {
      assertTrue(ProjectFacetsManager.getProjectFacet(facet).hasVersion("9.2"));
      assertTrue(ProjectFacetsManager.getProjectFacet(facet).hasVersion("10.0"));
    }
    assertTrue(ProjectFacetsManager.getProjectFacet("wls.logging").hasVersion("1.0"));
    for (String id : new String[] { "com.bea.workshop.wls.syslib", "com.bea.workshop.wls.core.AppLibrariesContainer", 
      "com.bea.workshop.wls.j2eelib" }) {
      // The id is passed as the assertion message, so a failure names the container whose
      // initializer is absent.
      assertNotNull(id, JavaCore.getClasspathContainerInitializer(id));
    }
  }
}
