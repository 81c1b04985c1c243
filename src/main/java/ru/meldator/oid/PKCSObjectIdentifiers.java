package ru.meldator.oid;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * Идентификаторы для алгоритмов из алгоритмов семейства PKCS#.
 */
@ExcludeObfuscation
public final class PKCSObjectIdentifiers {
    /** id-pkcs: 1.2.840.113549.1 */
    public static final ObjectIdentifier pkcs = new ObjectIdentifier(1, 2, 840, 113549, 1);
    /** id-pkcs-1: 1.2.840.113549.1.1 */
    public static final ObjectIdentifier pkcs_1 = pkcs.arc(1);
    /** md2: 1.2.840.113549.2.2 */
    public static final ObjectIdentifier id_md2 = new ObjectIdentifier(1, 2, 840, 113549, 2, 2);
    /** md5: 1.2.840.113549.2.5 */
    public static final ObjectIdentifier id_md5 = new ObjectIdentifier(1, 2, 840, 113549, 2, 5);
    /** sha-1: 1.3.14.3.2.26 */
    public static final ObjectIdentifier id_sha1 = new ObjectIdentifier(1, 3, 14, 3, 2, 26);
    /** sha-224: 2.16.840.1.101.3.4.2.4 */
    public static final ObjectIdentifier id_sha224 = new ObjectIdentifier(2, 16, 840, 1, 101, 3, 4, 2, 4);
    /** sha-256: 2.16.840.1.101.3.4.2.1 */
    public static final ObjectIdentifier id_sha256 = new ObjectIdentifier(2, 16, 840, 1, 101, 3, 4, 2, 1);
    /** sha-384: 2.16.840.1.101.3.4.2.2 */
    public static final ObjectIdentifier id_sha384 = new ObjectIdentifier(2, 16, 840, 1, 101, 3, 4, 2, 2);
    /** sha-512: 2.16.840.1.101.3.4.2.3 */
    public static final ObjectIdentifier id_sha512 = new ObjectIdentifier(2, 16, 840, 1, 101, 3, 4, 2, 3);
    /** rsaEncryption: 1.2.840.113549.1.1.1 */
    public static final ObjectIdentifier rsaEncryption = pkcs_1.arc(1);
    /** id-dsa: 1.2.840.10040.4.1 */
    public static final ObjectIdentifier id_dsa = new ObjectIdentifier(1, 2, 840, 10040, 4, 1);
    /** md2WithRSAEncryption: 1.2.840.113549.1.1.2 */
    public static final ObjectIdentifier md2WithRSAEncryption = pkcs_1.arc(2);
    /** md5WithRSAEncryption: 1.2.840.113549.1.1.4 */
    public static final ObjectIdentifier md5WithRSAEncryption = pkcs_1.arc(4);
    /** sha1WithRSAEncryption: 1.2.840.113549.1.1.5 */
    public static final ObjectIdentifier sha1WithRSAEncryption = pkcs_1.arc(5);
    /** sha-224WithRSAEncryption: 1.2.840.113549.1.1.14 */
    public static final ObjectIdentifier sha224WithRSAEncryption = pkcs_1.arc(14);
    /** sha-256WithRSAEncryption: 1.2.840.113549.1.1.11 */
    public static final ObjectIdentifier sha256WithRSAEncryption = pkcs_1.arc(11);
    /** sha-384WithRSAEncryption: 1.2.840.113549.1.1.12 */
    public static final ObjectIdentifier sha384WithRSAEncryption = pkcs_1.arc(12);
    /** sha-512WithRSAEncryption: 1.2.840.113549.1.1.13 */
    public static final ObjectIdentifier sha512WithRSAEncryption = pkcs_1.arc(13);
    /** id-dsa-with-sha1: 1.2.840.10040.4.3 */
    public static final ObjectIdentifier id_dsa_with_sha1 = new ObjectIdentifier(1, 2, 840, 10040, 4, 3);
    /** id-dsa-with-sha-2: 2.16.840.1.101.3.4.3 */
    private static final ObjectIdentifier id_dsa_with_sha2 = new ObjectIdentifier(2, 16, 840, 1, 101, 3, 4, 3);
    /** id-dsa-with-sha-224: 2.16.840.1.101.3.4.3.1 */
    public static final ObjectIdentifier id_dsa_with_sha224 = id_dsa_with_sha2.arc(1);
    /** id-dsa-with-sha-256: 2.16.840.1.101.3.4.3.2 */
    public static final ObjectIdentifier id_dsa_with_sha256 = id_dsa_with_sha2.arc(2);
    /** id-ecPublicKey: 1.2.840.10045.2.1 */
    public static final ObjectIdentifier id_ecPublicKey = new ObjectIdentifier(1, 2, 840, 10045, 2, 1);
    /** ecdsa-with-SHA1 1.2.840.10045.4.1 */
    public static final ObjectIdentifier ecdsa_with_SHA1 = new ObjectIdentifier(1, 2, 840, 10045, 4, 1);
    /** id-ecdsa-with-SHA2: 1.2.840.10045.4.3 */
    private static final ObjectIdentifier ecdsa_with_SHA2 = new ObjectIdentifier(1, 2, 840, 10045, 4, 3);
    /** ecdsa-with-SHA224: 1.2.840.10045.4.3.1 */
    public static final ObjectIdentifier ecdsa_with_SHA224 = ecdsa_with_SHA2.arc(1);
    /** ecdsa-with-SHA256: 1.2.840.10045.4.3.2 */
    public static final ObjectIdentifier ecdsa_with_SHA256 = ecdsa_with_SHA2.arc(2);
    /** ecdsa-with-SHA384: 1.2.840.10045.4.3.3 */
    public static final ObjectIdentifier ecdsa_with_SHA384 = ecdsa_with_SHA2.arc(3);
    /** ecdsa-with-SHA512: 1.2.840.10045.4.3.4 */
    public static final ObjectIdentifier ecdsa_with_SHA512 = ecdsa_with_SHA2.arc(4);

    /** id-pkcs-7 1.2.840.113549.1.7 */
    public static final ObjectIdentifier pkcs_7 = pkcs.arc(7);
    /** id-data: 1.2.840.113549.1.7.1 */
    public static final ObjectIdentifier id_data = pkcs_7.arc(1);
    /** id-signedData: 1.2.840.113549.1.7.2 */
    public static final ObjectIdentifier id_signedData = pkcs_7.arc(2);
    /** id-envelopedData: 1.2.840.113549.1.7.3 */
    public static final ObjectIdentifier id_envelopedData = pkcs_7.arc(3);
    /** id-digestedData: 1.2.840.113549.1.7.5 */
    public static final ObjectIdentifier id_digestedData = pkcs_7.arc(5);
    /** id-encryptedData: 1.2.840.113549.1.7.6 */
    public static final ObjectIdentifier id_encryptedData = pkcs_7.arc(6);

    /** Private constructor. */
    private PKCSObjectIdentifiers() { }
}
