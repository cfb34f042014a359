/*
 * Maps between detected WebLogic install versions, facet runtime component versions and server
 * runtime types for the two handled versions, 9.2 and 10.0. The component type and version
 * constants are looked up once when the class is initialized, and all conversions compare by
 * identity against them.
 */
package com.bea.workshop.wls.core;

import com.bea.workshop.wls.core.server.IWeblogicServerRuntime;

import java.io.File;

import org.eclipse.wst.common.project.facet.core.runtime.IRuntimeComponentType;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntimeComponentVersion;
import org.eclipse.wst.common.project.facet.core.runtime.RuntimeManager;
import org.eclipse.wst.server.core.IRuntimeType;

public final class WlsRuntimeComponentType
{
  public static final String ID = "com.bea.weblogic";
  public static final IRuntimeComponentType INSTANCE = 
    RuntimeManager.getRuntimeComponentType(ID);
  public static final IRuntimeComponentVersion VERSION_9_2 = 
    INSTANCE.getVersion("9.2");
  public static final IRuntimeComponentVersion VERSION_10_0 = 
    INSTANCE.getVersion("10.0");
  
  /**
   * Returns null when no WebLogic version is detected at wlhome; a detected version other than 9.2
   * or 10.0 throws IllegalStateException.
   */
  public static IRuntimeComponentVersion detectVersion(File wlhome)
  {
    WebLogicServerVersion ver = WebLogicServerVersion.detect(wlhome);
    if (ver == null) {
      return null;
    }
    if (ver == WebLogicServerVersion.VERSION_9_2)
      return VERSION_9_2;
    if (ver == WebLogicServerVersion.VERSION_10_0) {
      return VERSION_10_0;
    }
    throw new IllegalStateException();
  }
  
  /**
   * Any version other than the two constants, including null, throws IllegalArgumentException.
   */
  public static IRuntimeType convert(IRuntimeComponentVersion rcv)
  {
    if (rcv == VERSION_9_2)
      return IWeblogicServerRuntime.RUNTIME_TYPE_9_2;
    if (rcv == VERSION_10_0) {
      return IWeblogicServerRuntime.RUNTIME_TYPE_10_0;
    }
    throw new IllegalArgumentException();
  }
  
  /**
   * Inverse of the method above, e.g. RUNTIME_TYPE_10_0 gives VERSION_10_0; other types throw
   * IllegalArgumentException.
   */
  public static IRuntimeComponentVersion convert(IRuntimeType rtype)
  {
    if (rtype == IWeblogicServerRuntime.RUNTIME_TYPE_9_2)
      return VERSION_9_2;
    if (rtype == IWeblogicServerRuntime.RUNTIME_TYPE_10_0) {
      return VERSION_10_0;
    }
    throw new IllegalArgumentException();
  }
  
  private WlsRuntimeComponentType() {}
}
