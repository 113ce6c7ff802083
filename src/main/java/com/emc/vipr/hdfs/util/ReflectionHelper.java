package com.emc.vipr.hdfs.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.misc.Unsafe;

/** Handy reflection helper functions. */
public final class ReflectionHelper
{
  private static final Logger _log = LoggerFactory.getLogger(ReflectionHelper.class);

  /** Multiplier suffixes, looked up by their name */
  private static enum Multiplier
  {
    M(1024 * 1024),
    m(1000 * 1000),
    K(1024),
    k(1000);

    private final long _value;

    private Multiplier(final long value)
    {
      _value = value;
    }

    /**
     * Only the last character is examined and the lookup is case-sensitive. So "4K" gives K, while
     * "4" or "4x" give null. The caught failure is what signals that there is no suffix.
     */
    public static Multiplier tryParse(final String value)
    {
      if ((value == null) || value.isEmpty())
      {
        return null;
      }

      try
      {
        return Enum.valueOf(Multiplier.class, value.substring(value.length() - 1, value.length()));
      }
      catch (final Throwable e)
      {
        return null;
      }
    }

    public final long value()
    {
      return _value;
    }
  };

  /**
   * Given 'string' input try to construct built-in or enum object of type
   * T. Note that if 'clazz' is primitive(M), then auto-boxing will be
   * used as clazz is not allowed to be primitive because of generifying.
   * Note that if clazz is primitive(M), then 'value' may contain multiplier
   * character at the end, like:
   *
   * <ul>
   * <li>M, 1024 * 1024, base 2</li>
   * <li>m, 1000 * 1000, base 10</li>
   * <li>K, 1024, base 2</li>
   * <li>k, 1000, base 10</li>
   * </ul>
   *
   * @param clazz Either primitive(M), builtin or enum
   * @param value Non-null String value
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static final <T> T makeObject(final Class<T> clazz, final String value)
  {
    if (Boolean.class == clazz)
    {
      return (T) Boolean.valueOf(value);
    }

    if (String.class == clazz)
    {
      return (T) value;
    }

    if (clazz.isEnum())
    {
      return (T) Enum.valueOf((Class) clazz, value);
    }

    // The suffix is parsed only for numeric types; Boolean, String and enum values above are used
    // as given. Example: "4K" gives 4 * 1024 = 4096, "4k" gives 4000, and "1.5K" as Float gives
    // 1536.0.
    final Multiplier candidate = Multiplier.tryParse(value);
    final long mult = (candidate != null ? candidate.value() : 1);
    // A bare suffix such as "K" leaves an empty number string, which makes the valueOf below throw
    // NumberFormatException.
    final String real = (candidate != null ? value.substring(0, value.length() - 1) : value);

    if (Short.class == clazz)
    {
      return (T) Short.valueOf(((short) (Short.valueOf(real) * ((short) mult))));
    }

    // Integer and Long products beyond their range wrap around without error.
    if (Integer.class == clazz)
    {
      return (T) Integer.valueOf((Integer.valueOf(real) * ((int) mult)));
    }

    if (Long.class == clazz)
    {
      return (T) Long.valueOf((Long.valueOf(real) * mult));
    }

    if (Float.class == clazz)
    {
      return (T) Float.valueOf((Float.valueOf(real) * mult));
    }

    if (Double.class == clazz)
    {
      return (T) Double.valueOf((Double.valueOf(real) * mult));
    }

    // Unsupported types, including primitive class objects such as int.class, are logged and yield
    // null.
    _log.error("makeObject failed, clazz=" + clazz + ", value=" + value);
    return null;
  }

  /** Helper to get current executing Method, as 'this' may resolve to inner class */
  public abstract static class MethodFrame
  {
    /**
     * Meant to be subclassed anonymously inside a method, which this then returns. It returns null
     * when the subclass is declared outside a method body, for example in a field initialiser or a
     * constructor.
     */
    public final Method enclosing()
    {
      return getClass().getEnclosingMethod();
    }
  }

