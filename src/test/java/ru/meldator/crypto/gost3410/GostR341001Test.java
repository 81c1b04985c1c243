/*
 * Exercises the GOST R 34.10-2001 services of the ViPNet provider through the JCA. It covers key
 * pair generation on each CryptoPro curve, signing and verification under names and OIDs, the
 * standard's worked example on raw digests, and several threads verifying with one public key at
 * once. It also covers X.509 round trips through the KeyFactory and key agreement that yields GOST
 * 28147-89 keys. The helpers generate, verify and agree each build a fresh engine per call, so no
 * test depends on state left by another.
 */
package ru.meldator.crypto.gost3410;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.ECPoint;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.meldator.common.util.Hex;
import ru.meldator.crypto.ViPNetProvider;
import ru.meldator.crypto.random.ViPNetRandom;

class GostR341001Test {

    private static final byte[] MESSAGE = "GOST R 34.10-2001".getBytes();

    @BeforeAll
    static void register() {
        Security.addProvider(new ViPNetProvider());
    }

    /**
     * Builds a key pair for the given algorithm name and curve. masks is passed to the parameter
     * spec unchanged; the tests use 0, 1 and 2.
     */
    private static KeyPair generate(String algorithm, GostR341001ParamSet paramSet, int masks) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, "ViPNet");
        generator.initialize(new GostR341001KeyPairGeneratorParameterSpec(paramSet, masks, ViPNetRandom.getViPNetRandom(), false));
        return generator.generateKeyPair();
    }

    /**
     * Uses a new Signature for each call and verifies one whole message, returning the result of
     * verify.
     */
    private static boolean verify(String algorithm, PublicKey key, byte[] message, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance(algorithm, "ViPNet");
        verifier.initVerify(key);
        verifier.update(message);
        return verifier.verify(signature);
    }

    @Test
    void keyPairsOnEveryCurveSignAndVerify() throws Exception {
        GostR341001ParamSet[] curves = {GostR341001ParamSet.CryptoPro_A, GostR341001ParamSet.CryptoPro_B,
                GostR341001ParamSet.CryptoPro_C, GostR341001ParamSet.CryptoPro_XchA, GostR341001ParamSet.CryptoPro_XchB};
        // i % 2 alternates between the signing and DH key names and between two signature names,
        // and i % 3 cycles masks. For example, i = 3 gives CryptoPro_XchA with GOST3410-2001DH,
        // OID.1.2.643.2.2.3 and masks 0.
        for (int i = 0; i < curves.length; i++) {
            KeyPair keyPair = generate(i % 2 == 0 ? "GOST3410-2001" : "GOST3410-2001DH", curves[i], i % 3);
            assertEquals(curves[i], ((GostR341001PublicKey) keyPair.getPublic()).getParamSet());
            String algorithm = i % 2 == 0 ? "GOST3411-94withGOST3410-2001" : "OID.1.2.643.2.2.3";
            Signature signer = Signature.getInstance(algorithm, "ViPNet");
            signer.initSign(keyPair.getPrivate());
            signer.update(MESSAGE);
            byte[] signature = signer.sign();
            // The signature is 64 bytes: two 32-byte values.
            assertEquals(64, signature.length);
            assertTrue(verify(algorithm, keyPair.getPublic(), MESSAGE, signature), curves[i].getName());
            // The same signature must fail on a different message.
            assertFalse(verify(algorithm, keyPair.getPublic(), "GOST R 34.10-2012".getBytes(), signature));
            // Flipping one bit of the signature must make the original message fail too.
            signature[5] ^= 1;
            assertFalse(verify(algorithm, keyPair.getPublic(), MESSAGE, signature));
        }
    }

    @Test
    void withoutDigestVerifiesTheStandardsExampleAndItsOwnSignatures() throws Exception {
        // GOST R 34.10-2001, appendix A: the digest e is passed little-endian, the signature is s || r.
        byte[] e = Hex.decode("2dfbc1b372d89a1188c09c52e0eec61fce52032ab1022e8e67ece6672b043ee5");
        // Reverses e into little-endian order, the form the NONEwith signature takes. For example,
        // e's last byte e5 becomes digest[0].
        byte[] digest = new byte[32];
        for (int i = 0; i < 32; i++)
            digest[i] = e[31 - i];
        byte[] signature = Hex.decode("01456c64ba4642a1653c235a98a60249bcd6d3f746b631df928014f6c5bf9c40"
                + "41aa28d2f1ab148280cd9ed56feda41974053554a42767b83ad043fd39dc0493");
        KeyFactory factory = KeyFactory.getInstance("GOST3410-2001", "ViPNet");
        PublicKey publicKey = factory.generatePublic(new GostR341001PublicKeySpec(GostR341001ParamSet.Test, new ECPoint(
                new BigInteger("7f2b49e270db6d90d8595bec458b50c58585ba1d4e9b788f6689dbd8e56fd80b", 16),
                new BigInteger("26f1b489d6701dd185c8413a977b3cbbaf64d1c593d26627dffb101a87ff77da", 16))));
        // NONEwith hashes nothing: the 32 bytes passed in are taken as the digest.
        assertTrue(verify("NONEwithGOST3410-2001", publicKey, digest, signature));
        // Under the name 1.2.643.2.2.19 the input is MESSAGE rather than the example's digest, so
        // the example's signature does not verify.
        assertFalse(verify("1.2.643.2.2.19", publicKey, MESSAGE, signature));

        // New signatures are checked by verifying them rather than by comparing them to the
        // example's, because GOST signing draws a fresh k each time.
        PrivateKey privateKey = factory.generatePrivate(new GostR341001PrivateKeySpec(GostR341001ParamSet.Test,
                new BigInteger("7a929ade789bb9be10ed359dd39a72c11b60961f49397eee1d19ce9891ec3b28", 16)));
        Signature signer = Signature.getInstance("NONEwithGOST3410-2001", "ViPNet");
        signer.initSign(privateKey);
        signer.update(digest);
        assertTrue(verify("NONEwithGOST3410-2001", publicKey, digest, signer.sign()));

        // A digest equal to q is 0 mod q and is taken as e = 1 by the signer and the verifier alike.
        byte[] q = GostR341001ParamSet.Test.getQ().toByteArray();
        for (int i = 0; i < 32; i++)
            digest[i] = q[q.length - 1 - i];
        // sign() left the signer in its initSign state, so it takes the new digest without another
        // init.
        signer.update(digest);
        assertTrue(verify("NONEwithGOST3410-2001", publicKey, digest, signer.sign()));
    }

    @Test
    void oneKeyVerifiesInSeveralThreadsAtOnce() throws Exception {
        // One key pair and one signature over 32 zero bytes serve every thread and round.
        KeyPair keyPair = generate("GOST3410-2001", GostR341001ParamSet.CryptoPro_A, 0);
        Signature signer = Signature.getInstance("NONEwithGOST3410-2001", "ViPNet");
        signer.initSign(keyPair.getPrivate());
        signer.update(new byte[32]);
        byte[] signature = signer.sign();
        KeyFactory factory = KeyFactory.getInstance("GOST3410-2001", "ViPNet");
        // Each round runs four tasks on four threads, and each task verifies four times with the
        // same key object.
        ExecutorService threads = Executors.newFixedThreadPool(4);
        try {
            // A new key object each round, as its table of multiples grows in the first verifies.
            for (int round = 0; round < 50; round++) {
                // Decoding the encoded key gives a new key object each round, so every round
                // starts on a key whose table has not been filled yet.
                PublicKey key = factory.generatePublic(new X509EncodedKeySpec(keyPair.getPublic().getEncoded()));
                // The && chain stops at the first failed verify and returns false.
                Callable<Boolean> verifies = () -> verify("NONEwithGOST3410-2001", key, new byte[32], signature)
                        && verify("NONEwithGOST3410-2001", key, new byte[32], signature)
                        && verify("NONEwithGOST3410-2001", key, new byte[32], signature)
                        && verify("NONEwithGOST3410-2001", key, new byte[32], signature);
                // invokeAll waits for all four tasks; get() rethrows any exception a task threw,
                // so errors surface as well as false results.
                for (Future<Boolean> verified : threads.invokeAll(Collections.nCopies(4, verifies)))
                    assertTrue(verified.get());
            }
        } finally {
            // shutdown sits in finally so the pool's threads are released even when an assertion
            // fails.
            threads.shutdown();
        }
    }

    @Test
    void keyFactoryEncodesAndDecodesPublicKeys() throws Exception {
        KeyPair keyPair = generate("GOST3410-2001", GostR341001ParamSet.CryptoPro_B, 0);
        // The factory is obtained by the OID alias of the key algorithm.
        KeyFactory factory = KeyFactory.getInstance("1.2.643.2.2.19", "ViPNet");
        PublicKey decoded = factory.generatePublic(new X509EncodedKeySpec(keyPair.getPublic().getEncoded()));
        // Decoding and re-encoding must give back the exact bytes.
        assertArrayEquals(keyPair.getPublic().getEncoded(), decoded.getEncoded());
        // The spec carries the point Q, and building a key from the spec must give the same
        // encoding again.
        GostR341001PublicKeySpec spec = factory.getKeySpec(decoded, GostR341001PublicKeySpec.class);
        assertEquals(((GostR341001PublicKey) keyPair.getPublic()).getPointQ(), spec.getPointQ());
        assertArrayEquals(decoded.getEncoded(), factory.generatePublic(spec).getEncoded());
    }

    /**
     * Runs one side of the agreement: its own private key with the UKM passed as an
     * IvParameterSpec, then the peer's public key as the last phase, with the result returned as a
     * GOST28147-89 key.
     */
    private static Key agree(KeyPair own, PublicKey peer, byte[] ukm) throws Exception {
        KeyAgreement agreement = KeyAgreement.getInstance("GOST3410-2001DH", "ViPNet");
        agreement.init(own.getPrivate(), new IvParameterSpec(ukm));
        agreement.doPhase(peer, true);
        return agreement.generateSecret("GOST28147-89");
    }

    @Test
    void keyAgreementGivesBothSidesTheSameKey() throws Exception {
        // Both pairs use the same exchange curve; their different masks values must not change the
        // agreed key.
        KeyPair alice = generate("GOST3410-2001DH", GostR341001ParamSet.CryptoPro_XchA, 1);
        KeyPair bob = generate("GOST3410-2001DH", GostR341001ParamSet.CryptoPro_XchA, 0);
        byte[] ukm = Hex.decode("0102030405060708");
        Key aliceKey = agree(alice, bob.getPublic(), ukm);
        Key bobKey = agree(bob, alice.getPublic(), ukm);
        Key otherKey = agree(bob, alice.getPublic(), Hex.decode("0807060504030201"));

        // Both sides use a zero IV, so CFB decryption under bobKey recovers MESSAGE only if it
        // equals aliceKey.
        IvParameterSpec iv = new IvParameterSpec(new byte[8]);
        Cipher cipher = Cipher.getInstance("GOST28147-89/CFB/NoPadding", "ViPNet");
        cipher.init(Cipher.ENCRYPT_MODE, aliceKey, iv);
        byte[] encrypted = cipher.doFinal(MESSAGE);
        cipher.init(Cipher.DECRYPT_MODE, bobKey, iv);
        assertArrayEquals(MESSAGE, cipher.doFinal(encrypted));
        cipher.init(Cipher.DECRYPT_MODE, otherKey, iv);
        assertFalse(Arrays.equals(MESSAGE, cipher.doFinal(encrypted)));
        assertTrue(aliceKey instanceof SecretKey);

        // A zero UKM is not kept, and a failed re-init drops the peer key of the run before.
        KeyAgreement agreement = KeyAgreement.getInstance("GOST3410-2001DH", "ViPNet");
        // An all-zero 8-byte UKM is refused, and the agreement stays uninitialised, so doPhase
        // throws IllegalStateException.
        assertThrows(InvalidAlgorithmParameterException.class, () -> agreement.init(alice.getPrivate(), new IvParameterSpec(new byte[8])));
        assertThrows(IllegalStateException.class, () -> agreement.doPhase(bob.getPublic(), true));
        agreement.init(alice.getPrivate(), new IvParameterSpec(ukm));
        agreement.doPhase(bob.getPublic(), true);
        // A 7-byte UKM is refused. Because this init fails, the peer set by the successful run
        // just before is gone, and generateSecret throws.
        assertThrows(InvalidAlgorithmParameterException.class, () -> agreement.init(alice.getPrivate(), new IvParameterSpec(new byte[7])));
        assertThrows(IllegalStateException.class, () -> agreement.generateSecret("GOST28147-89"));
    }
}
