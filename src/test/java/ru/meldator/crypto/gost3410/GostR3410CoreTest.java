/*
 * Tests the GOST R 34.10-2001 key classes directly, without the JCA engines. It signs and verifies
 * the standard's worked example through signInternal and verifyInternal at array offsets, and
 * re-splits a private key with getD. It also checks how a zero digest is signed, reads
 * little-endian digest words at an offset, and fixes the exact X.509 encoding of a public key.
 * Decoding that encoding under the DH name and OID must fail.
 */
package ru.meldator.crypto.gost3410;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.spec.ECPoint;
import java.security.spec.InvalidKeySpecException;

import org.junit.jupiter.api.Test;

import ru.meldator.common.util.Hex;
import ru.meldator.crypto.random.ViPNetRandom;
import ru.meldator.oid.GOSTObjectIdentifiers;

class GostR3410CoreTest {

    // GOST R 34.10-2001 worked example (RFC 5832, 7.1) on the test curve.
    private static final BigInteger D = new BigInteger("7a929ade789bb9be10ed359dd39a72c11b60961f49397eee1d19ce9891ec3b28", 16);
    /**
     * d times the base point on the Test curve; generatePublic must give exactly this point.
     */
    private static final ECPoint Q = new ECPoint(
            new BigInteger("7f2b49e270db6d90d8595bec458b50c58585ba1d4e9b788f6689dbd8e56fd80b", 16),
            new BigInteger("26f1b489d6701dd185c8413a977b3cbbaf64d1c593d26627dffb101a87ff77da", 16));
    // e, little-endian.
    private static final byte[] DIGEST = Hex.decode("e53e042b67e6ec678e2e02b12a0352ce1fc6eee0529cc088119ad872b3c1fb2d");
    // s then r, big-endian.
    private static final byte[] SIGNATURE = Hex.decode(
            "01456c64ba4642a1653c235a98a60249bcd6d3f746b631df928014f6c5bf9c40"
            + "41aa28d2f1ab148280cd9ed56feda41974053554a42767b83ad043fd39dc0493");

    /**
     * Builds a 2001 signing private key on the Test curve straight from its constructor. The
     * varargs lets the test pass either the single d or the parts returned by getD.
     */
    private static GostR341001PrivateKey privateKey(BigInteger... d) {
        return new GostR341001PrivateKey("GOST3410-2001", GOSTObjectIdentifiers.id_GostR3410_2001, false,
                GostR341001ParamSet.Test, d, ViPNetRandom.getViPNetRandom());
    }

    @Test
    void signsAndVerifiesTheWorkedExample() throws Exception {
        GostR341001PrivateKey privateKey = privateKey(D);
        GostR341001PublicKey publicKey = privateKey.generatePublic();
        assertEquals(Q, publicKey.getPointQ());
        // The last argument is where the signature starts in the array; 0 here.
        assertTrue(publicKey.verifyInternal(DIGEST, SIGNATURE, 0));

        // One spare leading byte, so the 64-byte signature is written at offset 1 and read back
        // from there.
        byte[] signature = new byte[1 + 64];
        privateKey.signInternal(DIGEST, signature, 1);
        assertTrue(publicKey.verifyInternal(DIGEST, signature, 1));
        // Index 64 is the last signature byte at offset 1 (1 + 64 − 1).
        signature[64] ^= 1;
        assertFalse(publicKey.verifyInternal(DIGEST, signature, 1));

        // The same d re-split into three parts; a zero digest is signed as e = 1.
        GostR341001PrivateKey masked = privateKey(privateKey.getD(2));
        assertEquals(Q, masked.generatePublic().getPointQ());
        // Signs 32 zero bytes into the front of the same array.
        masked.signInternal(new byte[32], signature, 0);
        byte[] one = new byte[32];
        // With little-endian order, a first byte of 1 followed by zeros is the integer 1.
        one[0] = 1;
        assertTrue(publicKey.verifyInternal(one, signature, 0));

        // The digest words are read from the offset given.
        byte[] shifted = new byte[1 + 32];
        System.arraycopy(DIGEST, 0, shifted, 1, 32);
        // The pc helper converts bytes to words from a given start. Reading shifted from 1 must
        // give the same words as reading DIGEST from 0.
        assertArrayEquals(GostR341001ParamSet.Test.pc.bytesToWordsLE(DIGEST, 0), GostR341001ParamSet.Test.pc.bytesToWordsLE(shifted, 1));
    }

    @Test
    void encodesX509AndReadsItBack() throws Exception {
        // A public key built straight from Q on the Test curve with the signing name and OID.
        GostR341001PublicKey publicKey = new GostR341001PublicKey("GOST3410-2001",
                GOSTObjectIdentifiers.id_GostR3410_2001, false, GostR341001ParamSet.Test, Q);
        byte[] encoded = publicKey.getEncoded();
        assertArrayEquals(Hex.decode("3063301c06062a8503020213301206072a85030202230006072a850302021e01"
                + "03430004400bd86fe5d8db89668f789b4e1dba8585c5508b45ec5b59d8906ddb70e2492b7f"
                + "da77ff871a10fbdf2766d293c5d164afbb3c7b973a41c885d11d70d689b4f126"), encoded);

        // Decodes the bytes back under the same name and OID; the parameter set instance and the
        // point must match.
        GostR341001PublicKey decoded = GostR341001PublicKey.fromEncoded("GOST3410-2001",
                GOSTObjectIdentifiers.id_GostR3410_2001, true, encoded);
        assertSame(GostR341001ParamSet.Test, decoded.getParamSet());
        assertEquals(Q, decoded.getPointQ());

        // The same bytes are refused when the decoder is given the DH name and OID instead.
        assertThrows(InvalidKeySpecException.class, () -> GostR341001PublicKey.fromEncoded("GOST3410-2001DH",
                GOSTObjectIdentifiers.id_GostR3410_2001DH, true, encoded));
    }
}
