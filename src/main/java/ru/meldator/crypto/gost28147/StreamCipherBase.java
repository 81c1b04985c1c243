/*
 * Byte-level driver for the stream modes: input of any length becomes the same number of output
 * bytes, with no padding. An update first finishes a partially consumed block held in buffer, then
 * passes whole 8-byte blocks to the inherited encryptBlocks or decryptBlocks, then starts a new
 * partial block with any leftover bytes. encryptTail and decryptTail produce output for the newly
 * supplied bytes of a partial block without moving chain, so the keystream position advances only
 * when a block is complete. Final calls run the same code as update calls, so buffer,
 * bufferedCount and chain carry over between calls.
 */
package ru.meldator.crypto.gost28147;

import java.util.Arrays;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import ru.meldator.common.util.ByteOrder;

abstract class StreamCipherBase extends GostCipherBase {
    /**
     * buffer keeps the bytes of the current incomplete 8-byte block at their positions within that
     * block; outputBlock is scratch for one transformed block, from which only the newly supplied
     * bytes are copied out.
     */
    private byte[] buffer = new byte[8], outputBlock = new byte[8];
    /**
     * Number of leading positions of buffer already consumed, 0 to 7 after each update; 0 means
     * the next byte starts a new block.
     */
    private int bufferedCount;

    @Override
    protected final int getBlockSize() {
        // Zero marks a stream mode under the base class contract.
        return 0;
    }

    @Override
    protected final boolean supportsKeyType(int keyType) {
        return true;
    }

    @Override
    protected final boolean requiresPadding() {
        return false;
    }

    /**
     * Returning true makes the block loops in GostCipherBase re-encrypt chain under the new key
     * after each key-meshing step.
     */
    @Override
    protected final boolean isStreamMode() {
        return true;
    }

    @SuppressWarnings("AssignmentToMethodParameter")
    @Override
    protected void init(int opMode, Gost28147ParamSet paramSet, Gost28147SecretKey key, byte[] iv) {
        // After the base init sets chain from the IV, the buffer is zeroed and the count reset, so
        // processing restarts at a block boundary.
        super.init(opMode, paramSet, key, iv);
        Arrays.fill(buffer, (byte) 0);
        bufferedCount = 0;
    }

    @Override
    protected final void setPadding(String paddingScheme)
            throws NoSuchPaddingException {
        // Only "NoPadding" in any letter case is accepted; a null scheme fails equalsIgnoreCase
        // and is rejected too.
        if (!"NoPadding".equalsIgnoreCase(paddingScheme)) {
            throw new NoSuchPaddingException("Cannot set padding for stream ciphers");
        }
    }

    @Override
    protected final int getOutputLength(int inputLength) {
        // Each input byte yields one output byte at once, even while its block is incomplete.
        return inputLength;
    }

    @SuppressWarnings("CallToPrintStackTrace")
    @Override
    protected final byte[] encryptBytes(byte[] input,
                                        int inputOffset,
                                        int inputLen) {
        // The output array is exactly inputLen long, so the length check in encryptUpdate passes
        // and offset 0 is valid.
        byte[] output = new byte[inputLen];
        try {
            encryptUpdate(input, inputOffset, inputLen, output, 0);
        } catch (ShortBufferException e) {
            e.printStackTrace();    // should never happen
            throw new AssertionError("Stream cipher doesn't work properly");
        }
        return output;
    }

    @SuppressWarnings("CallToPrintStackTrace")
    @Override
    protected final byte[] decryptBytes(byte[] input,
                                        int inputOffset,
                                        int inputLen) {
        byte[] output = new byte[inputLen];
        try {
            decryptUpdate(input, inputOffset, inputLen, output, 0);
        } catch (ShortBufferException e) {
            e.printStackTrace();    // should never happen
            throw new AssertionError("Stream cipher doesn't work properly");
        }
        return output;
    }

