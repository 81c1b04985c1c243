package ru.meldator.asn1;

import java.io.IOException;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * Объект, способный производить собственную запись во внешнее представление ASN.1.
 */
@ExcludeObfuscation
public interface Asn1Writable
{
  /**
   * Запись самого себя во внешнее представление ASN.1.
   * 
   * @param writer Поток вывода, в который будет произведена запись.
   * @throws IOException При возникновении ошибки в базовом потоке.
   */
  public void write(Asn1Writer writer) throws IOException;
}
