/*
 * Wraps a version string that is parsed once into integer segments; equals, hashCode, compareTo
 * and isSameOrNewer all take the numeric path when both sides parsed and fall back to text
 * equality otherwise. Instances are immutable.
 */
package com.bea.workshop.wls.core.j2eelib;

/**
 * A specification or implementation version of a library module, kept as written. Dotted-decimal
 * versions compare numerically, segment by segment, with missing segments read as 0 (so 1.0 equals
 * 1.0.0 and 1.10 is newer than 1.9). Any other text only equals itself and is never newer than
 * another version.
 */
public final class Version
{
  /**
   * Kept exactly as given, untrimmed, for toString and for comparing text that is not
   * dotted-decimal.
   */
  private final String text;
  /** The numbers of a dotted-decimal version; null for any other text. */
  private final int[] numbers;

  /**
   * A null text throws NullPointerException in parse; create handles null by returning null.
   */
  public Version(String text)
  {
    this.text = text;
    this.numbers = parse(text);
  }

  /**
   * Null gives null.
   */
  public static Version create(String text)
  {
    return text == null ? null : new Version(text);
  }

  /**
   * True when this version is the same as the other or, for two dotted-decimal versions, newer.
   */
  public boolean isSameOrNewer(Version other)
  {
    // Example: "1.2" against "1.10" gives false, because 2 < 10; "beta" against "beta" gives true.
    if (this.numbers == null || other.numbers == null)
      return equals(other);
    return compare(this.numbers, other.numbers) >= 0;
  }

  /**
   * Negative, zero or positive as this version is older than, the same as or newer than the other.
   * Null when the two can't be ordered: text that is not dotted-decimal and differs.
   */
  public Integer compareTo(Version other)
  {
    // Mixed pairs, one numeric and one not, fall to equals, which compares text, so they are
    // unordered unless the texts match.
    if (this.numbers == null || other.numbers == null)
      return equals(other) ? Integer.valueOf(0) : null;
    return Integer.valueOf(compare(this.numbers, other.numbers));
  }

  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof Version))
      return false;
    Version other = (Version)obj;
    // Text comparison is exact, so " 1.0" and "1.0" are equal numerically but "a " and "a" are
    // not.
    if (this.numbers == null || other.numbers == null)
      return this.text.equals(other.text);
    return compare(this.numbers, other.numbers) == 0;
  }

  @Override
  public int hashCode()
  {
    if (this.numbers == null)
      return this.text.hashCode();
    int hash = 0;
    // Example: [1, 0, 0] hashes only [1], giving 1, the same as "1", as equals requires.
    int last = this.numbers.length;
    // Trailing zeros do not count, as 1.0 equals 1.
    while (last > 0 && this.numbers[last - 1] == 0)
      last--;
    for (int i = 0; i < last; i++)
      hash = hash * 31 + this.numbers[i];
    return hash;
  }

  @Override
  public String toString()
  {
    return this.text;
  }

  private static int compare(int[] a, int[] b)
  {
    // Runs to the longer length, reading missing segments as 0: [1] against [1, 0, 1] reaches 0 <
    // 1 and gives -1.
    for (int i = 0, n = Math.max(a.length, b.length); i < n; i++)
    {
      int x = i < a.length ? a[i] : 0;
      int y = i < b.length ? b[i] : 0;
      if (x != y)
        return x < y ? -1 : 1;
    }
    return 0;
  }

  private static int[] parse(String text)
  {
    // The -1 limit keeps empty segments, so "1." or "1..2" fails the digit check and is not
    // dotted-decimal.
    String[] segments = text.trim().split("\\.", -1);
    int[] numbers = new int[segments.length];
    for (int i = 0; i < segments.length; i++)
    {
      // At most nine digits, so parseInt cannot overflow int.
      if (!segments[i].matches("[0-9]{1,9}"))
        return null;
      numbers[i] = Integer.parseInt(segments[i]);
    }
    return numbers;
  }
}
