package ru.meldator.oid;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * Идентификаторы для алгоритмов ГОСТ Р-34.11/Р-34.10 (2012).
 */
@ExcludeObfuscation
public final class TK26ObjectIdentifiers {
    /** id-tc26 1.2.643.7.1 */
    public static final ObjectIdentifier id_tc26 = new ObjectIdentifier(1, 2, 643, 7, 1);

    // Algorithms:

    /** id-tc26-algorithms 1.2.643.7.1.1 */
    public static final ObjectIdentifier id_tc26_algorithms = id_tc26.arc(1);
    /** id-tc26-sign 1.2.643.7.1.1.1 */
    public static final ObjectIdentifier id_tc26_sign = id_tc26_algorithms.arc(1);
    /** id-tc26-gost3410-12-256 1.2.643.7.1.1.1.1 */
    public static final ObjectIdentifier id_tc26_gost3410_12_256 = id_tc26_sign.arc(1);
    /** id-tc26-gost3410-12-512 1.2.643.7.1.1.1.2 */
    public static final ObjectIdentifier id_tc26_gost3410_12_512 = id_tc26_sign.arc(2);

    /** id-tc26-digest 1.2.643.7.1.1.2 */
    public static final ObjectIdentifier id_tc26_digest = id_tc26_algorithms.arc(2);
    /** id-tc26-gost3411-94 1.2.643.7.1.1.2.1 */
    public static final ObjectIdentifier id_tc26_gost3411_94 = id_tc26_digest.arc(1);
    /** id-tc26-gost3411-12-256 1.2.643.7.1.1.2.2 */
    public static final ObjectIdentifier id_tc26_gost3411_12_256 = id_tc26_digest.arc(2);
    /** id-tc26-gost3411-12-512 1.2.643.7.1.1.2.3 */
    public static final ObjectIdentifier id_tc26_gost3411_12_512 = id_tc26_digest.arc(3);

    /** id-tc26-signwithdigest 1.2.643.7.1.1.3 */
    public static final ObjectIdentifier id_tc26_signwithdigest = id_tc26_algorithms.arc(3);
    /** id-tc26-signwithdigest-gost3410-12-256 1.2.643.7.1.1.3.2 */
    public static final ObjectIdentifier id_tc26_signwithdigest_gost3410_12_256 = id_tc26_signwithdigest.arc(2);
    /** id-tc26-signwithdigest-gost3410-12-512 1.2.643.7.1.1.3.3 */
    public static final ObjectIdentifier id_tc26_signwithdigest_gost3410_12_512 = id_tc26_signwithdigest.arc(3);

    /** id-tc26-mac 1.2.643.7.1.1.4 */
    public static final ObjectIdentifier id_tc26_mac = id_tc26_algorithms.arc(4);
    /** id-tc26-hmac-gost-3411-12-256 1.2.643.7.1.1.4.1 */
    public static final ObjectIdentifier id_tc26_hmac_gost_3411_12_256 = id_tc26_mac.arc(1);
    /** id-tc26-hmac-gost-3411-12-512 1.2.643.7.1.1.4.2 */
    public static final ObjectIdentifier id_tc26_hmac_gost_3411_12_512 = id_tc26_mac.arc(2);

    /** id-tc26-cipher 1.2.643.7.1.1.5 */
    public static final ObjectIdentifier id_tc26_cipher = id_tc26_algorithms.arc(5);

    /** id-tc26-agreement 1.2.643.7.1.1.6 */
    public static final ObjectIdentifier id_tc26_agreement = id_tc26_algorithms.arc(6);
    /** id-tc26-agreement-gost-3410-2012-256 1.2.643.7.1.1.6.1 */
    public static final ObjectIdentifier id_tc26_agreement_gost_3410_12_256 = id_tc26_agreement.arc(1);
    /** id-tc26-agreement-gost-3410-2012-512 1.2.643.7.1.1.6.2 */
    public static final ObjectIdentifier id_tc26_agreement_gost_3410_12_512 = id_tc26_agreement.arc(2);

    // Constants:

    /** id-tc26-constants 1.2.643.7.1.2 */
    public static final ObjectIdentifier id_tc26_constants = id_tc26.arc(2);

    // Sign constants:

    /** id-tc26-sign-constants 1.2.643.7.1.2.1 */
    public static final ObjectIdentifier id_tc26_sign_constants = id_tc26_constants.arc(1);

    /** id-tc26-gost-3410-12-512-constants 1.2.643.7.1.2.1.2 */
    public static final ObjectIdentifier id_tc26_gost_3410_12_512_constants = id_tc26_sign_constants.arc(2);
    /** id-tc26-gost-3410-12-512-paramSetTest 1.2.643.7.1.2.1.2.0 */
    public static final ObjectIdentifier id_tc26_gost_3410_12_512_paramSetTest = id_tc26_gost_3410_12_512_constants.arc(0);
    /** id-tc26-gost-3410-12-512-paramSetA 1.2.643.7.1.2.1.2.1 */
    public static final ObjectIdentifier id_tc26_gost_3410_12_512_paramSetA = id_tc26_gost_3410_12_512_constants.arc(1);
    /** id-tc26-gost-3410-12-512-paramSetB 1.2.643.7.1.2.1.2.2 */
    public static final ObjectIdentifier id_tc26_gost_3410_12_512_paramSetB = id_tc26_gost_3410_12_512_constants.arc(2);

    // Hash constants:

    /** id-tc26-digest-constants 1.2.643.7.1.2.2 */
    public static final ObjectIdentifier id_tc26_digest_constants = id_tc26_constants.arc(2);

    /** id-tc26-gost-3411-94-constants 1.2.643.7.1.2.2.1 */
    public static final ObjectIdentifier id_tc26_gost_3411_94_constants = id_tc26_digest_constants.arc(1);
    /** id-tc26-gost-3411-94-paramSetA 1.2.643.7.1.2.2.1.1 */
    public static final ObjectIdentifier id_tc26_gost_3411_94_paramSetA = id_tc26_gost_3411_94_constants.arc(1);

    // Cipher constants:

    /** id-tc26-cipher-constants 1.2.643.7.1.2.5 */
    public static final ObjectIdentifier id_tc26_cipher_constants = id_tc26_constants.arc(5);

    /** id-tc26-gost-28147-constants 1.2.643.7.1.2.5.1 */
    public static final ObjectIdentifier id_tc26_gost_28147_constants = id_tc26_cipher_constants.arc(1);
    /** id-tc26-gost-28147-param-Z 1.2.643.7.1.2.5.1.1 */
    public static final ObjectIdentifier id_tc26_gost_28147_param_A = id_tc26_gost_28147_constants.arc(1);

    /** Private constructor. */
    private TK26ObjectIdentifiers() { }
}
