package ru.meldator.common.util;

import java.util.Arrays;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * Предоставляет методы для поддержки работы с шестнадцатеричным строковым представлением байтов.
 */
@ExcludeObfuscation
public final class Hex {
  /**
   * Преобразует шестнадцатеричное строковое представление байтов сообщения в массив.
   *
   * @param text
   *          Шестнадцатеричное строковое представление байтов сообщения.
   * @return Байты сообщения.
   */
  public static byte[] decode(final CharSequence text) {
    if (text == null) {
      throw new IllegalArgumentException("{text} is null");
    }
    int index;
    final byte[] bytes;
    int count;
    int hi;
    int low;
    index = 0;
    // Sized for the worst case of no whitespace; each output byte consumes two hex digits, so the
    // array is trimmed to count on return.
    bytes = new byte[text.length() / 2];
    count = 0;
    while (index < text.length()) {
      // Whitespace may appear anywhere, even between the two digits of one byte: "a b" decodes to
      // 0xAB.
      while (index < text.length()
          && Character.isWhitespace(text.charAt(index))) {
        ++index;
      }
      if (index >= text.length()) {
        break;
      }
      hi = Character.digit(text.charAt(index), 16);
      if (hi < 0) {
        throw new IllegalArgumentException(
            "{text} contains invalid characters");
      }
      do {
        ++index;
      } while (index < text.length()
          && Character.isWhitespace(text.charAt(index)));
      // A lone trailing digit after skipping whitespace means an odd number of hex digits in
      // total.
      if (index >= text.length()) {
        throw new IllegalArgumentException(
            "{text} contains odd number of hex characters");
      }
      low = Character.digit(text.charAt(index), 16);
      if (low < 0) {
        throw new IllegalArgumentException(
            "{text} contains invalid characters");
      }
      ++index;
      // hi and low are both 0..15, so the sum fits a byte; values above 127 wrap to negative, e.g.
      // "ff" becomes -1.
      bytes[count] = (byte) ((hi << 4) + low);
      ++count;
    }
    // Empty or all-whitespace input yields an empty array.
    return Arrays.copyOf(bytes, count);
  }

  /**
   * Эквивалентно вызову метода {@link #encode(byte[], int)
   * encode(bytes, Integer.MAX_VALUE)}.
   *
   * @param bytes
   *          Байты сообщения.
   * @return Строковое шестнадцатеричное представление байтов.
   * @throws IllegalArgumentException
   *           Один из аргументов имеет недопустимое значение.
   */
  public static String encode(final byte[] bytes) {
    // Both sizes at Integer.MAX_VALUE mean no spaces and no line breaks for any real array length.
    return Hex.encode(bytes, Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  /**
   * Эквивалентно вызову метода {@link #encode(byte[], int, int)
   * encode(bytes, groupSize, Integer.MAX_VALUE)}.
   *
   * @param bytes
   *          Байты сообщения.
   * @param groupSize
   *          Количество байтов, организуемых в группу.
   * @return Строковое шестнадцатеричное представление байтов.
   * @throws IllegalArgumentException
   *           Один из аргументов имеет недопустимое значение.
   */
  public static String encode(final byte[] bytes, final int groupSize) {
    return Hex.encode(bytes, groupSize, Integer.MAX_VALUE);
  }

  /**
   * Преобразует массив байтов сообщения в строковое шестнадцатеричное
   * представление всех байтов.
   *
   * @param bytes
   *          Байты сообщения.
   * @param groupSize
   *          Количество байтов, организуемых в группу.
   * @param lineSize
   *          Количество байтов до перевода строки.
   * @return Строковое шестнадцатеричное представление байтов.
   * @throws IllegalArgumentException
   *           Один из аргументов имеет недопустимое значение.
   */
  public static String encode(final byte[] bytes, final int groupSize,
      final int lineSize) {
    if (bytes == null) {
      throw new IllegalArgumentException("{bytes} is null");
    }
    if (groupSize <= 0) {
      throw new IllegalArgumentException("{groupSize} is less than 1");
    }
    // A line break takes priority over a group space at the same offset, so lineSize must be at
    // least groupSize.
    if (lineSize < groupSize) {
      throw new IllegalArgumentException("{lineSize} is less than {groupSize}");
    }
    final StringBuilder builder;
    String lineSeparator;
    builder = new StringBuilder(bytes.length * 3);
    // Uses the platform line separator, so the output differs between systems.
    lineSeparator = String.format("%n");
    for (int count = 0; count < bytes.length; ++count) {
      if (count > 0) {
        // With groupSize 2 and lineSize 4, bytes 01..06 print as "0102 0304", newline, "0506".
        if (count % lineSize == 0) {
          builder.append(lineSeparator);
        } else {
          if (count % groupSize == 0) {
            builder.append(' ');
          }
        }
      }
      final byte value = bytes[count];
      // Masking after the arithmetic shift drops the sign bits of a negative byte: -1 gives index
      // 15 twice, "ff".
      builder.append("0123456789abcdef".charAt(value >> 4 & 15));
      builder.append("0123456789abcdef".charAt(value & 15));
    }
    return builder.toString();
  }

  /**
   * Создаёт экземпляр класса {@link Hex}.
   */
  private Hex() {
  }
}
