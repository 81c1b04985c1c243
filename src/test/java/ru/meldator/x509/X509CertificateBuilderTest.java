/*
 * Checks that X509CertificateBuilder issues a self-signed CA certificate and a user certificate
 * under it, using GOST signature algorithms from the ViPNet provider. Each certificate is
 * re-parsed by the JDK's CertificateFactory and verified under the issuer key. Its names, serial,
 * validity, key usage, basic constraints and critical extension set are then compared with what
 * the builder was given. Its key identifier extensions are checked against SHA-1 hashes computed
 * independently by keyIdentifier. The provider must be registered once, before any key generation,
 * because every lookup names it explicitly.
 */
package ru.meldator.x509;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.meldator.common.util.Hex;
import ru.meldator.crypto.ViPNetProvider;
import ru.meldator.crypto.gost3410.GostR341001KeyPairGeneratorParameterSpec;
import ru.meldator.crypto.gost3410.GostR341001ParamSet;
import ru.meldator.crypto.gost3410.GostR341012KeyPairGeneratorParameterSpec;
import ru.meldator.crypto.gost3410.GostR341012ParamSet;

class X509CertificateBuilderTest {

    private static final X500Principal CA = new X500Principal("CN=Test CA,C=RU");
    private static final X500Principal USER = new X500Principal("CN=Test User,C=RU");
    /**
     * NOT_AFTER is exactly 86,400,000 ms, one day, after NOT_BEFORE.
     */
    private static final Date NOT_BEFORE = new Date(1700000000000L);
    private static final Date NOT_AFTER = new Date(1700086400000L);

    @BeforeAll
    static void addProvider() {
        // addProvider appends the provider at the lowest priority, so every getInstance call below
        // passes "ViPNet" by name rather than relying on provider order.
        Security.addProvider(new ViPNetProvider());
    }

