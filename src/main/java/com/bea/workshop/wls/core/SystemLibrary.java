/*
 * Immutable entry of a System Libraries definition; its path is resolved against a
 * WebLogicServerInstall only on request, and the attachments stay the strings read from the
 * definition.
 */
package com.bea.workshop.wls.core;

import java.io.File;

/**
 * A jar of a WebLogic install that the System Libraries container puts on a project's classpath,
 * named by its path relative to the install, with optional source and javadoc attachments.
 */
public final class SystemLibrary
{
  private final String path;
  private final String sourceLocation;
  private final String javadocLocation;

  public SystemLibrary(String path, String sourceLocation, String javadocLocation)
  {
    this.path = path;
    this.sourceLocation = sourceLocation;
    this.javadocLocation = javadocLocation;
  }

  /**
   * The path relative to the install.
   */
  public String getPath()
  {
    return this.path;
  }

  /**
   * The jar in the install; null for an invalid install.
   */
  public File getResolvedLibraryPath(WebLogicServerInstall install)
  {
    // For example, location /wl and path server/lib/weblogic.jar give /wl/server/lib/weblogic.jar;
    // validity only means that a supported version was detected.
    return install.isValid() ? new File(install.getLocation(), this.path) : null;
  }

  /**
   * The source attachment's path, or null.
   */
  public String getSourceLocation()
  {
    return this.sourceLocation;
  }

  /**
   * The javadoc URL, or null.
   */
  public String getJavadocLocation()
  {
    return this.javadocLocation;
  }
}
