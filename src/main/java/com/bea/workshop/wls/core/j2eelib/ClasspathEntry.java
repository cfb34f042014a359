/*
 * Immutable triple that LibraryModule builds for each jar or class folder it finds there; the
 * location is always a real file, and the attachments come from lookups by path and may be null.
 */
package com.bea.workshop.wls.core.j2eelib;

import java.io.File;
import java.net.URL;

/**
 * A jar or class folder of a library module, with its source and javadoc attachments.
 */
public final class ClasspathEntry
{
  private final File location;
  private final File sourceLocation;
  private final URL javadocLocation;

  public ClasspathEntry(File location, File sourceLocation, URL javadocLocation)
  {
    this.location = location;
    this.sourceLocation = sourceLocation;
    this.javadocLocation = javadocLocation;
  }

  public File getLocation()
  {
    return this.location;
  }

  /**
   * The source attachment, or null.
   */
  public File getSourceLocation()
  {
    return this.sourceLocation;
  }

  /**
   * The javadoc location, or null.
   */
  public URL getJavadocLocation()
  {
    return this.javadocLocation;
  }
}