    @SuppressWarnings({"AssignmentToMethodParameter", "ResultOfMethodCallIgnored"})
    @Override
    protected final int encryptUpdate(byte[] input,
                                      int inputOffset,
                                      int inputLen,
                                      byte[] output,
                                      int outputOffset)
            throws ShortBufferException {
        // The original length is returned because every input byte is written out in this call,
        // including bytes that only partly fill a block.
        int result = inputLen;
        // Checked before any byte is processed, so a short buffer leaves the state as it was.
        if (output.length - outputOffset < inputLen) {
            throw new ShortBufferException("output byte array is too short to store the result");
        }
        if (bufferedCount > 0) {
            // Example: with 5 bytes buffered and 4 new bytes, partialLen is min(4, 3) = 3, filling
            // positions 5 to 7; encryptTail(buffer, 5, 3) sees 5 + 3 == 8 and encrypts the whole
            // block, bufferedCount returns to 0, and the one remaining byte starts the next
            // partial block.
            int partialLen = Math.min(inputLen, buffer.length - bufferedCount);
            System.arraycopy(input, inputOffset, buffer, bufferedCount, partialLen);
            // Records where the new bytes sit within the block, so the tail copies out only those
            // bytes.
            int tailOffset = bufferedCount;
            bufferedCount += partialLen;
            inputOffset += partialLen;
            inputLen -= partialLen;
            encryptTail(buffer, tailOffset, partialLen, output, outputOffset);
            outputOffset += partialLen;
            if (bufferedCount == buffer.length) {
                bufferedCount = 0;
            }
        }
        // If the buffer was not completed above, all input went into it and inputLen is 0 here, so
        // the following steps always start at a block boundary.
        int blocks = inputLen / 8;
        if (blocks > 0) {
            encryptBlocks(input, inputOffset, output, outputOffset, blocks);
            inputOffset += blocks << 3;
            inputLen -= blocks << 3;
            outputOffset += blocks << 3;
        }
        if (inputLen > 0) {
            // Leftover bytes go to the start of buffer, because bufferedCount is 0 at this point,
            // and are output at once through the partial-block path.
            System.arraycopy(input, inputOffset, buffer, bufferedCount, inputLen);
            encryptTail(buffer, bufferedCount, inputLen, output, outputOffset);
            bufferedCount += inputLen;
        }
        return result;
    }

    @SuppressWarnings({"AssignmentToMethodParameter", "ResultOfMethodCallIgnored"})
    @Override
    protected final int decryptUpdate(byte[] input,
                                      int inputOffset,
                                      int inputLen,
                                      byte[] output,
                                      int outputOffset)
            throws ShortBufferException {
        int result = inputLen;
        // Checked before any byte is processed, so a short buffer leaves the state as it was.
        if (output.length - outputOffset < inputLen) {
            throw new ShortBufferException("output byte array is too short to store the result");
        }
        // Mirrors encryptUpdate step for step, using decryptTail and decryptBlocks so that CFB
        // feeds back the ciphertext.
        if (bufferedCount > 0) {
            int partialLen = Math.min(inputLen, buffer.length - bufferedCount);
            System.arraycopy(input, inputOffset, buffer, bufferedCount, partialLen);
            int tailOffset = bufferedCount;
            bufferedCount += partialLen;
            inputOffset += partialLen;
            inputLen -= partialLen;
            decryptTail(buffer, tailOffset, partialLen, output, outputOffset);
            outputOffset += partialLen;
            if (bufferedCount == buffer.length) {
                bufferedCount = 0;
            }
        }
        int blocks = inputLen / 8;
        if (blocks > 0) {
            decryptBlocks(input, inputOffset, output, outputOffset, blocks);
            inputOffset += blocks << 3;
            inputLen -= blocks << 3;
            outputOffset += blocks << 3;
        }
        if (inputLen > 0) {
            System.arraycopy(input, inputOffset, buffer, bufferedCount, inputLen);
            decryptTail(buffer, bufferedCount, inputLen, output, outputOffset);
            bufferedCount += inputLen;
        }
        return result;
    }

    @Override
    protected final byte[] encryptFinal(byte[] input,
                                        int inputOffset,
                                        int inputLen) {
        // No final state change is made: the buffered partial block and chain are kept as after an
        // update.
        return encryptBytes(input, inputOffset, inputLen);
    }

