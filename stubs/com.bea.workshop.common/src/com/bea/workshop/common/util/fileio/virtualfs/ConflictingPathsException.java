// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.util.fileio.virtualfs;

public class ConflictingPathsException extends Exception {

  private static final long serialVersionUID = 1L;

  public ConflictingPathsException(final String message) {
    super(message);
  }
}
