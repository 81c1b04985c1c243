/*
 * Checks the GOST R 34.11-94 and GOST R 34.11-2012 digests of the ViPNet provider against
 * published examples and libgcrypt answers. It then checks that streaming use agrees with one-shot
 * use: split updates, cloning mid-message, reset, and the reset that digest() performs. Last, each
 * alias name must give the same digest as the name it maps to. Each reference value comes from
 * digest(), which uses a fresh MessageDigest per call.
 */
package ru.meldator.crypto.gost3411;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.Security;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.meldator.common.util.Hex;
import ru.meldator.crypto.ViPNetProvider;

class GostR3411DigestTest {

    /**
     * The four main names run through the streaming tests: two GOST R 34.11-94 parameter sets and
     * both GOST R 34.11-2012 lengths.
     */
    private static final String[] NAMES = {"GOST3411-94-Test", "GOST3411-94", "GOST3411-2012-256", "GOST3411-2012-512"};

    /**
     * The bytes 0, 1, ..., 199: several blocks of either standard and a partial one.
     */
    private static final byte[] LONG_MESSAGE = new byte[200];

    static {
        for (int i = 0; i < LONG_MESSAGE.length; i++) {
            LONG_MESSAGE[i] = (byte) i;
        }
    }

    @BeforeAll
    static void addProvider() {
        Security.addProvider(new ViPNetProvider());
    }

    /**
     * Uses a fresh instance and digests the whole message in one call.
     */
    private static byte[] digest(String name, byte[] message) throws Exception {
        return MessageDigest.getInstance(name, "ViPNet").digest(message);
    }

    /**
     * Decodes the expected hex to bytes and uses the digest name as the failure message.
     */
    private static void assertDigest(String expectedHex, String name, byte[] message) throws Exception {
        assertArrayEquals(Hex.decode(expectedHex), digest(name, message), name);
    }

    @Test
    void publishedExamples() throws Exception {
        // RFC 5831 section 10 (test parameter set); the CryptoPro answers for the same messages are
        // libgcrypt's.
        byte[] m32 = "This is message, length=32 bytes".getBytes("US-ASCII");
        // 50 bytes fill one 32-byte GOST R 34.11-94 block and leave an 18-byte partial one.
        byte[] m50 = "Suppose the original message has length = 50 bytes".getBytes("US-ASCII");
        assertDigest("b1c466d37519b82e8319819ff32595e047a28cb6f83eff1c6916a815a637fffa", "GOST3411-94-Test", m32);
        assertDigest("471aba57a60a770d3a76130635c1fbea4ef14de51f78b4ae57dd893b62f55208", "GOST3411-94-Test", m50);
        assertDigest("2cefc2f7b7bdc514e18ea57fa74ff357e7fa17d652c75f69cb1be7893ede48eb", "GOST3411-94-CryptoPro", m32);
        assertDigest("c3730c5cbccacf915ac292676f21e8bd4ef75331d9405e5f1a61dc3130a65011", "GOST3411-94-CryptoPro", m50);

        // RFC 6986 section 10: M1 (63 bytes) and M2 (72 bytes, windows-1251). The RFC prints the
        // hash codes in reverse byte order.
        byte[] m1 = "012345678901234567890123456789012345678901234567890123456789012".getBytes("US-ASCII");
        // windows-1251 encodes each Cyrillic letter as one byte, which gives the 72 bytes.
        byte[] m2 = "Се ветри, Стрибожи внуци, веютъ с моря стрелами на храбрыя плъкы Игоревы"
                .getBytes(Charset.forName("windows-1251"));
        // The expected values are in the byte order the digest returns, not the order the RFC
        // prints.
        assertDigest("9d151eefd8590b89daa6ba6cb74af9275dd051026bb149a452fd84e5e57b5500", "GOST3411-2012-256", m1);
        assertDigest("9dd2fe4e90409e5da87f53976d7405b0c0cac628fc669a741d50063c557e8f50", "GOST3411-2012-256", m2);
        assertDigest("1b54d01a4af5b9d5cc3d86d68d285462b19abc2475222f35c085122be4ba1ffa"
                + "00ad30f8767b3a82384c6574f024c311e2a481332b08ef7f41797891c1646f48", "GOST3411-2012-512", m1);
        assertDigest("1e88e62226bfca6f9994f1f2d51569e0daf8475a3b0fe61a5300eee46d961376"
                + "035fe83549ada2b8620fcd7c496ce5b33f0cb9dddc2b6460143b03dabac9fb28", "GOST3411-2012-512", m2);
    }

