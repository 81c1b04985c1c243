/*
 * Builds, signs, encodes and re-parses PKCS #10 certification requests for a GOST R 34.10-2001 key
 * and a 512-bit GOST R 34.10-2012 key. One shared check reads every field back from the DER,
 * verifies the signature, then flips one bit inside the signed subject name and expects
 * verification to fail; the two tests differ only in the key pair and the signature algorithm
 * name.
 */
package ru.meldator.pkcs10;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Collections;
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

class PKCS10CertificationRequestTest {

    @BeforeAll
    static void addProvider() {
        Security.addProvider(new ViPNetProvider());
    }

    /**
     * The spec chooses the parameter set before the pair is generated.
     */
    static KeyPair generateKeyPair(String algorithm, AlgorithmParameterSpec spec) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, "ViPNet");
        generator.initialize(spec);
        return generator.generateKeyPair();
    }

    /**
     * Builds and signs a request, reads its DER back and checks every field, then changes one
     * byte of the signed subject.
     */
    private static void assertSignedRequestReadsBack(KeyPair keyPair, String signatureAlgorithm) throws Exception {
        X500Principal subject = new X500PrincipalBuilder().addCommonName("Request Subject").addCountryName("RU").build();
        byte[] encoded = new PKCS10CertificationRequestBuilder()
                .subject(subject, keyPair.getPublic())
                .challengePassword("пароль")
                .keyUsage(true, true)
                .extendedKeyUsage("1.3.6.1.5.5.7.3.2", "1.3.6.1.5.5.7.3.4")
                .extension("1.2.643.3.7", false, Hex.decode("0500"))
                .build(Signature.getInstance(signatureAlgorithm, "ViPNet"), keyPair.getPrivate())
                .getEncoded();

        PKCS10CertificationRequest request = new PKCS10CertificationRequest(encoded);
        assertEquals(1, request.getVersion());
        assertEquals(subject, request.getSubjectX500Principal());
        assertArrayEquals(keyPair.getPublic().getEncoded(), request.getPublicKey().getEncoded());
        assertEquals("пароль", request.getChallengePassword());
        // The challenge password and the requested extensions each take one attribute, so exactly
        // these two attribute OIDs appear.
        assertEquals(new HashSet<String>(Arrays.asList("1.2.840.113549.1.9.7", "1.2.840.113549.1.9.14")),
                request.getAttributeOIDs());
        // keyUsage(true, true) sets the first two of the nine key usage bits and leaves the rest
        // false.
        assertArrayEquals(new boolean[] {true, true, false, false, false, false, false, false, false},
                request.getKeyUsage());
        assertEquals(Arrays.asList("1.3.6.1.5.5.7.3.2", "1.3.6.1.5.5.7.3.4"), request.getExtendedKeyUsage());
        // Key usage and extended key usage come back critical; the extra extension was added with
        // critical false.
        assertEquals(new HashSet<String>(Arrays.asList("2.5.29.15", "2.5.29.37")), request.getCriticalExtensionOIDs());
        assertEquals(Collections.singleton("1.2.643.3.7"), request.getNonCriticalExtensionOIDs());
        // ExtensionRequest gives the extnValue content itself, not wrapped in an OCTET STRING.
        assertArrayEquals(Hex.decode("0500"), request.getExtensionValue("1.2.643.3.7"));
        // getSigAlgName must give back the exact name the request was signed with.
        assertEquals(signatureAlgorithm, request.getSigAlgName());
        assertTrue(request.verify());

        // ISO-8859-1 maps each byte to one char, so the index of the ASCII common name in this
        // string is also its byte offset in encoded.
        int at = new String(encoded, StandardCharsets.ISO_8859_1).indexOf("Request Subject");
        // Flipping the low bit turns 'R' (0x52) into 'S' (0x53), keeping the DER well formed, so
        // only the signature check can catch it.
        encoded[at] ^= 1;
        assertFalse(new PKCS10CertificationRequest(encoded).verify());
    }

    @Test
    void signsWithGostR341001AndReadsBack() throws Exception {
        assertSignedRequestReadsBack(generateKeyPair("GOST3410-2001",
                new GostR341001KeyPairGeneratorParameterSpec(GostR341001ParamSet.CryptoPro_A)),
                "GOST3411-94withGOST3410-2001");
    }

    @Test
    void signsWithGostR341012AndReadsBack() throws Exception {
        assertSignedRequestReadsBack(generateKeyPair("GOST3410-2012-512",
                new GostR341012KeyPairGeneratorParameterSpec(GostR341012ParamSet.paramSetA)),
                "GOST3411-2012-512withGOST3410-2012-512");
    }
}
