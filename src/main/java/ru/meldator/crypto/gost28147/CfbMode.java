/*
 * Cipher feedback on GOST 28147-89 blocks: chain is encrypted to give the keystream that is XORed
 * into the block, and the ciphertext becomes the next chain value, so both directions call
 * key.encrypt.
 */
package ru.meldator.crypto.gost28147;

/**
 * Режим шифрования CFB.
 */
final class CfbMode extends StreamCipherBase {
    @Override
    protected final String getModeName() {
        return "CFB";
    }

    @Override
    protected final void encryptBlock(int[] b) {
        key.encrypt(paramSet, chain);
        b[0] = b[0] ^ chain[0];
        b[1] = b[1] ^ chain[1];
        chain[0] = b[0];
        chain[1] = b[1];
    }

    @Override
    protected final void decryptBlock(int[] b) {
        // The incoming ciphertext, not the plaintext, feeds the next block, so it is saved before
        // the XOR.
        int cipher0 = b[0];
        int cipher1 = b[1];
        key.encrypt(paramSet, chain);
        b[0] = b[0] ^ chain[0];
        b[1] = b[1] ^ chain[1];
        chain[0] = cipher0;
        chain[1] = cipher1;
    }
}
