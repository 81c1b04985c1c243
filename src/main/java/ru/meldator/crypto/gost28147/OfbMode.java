/*
 * Counter-based keystream mode for GOST 28147-89 built on StreamCipherBase. init encrypts the IV
 * once to get the starting counter in chain. Each block step advances that counter by fixed
 * constants, encrypts a copy of it into gamma and XORs gamma into the data, so encryption and
 * decryption are the same operation. Each block and tail entry point is wrapped so gamma is zeroed
 * afterwards, even when an exception is thrown.
 */
package ru.meldator.crypto.gost28147;

import java.util.Arrays;

import javax.crypto.ShortBufferException;

/**
 * Режим шифрования OFB.
 */
final class OfbMode extends StreamCipherBase {
    @Override
    protected final String getModeName() {
        return "OFB";
    }

    @Override
    protected final void init(int opMode, Gost28147ParamSet paramSet, Gost28147SecretKey key, byte[] iv) {
        super.init(opMode, paramSet, key, iv);
        // The counter starts from the IV encrypted under the key, not from the raw IV.
        key.encrypt(paramSet, chain);
    }

    @Override
    protected final void encryptBlocks(byte[] input, int inputOffset, byte[] output,
                                       int outputOffset, int blockCount)
            throws ShortBufferException {
        // The inherited loop calls this class's encryptBlock, which leaves the last keystream
        // block in gamma; the finally zeroes it.
        try {
            super.encryptBlocks(input, inputOffset, output, outputOffset, blockCount);
        } finally {
            Arrays.fill(gamma, 0);
        }

    }

    @Override
    protected final void decryptBlocks(byte[] input, int inputOffset, byte[] output,
                                       int outputOffset, int blockCount)
            throws ShortBufferException {
        try {
            super.decryptBlocks(input, inputOffset, output, outputOffset, blockCount);
        } finally {
            Arrays.fill(gamma, 0);
        }

    }

    @Override
    protected final void encryptTail(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
            throws ShortBufferException {
        try {
            super.encryptTail(input, inputOffset, inputLength, output, outputOffset);
        } finally {
            Arrays.fill(gamma, 0);
        }
    }

    @Override
    protected final void decryptTail(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
            throws ShortBufferException {
        try {
            super.decryptTail(input, inputOffset, inputLength, output, outputOffset);
        } finally {
            Arrays.fill(gamma, 0);
        }
    }

    private static final int OFB_ADDITION = 0x01010101;
    /**
     * Holds one keystream block apart from chain, so chain keeps the unencrypted counter.
     */
    private int[] gamma = new int[2];

    /**
     * Вырабатывает очередной блок гаммы: к левой половине счётчика прибавляется 0x01010101 по модулю 2^32,
     * к правой — 0x01010104 с переносом, счётчик зашифровывается и складывается с блоком {@code b}.
     *
     * @param b to encrypt
     */
    @Override
    protected final void encryptBlock(int[] b) {
        chain[0] = chain[0] + OFB_ADDITION;
        // The right half adds OFB_ADDITION + 3 in 64 bits so the carry can be fed back in: for
        // chain[1] = 0xFFFFFFFF the sum is 0x101010103, the carry adds 1 to give 0x101010104, and
        // the int cast keeps 0x01010104.
        long l = (chain[1] & 0xffffffffL) + OFB_ADDITION + 3;
        if ((l >> 32) != 0)
            l++;
        chain[1] = (int) l;

        gamma[1] = chain[1];
        gamma[0] = chain[0];
        key.encrypt(paramSet, gamma);
        b[0] = b[0] ^ gamma[0];
        b[1] = b[1] ^ gamma[1];


    }

    @Override
    protected final void decryptBlock(int[] b) {
        // Same steps as encryptBlock, since XOR with the same keystream undoes itself.
        chain[0] = chain[0] + OFB_ADDITION;
        long l = (chain[1] & 0xffffffffL) + OFB_ADDITION + 3;
        if ((l >> 32) != 0)
            l++;
        chain[1] = (int) l;

        gamma[1] = chain[1];
        gamma[0] = chain[0];
        key.encrypt(paramSet, gamma);
        b[0] = b[0] ^ gamma[0];
        b[1] = b[1] ^ gamma[1];
    }

    @Override
    protected final void clear() {
        super.clear();
        gamma = null;
    }
}
