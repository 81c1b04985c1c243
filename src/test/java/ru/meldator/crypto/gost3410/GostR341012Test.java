/*
 * Tests GOST R 34.10-2012 with 512-bit keys in the ViPNet provider. It generates keys on the test
 * curve and on TC26 sets A and B, then signs with the GOST R 34.11-2012 512-bit hash and verifies
 * under alias names. It also checks the standard's example through raw-digest signing and the
 * exact X.509 encoding and decoding of a public key. One extra signature is a known answer that
 * libgcrypt also accepts.
 */
package ru.meldator.crypto.gost3410;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.ECPoint;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.meldator.common.util.Hex;
import ru.meldator.crypto.ViPNetProvider;

class GostR341012Test {

    // GOST R 34.10-2012, example 2 (512-bit test curve); e is written here little-endian.
    private static final BigInteger D = new BigInteger("0ba6048aadae241ba40936d47756d7c93091a0e8514669700ee7508e508b102072e8123b2200a0563322dad2827e2714a2636b7bfd18aadfc62967821fa18dd4", 16);
    /**
     * The example's public point for D; noneWithSignsAndVerifiesTheStandardExample checks that the
     * private key derives it.
     */
    private static final ECPoint Q = new ECPoint(
            new BigInteger("115dc5bc96760c7b48598d8ab9e740d4c4a85a65be33c1815b5c320c854621dd5a515856d13314af69bc5b924c8b4ddff75c45415c1d9dd9dd33612cd530efe1", 16),
            new BigInteger("37c7c90cd40b0f5621dc3ac1b751cfa0e2634fa0503b3d52639f5d7fb72afd61ea199441d943ffe7f0c70a2759a3cdb84c114e1f9339fdf27f35eca93677beec", 16));
    /**
     * E is static and shared; the test that flips a bit in it puts the bit back in finally.
     */
    private static final byte[] E = Hex.decode(
            "8c5b0772297d77c64f0c561ddbde7a405a5d7c646c97394341f4936553ee847191c5b03570141da733c570c1f9b6091b53ab8d4d7c4a4f5c61e0c9accff35437");
    // s then r, big-endian.
    private static final byte[] SIGNATURE = Hex.decode(
            "1081b394696ffe8e6585e7a9362d26b6325f56778aadbc081c0bfbe933d52ff5823ce288e8c4f362526080df7f70ce406a6eeb1f56919cb92a9853bde73e5b4a"
            + "2f86fa60a081091a23dd795e1e3c689ee512a3c82ee0dcc2643c78eea8fcacd35492558486b20f1c9ec197c90699850260c93bcbcd9c5c3317e19344e173ae36");

    @BeforeAll
    static void addProvider() {
        Security.addProvider(new ViPNetProvider());
    }

    @Test
    void keyPairsSignAndVerifyOnEachCurve() throws Exception {
        byte[] message = "message".getBytes(StandardCharsets.UTF_8);
        // For each set, the test generates a pair, checks that the private key derives the same
        // public point, then signs and verifies under two names.
        GostR341012ParamSet[] paramSets = {GostR341012ParamSet.paramSetTest, GostR341012ParamSet.paramSetA, GostR341012ParamSet.paramSetB};
        for (GostR341012ParamSet paramSet : paramSets) {
            // The generator is obtained by the OID of the 512-bit key algorithm.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("1.2.643.7.1.1.1.2", "ViPNet");
            generator.initialize(new GostR341012KeyPairGeneratorParameterSpec(paramSet));
            KeyPair pair = generator.generateKeyPair();
            GostR341012PublicKey publicKey = (GostR341012PublicKey) pair.getPublic();
            // assertSame: the key keeps the very parameter set instance it was given, not a copy.
            assertSame(paramSet, publicKey.getParamSet());
            assertEquals(publicKey.getPointQ(), ((GostR341012PrivateKey) pair.getPrivate()).generatePublic().getPointQ());

            Signature signer = Signature.getInstance("GOST3411-2012-512withGOST3410-2012-512", "ViPNet");
            signer.initSign(pair.getPrivate());
            signer.update(message);
            byte[] signature = signer.sign();
            // 128 bytes: two 64-byte values.
            assertEquals(128, signature.length);

            // The verifier is obtained through an OID alias of the signing algorithm, so the two
            // names must resolve to the same scheme.
            Signature verifier = Signature.getInstance("OID.1.2.643.7.1.1.3.3", "ViPNet");
            verifier.initVerify(publicKey);
            verifier.update(message);
            assertTrue(verifier.verify(signature), paramSet.getName());
            // verify reset the verifier, so this update starts a new message. "massage" differs by
            // one letter and must not verify.
            verifier.update("massage".getBytes(StandardCharsets.UTF_8));
            assertFalse(verifier.verify(signature), paramSet.getName());
        }

        // A signature by this code on TC26 set A (a = -3) that libgcrypt verifies on the
        // GOST R 34.11-2012 512-bit digest of "message".
        PublicKey publicKey = KeyFactory.getInstance("GOST3410-2012-512", "ViPNet").generatePublic(new GostR341012PublicKeySpec(GostR341012ParamSet.paramSetA, new ECPoint(
                new BigInteger("1723bc7b7659b51fef634a8c0567ffc4398ead0ed715cc5eb4a8554e8c2a4d70a0c0e0c97861b98b9f9d62db937620d79deee239dcae59a3b76e1dbfed36071", 16),
                new BigInteger("f97209514a2c2a99c1716f2cae703c98685c8920a547835675901f53133c2904bd5b2c1271b58683681daa62eca44ad8d983622b2ea9dc6d3083d548d1fd691f", 16))));
        // Signing draws a fresh k, so this known answer can only be verified, not reproduced.
        Signature verifier = Signature.getInstance("GOST3411-2012-512withGOST3410-2012-512", "ViPNet");
        verifier.initVerify(publicKey);
        verifier.update(message);
        assertTrue(verifier.verify(Hex.decode(
                "8c03f28adea57195c59798ca6dfe00b361ed8151e4b9ed57978656cb19372e83f5632ae87476d28f3b069a131972c0e0e3884b5c5d6ef237573c1f00debbcc71"
                + "35f9a5c80e60500f85ec885ec11e40ebe64b69814923b96068054e80bd538875462fb37837090eff71a217f5138a4916bee18db42ed604538fd463b13c964c9a")));
    }

