/*
 * Cipher block chaining on GOST 28147-89 blocks. Encryption XORs each plaintext block into chain,
 * encrypts chain in place and returns it as the ciphertext, which stays in chain for the next
 * block. Decryption undoes these steps.
 */
package ru.meldator.crypto.gost28147;

final class CbcMode extends Gost28147BlockCipher {
    @Override
    protected final String getModeName() {
        return "CBC";
    }

    @Override
    protected final boolean supportsKeyType(int keyType) {
        return true;
    }

    @Override
    protected final boolean requiresPadding() {
        return false;
    }

    @Override
    protected final void encryptBlock(int[] halves) {
        chain[0] = chain[0] ^ halves[0];
        chain[1] = chain[1] ^ halves[1];
        key.encrypt(paramSet, chain);
        halves[0] = chain[0];
        halves[1] = chain[1];
    }

    @Override
    protected final void decryptBlock(int[] halves) {
        // The ciphertext is copied first because key.decrypt overwrites halves in place, and this
        // ciphertext must become the next chain value.
        int src0 = halves[0];
        int src1 = halves[1];
        key.decrypt(paramSet, halves);
        halves[0] = halves[0] ^ chain[0];
        halves[1] = halves[1] ^ chain[1];
        chain[0] = src0;
        chain[1] = src1;
    }
}
