/*
 * Returns its input zero-padded to size bytes as the digest; e.g. size 4 with input {1, 2} yields
 * {1, 2, 0, 0}. Nothing is hashed, and since processBlock consumes nothing, input beyond size
 * bytes throws BufferOverflowException.
 */
package ru.meldator.crypto;

import java.util.Arrays;

public final class FixedBlockDigest extends BufferedDigest {
    private final byte[] state;

    /**
     * Initializes new FixedBlockDigest instance
     * @param size digest size and block size in bytes
     */
    public FixedBlockDigest(final int size) {
        super(size, size);
        state = new byte[size];
    }

    @Override
    protected final int processBlock(final byte[] input, final int offset, final int length) {
        // Returning 0 keeps a full buffer full, so at size 4 a fifth byte fails.
        return 0;
    }

    @Override
    protected final void absorbFinalBlock(final byte[] input, final int offset, final int length) {
        System.arraycopy(input, offset, state, 0, length);

        // fill remains
        Arrays.fill(state, length, state.length, (byte)0);
    }

    @Override
    protected final void writeDigest(final byte[] out, final int offset) {
        System.arraycopy(state, 0, out, offset, state.length);
    }

    @Override
    protected final void resetState() {
        Arrays.fill(state, (byte)0);
    }
}
