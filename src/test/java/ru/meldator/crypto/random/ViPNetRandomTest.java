/*
 * Checks three ways to start the random source: from seed and key files, through the shared
 * instance, and from collected motion and key events. Each must give two different, non-zero
 * 32-byte session outputs, and the file-based one creates its files on first use, keeps the key
 * file afterwards and moves the seed on.
 */
package ru.meldator.crypto.random;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.meldator.crypto.ec.MontgomeryContext;
import ru.meldator.crypto.keys.ViPNetContainer;

class ViPNetRandomTest {

    /**
     * Catches a source stuck on one output or giving zeros; it says nothing about the quality of
     * the bytes.
     */
    private static void assertProducesBytes(ViPNetRandom random) {
        byte[] first = new byte[32], second = new byte[32];
        random.nextSessionBytes(first);
        random.nextSessionBytes(second);
        assertFalse(Arrays.equals(first, second));
        assertFalse(Arrays.equals(new byte[32], first));
    }

    @Test
    void seedAndKeyFilesAreCreatedThenReused(@TempDir File folder) throws Exception {
        File seedFile = new File(folder, "seed"), keyFile = new File(folder, "key");
        assertProducesBytes(new ViPNetRandom(seedFile, keyFile));
        byte[] seed = Files.readAllBytes(seedFile.toPath()), key = Files.readAllBytes(keyFile.toPath());
        assertEquals(32, seed.length);
        FileInputStream in = new FileInputStream(keyFile);
        try {
            // The key file is a container with exactly one entry.
            assertEquals(1, new ViPNetContainer(in).getEntries().size());
        } finally {
            in.close();
        }

        // The key file is read back (not written again); the seed moves on.
        ViPNetRandom random = new ViPNetRandom(seedFile, keyFile);
        // A source started from files reports isTemporary true; one started from collected events
        // reports false, as checked at the end.
        assertTrue(random.isTemporary());
        assertProducesBytes(random);
        assertArrayEquals(key, Files.readAllBytes(keyFile.toPath()));
        assertFalse(Arrays.equals(seed, Files.readAllBytes(seedFile.toPath())));
    }

    @Test
    void sessionModularIntegersTakeEveryLowBit() {
        // A 511-bit modulus: only the top bit of the 64 little-endian bytes is cut off.
        MontgomeryContext context = new MontgomeryContext(512, BigInteger.ONE.shiftLeft(510).add(BigInteger.ONE));
        // OR-ing the low byte of 64 draws must set all 8 bits; a bit that stays zero in every draw
        // leaves bits & 0xFF below 0xFF.
        int bits = 0;
        for (int i = 0; i < 64; i++)
            bits |= ViPNetRandom.getViPNetRandom().nextSessionModularInteger(context)[0];
        assertEquals(0xFF, bits & 0xFF);
    }

    @Test
    void bioRandomResultStartsGenerator() {
        BioRandom bioRandom = new BioRandom();
        bioRandom.setMotionBounds(100, 100);
        // 60,000 ms of wall time, so a collector that never becomes ready fails the test instead
        // of hanging it.
        long deadline = System.currentTimeMillis() + 60000;
        for (int i = 0; !bioRandom.isResultReady(); i++) {
            assertTrue(System.currentTimeMillis() < deadline, "BioRandom is not ready after 60 s");
            // Back and forth across the area, and key codes large enough to count every time.
            bioRandom.addMotionEvent((i & 1) == 0 ? 5 : 95, 50);
            bioRandom.addKeyEvent(192);
        }

        ViPNetRandom random = new ViPNetRandom(bioRandom.getResult());
        assertFalse(random.isTemporary());
        assertProducesBytes(random);
    }
}
