package ru.meldator.asn1;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * Константы, соответствующие универсальным тэгам ASN.1.
 * <p>
 * {@code BOOLEAN, INTEGER, BIT STRING, OCTET STRING, NULL, OBJECT IDENTIFIER, EXTERNAL, REAL (float), ENUMERATED,
 * EMBEDDED PDV, UTF8String, RELATIVE-OID, SEQUENCE, SEQUENCE OF, SET, SET OF, NumericString, PrintableString,
 * TeletexString, VideotexString, IA5String, UTCTime, GeneralizedTime, GraphicString, VisibleString, GeneralString,
 * UniversalString, CHARACTER STRING, BMPString}
 * </p>
 */
@ExcludeObfuscation
public final class Asn1Tags
{
  /** Универсальный тэг ASN.1 {@code BOOLEAN}. */
  public static final Asn1Tag BOOLEAN_TAG = new Asn1Tag(
      Asn1Tag.Type.UNIVERSAL,
      Asn1Tag.Encoding.PRIMITIVE,
      1);

  /** Универсальный тэг ASN.1 {@code INTEGER}. */
  public static final Asn1Tag INTEGER_TAG = new Asn1Tag(
      Asn1Tag.Type.UNIVERSAL,
      Asn1Tag.Encoding.PRIMITIVE,
      2);

  /** Универсальный тэг ASN.1 {@code BIT STRING}. */
  public static final Asn1Tag BIT_STRING_TAG = new Asn1Tag(
      Asn1Tag.Type.UNIVERSAL,
      Asn1Tag.Encoding.PRIMITIVE,
      3);

  /** Универсальный тэг ASN.1 {@code OCTET STRING}. */
  public static final Asn1Tag OCTET_STRING_TAG = new Asn1Tag(
      Asn1Tag.Type.UNIVERSAL,
      Asn1Tag.Encoding.PRIMITIVE,
      4);

  /** Универсальный тэг ASN.1 {@code NULL}. */
  public static final Asn1Tag NULL_TAG = new Asn1Tag(
      Asn1Tag.Type.UNIVERSAL,
      Asn1Tag.Encoding.PRIMITIVE,
      5);

  /** Универсальный тэг ASN.1 {@code OBJECT IDENTIFIER}. */
  public static final Asn1Tag OBJECT_IDENTIFIER_TAG = new Asn1Tag(
      Asn1Tag.Type.UNIVERSAL,
      Asn1Tag.Encoding.PRIMITIVE,
      6);

  /** Универсальный тэг ASN.1 {@code Object Descriptor}. */
  public static final Asn1Tag OBJECT_DESCRIPTOR_TAG = new Asn1Tag(
      Asn1Tag.Type.UNIVERSAL,
      Asn1Tag.Encoding.PRIMITIVE,
      7);

  /** Универсальный тэг ASN.1 {@code EXTERNAL}. */
  public static final Asn1Tag EXTERNAL_TAG = new Asn1Tag(
      Asn1Tag.Type.UNIVERSAL,
      Asn1Tag.Encoding.PRIMITIVE,
      8);

  /** Универсальный тэг ASN.1 {@code REAL}. */
  public static final Asn1Tag REAL_TAG = new Asn1Tag(
      Asn1Tag.Type.UNIVERSAL,
      Asn1Tag.Encoding.PRIMITIVE,
      9);

  /** Универсальный тэг ASN.1 {@code ENUMERATED}. */
  public static final Asn1Tag ENUMERATED_TAG = new Asn1Tag(
      Asn1Tag.Type.UNIVERSAL,
      Asn1Tag.Encoding.PRIMITIVE,
      10);

  /** Универсальный тэг ASN.1 {@code EMBEDDED PDV}. */
  public static final Asn1Tag EMBEDDED_PDV_TAG = new Asn1Tag(
      Asn1Tag.Type.UNIVERSAL,
      Asn1Tag.Encoding.PRIMITIVE,
      11);

  /** Универсальный тэг ASN.1 {@code UTF8String}. */
  public static final Asn1Tag UTF8_STRING_TAG = new Asn1Tag(
      Asn1Tag.Type.UNIVERSAL,
      Asn1Tag.Encoding.PRIMITIVE,
      12);

  /** Универсальный тэг ASN.1 {@code RELATIVE-OID}. */
  public static final Asn1Tag RELATIVE_OID_TAG = new Asn1Tag(
      Asn1Tag.Type.UNIVERSAL,
      Asn1Tag.Encoding.PRIMITIVE,
      13);

