/*
 * Checks the provider's HMACs over GOST R 34.11-94 and both GOST R 34.11-2012 sizes against fixed
 * known answers, reaching each Mac both by algorithm name and by OID. One key and one 16-byte
 * message serve all three cases, and each Mac is fed in two pieces, finished, then finished again
 * to show it starts over.
 */
package ru.meldator.crypto.gost3411;

import static org.junit.jupiter.api.Assertions.*;

import java.security.Security;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

import org.junit.jupiter.api.Test;

import ru.meldator.common.util.Hex;
import ru.meldator.crypto.ViPNetProvider;
import ru.meldator.crypto.gost28147.Gost28147SecretKeySpec;

class GostR3411HMacTest {

    @Test
    void hmacsMatchTheOutsideAnswers() throws Exception {
        Security.addProvider(new ViPNetProvider());
        // RFC 7836, 4.1.1 and 4.1.2; the 34.11-94 answer from libgcrypt for the same key and data.
        SecretKey key = SecretKeyFactory.getInstance("GOST28147-89", "ViPNet").generateSecret(new Gost28147SecretKeySpec(
                Hex.decode("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f")));
        byte[] data = Hex.decode("0126bdb87800af214341456563780100");
        String[][] cases = {
                {"HmacGOST3411-94", "1.2.643.2.2.10", "bad70b61c41095bc47e1141cfaed42726a5ceebd62ce75dbbb9ad76cda9f72f7"},
                {"HmacGOST3411-2012-256", "1.2.643.7.1.1.4.1", "a1aa5f7de402d7b3d323f2991c8d4534013137010a83754fd0af6d7cd4922ed9"},
                {"HmacGOST3411-2012-512", "OID.1.2.643.7.1.1.4.2", "a59bab22ecae19c65fbde6e5f4e9f5d8549d31f037f9df9b905500e171923a77"
                        + "3d5f1530f2ed7e964cb2eedc29e9ad2f3afe93b2814f79f5000ffc0366c251e6"}};
        for (String[] c : cases) {
            // The 2012-512 OID carries the OID. prefix, so that spelling must resolve as well as
            // the bare dotted form.
            for (String name : new String[] {c[0], c[1]}) {
                Mac mac = Mac.getInstance(name, "ViPNet");
                mac.init(key);
                // Splitting at byte 3, then the 13 remaining bytes, checks that update calls add
                // up instead of restarting.
                mac.update(data, 0, 3);
                mac.update(data, 3, data.length - 3);
                assertEquals(c[2], Hex.encode(mac.doFinal()), name);
                // After doFinal the MAC starts over with the same key.
                assertEquals(c[2], Hex.encode(mac.doFinal(data)), name);
            }
        }
    }
}
