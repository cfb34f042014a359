// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.wtp.java.core.libprov;

/** A way of giving a project the libraries of a facet; providers may extend a base provider. */
public interface ILibrariesProvider {

  String getId();

  /** The provider this one extends, or null. */
  ILibrariesProvider getBaseProvider();

  /** The provider at the root of the chain of base providers. */
  ILibrariesProvider getRootProvider();
}