    static KeyPair generateKeyPair(String algorithm, AlgorithmParameterSpec spec) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, "ViPNet");
        generator.initialize(spec);
        return generator.generateKeyPair();
    }

    /**
     * RFC 5280, 4.2.1.2, method (1): SHA-1 of the subjectPublicKey BIT STRING value, which ends the
     * key's X.509 encoding and is keyLength bytes long.
     */
    private static String keyIdentifier(PublicKey key, int keyLength) throws Exception {
        // The subjectPublicKey BIT STRING is the last field of SubjectPublicKeyInfo, so the
        // trailing keyLength bytes are its content after the unused-bits byte. For a 64-byte GOST
        // 2001 key that is 04 40 plus 64 bytes, giving 66. For a 128-byte 2012-512 key it is 04 81
        // 80 plus 128 bytes, giving 131.
        byte[] encoded = key.getEncoded();
        return Hex.encode(MessageDigest.getInstance("SHA-1").digest(
                Arrays.copyOfRange(encoded, encoded.length - keyLength, encoded.length)));
    }

    /**
     * The JDK reads the certificate back, it verifies under the issuer key, and the default
     * key identifiers are those of the subject and issuer keys.
     */
    private static void assertParsesAndVerifies(X509Certificate certificate, PublicKey issuerKey, PublicKey subjectKey,
            int keyLength) throws Exception {
        // Round-tripping through getEncoded and the JDK parser proves the DER is readable by an
        // independent decoder. Certificate.equals compares encodings, so the parsed copy must
        // match byte for byte.
        X509Certificate parsed = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(certificate.getEncoded()));
        assertEquals(certificate, parsed);
        parsed.verify(issuerKey, "ViPNet");
        assertArrayEquals(subjectKey.getEncoded(), parsed.getPublicKey().getEncoded());
        assertEquals(3, parsed.getVersion());
        // getExtensionValue returns the extension's OCTET STRING wrapper. For the subject key
        // identifier, 04 16 is that 22-byte wrapper and 04 14 the inner 20-byte hash. For the
        // authority key identifier, substring(8, 52) skips the two-byte OCTET STRING and SEQUENCE
        // headers, assuming short-form lengths. It then takes 22 bytes: tag 80, length 14, and the
        // issuer key's hash.
        assertEquals(NOT_BEFORE, parsed.getNotBefore());
        // OCTET STRING { OCTET STRING keyIdentifier }
        assertEquals("04160414" + keyIdentifier(subjectKey, keyLength), Hex.encode(parsed.getExtensionValue("2.5.29.14")));
        // OCTET STRING { SEQUENCE { [0] keyIdentifier, [1] issuer } }
        assertEquals("8014" + keyIdentifier(issuerKey, keyLength),
                Hex.encode(parsed.getExtensionValue("2.5.29.35")).substring(8, 52));
    }

    /**
     * Issues a self-signed CA certificate and a user certificate under it.
     */
    private static void assertIssuesCertificates(KeyPair ca, KeyPair user, String signatureAlgorithm,
            String signatureOid, int keyLength) throws Exception {
        // The same Signature object signs both certificates.
        Signature signature = Signature.getInstance(signatureAlgorithm, "ViPNet");
        // The validity length is given in milliseconds: 30 × 365 days is 946,080,000,000 ms, and
        // the 30L keeps the product in long arithmetic. Leap days are ignored, so the end falls
        // eight days before the same calendar day thirty years on. Because the end year is past
        // 2049, RFC 5280 requires GeneralizedTime for notAfter while notBefore stays UTCTime,
        // which the hex search below checks.
        X509Certificate caCertificate = new X509CertificateBuilder()
                .serialNumber(BigInteger.ONE)
                .issuer(CA, ca.getPublic())
                .subject(CA, ca.getPublic())
                .validity(NOT_BEFORE, 30L * 365 * 24 * 3600 * 1000)
                .basicConstraints(true, 0)
                .keyUsage(false, false, false, false, false, true, true)
                .build(signature, ca.getPrivate());
        assertParsesAndVerifies(caCertificate, ca.getPublic(), ca.getPublic(), keyLength);
        // Validity: UTCTime 2023-11-14 22:13:20, GeneralizedTime 2053-11-06 22:13:20.
        assertTrue(Hex.encode(caCertificate.getEncoded()).contains("3020170d" + Hex.encode("231114221320Z".getBytes("US-ASCII"))
                + "180f" + Hex.encode("20531106221320Z".getBytes("US-ASCII"))));
        // A wrong key must fail verification, which shows the signature really depends on the CA
        // key.
        assertThrows(SignatureException.class, () -> caCertificate.verify(user.getPublic(), "ViPNet"));
        assertEquals(CA, caCertificate.getSubjectX500Principal());
        assertEquals(CA, caCertificate.getIssuerX500Principal());
        assertEquals(signatureOid, caCertificate.getSigAlgOID());
        assertEquals(BigInteger.ONE, caCertificate.getSerialNumber());
        // basicConstraints(true, 0) makes a CA with path length 0, which getBasicConstraints
        // reports as 0.
        assertEquals(0, caCertificate.getBasicConstraints());
        // The seven flags map to bits 0–6, so the last two set keyCertSign and cRLSign. The JDK
        // pads the array to nine entries.
        assertArrayEquals(new boolean[] {false, false, false, false, false, true, true, false, false},
                caCertificate.getKeyUsage());
        // Only basic constraints and key usage are marked critical; the key identifier extensions
        // are not.
        assertEquals(new HashSet<String>(Arrays.asList("2.5.29.19", "2.5.29.15")),
                caCertificate.getCriticalExtensionOIDs());

        // The two-flag keyUsage sets digitalSignature and nonRepudiation. The extended key usages
        // are clientAuth and emailProtection, and the 64-bit serial exercises a multi-byte
        // INTEGER.
        X509Certificate userCertificate = new X509CertificateBuilder()
                .serialNumber(new BigInteger("1234567890abcdef", 16))
                .issuer(CA, ca.getPublic())
                .subject(USER, user.getPublic())
                .validity(NOT_BEFORE, NOT_AFTER)
                .keyUsage(true, true)
                .extendedKeyUsage("1.3.6.1.5.5.7.3.2", "1.3.6.1.5.5.7.3.4")
                .build(signature, ca.getPrivate());
        assertParsesAndVerifies(userCertificate, ca.getPublic(), user.getPublic(), keyLength);
        assertThrows(SignatureException.class, () -> userCertificate.verify(user.getPublic(), "ViPNet"));
        assertEquals(USER, userCertificate.getSubjectX500Principal());
        assertEquals(CA, userCertificate.getIssuerX500Principal());
        assertEquals(new BigInteger("1234567890abcdef", 16), userCertificate.getSerialNumber());
        assertEquals(NOT_AFTER, userCertificate.getNotAfter());
        // -1 shows the certificate is not a CA.
        assertEquals(-1, userCertificate.getBasicConstraints());
        assertArrayEquals(new boolean[] {true, true, false, false, false, false, false, false, false},
                userCertificate.getKeyUsage());
        assertEquals(Arrays.asList("1.3.6.1.5.5.7.3.2", "1.3.6.1.5.5.7.3.4"), userCertificate.getExtendedKeyUsage());
        assertEquals(new HashSet<String>(Arrays.asList("2.5.29.15", "2.5.29.37")),
                userCertificate.getCriticalExtensionOIDs());
    }

    @Test
    void issuesGostR341001Certificates() throws Exception {
        GostR341001KeyPairGeneratorParameterSpec spec =
                new GostR341001KeyPairGeneratorParameterSpec(GostR341001ParamSet.CryptoPro_A);
        // Both key pairs share one parameter set; 66 is the GOST 2001 key content length worked
        // out in keyIdentifier.
        assertIssuesCertificates(generateKeyPair("GOST3410-2001", spec), generateKeyPair("GOST3410-2001", spec),
                "GOST3411-94withGOST3410-2001", "1.2.643.2.2.3", 66);
    }

    @Test
    void issuesGostR341012Certificates() throws Exception {
        GostR341012KeyPairGeneratorParameterSpec spec =
                new GostR341012KeyPairGeneratorParameterSpec(GostR341012ParamSet.paramSetA);
        // 131 is the long-form OCTET STRING content length for a 128-byte 2012-512 public key.
        assertIssuesCertificates(generateKeyPair("GOST3410-2012-512", spec),
                generateKeyPair("GOST3410-2012-512", spec),
                "GOST3411-2012-512withGOST3410-2012-512", "1.2.643.7.1.1.3.3", 131);
    }
}
