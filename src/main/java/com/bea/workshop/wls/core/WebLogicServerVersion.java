/*
 * Closed set of supported versions, held as two constants; since the constructor is private and
 * equals is not overridden, versions are compared by identity. detect maps a home folder to one of
 * them by reading the manifest of its weblogic.jar.
 */
package com.bea.workshop.wls.core;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * The WebLogic Server versions the tools support. The version of an install is the
 * Implementation-Version of its server/lib/weblogic.jar.
 */
public final class WebLogicServerVersion
{
  public static final WebLogicServerVersion VERSION_9_2 = new WebLogicServerVersion("9.2");
  public static final WebLogicServerVersion VERSION_10_0 = new WebLogicServerVersion("10.0");

  private static final String WEBLOGIC_JAR = "server/lib/weblogic.jar";

  private final String versionString;

  private WebLogicServerVersion(String versionString)
  {
    this.versionString = versionString;
  }

  public String getVersionString()
  {
    return this.versionString;
  }

  /**
   * The version of the install at wlhome; null when wlhome is no WebLogic home or holds another
   * version.
   */
  public static WebLogicServerVersion detect(File wlhome)
  {
    if (wlhome == null)
      return null;
    File jar = new File(wlhome, WEBLOGIC_JAR);
    if (!jar.isFile())
      return null;
    String version;
    try
    {
      // Any IOException while opening or reading the jar makes the home count as unsupported
      // rather than failing.
      JarFile jf = new JarFile(jar);
      try
      {
        Manifest manifest = jf.getManifest();
        version = manifest == null ? null : manifest.getMainAttributes().getValue("Implementation-Version");
      }
      finally
      {
        jf.close();
      }
    }
    catch (IOException e)
    {
      return null;
    }
    if (version == null)
      return null;
    for (WebLogicServerVersion v : new WebLogicServerVersion[] {VERSION_9_2, VERSION_10_0})
    {
      if (version.equals(v.versionString) || version.startsWith(v.versionString + "."))
        return v;
    }
    return null;
  }

  @Override
  public String toString()
  {
    return this.versionString;
  }
}