  /** Un-safe means that exception is not checked.*/
  public static final void throwUnsafeException(final Throwable e)
  {
    // Lets a checked exception escape a method that does not declare it; this call never returns
    // normally.
    getUnsafe().throwException(e);
  }

  private static final Unsafe getUnsafe()
  {
    try
    {
      // Unsafe.getUnsafe rejects ordinary callers, so the singleton is read from its private
      // static field instead.
      final Field field = Unsafe.class.getDeclaredField("theUnsafe");
      field.setAccessible(true);
      return (Unsafe) field.get(null);
    }
    catch (final Exception e)
    {
      // Should really never get here
      throw new RuntimeException(e);
    }
  }

  /**
   * Tries to find for original or targeted method it's mirror declared
   * as private or protected on parent class.
   *
   * @param clazz Current class
   * @param signature Method to locate
   * @return Returns found method or null
   */
  public static final Method findMethod(final Class<?> clazz, final Method signature)
  {
    Validate.isNotNull(signature, "signature");

    if (clazz == null)
    {
      return null;
    }

    try
    {
      // Matches on name and exact parameter types against declared methods only, so private and
      // protected ones are found. On a miss the superclass is tried, and null results once past
      // Object. Interfaces are not searched.
      return clazz.getDeclaredMethod(signature.getName(), signature.getParameterTypes());
    }
    catch (final Exception e)
    {
      return findMethod(clazz.getSuperclass(), signature);
    }
  }

