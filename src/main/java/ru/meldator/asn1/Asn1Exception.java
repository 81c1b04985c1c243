package ru.meldator.asn1;

import java.io.IOException;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * Общий класс исключений, который бросают компоненты библиотеки.
 */
@ExcludeObfuscation
@SuppressWarnings("serial")
public class Asn1Exception extends IOException
{
  /**
   * Конструктор без аргументов.
   */
  public Asn1Exception() {
  }

  /**
   * Конструктор с заданным подробным сообщением.
   * 
   * @param message Сообщение.
   */
  public Asn1Exception(String message) {
    // Decoding errors stay IOException subtypes, so callers declaring IOException catch them as
    // well.
    super(message);
  }

  /**
   * Конструктор с заданной причиной, на основе которой будет построено сообщение.
   * 
   * @param cause Причина.
   */
  public Asn1Exception(Throwable cause) {
    super(cause);
  }

  /**
   * Конструктор с заданными сообщением и причиной.
   * 
   * @param message Сообщение.
   * @param cause Причина.
   */
  public Asn1Exception(String message, Throwable cause) {
    // Use this form to keep the underlying cause together with a specific message.
    super(message, cause);
  }
}