    @Test
    void noneWithSignsAndVerifiesTheStandardExample() throws Exception {
        KeyFactory factory = KeyFactory.getInstance("GOST3410-2012-512", "ViPNet");
        // The example key, built on paramSetTest from D and Q.
        PrivateKey privateKey = factory.generatePrivate(new GostR341012PrivateKeySpec(GostR341012ParamSet.paramSetTest, D));
        PublicKey publicKey = factory.generatePublic(new GostR341012PublicKeySpec(GostR341012ParamSet.paramSetTest, Q));
        assertEquals(Q, ((GostR341012PrivateKey) privateKey).generatePublic().getPointQ());

        // Under the name 1.2.643.7.1.1.1.2 the verifier treats E as the digest itself, since the
        // example's signature checks out over it.
        Signature verifier = Signature.getInstance("1.2.643.7.1.1.1.2", "ViPNet");
        verifier.initVerify(publicKey);
        verifier.update(E);
        assertTrue(verifier.verify(SIGNATURE));

        Signature signer = Signature.getInstance("NONEwithGOST3410-2012-512", "ViPNet");
        signer.initSign(privateKey);
        signer.update(E);
        byte[] signature = signer.sign();
        // verify reset the verifier, so the same object checks the new signature over E.
        verifier.update(E);
        assertTrue(verifier.verify(signature));
        // Flips one bit of the digest; the finally block restores E even if the assertion fails.
        E[0] ^= 1;
        try {
            verifier.update(E);
            assertFalse(verifier.verify(signature));
        } finally {
            E[0] ^= 1;
        }
    }

    @Test
    void keyFactoryEncodesX509AndGivesThe2012Spec() throws Exception {
        // The factory is obtained through the OID. alias of the 512-bit key algorithm.
        KeyFactory factory = KeyFactory.getInstance("OID.1.2.643.7.1.1.1.2", "ViPNet");
        PublicKey publicKey = factory.generatePublic(new GostR341012PublicKeySpec(GostR341012ParamSet.paramSetTest, Q));
        byte[] encoded = publicKey.getEncoded();
        // {id-tc26-gost3410-12-512, {paramSetTest, id-tc26-gost3411-12-512}}, X then Y little-endian.
        assertArrayEquals(Hex.decode("3081aa302106082a85030701010102301506092a850307010201020006082a85030701010203"
                + "03818400048180e1ef30d52c6133ddd99d1d5c41455cf7df4d8b4c925bbc69af1433d15658515add2146850c325c5b81"
                + "c133be655aa8c4d440e7b98a8d59487b0c7696bcc55d11ecbe7736a9ec357ff2fd39931f4e114cb8cda359270ac7f0e7ff"
                + "43d9419419ea61fd2ab77f5d9f63523d3b50a04f63e2a0cf51b7c13adc21560f0bd40cc9c737"), encoded);
        assertEquals("X.509", publicKey.getFormat());

        // Decoding the encoding must recover the shared paramSetTest instance and the point Q.
        PublicKey decoded = factory.generatePublic(new X509EncodedKeySpec(encoded));
        GostR341012PublicKeySpec spec = factory.getKeySpec(decoded, GostR341012PublicKeySpec.class);
        assertSame(GostR341012ParamSet.paramSetTest, spec.getParamSet());
        assertEquals(Q, spec.getPointQ());
        // Asking for the general KeySpec returns the 2012 public key spec.
        assertTrue(factory.getKeySpec(decoded, KeySpec.class) instanceof GostR341012PublicKeySpec);
        // Asking for an X509EncodedKeySpec returns the same bytes as getEncoded.
        assertArrayEquals(encoded, factory.getKeySpec(decoded, X509EncodedKeySpec.class).getEncoded());

        // A GOST R 34.10-2001 key (RFC 4491 encoding) is not a 2012 key.
        assertThrows(InvalidKeySpecException.class, () -> factory.generatePublic(new X509EncodedKeySpec(Hex.decode(
                "3063301c06062a8503020213301206072a85030202230006072a850302021e01"
                + "03430004400bd86fe5d8db89668f789b4e1dba8585c5508b45ec5b59d8906ddb70e2492b7f"
                + "da77ff871a10fbdf2766d293c5d164afbb3c7b973a41c885d11d70d689b4f126"))));
    }
}
