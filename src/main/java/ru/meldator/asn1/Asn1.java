package ru.meldator.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.oid.ObjectIdentifier;

/**
 * Коллекция инструментальных методов для работы с внешним представлением ASN.1 структур.
 */
@ExcludeObfuscation
public final class Asn1
{
  /**
   * Декодировать внешнее представления ASN.1 структуры {@code encoded} как объекта заданного класса
   * {@code type}, поддерживающего конструктор, принимающий аргументом {@link Asn1Reader} или {@code byte[]}.
   * 
   * @param encoded Внешнее представление ASN.1 структуры.
   * @param type Декларируемый класс декодируемой структуры.
   * @return Декодированная структура.
   * 
   * @throws IllegalArgumentException При {@code encoded == null} или {@code type == null}.
   * @throws UnsupportedOperationException 
   *           При {@code type} не поддерживает декодирование из внешнего представления ASN.1 структуры.
   * @throws IOException При ошибке декодирования. 
   */
  public static <T> T decode(byte[] encoded, Class<T> type) throws IOException
  {
    if (encoded == null)
      throw new IllegalArgumentException("{encoded} is null");
    if (type == null)
      throw new IllegalArgumentException("{type} is null");
    // ObjectIdentifier is checked first and read directly, so it never goes through the
    // constructor lookup below.
    if (ObjectIdentifier.class.equals(type))
    {
      Asn1Reader reader = new Asn1Reader(new ByteArrayInputStream(encoded));
      try
      {
        return type.cast(reader.readObjectIdentifier());
      }
      finally
      {
        try
        {
          // Close failures are swallowed so they cannot replace the decoded result or the
          // exception already in flight.
          reader.close();
        }
        catch (IOException exception)
        {
          // Ошибка закрытия игнорируется.
        }
      }
    }
    Constructor<T> constructor;
    // Order of preference: a constructor taking Asn1Reader is tried before one taking byte[], so a
    // type offering both is always decoded through the reader.
    if ((constructor = getConstructor(type, Asn1Reader.class)) != null)
    {
      Asn1Reader reader = new Asn1Reader(new ByteArrayInputStream(encoded));
      try
      {
        return newInstance(constructor, reader);
      }
      finally
      {
        try
        {
          reader.close();
        }
        catch (IOException exception)
        {
          // Ошибка закрытия игнорируется.
        }
      }
    }
    Constructor<T> byteArrayConstructor;
    if ((byteArrayConstructor = getConstructor(type, byte[].class)) != null)
      return newInstance(byteArrayConstructor, encoded);
    // Reached only when the type has neither a public Asn1Reader constructor nor a public byte[]
    // constructor.
    throw new UnsupportedOperationException(String.format(
        "%s does not support decoding from the ASN.1 representation",
        type));
  }
  
  /**
   * Only public constructors are found by getConstructor; a missing one yields null rather than an
   * exception, so the caller can fall through to the next strategy.
   */
  private static <T> Constructor<T> getConstructor(Class<T> type, Class<?>... parameterTypes)
  {
    try
    {
      return type.getConstructor(parameterTypes);
    }
    catch (NoSuchMethodException exception)
    {
      return null;
    }
  }
  
  /**
   * Unwraps InvocationTargetException so callers see the constructor's own RuntimeException or
   * IOException; any other checked cause is wrapped in IOException.
   */
  private static <T> T newInstance(Constructor<T> constructor, Object... arguments) throws IOException
  {
    try
    {
      return constructor.newInstance(arguments);
    }
    catch (InstantiationException exception)
    {
      // The constructor was obtained through getConstructor, so it is public; both reflective
      // failures are treated as impossible.
      throw new AssertionError(exception);
    }
    catch (IllegalAccessException exception)
    {
      throw new AssertionError(exception);
    }
    catch (InvocationTargetException exception)
    {
      Throwable targetException;
      if ((targetException = exception.getTargetException()) instanceof RuntimeException)
        throw (RuntimeException)targetException;
      if (targetException instanceof IOException)
        throw (IOException)targetException;
      throw new IOException(targetException);
    }
  }
  
