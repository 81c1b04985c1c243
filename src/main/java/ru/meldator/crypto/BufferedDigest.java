/*
 * Collects digest input in a fixed-size buffer and passes it to subclass hooks. A full buffer, or
 * a run of array input longer than the buffer, goes to processBlock, which returns how many bytes
 * it consumed; that count is subtracted from the fill position. Finishing zero-pads the unused
 * tail, passes the filled part to absorbFinalBlock and has writeDigest emit digestSize bytes. A
 * finally block then calls engineReset, which clears the buffer and calls resetState.
 */
package ru.meldator.crypto;

import java.nio.BufferOverflowException;
import java.security.DigestException;
import java.security.MessageDigestSpi;
import java.util.Arrays;

/**
 * BufferedDigest includes input buffer and implements common interface of digest algorithms
 */
public abstract class BufferedDigest extends MessageDigestSpi implements Cloneable {
    private final int digestSize;
    private byte[] buffer;
    /**
     * Count of buffered bytes, from 0 to buffer.length; it stays at buffer.length when
     * processBlock consumed nothing of a full buffer, and with a zero-size buffer it is always at
     * that limit.
     */
    private int bufferPos;

    /**
     * Initializes new BufferedDigest instance
     * @param digestSize size of digest (hash) in bytes; must be nonnegative
     * @param bufferSize size of data block(s) to hash; must be nonnegative
     */
    protected BufferedDigest(final int digestSize, final int bufferSize) {
        if (digestSize < 0) throw new IllegalArgumentException("{digestSize} is negative");
        if (bufferSize < 0) throw new IllegalArgumentException("{bufferSize} is negative");

        this.digestSize = digestSize;
        this.buffer = new byte[bufferSize];
    }

    @Override
    protected final int engineGetDigestLength() {
        return digestSize;
    }

    @Override
    protected final void engineUpdate(final byte input) {
        // A buffer still full after the last processBlock call is refused rather than overwritten,
        // so with a zero-size buffer every single-byte update throws.
        if (bufferPos == buffer.length) throw new BufferOverflowException();

        buffer[bufferPos] = input;
        bufferPos++;

        if (bufferPos == buffer.length) {
            // Returning buffer.length empties the buffer; returning 0 leaves it full.
            bufferPos -= processBlock(buffer, 0, buffer.length);
        }
    }

    @Override
    protected final void engineUpdate(final byte[] input, int offset, int length) {
        if (input == null) throw new IllegalArgumentException("{input} is null");
        if (offset < 0 || length < 0 || input.length < offset + length) {
            throw new IndexOutOfBoundsException(String.format("{input}.length = %d, {offset} = %d, {length} = %d",
                    input.length, offset, length));
        }

        // Tops up a partly filled buffer before anything else; e.g. an 8-byte buffer holding 5
        // bytes with 20 new bytes copies 3, and if processBlock consumes all 8 the loop ends with
        // bufferPos 0 and 17 bytes left.
        while (bufferPos > 0 && bufferPos < buffer.length && length > 0) {
            final int count = Math.min(buffer.length - bufferPos, length);
            System.arraycopy(input, offset, buffer, bufferPos, count);
            offset += count;
            length -= count;
            bufferPos += count;

            if (bufferPos == buffer.length) {
                bufferPos -= processBlock(buffer, 0, buffer.length);
            }
        }

        // Past the loop either the buffer is empty or no input remains, unless processBlock left
        // bytes behind, which is reported as overflow.
        if (bufferPos > 0 && length > 0) throw new BufferOverflowException();

        // Longer input goes to processBlock uncopied until at most buffer.length bytes remain; in
        // the example, if 16 of the 17 bytes are consumed, one byte reaches the buffer.
        for (int count; length > buffer.length; length -= count) {
            if ((count = processBlock(input, offset, length)) == 0) {
                throw new BufferOverflowException();
            }
            offset += count;
        }

        if (length > 0) {
            System.arraycopy(input, offset, buffer, bufferPos, length);
            bufferPos += length;

            if (bufferPos == buffer.length) {
                bufferPos -= processBlock(buffer, 0, buffer.length);
            }
        }
    }

    protected abstract int processBlock(final byte[] input, final int offset, final int length);

    @Override
    protected final byte[] engineDigest() {
        try {
            // Zeroes the unused tail so no bytes from earlier blocks remain in it, while
            // absorbFinalBlock is still told only bufferPos bytes.
            Arrays.fill(buffer, bufferPos, buffer.length, (byte)0);
            absorbFinalBlock(buffer, 0, bufferPos);

            final byte[] out = new byte[digestSize];
            writeDigest(out, 0);
            return out;
        } finally {
            // Runs even when a hook throws, so a failed digest still leaves an empty buffer and
            // fresh state.
            engineReset();
        }
    }

    @Override
    protected final int engineDigest(final byte[] digest, int offset, int length) throws DigestException {
        if (digest == null) throw new IllegalArgumentException("{digest} is null");
        if (offset < 0 || length < 0 || digest.length < offset + length) {
            throw new IndexOutOfBoundsException(String.format("{digest}.length = %d, {offset} = %d, {length} = %d",
                    digest.length, offset, length));
        }

        // The target region must hold the whole digest; the count returned is digestSize, not
        // length.
        if (length < digestSize) {
            throw new DigestException(String.format("{length} = %d, but at least %d bytes are required",
                    length, digestSize));
        }

        try {
            Arrays.fill(buffer, bufferPos, buffer.length, (byte)0);
            absorbFinalBlock(buffer, 0, bufferPos);
            writeDigest(digest, offset);
        } finally {
            engineReset();
        }

        return digestSize;
    }

    protected abstract void absorbFinalBlock(final byte[] input, final int offset, final int length);

    protected abstract void writeDigest(final byte[] out, final int offset);

    @Override
    protected final void engineReset() {
        Arrays.fill(buffer, (byte)0);
        bufferPos = 0;
        resetState();
    }

    protected abstract void resetState();

    @Override
    public Object clone() throws CloneNotSupportedException {
        final BufferedDigest obj = (BufferedDigest)super.clone();
        // Object.clone copies the array reference, so the buffer is duplicated to keep the clone's
        // pending bytes separate.
        obj.buffer = buffer.clone();
        return obj;
    }
}
