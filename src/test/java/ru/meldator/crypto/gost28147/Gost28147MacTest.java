/*
 * Runs the GOST 28147-89 MAC of the ViPNet provider against known answers over prefixes of one
 * 1061-byte pattern, all under one fixed 256-bit key built by Gost28147CipherTest.key. It covers
 * the main name and its OID aliases, the 4-byte MAC length, byte-at-a-time updates and a second
 * parameter set. It also checks that an IV given at init acts like a mask on the first block.
 */
package ru.meldator.crypto.gost28147;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.Security;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.meldator.common.util.Hex;
import ru.meldator.crypto.ViPNetProvider;

/**
 * Known answers are libgcrypt's GOST 28147-89 MAC (imitovstavka).
 */
class Gost28147MacTest {

    private static final String KEY = "8182838485868788898a8b8c8d8e8f80d1d2d3d4d5d6d7d8d9dadbdcdddedfd0";
    /**
     * Holds the counting pattern 0, 1, 2, … wrapping at 256. Its 1061 bytes are more than 1 KiB
     * and not a whole number of 8-byte blocks.
     */
    private static final byte[] DATA = new byte[1061];

    static {
        for (int i = 0; i < DATA.length; i++) {
            DATA[i] = (byte) i;
        }
    }

    @BeforeAll
    static void addProvider() {
        Security.addProvider(new ViPNetProvider());
    }

    /**
     * MACs the first length bytes of DATA in a single doFinal. doFinal also resets the Mac, so the
     * next call starts afresh under the same key.
     */
    private static String mac(Mac mac, int length) {
        return Hex.encode(mac.doFinal(Arrays.copyOf(DATA, length)));
    }

    @Test
    void macMatchesKnownAnswers() throws Exception {
        SecretKey key = Gost28147CipherTest.key(KEY);
        for (String name : new String[] {"GOST28147-89", "1.2.643.2.2.22", "OID.1.2.643.2.2.22"}) {
            Mac mac = Mac.getInstance(name, "ViPNet");
            mac.init(key);
            assertEquals(4, mac.getMacLength());
            // A short last block is padded with zeros.
            assertEquals("5c2dca7c", mac(mac, 13), name);
        }
        Mac mac = Mac.getInstance("GOST28147-89", "ViPNet");
        mac.init(key);
        // A single block is followed by a zero block; no key meshing past 1 KiB.
        assertEquals("6979875c", mac(mac, 8));
        // 1061 bytes make 132 full blocks (1056 bytes) plus a 5-byte tail, so this checks both the
        // length past 1 KiB and the zero padding.
        assertEquals("8fe2c01f", mac(mac, 1061));
        // Feeding the same 13 bytes one at a time must give the same MAC as the one-call result
        // above.
        for (int i = 0; i < 13; i++) {
            mac.update(DATA[i]);
        }
        assertEquals("5c2dca7c", Hex.encode(mac.doFinal()));

        // Only the parameter set changes here, with the same key and the same 13 bytes, and the
        // MAC differs from 5c2dca7c.
        mac.init(key, new Gost28147CipherParameterSpec(Gost28147ParamSet.Test));
        assertEquals("95ecce5c", mac(mac, 13));
    }

    @Test
    void ivStartsTheChain() throws Exception {
        // Starting from an IV is the same as XORing it into the first block.
        byte[] iv = Hex.decode("0102030405060708");
        byte[] data = Arrays.copyOf(DATA, 13);
        Mac mac = Mac.getInstance("GOST28147-89", "ViPNet");
        mac.init(Gost28147CipherTest.key(KEY), new IvParameterSpec(iv));
        byte[] withIv = mac.doFinal(data);

        // XORs the IV into the first 8-byte block; re-initialising with the bare key then clears
        // the IV for the comparison run.
        for (int i = 0; i < 8; i++) {
            data[i] ^= iv[i];
        }
        mac.init(Gost28147CipherTest.key(KEY));
        assertArrayEquals(mac.doFinal(data), withIv);
    }
}
