/*
 * Exercises the provider's two KeyStore types: a container keystore that stores all its entries as
 * one byte stream, and a directory keystore in which each file of a folder is one alias. Keys and
 * a self-signed certificate are made once in keys() and shared, and each recovered key is proven
 * by use, decrypting or signing against those originals, rather than by comparing bytes. The
 * container and stored helpers turn a keystore into bytes and back, always with a null password.
 */
package ru.meldator.crypto.keys;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.DomainLoadStoreParameter;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.meldator.crypto.ViPNetProvider;
import ru.meldator.crypto.gost28147.Gost28147SecretKey;
import ru.meldator.crypto.gost3410.GostR341001KeyPairGeneratorParameterSpec;
import ru.meldator.crypto.gost3410.GostR341001ParamSet;
import ru.meldator.x509.X509CertificateBuilder;

class KeyStoreTest {

    private static final char[] PASSWORD = "password".toCharArray();
    private static final char[] WRONG = "wrong".toCharArray();

    private static SecretKey secretKey;
    private static KeyPair pair;
    private static X509Certificate certificate;

    @BeforeAll
    static void keys() throws Exception {
        // addProvider does nothing when a provider of the same name is already installed, so each
        // test class can add it on its own.
        Security.addProvider(new ViPNetProvider());
        secretKey = KeyGenerator.getInstance("GOST28147-89", "ViPNet").generateKey();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("GOST3410-2001", "ViPNet");
        generator.initialize(new GostR341001KeyPairGeneratorParameterSpec(GostR341001ParamSet.CryptoPro_A));
        pair = generator.generateKeyPair();
        X500Principal name = new X500Principal("CN=test");
        // Self-signed, and the second validity argument is 24 × 60 × 60 × 1000 = 86,400,000, one
        // day in milliseconds.
        certificate = new X509CertificateBuilder().serialNumber(BigInteger.ONE)
                .issuer(name, pair.getPublic()).subject(name, pair.getPublic())
                .validity(new Date(), 24L * 60L * 60L * 1000L)
                .build(Signature.getInstance("GOST3411-94withGOST3410-2001", "ViPNet"), pair.getPrivate());
    }

    /** Fails unless key decrypts what secretKey encrypted. */
    private static void assertSecretKeyWorks(Key key) throws Exception {
        // ECB without padding needs whole 8-byte blocks, so the plain text below is exactly one
        // block.
        Cipher cipher = Cipher.getInstance("GOST28147-89/ECB/NoPadding", "ViPNet");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        byte[] encrypted = cipher.doFinal(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
        // init resets the same Cipher for the other mode, so the cipher text comes only from
        // secretKey and only key can undo it.
        cipher.init(Cipher.DECRYPT_MODE, key);
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, cipher.doFinal(encrypted));
    }

    /** Fails unless key signs what the public key of pair verifies. */
    private static void assertPrivateKeyWorks(Key key) throws Exception {
        Signature signature = Signature.getInstance("GOST3411-94withGOST3410-2001", "ViPNet");
        signature.initSign((PrivateKey) key);
        signature.update(new byte[] { 1, 2, 3 });
        byte[] signed = signature.sign();
        // Verifying with pair's public key fails unless the recovered private key is the original
        // one.
        signature.initVerify(pair.getPublic());
        signature.update(new byte[] { 1, 2, 3 });
        assertTrue(signature.verify(signed));
    }

