/*
 * Checks the two ways the ViPNet provider hands out GOST 28147-89 secret keys: a KeyGenerator that
 * takes only a 256-bit size, and a SecretKeyFactory that takes a password spec. Each key is shown
 * to work by running it through a cipher. Known answers fix both the key bytes derived from the
 * password and the ECB output under that key. addProvider registers the provider once, before any
 * test asks for it by name.
 */
package ru.meldator.crypto.gost28147;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidParameterException;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.meldator.common.util.Hex;
import ru.meldator.crypto.ViPNetProvider;

class Gost28147KeysTest {

    /**
     * One 8-byte block, the cipher's block size, so ECB with NoPadding takes it as it is.
     */
    private static final byte[] BLOCK = Hex.decode("0001020304050607");

    @BeforeAll
    static void addProvider() {
        Security.addProvider(new ViPNetProvider());
    }

    /**
     * Encrypts one block in ECB with no padding, so two keys can be compared by their outputs
     * without any IV to handle.
     */
    private static byte[] encrypt(SecretKey key, byte[] block) throws Exception {
        Cipher cipher = Cipher.getInstance("GOST28147-89/ECB/NoPadding", "ViPNet");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(block);
    }

    @Test
    void keyGeneratorGivesKeysTheCipherTakes() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("GOST28147-89", "ViPNet");
        generator.init(256);
        SecretKey key = generator.generateKey();
        Cipher cipher = Cipher.getInstance("GOST28147-89/CFB/NoPadding", "ViPNet");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(BLOCK);
        // The first init gave no IV, so the cipher chose one; getIV() returns it, and decryption
        // must start from that same IV to recover BLOCK.
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(cipher.getIV()));
        assertArrayEquals(BLOCK, cipher.doFinal(encrypted));

        // Two keys from the same generator must differ, which shows as different ECB outputs for
        // the same block.
        assertFalse(Arrays.equals(encrypt(key, BLOCK), encrypt(generator.generateKey(), BLOCK)));
        // Any size other than 256 is refused; 128 here fails with InvalidParameterException.
        assertThrows(InvalidParameterException.class, () -> generator.init(128));
    }

    @Test
    void passwordGivesTheDigestOfItsUtf8Bytes() throws Exception {
        // GOST R 34.11-94 (CryptoPro) of the UTF-8 bytes of "пароль", as libgcrypt prints it.
        String digest = "7d1ec09a71cb22b9e4595ae00723ebb1f17b4edcdc3fc79d38c6ed3371312f8f";
        // The spec's key bytes are the digest itself, compared as lowercase hex.
        assertEquals(digest, Hex.encode(new Gost28147PasswordKeySpec("пароль".toCharArray()).getKey()));

        SecretKeyFactory factory = SecretKeyFactory.getInstance("GOST28147-89", "ViPNet");
        SecretKey key = factory.generateSecret(new Gost28147PasswordKeySpec("пароль".toCharArray()));
        // libgcrypt's ECB answer under that digest as the key.
        assertEquals("4acad59985fb5594", Hex.encode(encrypt(key, BLOCK)));

        // The factory accepts only its own password spec, so a standard PBEKeySpec with the same
        // password is refused; a null password is refused when the spec is built.
        assertThrows(InvalidKeySpecException.class, () -> factory.generateSecret(new PBEKeySpec("пароль".toCharArray())));
        assertThrows(IllegalArgumentException.class, () -> new Gost28147PasswordKeySpec(null));
    }
}