    @Test
    void messageOfSeveralBlocks() throws Exception {
        // Known answers from libgcrypt.
        assertDigest("aaa6166859858d446ec56d34b134acd271581b7c5298d41687bff07647c2f2eb", "GOST3411-94-Test", LONG_MESSAGE);
        // The plain name GOST3411-94 uses the CryptoPro parameters; namesAndAliases maps
        // GOST3411-94-CryptoPro to it.
        assertDigest("b14a5c50bd33077e275607d3939d94b3088795144e82fbf6e2212bf6b51dceba", "GOST3411-94", LONG_MESSAGE);
        assertDigest("c3c662d736c446b1e2937e9c4a13e4b0e1c6981cf267f46db2a163d86f716300", "GOST3411-2012-256", LONG_MESSAGE);
        assertDigest("43946b2e8d58cb727df9affa1fffa19884aec42156f0933138aef821a9a8809e"
                + "ad7d39c061f85734f5e97b52e99d4813b71d04d2f39f838ae7a6bd256d03fa04", "GOST3411-2012-512", LONG_MESSAGE);
    }

    @Test
    void piecesGiveTheDigestOfTheWhole() throws Exception {
        for (String name : NAMES) {
            MessageDigest md = MessageDigest.getInstance(name, "ViPNet");
            // A partial block, then a top-up followed by more than a block, then single bytes
            // across a block boundary, then the rest.
            md.update(LONG_MESSAGE, 0, 5);
            md.update(LONG_MESSAGE, 5, 130);
            for (int i = 135; i < 140; i++) {
                md.update(LONG_MESSAGE[i]);
            }
            md.update(LONG_MESSAGE, 140, 60);
            assertArrayEquals(digest(name, LONG_MESSAGE), md.digest(), name);
        }
    }

    @Test
    void cloneMidMessageAndReset() throws Exception {
        for (String name : NAMES) {
            byte[] whole = digest(name, LONG_MESSAGE);
            MessageDigest md = MessageDigest.getInstance(name, "ViPNet");
            // 70 bytes leave a partial block: 64 + 6 for the 2012 hash and 2 × 32 + 6 for the 94
            // hash.
            md.update(LONG_MESSAGE, 0, 70);
            // The clone must be independent: md then takes 100 unrelated bytes, while the copy
            // takes the real remaining 130 and must still give the digest of the whole.
            MessageDigest copy = (MessageDigest) md.clone();
            md.update(new byte[100]);
            copy.update(LONG_MESSAGE, 70, 130);
            assertArrayEquals(whole, copy.digest(), name);

            // reset drops the 170 bytes fed to md, so digesting LONG_MESSAGE starts from scratch.
            md.reset();
            assertArrayEquals(whole, md.digest(LONG_MESSAGE), name);
            // digest() resets too.
            assertArrayEquals(whole, md.digest(LONG_MESSAGE), name);
        }
    }

    @Test
    void namesAndAliases() throws Exception {
        // Var1 to Var3 have no outside implementation: these answers are this code's, over S-boxes
        // checked against libgcrypt's GOST 28147-89 CryptoPro-B, -C and -D.
        assertDigest("50ae271a66dcef6e926b996b9ac8a089b6b351264085f1498937dd48e2faf739", "GOST3411-94-Var1", LONG_MESSAGE);
        assertDigest("b8064e2eaa309ad6a1a23c8e7a4f0f103264e4e5559f7600df1d3142ee78afc8", "GOST3411-94-Var2", LONG_MESSAGE);
        assertDigest("9874a11dba405b5a74196fbf8bd94da09433941cc4b72e85b07b5c42c46f629d", "GOST3411-94-Var3", LONG_MESSAGE);

        // Each pair is an alias and its main name; the last arc of the 1.2.643.2.2.30.x names
        // picks the 94 parameter set, 0 to 4.
        String[][] aliases = {
                {"GOST3411-94-CryptoPro", "GOST3411-94"},
                {"1.2.643.2.2.9", "GOST3411-94"},
                {"OID.1.2.643.2.2.9", "GOST3411-94"},
                {"1.2.643.2.2.30.1", "GOST3411-94"},
                {"1.2.643.2.2.30.0", "GOST3411-94-Test"},
                {"1.2.643.2.2.30.2", "GOST3411-94-Var1"},
                {"1.2.643.2.2.30.3", "GOST3411-94-Var2"},
                {"1.2.643.2.2.30.4", "GOST3411-94-Var3"},
                {"1.2.643.7.1.1.2.2", "GOST3411-2012-256"},
                {"OID.1.2.643.7.1.1.2.2", "GOST3411-2012-256"},
                {"1.2.643.7.1.1.2.3", "GOST3411-2012-512"},
                {"OID.1.2.643.7.1.1.2.3", "GOST3411-2012-512"}};
        // Both digests run over LONG_MESSAGE, and the alias is used as the failure message.
        for (String[] alias : aliases) {
            assertArrayEquals(digest(alias[1], LONG_MESSAGE), digest(alias[0], LONG_MESSAGE), alias[0]);
        }
    }
}