    private static KeyStore container(byte[] data) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("ViPNetContainer", "ViPNet");
        // A null stream makes load start an empty keystore; the load password is null throughout.
        keyStore.load(data == null ? null : new ByteArrayInputStream(data), null);
        return keyStore;
    }

    private static byte[] stored(KeyStore keyStore) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        keyStore.store(out, null);
        return out.toByteArray();
    }

    @Test
    void containerStoresPasswordProtectedKeysUnderTheirPositionsAsAliases() throws Exception {
        KeyStore keyStore = container(null);
        assertEquals(0, keyStore.size());
        keyStore.setKeyEntry("secret", secretKey, PASSWORD, null);
        keyStore.setKeyEntry("private", pair.getPrivate(), PASSWORD, new Certificate[] { certificate });

        KeyStore loaded = container(stored(keyStore));
        // Aliases given when setting are not kept: after store and load, entries are named by
        // position in the order added, "0" for the secret key and "1" for the private key.
        assertEquals(Collections.list(loaded.aliases()), Arrays.asList("0", "1"));
        assertEquals(2, loaded.size());
        assertTrue(loaded.isKeyEntry("0") && loaded.isKeyEntry("1"));
        assertNull(loaded.getCertificate("0"));
        assertEquals(certificate, loaded.getCertificate("1"));
        assertArrayEquals(new Certificate[] { certificate }, loaded.getCertificateChain("1"));
        assertEquals("1", loaded.getCertificateAlias(certificate));
        assertNotNull(loaded.getCreationDate("1"));
        assertSecretKeyWorks(loaded.getKey("0", PASSWORD));
        assertPrivateKeyWorks(loaded.getKey("1", PASSWORD));
        // A wrong password is refused for both kinds of key instead of yielding a wrong key.
        assertThrows(UnrecoverableKeyException.class, () -> loaded.getKey("0", WRONG));
        assertThrows(UnrecoverableKeyException.class, () -> loaded.getKey("1", WRONG));

        // A container cut short after its outer header is refused, not read as holding no keys.
        byte[] data = stored(keyStore);
        // Outer header length as in DER: a tag byte and a length byte, plus as many further length
        // bytes as the low seven bits give when the top bit is set; data[1] = 0x82 yields 2 + 2 =
        // 4, data[1] = 0x45 yields 2.
        int header = 2 + ((data[1] & 0x80) != 0 ? data[1] & 0x7f : 0);
        // The cut copy keeps the declared length but none of the content, so load must notice the
        // shortfall.
        assertThrows(IOException.class, () -> container(Arrays.copyOf(data, header)));
    }

    @Test
    void containerTakesKeyProtectionContainerBytesAndCertificates() throws Exception {
        KeyStore keyStore = container(null);
        Gost28147SecretKey wrappingKey = (Gost28147SecretKey) KeyGenerator.getInstance("GOST28147-89", "ViPNet").generateKey();
        // Both entries are protected by wrappingKey instead of a password, and the same parameter
        // is given again to getEntry to read them.
        ViPNetKeyProtectionParameter protection = new ViPNetKeyProtectionParameter(wrappingKey);
        keyStore.setEntry("secret", new KeyStore.SecretKeyEntry(secretKey), protection);
        keyStore.setEntry("private", new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] { certificate }), protection);
        assertSecretKeyWorks(((KeyStore.SecretKeyEntry) keyStore.getEntry("secret", protection)).getSecretKey());
        KeyStore.PrivateKeyEntry privateEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("private", protection);
        assertPrivateKeyWorks(privateEntry.getPrivateKey());
        assertEquals(certificate, privateEntry.getCertificate());
        assertNull(keyStore.getEntry("missing", protection));

        // The bytes of a stored single-entry container become one entry; two entries are refused.
        KeyStore single = container(null);
        single.setKeyEntry("secret", secretKey, PASSWORD, null);
        // A byte array given to setKeyEntry is read as a stored container; its single entry
        // becomes alias "bytes" and keeps the password it was stored with.
        keyStore.setKeyEntry("bytes", stored(single), null);
        assertSecretKeyWorks(keyStore.getKey("bytes", PASSWORD));
        // keyStore now holds secret, private and bytes, so its stored form has three entries and
        // cannot become one entry.
        byte[] two = stored(keyStore);
        assertThrows(KeyStoreException.class, () -> keyStore.setKeyEntry("two", two, null));

        // A certificate entry lives in the key store, but a container has no place for it.
        keyStore.setCertificateEntry("certificate", certificate);
        assertTrue(keyStore.isCertificateEntry("certificate"));
        assertEquals(certificate, ((KeyStore.TrustedCertificateEntry) keyStore.getEntry("certificate", protection)).getTrustedCertificate());
        assertFalse(keyStore.isKeyEntry("certificate"));
        assertNull(keyStore.getKey("certificate", PASSWORD));
        // store throws CertificateException while the certificate entry exists; once it is
        // deleted, store works again.
        assertThrows(CertificateException.class, () -> stored(keyStore));
        keyStore.deleteEntry("certificate");
        assertFalse(keyStore.containsAlias("certificate"));
        // With the certificate gone, secret, private and bytes remain, so the reloaded container
        // has 3 entries.
        assertEquals(3, container(stored(keyStore)).size());
    }

    @Test
    void directoryHoldsOneContainerFilePerAlias(@TempDir File folder) throws Exception {
        KeyStore single = container(null);
        single.setKeyEntry("private", pair.getPrivate(), PASSWORD, new Certificate[] { certificate });
        // Writes a one-entry container file named "a"; in the directory keystore the file name
        // becomes the alias.
        FileOutputStream out = new FileOutputStream(new File(folder, "a"));
        out.write(stored(single));
        out.close();
        // The URI names the folder to load from and store into; the map gives no protection
        // parameters, so keys are opened with getKey passwords.
        DomainLoadStoreParameter parameter = new DomainLoadStoreParameter(folder.toURI(), Collections.<String, KeyStore.ProtectionParameter>emptyMap());

        KeyStore keyStore = KeyStore.getInstance("ViPNetDirectory", "ViPNet");
        keyStore.load(parameter);
        assertEquals(Collections.singletonList("a"), Collections.list(keyStore.aliases()));
        // An alias's creation date is its file's last-modified time, to the millisecond.
        assertEquals(new File(folder, "a").lastModified(), keyStore.getCreationDate("a").getTime());
        assertPrivateKeyWorks(keyStore.getKey("a", PASSWORD));
        assertThrows(UnrecoverableKeyException.class, () -> keyStore.getKey("a", WRONG));

        keyStore.setKeyEntry("b", secretKey, PASSWORD, null);
        // The new alias "b" exists only in memory until store writes it into the folder, where a
        // fresh keystore finds it next to "a".
        keyStore.store(parameter);
        KeyStore loaded = KeyStore.getInstance("ViPNetDirectory", "ViPNet");
        loaded.load(parameter);
        assertEquals(Arrays.asList("a", "b"), Collections.list(loaded.aliases()));
        assertEquals(certificate, loaded.getCertificate("a"));
        assertSecretKeyWorks(loaded.getKey("b", PASSWORD));

        // A file with two entries is not one entry.
        single.setKeyEntry("secret", secretKey, PASSWORD, null);
        out = new FileOutputStream(new File(folder, "c"));
        out.write(stored(single));
        out.close();
        // One two-entry file makes the whole directory load fail with IOException.
        assertThrows(IOException.class, () -> loaded.load(parameter));
    }
}