  /** Универсальный тэг ASN.1 {@code SEQUENCE}. */
  public static final Asn1Tag SEQUENCE_TAG = new Asn1Tag(
      Asn1Tag.Type.UNIVERSAL,
      Asn1Tag.Encoding.CONSTRUCTED,
      16);

  /** Универсальный тэг ASN.1 {@code SET}. */
  public static final Asn1Tag SET_TAG = new Asn1Tag(
      Asn1Tag.Type.UNIVERSAL,
      Asn1Tag.Encoding.CONSTRUCTED,
      17);

  /** Универсальный тэг ASN.1 {@code NumericString}. */
  public static final Asn1Tag NUMERIC_STRING_TAG = new Asn1Tag(
      Asn1Tag.Type.UNIVERSAL,
      Asn1Tag.Encoding.PRIMITIVE,
      18);

  /** Универсальный тэг ASN.1 {@code PrintableString}. */
  public static final Asn1Tag PRINTABLE_STRING_TAG = new Asn1Tag(
      Asn1Tag.Type.UNIVERSAL,
      Asn1Tag.Encoding.PRIMITIVE,
      19);

  /** Универсальный тэг ASN.1 {@code TeletexString}. */
  public static final Asn1Tag T61_STRING_TAG = new Asn1Tag(
      Asn1Tag.Type.UNIVERSAL,
      Asn1Tag.Encoding.PRIMITIVE,
      20);

  /** Универсальный тэг ASN.1 {@code VideotexString}. */
  public static final Asn1Tag VIDEOTEX_STRING_TAG = new Asn1Tag(
      Asn1Tag.Type.UNIVERSAL,
      Asn1Tag.Encoding.PRIMITIVE,
      21);

  /** Универсальный тэг ASN.1 {@code IA5String}. */
  public static final Asn1Tag IA5_STRING_TAG = new Asn1Tag(
      Asn1Tag.Type.UNIVERSAL,
      Asn1Tag.Encoding.PRIMITIVE,
      22);

  /** Универсальный тэг ASN.1 {@code UTCTime}. */
  public static final Asn1Tag UTC_TIME_TAG = new Asn1Tag(
      Asn1Tag.Type.UNIVERSAL,
      Asn1Tag.Encoding.PRIMITIVE,
      23);

  /** Универсальный тэг ASN.1 {@code GeneralizedTime}. */
  public static final Asn1Tag GENERALIZED_TIME_TAG = new Asn1Tag(
      Asn1Tag.Type.UNIVERSAL,
      Asn1Tag.Encoding.PRIMITIVE,
      24);

  /** Универсальный тэг ASN.1 {@code GraphicString}. */
  public static final Asn1Tag GRAPHIC_STRING_TAG = new Asn1Tag(
      Asn1Tag.Type.UNIVERSAL,
      Asn1Tag.Encoding.PRIMITIVE,
      25);

  /** Универсальный тэг ASN.1 {@code VisibleString}. */
  public static final Asn1Tag ISO646_STRING_TAG = new Asn1Tag(
      Asn1Tag.Type.UNIVERSAL,
      Asn1Tag.Encoding.PRIMITIVE,
      26);

  /** Универсальный тэг ASN.1 {@code GeneralString}. */
  public static final Asn1Tag GENERAL_STRING_TAG = new Asn1Tag(
      Asn1Tag.Type.UNIVERSAL,
      Asn1Tag.Encoding.PRIMITIVE,
      27);

  /** Универсальный тэг ASN.1 {@code UniversalString}. */
  public static final Asn1Tag UNIVERSAL_STRING_TAG = new Asn1Tag(
      Asn1Tag.Type.UNIVERSAL,
      Asn1Tag.Encoding.PRIMITIVE,
      28);

  /** Универсальный тэг ASN.1 {@code CHARACTER STRING}. */
  public static final Asn1Tag CHARACTER_STRING_TAG = new Asn1Tag(
      Asn1Tag.Type.UNIVERSAL,
      Asn1Tag.Encoding.PRIMITIVE,
      29);

  /** Универсальный тэг ASN.1 {@code BMPString}. */
  public static final Asn1Tag BMP_STRING_TAG = new Asn1Tag(
      Asn1Tag.Type.UNIVERSAL,
      Asn1Tag.Encoding.PRIMITIVE,
      30);

  /**
   * Holds constants only; it is never instantiated.
   */
  private Asn1Tags()
  {
  }
}
