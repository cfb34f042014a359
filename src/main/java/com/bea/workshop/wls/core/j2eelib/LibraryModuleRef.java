/*
 * Immutable, value-compared description of a required library. isSatisfiedBy checks a candidate's
 * name and both versions through satisfies, while equals, hashCode and toString cover the same
 * four fields, so equal refs can serve as map keys.
 */
package com.bea.workshop.wls.core.j2eelib;

/**
 * A reference to a library module, as a project's classpath or a WebLogic descriptor holds it: the
 * library name, optionally its specification and implementation versions, and whether newer
 * versions than those also satisfy it.
 */
public final class LibraryModuleRef
{
  private final String name;
  private final Version specVersion;
  private final Version implVersion;
  private final boolean allowNewerVersions;

  public LibraryModuleRef(String name, Version specVersion, Version implVersion, boolean allowNewerVersions)
  {
    this.name = name;
    this.specVersion = specVersion;
    this.implVersion = implVersion;
    this.allowNewerVersions = allowNewerVersions;
  }

  public String getName()
  {
    return this.name;
  }

  public Version getSpecificationVersion()
  {
    return this.specVersion;
  }

  public Version getImplementationVersion()
  {
    return this.implVersion;
  }

  public boolean getAllowNewerVersions()
  {
    return this.allowNewerVersions;
  }

  /**
   * Whether a library with this name and these versions satisfies the reference. A version the
   * reference leaves out is no constraint; one it names must be matched exactly, or by a newer
   * version when newer versions are allowed.
   */
  public boolean isSatisfiedBy(String libName, Version libSpecVersion, Version libImplVersion)
  {
    // The name must match exactly, letter case included, before any version is looked at.
    return this.name.equals(libName) && satisfies(this.specVersion, libSpecVersion)
      && satisfies(this.implVersion, libImplVersion);
  }

  private boolean satisfies(Version required, Version actual)
  {
    if (required == null)
      return true;
    if (actual == null)
      return false;
    // A null requirement accepts anything, including a null actual; a named one rejects a null
    // actual, e.g. required 1.0 with actual null gives false, and otherwise uses isSameOrNewer or
    // equals depending on allowNewerVersions.
    return this.allowNewerVersions ? actual.isSameOrNewer(required) : actual.equals(required);
  }

  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof LibraryModuleRef))
      return false;
    LibraryModuleRef other = (LibraryModuleRef)obj;
    return equal(this.name, other.name) && equal(this.specVersion, other.specVersion)
      && equal(this.implVersion, other.implVersion) && this.allowNewerVersions == other.allowNewerVersions;
  }

  @Override
  public int hashCode()
  {
    // The implementation version's hash is multiplied by 31, so a ref with its two versions
    // swapped usually hashes differently.
    return (this.name == null ? 0 : this.name.hashCode()) ^ (this.specVersion == null ? 0 : this.specVersion.hashCode())
      ^ (this.implVersion == null ? 0 : 31 * this.implVersion.hashCode()) ^ (this.allowNewerVersions ? 1 : 0);
  }

  @Override
  public String toString()
  {
    // For example "mylib 1.0/1.0.1 (or newer)", or "mylib/1.0.1" when only the implementation
    // version is set.
    return this.name + (this.specVersion == null ? "" : " " + this.specVersion)
      + (this.implVersion == null ? "" : "/" + this.implVersion) + (this.allowNewerVersions ? " (or newer)" : "");
  }

  private static boolean equal(Object a, Object b)
  {
    // Null-tolerant equality: two nulls are equal, and null never equals a value.
    return a == null ? b == null : a.equals(b);
  }
}
