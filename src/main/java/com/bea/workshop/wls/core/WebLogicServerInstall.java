/*
 * Binds a home folder to the version detected from it once, at construction, so isValid reflects
 * the disk as it was then and later changes are not seen.
 */
package com.bea.workshop.wls.core;

import java.io.File;

/**
 * A WebLogic Server install (WL_HOME).
 */
public final class WebLogicServerInstall
{
  private final File location;
  private final WebLogicServerVersion version;

  public WebLogicServerInstall(File location)
  {
    this.location = location;
    this.version = WebLogicServerVersion.detect(location);
  }

  public File getLocation()
  {
    return this.location;
  }

  /**
   * Null when the location holds no supported install.
   */
  public WebLogicServerVersion getVersion()
  {
    return this.version;
  }

  public boolean isValid()
  {
    return this.version != null;
  }
}