  /**
   * Закодировать структуру {@code object} в формат ASN.1, используя методы {@code write(Asn1Writer)}
   * и {@code getEncoded()}.
   * 
   * @param object Кодируемая структура
   * @return Внешнее представление ASN.1 структуры.
   * 
   * @throws IllegalArgumentException При {@code object == null}.
   * @throws UnsupportedOperationException 
   *           При {@code object.getClass()} не поддерживает кодирование во внешнее представление ASN.1 структуры.
   * @throws IOException При ошибке кодирования. 
   */
  public static byte[] encode(Object object) throws IOException
  {
    if (object == null)
      throw new IllegalArgumentException("{object} is null");
    // ObjectIdentifier is encoded directly, ahead of the interface and reflective strategies.
    if (object instanceof ObjectIdentifier)
    {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      Asn1Writer writer = new Asn1Writer(stream);
      try
      {
        writer.writeObjectIdentifier((ObjectIdentifier)object);
      }
      finally
      {
        try
        {
          writer.close();
        }
        catch (IOException ioException)
        {
          // Ошибка закрытия игнорируется.
        }
      }
      // The buffer is read only after the writer is closed, so anything the writer flushes on
      // close is included.
      return stream.toByteArray();
    }
    // Asn1Writable is checked before the reflective lookup, so an implementing class never goes
    // through getMethod.
    if (object instanceof Asn1Writable)
    {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      Asn1Writer writer = new Asn1Writer(stream);
      try
      {
        ((Asn1Writable)object).write(writer);
      }
      finally
      {
        try
        {
          writer.close();
        }
        catch (IOException ioException)
        {
          // Ошибка закрытия игнорируется.
        }
      }
      return stream.toByteArray();
    }
    Class<?> cls;
    Method method;
    // Fallback for classes that expose a public write(Asn1Writer) method without implementing
    // Asn1Writable.
    if ((method = getMethod(cls = object.getClass(), "write", void.class, Asn1Writer.class)) != null)
    {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      Asn1Writer writer = new Asn1Writer(stream);
      try
      {
        invoke(method, object, writer);
      }
      finally
      {
        try
        {
          writer.close();
        }
        catch (IOException ioException)
        {
          // Ошибка закрытия игнорируется.
        }
      }
      return stream.toByteArray();
    }
    Method getEncodedMethod;
    // Last resort is a public getEncoded() whose return type is byte[] or a subtype; its result is
    // returned as is.
    if ((getEncodedMethod = getMethod(cls, "getEncoded", byte[].class)) != null)
      return (byte[])invoke(getEncodedMethod, object);
    throw new UnsupportedOperationException(
        String.format("%s does not support encoding to the ASN.1 representation", cls));
  }

  /**
   * Returns null when the method is missing or its return type is not assignable to returnType;
   * for void.class only a void method matches.
   */
  private static Method getMethod(
      Class<?> type, 
      String name,
      Class<?> returnType, 
      Class<?>... parameterTypes)
  {
    try
    {
      Method method = type.getMethod(name, parameterTypes);
      if (returnType.isAssignableFrom(method.getReturnType()))
        return method;
      return null;
    }
    catch (NoSuchMethodException exception)
    {
      return null;
    }
  }
  
  /**
   * Unwraps the invoked method's exception just as newInstance does.
   */
  private static Object invoke(Method method, Object object, Object... arguments) throws IOException
  {
    try
    {
      return method.invoke(object, arguments);
    }
    catch (IllegalAccessException exception)
    {
      throw new AssertionError(exception);
    }
    catch (InvocationTargetException exception)
    {
      Throwable targetException;
      if ((targetException = exception.getTargetException()) instanceof RuntimeException)
        throw (RuntimeException)targetException;
      if (targetException instanceof IOException)
        throw (IOException)targetException;
      throw new IOException(targetException);
    }
  }

  /**
   * Utility class with static members only; it is never instantiated.
   */
  private Asn1() {}
}
