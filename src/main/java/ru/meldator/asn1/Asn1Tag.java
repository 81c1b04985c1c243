package ru.meldator.asn1;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * Тэг ASN.1, включающий тип, способ кодирования и номер.
 */
@ExcludeObfuscation
public final class Asn1Tag
{
  /** Максимальный поддерживаемый номер тэга. */
  public static final int MAX_NUMBER = 0x1fffff;
  
  /** Компоновочные константы тэга — тип тэга. */
  @ExcludeObfuscation
  public static enum Type
  { 
    /** Компоновочная константа тэга — универсальный тип. */
    UNIVERSAL(0x00),
    /** Компоновочная константа тэга — прикладной тип. */
    APPLICATION(0x40),
    /** Компоновочная константа тэга — контекстно–зависимый тип. */
    CONTEXT(0x80),
    /** Компоновочная константа тэга — приватный тип. */
    PRIVATE(0xc0);

    /**
     * Class bits 7–6 of the identifier octet.
     */
    final int mask;

    private Type(int mask)
    {
      this.mask = mask;
    }
  }

  /** Компоновочные константы тэга - способы кодирования. */
  @ExcludeObfuscation
  public static enum Encoding
  { 
    /** Компоновочная константа тэга — примитивное кодирование. */
    PRIMITIVE(0x00),
    /** Компоновочная константа тэга — конструированное кодирование. */
    CONSTRUCTED(0x20);
    
    /**
     * Bit 5 of the identifier octet, set for constructed encoding.
     */
    final int mask;

    private Encoding(int mask)
    {
      this.mask = mask;
    }
  }

  private final Type type;
  private final Encoding encoding;
  private final int number;

  /**
   * Получить кодированное представление тега.
   * 
   * @return Кодированное представление тега.
   */
  public static byte[] getEncoded(Type type, Encoding encoding, int number)
  {
    if (type == null)
      throw new IllegalArgumentException("{type} is null");
    if (encoding == null)
      throw new IllegalArgumentException("{encoding} is null");
    if (number < 0)
      throw new IllegalArgumentException("{number} is negative");
    // The limit 0x1fffff = 2^21−1 fits into three base-128 octets after the leading octet, so the
    // tag is at most four bytes long.
    if (number > MAX_NUMBER)
      throw new IllegalArgumentException("{number} is greater than the maximum supported value");
    return internalGetEncoded(type, encoding, number);
  }

  private static byte[] internalGetEncoded(Type type, Encoding encoding, int number)
  {
    // Numbers 0–30 fit into the low five bits; 31 (0x1f) marks the long form.
    if (number < 31)
      return new byte[]
      {
        (byte)(type.mask | encoding.mask | number)
      };
    if (number < 128)
      return new byte[]
      {
        (byte)(type.mask | encoding.mask | 0x1f),
        (byte)number
      };
    // High-order groups have bit 7 set to mean "more follows". Example: 200 gives 0x1f|masks,
    // 0x81, 0x48.
    if (number < 16384)
      return new byte[]
      {
        (byte)(type.mask | encoding.mask | 0x1f),
        (byte)(0x80 | (number >> 7) & 0x7f),
        (byte)(number & 0x7f)
      };
    // Always true after the MAX_NUMBER check, so the assertion below cannot fire for a validated
    // number.
    if (number < 2097152)
      return new byte[]
      {
        (byte)(type.mask | encoding.mask | 0x1f),
        (byte)(0x80 | (number >> 14) & 0x7f),
        (byte)(0x80 | (number >> 7) & 0x7f),
        (byte)(number & 0x7f)
      };
    // Этот код не должен быть достигнут.
    throw new AssertionError(number);
  }

  /**
   * Создать тэг.
   * 
   * @param type Тип тэга.
   * @param encoding Способ кодирования.
   * @param number Номер тэга.
   */
  public Asn1Tag(Type type, Encoding encoding, int number)
  {
    if (type == null)
      throw new IllegalArgumentException("{type} is null");
    if (encoding == null)
      throw new IllegalArgumentException("{encoding} is null");
    if (number < 0)
      throw new IllegalArgumentException("{number} is negative");
    if (number > MAX_NUMBER)
      throw new IllegalArgumentException("{number} is greater than the maximum supported value");
    this.type = type;
    this.encoding = encoding;
    this.number = number;
  }

  /**
   * Получить тип тэга.
   * 
   * @return Тип тэга.
   */
  public final Type getType()
  {
    return type;
  }

  /**
   * Получить способ кодирования.
   * 
   * @return Способ кодирования.
   */
  public final Encoding getEncoding()
  {
    return encoding;
  }

  /**
   * Получить номер тэга.
   * 
   * @return Номер тэга.
   */
  public final int getNumber()
  {
    return number;
  }

  /**
   * Получить кодированное представление тега.
   * 
   * @return Кодированное представление тега.
   */
  public final byte[] getEncoded()
  {
    return internalGetEncoded(type, encoding, number);
  }

  /**
   * Гарантировать конструированный способ кодирования.
   * 
   * @return Экземпляр тега с конструированным способом кодирования.
   */
  public final Asn1Tag asConstructed()
  {
    // Returns the same instance when it is already constructed; instances are immutable, so
    // sharing them is harmless.
    if (Encoding.CONSTRUCTED.equals(encoding))
      return this;
    return new Asn1Tag(type, Encoding.CONSTRUCTED, number);
  }

  @Override
  public final int hashCode()
  {
    int result = 17;
    result = 37 * result + type.hashCode();
    result = 37 * result + encoding.hashCode();
    // Consistent with equals: all three fields take part.
    result = 37 * result + number;
    return result;
  }

  @Override
  public final boolean equals(Object object)
  {
    if (this == object)
      return true;
    if (object instanceof Asn1Tag)
    {
      Asn1Tag tag = (Asn1Tag)object;
      // Enum constants are singletons, so comparing them by reference is exact.
      if (type == tag.type && encoding == tag.encoding && number == tag.number)
        return true;
      return false;
    }
    return false;
  }

  @Override
  public final String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append('[').append(type).append(' ').append(number).append(' ').append(encoding).append(']');
    return builder.toString();
  }
}
