/*
 * Checks the container format beneath the KeyStore layer: an entry built from an info record, a
 * key and a wrapping key is written out, read back and unwrapped. Recovered keys are proven by
 * behaviour, equal GOST 28147-89 cipher text for secret keys or the same public point for private
 * keys, and a wrong wrapping key, or a record naming another key, must end in
 * UnrecoverableKeyException.
 */
package ru.meldator.crypto.keys;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.meldator.common.util.Hex;
import ru.meldator.crypto.ViPNetProvider;
import ru.meldator.crypto.gost28147.Gost28147SecretKey;
import ru.meldator.crypto.gost3410.GostR341001KeyPairGeneratorParameterSpec;
import ru.meldator.crypto.gost3410.GostR341001ParamSet;
import ru.meldator.crypto.gost3410.GostR341001PrivateKey;
import ru.meldator.crypto.gost3410.GostR341001PublicKey;
import ru.meldator.crypto.random.ViPNetRandom;

class ViPNetContainerTest {

    /**
     * A small self-signed certificate (ECDSA P-256, made with OpenSSL); the container only
     * carries it.
     */
    private static final String CERTIFICATE = "3082016e30820113a0030201020214464a29cb4307875a1df826942660081f19b16574300a06082a8648ce3d04"
            + "0302300c310a300806035504030c0174301e170d3236313231323132333233315a170d3336313230393132333233315a300c310a"
            + "300806035504030c01743059301306072a8648ce3d020106082a8648ce3d03010703420004b603ed1d51ab3a35ce5c35d0be6b5d"
            + "15d0ac837ffed724f6e0ce68e751cc69d566bd73db2b1d91cab9ac9d0ee5ff3e4522d0595defcb5ced7be54da21d478f6ea35330"
            + "51301d0603551d0e04160414535fadbdfb418abb0c4fcccd5badabea369e31ff301f0603551d23041830168014535fadbdfb418a"
            + "bb0c4fcccd5badabea369e31ff300f0603551d130101ff040530030101ff300a06082a8648ce3d0403020349003046022100f766"
            + "7b4838b8f701b8bbb262f85d2117aab07df71ff47cb06ae5b3534c88c92b022100dae65dc6004194a44f68bb6d4b8f9fcce32cc4"
            + "04841e061c66145682fdc23a13";

    @BeforeAll
    static void addProvider() {
        Security.addProvider(new ViPNetProvider());
    }

    /**
     * Key bytes run up from fill, so fill 2 gives 2, 3, …, 33 and each fill value gives a
     * different key.
     */
    private static Gost28147SecretKey secretKey(int fill) {
        byte[] key = new byte[32];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (fill + i);
        }
        return new Gost28147SecretKey(key, ViPNetRandom.getViPNetRandom());
    }

    /**
     * Returns the re-read container, not the written one, so every check sees only what survived
     * write and the stream constructor.
     */
    private static ViPNetContainer writtenAndRead(ViPNetContainerEntry entry) throws Exception {
        ViPNetContainer container = new ViPNetContainer();
        container.getEntries().add(entry);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        container.write(out);
        return new ViPNetContainer(new ByteArrayInputStream(out.toByteArray()));
    }

    /**
     * Encrypts one all-zero 8-byte block; matching results show two keys are the same key.
     */
    private static byte[] encrypt(Key key) throws Exception {
        Cipher cipher = Cipher.getInstance("GOST28147-89/ECB/NoPadding", "ViPNet");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(new byte[8]);
    }

    @Test
    void secretKeyComesBackOnlyWithItsWrappingKey() throws Exception {
        Gost28147SecretKey key = secretKey(1), wrappingKey = secretKey(2), otherKey = secretKey(3);
        ViPNetInfoRecord info = new ViPNetInfoRecord(new ViPNetKeyInfoRecord(key),
                new ViPNetKeyInfoRecord(wrappingKey, 0x40, 0x602E, false));
        ViPNetContainer container = writtenAndRead(new ViPNetContainerEntry(info, key, wrappingKey));

        assertEquals(1, container.getEntries().size());
        ViPNetContainerEntry entry = container.getEntries().get(0);
        // The key info record must come back equal to the one written, and with no certificate
        // given none returns.
        assertEquals(info.getKeyInfo(), entry.getInfo().getKeyInfo());
        assertNull(entry.getInfo().getCertificate());
        // The unwrapped key must encrypt the zero block exactly as the original does.
        assertArrayEquals(encrypt(key), encrypt(entry.getKey(wrappingKey)));
        // otherKey is a different key, so unwrapping with it must be refused rather than give a
        // wrong key.
        assertThrows(UnrecoverableKeyException.class, () -> entry.getKey(otherKey));

        // A wrapping key record with a keyUID names its key: another key is refused by it alone.
        ViPNetInfoRecord misnamed = new ViPNetInfoRecord(new ViPNetKeyInfoRecord(key),
                new ViPNetKeyInfoRecord(otherKey, 1024, 0x602E, true));
        ViPNetContainerEntry misnamedEntry = writtenAndRead(new ViPNetContainerEntry(misnamed, key, wrappingKey)).getEntries().get(0);
        assertThrows(UnrecoverableKeyException.class, () -> misnamedEntry.getKey(wrappingKey));
    }

    @Test
    void privateKeyComesBackWithItsCertificate() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("GOST3410-2001", "ViPNet");
        generator.initialize(new GostR341001KeyPairGeneratorParameterSpec(GostR341001ParamSet.CryptoPro_A));
        KeyPair pair = generator.generateKeyPair();
        GostR341001PrivateKey privateKey = (GostR341001PrivateKey) pair.getPrivate();
        // CertificateFactory yields an X509Certificate whose equals compares encoded forms, which
        // the check after the round trip relies on.
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Hex.decode(CERTIFICATE)));
        Gost28147SecretKey wrappingKey = secretKey(2);
        // The 64 public key bytes are only carried.
        ViPNetInfoRecord info = new ViPNetInfoRecord(new ViPNetKeyInfoRecord(privateKey, certificate),
                new ViPNetKeyInfoRecord(wrappingKey), certificate, new byte[64]);

        ViPNetContainerEntry entry = writtenAndRead(new ViPNetContainerEntry(info, privateKey, wrappingKey)).getEntries().get(0);
        assertEquals(certificate, entry.getInfo().getCertificate());
        GostR341001PrivateKey recovered = (GostR341001PrivateKey) entry.getKey(wrappingKey);
        // The parameter set must survive, as the public point is derived with it.
        assertEquals(privateKey.getParamSet(), recovered.getParamSet());
        // generatePublic recomputes the point from the recovered private key; matching the
        // generated pair's point shows the private value came back intact.
        assertEquals(((GostR341001PublicKey) pair.getPublic()).getPointQ(), recovered.generatePublic().getPointQ());
        // secretKey(3) differs from the wrapping key secretKey(2), so it must be refused.
        assertThrows(UnrecoverableKeyException.class, () -> entry.getKey(secretKey(3)));
    }
}
