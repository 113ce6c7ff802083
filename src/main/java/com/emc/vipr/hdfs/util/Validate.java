/*
 * Precondition checks that return normally when the argument is acceptable and otherwise throw
 * IllegalArgumentException, quoting the caller-supplied name in the message. The class keeps no
 * state, so the checks can run in any order; ReflectionHelper and RolloverHelper call them before
 * doing work.
 */
package com.emc.vipr.hdfs.util;

/** Use DbC whenever possible. */
public final class Validate
{
  public static void isNotNull(final Object value, final String name)
  {
    if (value == null)
    {
      throw new IllegalArgumentException("'" + name + "' must be non-null");
    }
  }

  public static void isNull(final Object value, final String name)
  {
    if (value != null) {
      throw new IllegalArgumentException("'" + name + "' must be null");
    }
  }

  /**
   * Only null or length zero fails, so a whitespace-only string such as " " passes.
   */
  public static void isNotNullOrEmpty(final String value, final String name)
  {
    if ((value == null) || value.isEmpty())
    {
      throw new IllegalArgumentException("'" + name + "' must be non-empty");
    }
  }

  public static <T> void isNotNullOrEmpty(final T[] array, final String name)
  {
    if ((array == null) || (array.length == 0))
    {
      throw new IllegalArgumentException("'" + name + "' must be non-empty");
    }
  }

  public static <T> void isNotNullOrEmpty(final Collection.Sequence<T> seq, final String name)
  {
    // Null is tested first, so length() is never called on a null sequence.
    if ((seq == null) || (seq.length() == 0))
    {
      throw new IllegalArgumentException("'" + name + "' must be non-empty");
    }
  }

  /**
   * Zero passes here but fails isPositive, e.g. isNotNegative(0, "n") returns while isPositive(0,
   * "n") throws.
   */
  public static void isNotNegative(final long number, final String name)
  {
    if (number < 0)
    {
      throw new IllegalArgumentException("'" + name + "' must be non-negative");
    }
  }

  public static void isPositive(final long number, final String name)
  {
    if (number <= 0)
    {
      throw new IllegalArgumentException("'" + name + "' must be positive");
    }
  }

  public static <T, W> void isSameLength(
    final Collection.Sequence<T> seq1,
    final String name1,
    final Collection.Sequence<W> seq2,
    final String name2)
  {
    // A null on either side throws the same-length message, so two nulls never count as equal
    // length.
    if ((seq1 == null) || (seq2 == null) || (seq1.length() != seq2.length()))
    {
      throw new IllegalArgumentException("'" + name1 + "' and '" + name2 + "' must have same length");
    }
  }
}
