package ru.meldator.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.oid.ObjectIdentifier;

/**
 * Конвертор внешнего представления ASN.1 структуры во внутреннее и обратно.
 * 
 * @param <T> Тип конвертируемой ASN.1 структуры.
 */
@ExcludeObfuscation
public abstract class Asn1ValueConverter<T>
{
  private final String name;
  private final ObjectIdentifier identifier;
  
  /**
   * Создать конвертор ASN.1 структуры с указанным наименованием и OID.
   * 
   * @param name Наименование.
   * @param identifier Объектный идентификатор.
   */
  protected Asn1ValueConverter(String name, ObjectIdentifier identifier)
  {
    this.name = name;
    this.identifier = identifier;
  }
  
  /**
   * Получить наименование структуры.
   * 
   * @return Наименование структуры.
   */
  public String getName()
  {
    return name;
  }
  
  /**
   * Получить OID структуры.
   * 
   * @return OID структуры.
   */
  public ObjectIdentifier getIdentifier()
  {
    return identifier;
  }
  
  /**
   * Закодировать указанное значение.
   * 
   * @param value Кодируемое значение.
   * @return Внешнее представление ASN.1 структуры.
   */
  public byte[] encode(T value)
  {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    Asn1Writer writer = new Asn1Writer(stream);
    // Writing to an in-memory array is expected never to fail, so an IOException here is raised as
    // AssertionError rather than declared.
    try
    {
      write(writer, value);
    }
    catch (IOException exception)
    {
      // Запись в массив в памяти не должна завершаться ошибкой.
      throw new AssertionError(exception);
    }
    finally
    {
      try
      {
        writer.close();
      }
      catch (IOException exception)
      {
        // Ошибка закрытия игнорируется.
      }
    }
    // Read after close so the full output is captured.
    return stream.toByteArray();
  }
  
  /**
   * Закодировать указанное значение.
   * 
   * @param writer Поток вывода, в который будет произведена запись закодированного значения.
   * @param value Кодируемое значение.
   * 
   * @throws IOException При возникновении ошибки в базовом потоке.
   */
  public abstract void write(Asn1Writer writer, T value) throws IOException;
  
  /**
   * Декодировать указанное значение.
   * 
   * @param encodedValue Внешнее представление ASN.1 структуры.
   * @return Декодированное значение.
   */
  public T decode(byte[] encodedValue)
  {
    ByteArrayInputStream stream = new ByteArrayInputStream(encodedValue);
    Asn1Reader reader = new Asn1Reader(stream);
    try
    {
      // Malformed input surfaces as IllegalArgumentException wrapping the IOException, not as a
      // checked exception.
      return read(reader);
    }
    catch (IOException exception)
    {
      // Некорректное внешнее представление.
      throw new IllegalArgumentException(exception);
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
  
  /**
   * Декодировать указанное значение.
   * 
   * @param reader Поток ввода, из которого производится чтение ASN.1 структуры.
   * @return Декодированное значение.
   * 
   * @throws IOException При возникновении ошибки в базовом потоке.
   */
  public abstract T read(Asn1Reader reader) throws IOException;
  
  /**
   * Представить указанное значение в виде строки.
   * 
   * @param value Представляемое значение.
   * @return Представление указанного значения в виде строки.
   */
  public abstract String toString(T value);
  
  /**
   * Представить указанное значение в виде строки.
   * 
   * @param encodedValue Внешнее представление ASN.1 структуры.
   * @return Представление указанного значения в виде строки.
   */
  public String toString(byte[] encodedValue)
  {
    // Decodes first, so malformed input throws IllegalArgumentException before any formatting
    // happens.
    return toString(decode(encodedValue));
  }
}