  /**
   * Creates a new instance of clazz by trying to use no argument constructor.
   *
   * @param <T> Type parameter
   * @param  clazz A class for which to create instance.
   * @return Returns new instance of class
   */
  public static final <T> T newInstance(final Class<T> clazz)
  {
    Validate.isNotNull(clazz, "clazz");

    try
    {
      return clazz.newInstance();
    }
    catch (final InstantiationException e)
    {
      throw new RuntimeException(e);
    }
    catch (final IllegalAccessException e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Creates a new instance of clazz by trying to use 'parameterized' constructor.
   *
   * @param <T> Type parameter
   * @param clazz The class to use
   * @param parameters The parameters to use
   * @param values Associated parameter values
   * @return Returns new instance of class
   */
  public static final <T> T newInstance(
    final Class<T> clazz,
    final Class<?>[] parameters,
    final Object... values)
  {
    Validate.isNotNull(clazz, "clazz");
    Validate.isNotNull(parameters, "parameters");

    try
    {
      // getConstructor sees only public constructors whose parameter types equal 'parameters'
      // exactly. Any failure, including one thrown by the constructor, is wrapped in
      // RuntimeException.
      return clazz.getConstructor(parameters).newInstance(values);
    }
    catch (final Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Will try to lookup static field value starting from given class.
   *
   * @param clazz Class which declares given field
   * @param field Name of the field to lookup
   * @return Returns static field value, false otherwise
   */
  public static final Object getStaticField(final Class<?> clazz, final String field)
  {
    // With a null root only static fields can be read; an instance field fails and yields false.
    return getField(null, clazz, new String[] {field});
  }

  /**
   * Will try to lookup field value starting from given object's class.
   *
   * @param obj The object which declares field
   * @param field The name of the field to lookup
   * @return Returns field value, false otherwise
   */
  public static final Object getField(final Object obj, final String field)
  {
    // obj must be non-null, and the search starts at its runtime class rather than any declared
    // type.
    return getField(obj, obj.getClass(), new String[] {field});
  }

  /**
   * Will try to set field value for given object and to given field name.
   *
   * @param obj The object that declares given field to set
   * @param field The name of the field to set
   * @param value The value to set
   * @return Returns true if value set, false otherwise
   */
  public static final boolean setField(final Object obj, final String field, final Object value)
  {
    return setField(obj, obj.getClass(), new String[] {field}, value);
  }

  /**
   * Will try to set field value for given object regardless of 1 level deep
   * encapsulation, e.g. XyxLimpet{ComplexInstance{realobj{field}}}, etc..
   *
   * @param obj The object that declares given field to set
   * @param encapsulatingField The name of the encapsulating field
   * @param field The name of the field to set
   * @param value The value to set
   * @return Returns true if value set, false otherwise
   */
  public static final boolean setField(
    final Object obj,
    final String encapsulatingField,
    final String field,
    final Object value)
  {
    // Reads encapsulatingField from obj, then sets field on the object found there, resolved
    // against that object's runtime class.
    return setField(obj, obj.getClass(), new String[] {encapsulatingField, field}, value);
  }

  /**
   * Will go through all object fields and return memory representation as string value.
   *
   * @param obj The object for which memory representation to build
   * @return Returns memory representation of the object as string value
   */
  public static String dump(final Object obj)
  {
    final Class<?> clazz = obj.getClass();
    final StringBuilder sb = new StringBuilder();
    sb.append(clazz.getName());
    sb.append("[");

    // Only fields declared on the runtime class itself are listed, static ones included; inherited
    // fields are not.
    for (final Field field : clazz.getDeclaredFields())
    {
      try
      {
        field.setAccessible(true);
        sb.append(field.getName());
        sb.append("=");
        sb.append(field.get(obj));
        sb.append(",");
      }
      catch (final IllegalAccessException e)
      {
        sb.append("Unable to dump object ").append(obj).append("\n");
        sb.append(e);
      }
    }

    // Drops the trailing comma, if any field was appended.
    if (sb.charAt(sb.length() - 1) == ',') {
      sb.deleteCharAt(sb.length() - 1);
    }
    sb.append("]");
    return sb.toString();
  }

  private static final Object getField(
    final Object root,
    final Class<?> clazz,
    final String[] fields)
  {
    Validate.isNotNull(clazz, "clazz");
    Validate.isNotNullOrEmpty(fields, "fields");

    // Each name is resolved against the runtime class of the value read so far, so a chain can
    // reach fields that the declared types do not show.
    Object obj = root;
    Class<?> type = clazz;

    try
    {
      for (int i = 0 ; i < fields.length ; i++)
      {
        final Field field = findField(type, fields[i]);
        field.setAccessible(true);
        obj = field.get(obj);
        // A null value before the last name makes the next findField fail, so the method returns
        // false; a null in the final field is returned as null.
        type = (obj == null) ? null : obj.getClass();
      }

      return obj;
    }
    catch (final Throwable e)
    {
      _log.error("getField failed, obj=" + root + ", field=" + Arrays.toString(fields), e);
    }

    // On failure the result is Boolean.FALSE rather than null, so callers cannot tell a failed
    // lookup from a boolean field holding false.
    return false;
  }

  private static final boolean setField(
    final Object root,
    final Class<?> clazz,
    final String[] fields,
    final Object value)
  {
    Validate.isNotNull(root, "root");
    Validate.isNotNullOrEmpty(fields, "fields");

    Object obj = root;
    Class<?> type = clazz;

    try
    {
      // All names but the last are followed as reads; the last one is the field assigned.
      for (int i = 0 ; i < (fields.length-1) ; i++)
      {
        final Field field = findField(type, fields[i]);
        field.setAccessible(true);
        obj = field.get(obj);
        type = obj.getClass();
      }

      final Field field = findField(type, fields[fields.length-1]);
      field.setAccessible(true);
      field.set(obj, value);
      return true;
    }
    catch (final Throwable e)
    {
      // Any failure, including a null intermediate value or a type mismatch on set, is logged and
      // reported as false instead of thrown.
      _log.error("setField failed, obj=" + root + ", fields=" + Arrays.toString(fields) + ", value=" + value, e);
    }

    return false;
  }

  private static final Field findField(final Class<?> clazz, final String field)
    throws NoSuchFieldException
  {
    if (clazz == null)
    {
      // Reaching past Object ends the search, with the missing name as the message.
      throw new NoSuchFieldException(field);
    }

    try
    {
      // The first declaration found wins, so a subclass field hides a same-named superclass field.
      return clazz.getDeclaredField(field);
    }
    catch (final Throwable e)
    {
      return findField(clazz.getSuperclass(), field);
    }
  }
}
