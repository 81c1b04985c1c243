package ru.meldator.asn1;

import java.io.IOException;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.oid.ObjectIdentifier;

/**
 * Конвертор внешнего представления ASN.1 структуры во внутреннее и обратно.
 * <p>
 * Структура реализует {@link Asn1Writable}.
 * </p>
 * 
 * @param <T> Тип структуры.
 */
@ExcludeObfuscation
public abstract class Asn1WritableConverter<T extends Asn1Writable> extends Asn1ValueConverter<T>
{
  /**
   * Создать конвертор.
   * 
   * @param name Наименование.
   * @param identifier Объектный идентификатор.
   */
  protected Asn1WritableConverter(String name, ObjectIdentifier identifier)
  {
    super(name, identifier);
  }
  
  @Override
  public void write(Asn1Writer writer, T value) throws IOException
  {
    // The value writes its own structure; a null value raises NullPointerException.
    value.write(writer);
  }
  
  @Override
  public String toString(T value)
  {
    // Relies on the value's own toString; a null value raises NullPointerException.
    return value.toString();
  }
}