    @Override
    protected final byte[] decryptFinal(byte[] input,
                                        int inputOffset,
                                        int inputLen) {
        return decryptBytes(input, inputOffset, inputLen);
    }

    @Override
    protected final int encryptFinalInto(byte[] input,
                                         int inputOffset,
                                         int inputLen,
                                         byte[] output,
                                         int outputOffset)
            throws ShortBufferException {
        // Identical to an update into the caller's array, since a stream mode has nothing to flush
        // or pad.
        return encryptUpdate(input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    protected final int decryptFinalInto(byte[] input,
                                         int inputOffset,
                                         int inputLen,
                                         byte[] output,
                                         int outputOffset)
            throws ShortBufferException {
        return decryptUpdate(input, inputOffset, inputLen, output, outputOffset);
    }

    @SuppressWarnings("AssignmentToMethodParameter")
    protected void encryptTail(byte[] input,
                               int inputOffset,
                               int inputLength,
                               byte[] output,
                               int outputOffset)
            throws ShortBufferException {
        // The new bytes reach the end of the block, so the whole buffered block is processed
        // through encryptBlocks, which advances chain and counts bytes toward key meshing.
        if (inputOffset + inputLength == 8) {
            // блок заполнен целиком: обрабатывается как полный блок со сдвигом состояния
            encryptBlocks(input, 0, outputBlock, 0, 1);
            // Only the bytes supplied in this call are copied, because earlier positions of this
            // block were output when they arrived.
            System.arraycopy(outputBlock, inputOffset, output, outputOffset, inputLength);
        } else {
            try {
                // Positions after the filled bytes hold stale data, but each output bit depends
                // only on the keystream and the same input bit, so they do not affect the bytes
                // copied out.
                block[0] = ByteOrder.LittleEndian.bytesToInt(input, 0);
                block[1] = ByteOrder.LittleEndian.bytesToInt(input, 4);
                //сохранить Iv, что бы остаток блока вновь был обработан
                int[] storedIv = chain.clone();
                encryptBlock(block);
                // Restoring chain undoes the counter step (OFB) or ciphertext feedback (CFB) made
                // by encryptBlock, so the next call regenerates the same keystream for the rest of
                // this block.
                chain = storedIv;
                ByteOrder.LittleEndian.intToBytes(block[0], outputBlock, 0);
                ByteOrder.LittleEndian.intToBytes(block[1], outputBlock, 4);
                System.arraycopy(outputBlock, inputOffset, output, outputOffset, inputLength);
            } finally {
                Arrays.fill(block, 0);
            }
        }
    }

    protected void decryptTail(byte[] input,
                               int inputOffset,
                               int inputLength,
                               byte[] output,
                               int outputOffset)
            throws ShortBufferException {
        if (inputOffset + inputLength == 8) {
            // For CFB the whole buffered ciphertext block, including bytes from earlier calls,
            // becomes the next chain value here.
            decryptBlocks(input, 0, outputBlock, 0, 1);
            System.arraycopy(outputBlock, inputOffset, output, outputOffset, inputLength);
        } else {
            try {
                block[0] = ByteOrder.LittleEndian.bytesToInt(input, 0);
                block[1] = ByteOrder.LittleEndian.bytesToInt(input, 4);
                // Saved and restored as in encryptTail, so a partial block does not move the
                // keystream position.
                int[] oldIv = chain.clone();
                decryptBlock(block);
                chain = oldIv;
                ByteOrder.LittleEndian.intToBytes(block[0], outputBlock, 0);
                ByteOrder.LittleEndian.intToBytes(block[1], outputBlock, 4);
                System.arraycopy(outputBlock, inputOffset, output, outputOffset, inputLength);
            } finally {
                Arrays.fill(block, 0);
            }
        }
    }

    @Override
    protected void clear() {
        // The base clear zeroes chain and block; the byte buffers are zeroed here because they may
        // hold plaintext or keystream-derived bytes.
        super.clear();
        Arrays.fill(buffer, (byte) 0);
        buffer = null;
        Arrays.fill(outputBlock, (byte) 0);
        outputBlock = null;
    }

}
