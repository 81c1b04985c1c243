/*
 * Implements the buffered 8-byte block layer of GOST 28147-89 on top of GostCipherBase, which
 * supplies init, opMode, encryptBlocks, decryptBlocks and clear. Update calls pass input through a
 * 16-byte buffer. Encryption emits every complete block and keeps the tail. Decryption always
 * holds back the last complete block so that the final call can check and strip padding from it.
 * Final calls run one more update, then pad and encrypt, or decrypt and validate, whatever is
 * still buffered; the byte[]-returning variants size an array and delegate to the offset-based
 * ones.
 */
package ru.meldator.crypto.gost28147;

import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

abstract class Gost28147BlockCipher extends GostCipherBase {
    /**
     * Count of pending bytes in buffer: 0 to 7 between encryption calls; during decryption up to
     * 15, which once blocks have been released is one held-back block plus a partial one.
     */
    private int bufferedLength;
    /**
     * Sixteen bytes so decryption can keep a full block and the following partial block together;
     * decryptUpdate fills it to exactly 16 before decrypting from it.
     */
    private byte[] buffer = new byte[16];
    /**
     * Null means NoPadding, in which case the final calls reject data whose total length is not a
     * multiple of 8.
     */
    private PaddingScheme padding;

    @Override
    protected final void init(int mode, Gost28147ParamSet params, Gost28147SecretKey key, byte[] iv) {
        super.init(mode, params, key, iv);
        // Bytes left from a previous operation are wiped and discarded, while the chosen padding
        // survives re-initialization.
        Arrays.fill(this.buffer, (byte) 0);
        this.bufferedLength = 0;
    }

    @Override
    protected final int getBlockSize() {
        return 8;
    }

    @Override
    protected final int getOutputLength(int inputLength) {
        int totalDataLength = inputLength + this.bufferedLength;
        // With padding, encryption adds the scheme's padding length and decryption returns the
        // total unrounded; without padding the total is rounded up, e.g. 13 bytes give (13 + 7) &
        // ~7 = 16.
        if (this.padding != null) {
            return this.opMode == Cipher.ENCRYPT_MODE ?
                    totalDataLength + this.padding.getPaddingLength(totalDataLength, 8) :
                    totalDataLength;
        } else {
            // add +7 to round up to nearest 8 bytes
            return (totalDataLength + 7) & ~7;
        }
    }

    @Override
    protected final void setPadding(String padding) throws NoSuchPaddingException {
        // Names match ignoring case, ANSI and ISO each accept two spellings, and an unknown name
        // throws without touching the current padding.
        if ("NoPadding".equalsIgnoreCase(padding)) {
            this.padding = null;
        } else if ("PKCS5Padding".equalsIgnoreCase(padding)) {
            this.padding = new PaddingScheme.PkcsPadding();
        } else if ("ANSIPadding".equalsIgnoreCase(padding) || "ANSIX923Padding".equalsIgnoreCase(padding)) {
            this.padding = new PaddingScheme.CountPadding();
        } else if ("ISOPadding".equalsIgnoreCase(padding) || "ISO10126Padding".equalsIgnoreCase(padding)) {
            this.padding = new PaddingScheme.RandomPadding();
        } else if ("ZeroPadding".equalsIgnoreCase(padding)) {
            this.padding = new PaddingScheme.ZeroPadding();
        } else throw new NoSuchPaddingException("Unknown padding: " + padding);
    }

    @Override
    protected final boolean isStreamMode() {
        return false;
    }

    @Override
    protected final byte[] encryptBytes(byte[] input, int inputOffset, int inputLength) {
        try {
            // Only whole blocks are produced, matching what encryptUpdate writes.
            int blocks = (inputLength + this.bufferedLength) / 8;
            byte[] output = new byte[blocks << 3];
            this.encryptUpdate(input, inputOffset, inputLength, output, 0);
            return output;
        } catch (ShortBufferException ex) {
            throw new AssertionError(ex); // it can never happen because output has enough size
        }
    }

    @Override
    protected final byte[] decryptBytes(byte[] input, int inputOffset, int inputLength) {
        try {
            // One block fewer than the available data because decryptUpdate holds the last
            // complete block back; e.g. 16 bytes in total give 1 block.
            int blocks = ((inputLength + this.bufferedLength) / 8) - 1;
            if (blocks > 0) {
                byte[] output = new byte[blocks << 3];
                this.decryptUpdate(input, inputOffset, inputLength, output, 0);
                return output;
            } else {
                // Same as the short path of decryptUpdate: fewer than 16 bytes are available here,
                // so they fit in the buffer.
                System.arraycopy(input, inputOffset, this.buffer, this.bufferedLength, inputLength);
                this.bufferedLength += inputLength;
                return new byte[0];
            }
        } catch (ShortBufferException ex) {
            throw new AssertionError(ex); // it can never happen because we've checked enough size
        }
    }

    @Override
    protected final int encryptUpdate(byte[] input, int inputOffset, int inputLength,
                                byte[] output, int outputOffset) throws ShortBufferException {
        if (inputLength == 0) return 0;
        // Whole blocks in buffered plus new bytes; this is also the return value.
        int requiredSize = ((inputLength + this.bufferedLength) / 8) << 3;
        // Checked before any byte is buffered, so a short buffer leaves the state as it was.
        if (output.length - outputOffset < requiredSize) {
            throw new ShortBufferException("output byte array is too short to store the result");
        }

        // The partial block is topped up first so that buffered bytes are emitted ahead of the new
        // input.
        int bytesToBuffer = Math.min(8 - this.bufferedLength, inputLength);
        System.arraycopy(input, inputOffset, this.buffer, this.bufferedLength, bytesToBuffer);
        this.bufferedLength += bytesToBuffer;
        inputOffset += bytesToBuffer;
        inputLength -= bytesToBuffer;

        // Trace: 5 buffered plus 12 input gives 3 bytes copied here and this block written, then
        // one block straight from input and 1 byte buffered, 16 returned.
        if (this.bufferedLength == 8) {
            encryptBlocks(buffer, 0, output, outputOffset, 1);
            outputOffset += 8;
            this.bufferedLength = 0;
        }

        int numBlocks = inputLength / 8;
        this.encryptBlocks(input, inputOffset, output, outputOffset, numBlocks);
        inputOffset += numBlocks << 3;
        inputLength -= numBlocks << 3;

        // If input is left here the top-up completed a block and emptied the buffer, so
        // bufferedLength ends between 0 and 7.
        if (inputLength > 0) {
            System.arraycopy(input, inputOffset, this.buffer, this.bufferedLength, inputLength);
            this.bufferedLength += inputLength;
        }
        return requiredSize;
    }

    @Override
    protected final int decryptUpdate(byte[] input, int inputOffset, int inputLength,
                                byte[] output, int outputOffset) throws ShortBufferException {
        // the last full block is always kept in the buffer until the final call
        int numBlocks = ((inputLength + bufferedLength) / 8) - 1;
        // With less than 16 bytes available nothing can be released yet, so everything is buffered
        // and 0 is returned.
        if (numBlocks <= 0) {
            System.arraycopy(input, inputOffset, this.buffer, this.bufferedLength, inputLength);
            this.bufferedLength += inputLength;
            return 0;
        }
        // Checked before any block is decrypted, so a short buffer leaves the state as it was.
        if (output.length - outputOffset < numBlocks << 3) {
            throw new ShortBufferException("output byte array is too short to store the result");
        }

        int processedLength = 0;
        // Exactly one block is released: the buffer is filled toward 16 bytes, its first block
        // decrypted and the rest shifted to the front; e.g. 8 held plus 8 new bytes output the
        // held block and keep the new one, bufferedLength 8.
        if (numBlocks == 1) {
            final int bytesCopied = Math.min(this.buffer.length - this.bufferedLength, inputLength);
            System.arraycopy(input, inputOffset, this.buffer, this.bufferedLength, bytesCopied);

            this.decryptBlocks(this.buffer, 0, output, outputOffset, 1);
            numBlocks--;
            outputOffset += 8;
            processedLength += 8;

            inputOffset += bytesCopied;
            inputLength -= bytesCopied;
            this.bufferedLength += bytesCopied;
            System.arraycopy(this.buffer, 8, this.buffer, 0, this.bufferedLength - 8);
            this.bufferedLength -= 8;
        } else {
            // Two or more blocks means at least 24 bytes in total, so input surely covers 16 -
            // bufferedLength bytes and the buffer fills to exactly 16 and is emptied by decrypting
            // both blocks.
            final int bytesCopied = this.buffer.length - this.bufferedLength;
            System.arraycopy(input, inputOffset, this.buffer, this.bufferedLength, bytesCopied);

            this.decryptBlocks(this.buffer, 0, output, outputOffset, 2);
            numBlocks -= 2;
            outputOffset += 16;
            processedLength += 16;

            inputOffset += bytesCopied;
            inputLength -= bytesCopied;
            this.bufferedLength = 0;
        }
        // The rest is decrypted straight from input; because numBlocks is one less than the
        // whole-block count, 8 to 15 bytes always remain for the buffer below.
        if (numBlocks > 0) {
            this.decryptBlocks(input, inputOffset, output, outputOffset, numBlocks);
            inputOffset += numBlocks << 3;
            inputLength -= numBlocks << 3;
        }
        // In the one-block path numBlocks is already 0 here, so nothing is added.
        processedLength += numBlocks << 3;

        if (inputLength > 0) {
            System.arraycopy(input, inputOffset, this.buffer, this.bufferedLength, inputLength);
            this.bufferedLength += inputLength;
        }
        return processedLength;
    }

    @Override
    protected final byte[] encryptFinal(byte[] input, int inputOffset, int inputLength)
            throws IllegalBlockSizeException {
        try {
            // The array is sized by getOutputLength; when the result is shorter it is copied to an
            // exact-length array and the working one zeroed.
            final byte[] output = new byte[this.getOutputLength(inputLength)];
            final int resultLength = this.encryptFinalInto(input, inputOffset, inputLength, output, 0);
            if (resultLength == output.length) return output;

            final byte[] result = new byte[resultLength];
            System.arraycopy(output, 0, result, 0, resultLength);
            Arrays.fill(output, (byte) 0);
            return result;
        } catch (ShortBufferException ex) {
            throw new AssertionError(ex); // It can never happen because we've allocated enough buffer
        }
    }

    @Override
    protected final byte[] decryptFinal(byte[] input, int inputOffset, int inputLength)
            throws IllegalBlockSizeException, BadPaddingException {
        try {
            int bufLength = this.getOutputLength(inputLength);
            //when decryption assume that there is a padding and need for extra block.
            if (this.padding != null) {
                bufLength += 9;
            }
            final byte[] output = new byte[bufLength];
            final int resultLength = this.decryptFinalInto(input, inputOffset, inputLength, output, 0);
            // Padded results are usually shorter than this enlarged array, so the plaintext is
            // copied out and the working array wiped.
            if (resultLength == output.length) return output;

            final byte[] result = new byte[resultLength];
            System.arraycopy(output, 0, result, 0, resultLength);
            Arrays.fill(output, (byte) 0);
            return result;
        } catch (ShortBufferException ex) {
            throw new AssertionError(ex);// It can never happen because we've allocated enough buffer
        }
    }

    @Override
    protected final int encryptFinalInto(byte[] input, int inputOffset, int inputLength,
                                 byte[] output, int outputOffset)
            throws IllegalBlockSizeException, ShortBufferException {
        // Writes the whole blocks at outputOffset and leaves 0 to 7 bytes buffered.
        int result = this.encryptUpdate(input, inputOffset, inputLength, output, outputOffset);
        outputOffset += result;

        if (this.padding != null) {
            // The buffered bytes are padded in place up to 8 and encrypted as one last block; when
            // the scheme reports no padding nothing more is written.
            final int paddingLength = this.padding.getPaddingLength(this.bufferedLength, 8);
            if (paddingLength > 0) {
                this.padding.fillPadding(this.buffer, this.bufferedLength, 8 - this.bufferedLength);
                this.encryptBlocks(this.buffer, 0, output, outputOffset, 1);
                result += 8;
            }
        } else if (this.bufferedLength % 8 != 0) {
            throw new IllegalBlockSizeException("The total length of the input data is not divisible by 8");
        }
        else {
            // encryptUpdate leaves fewer than 8 bytes, so this branch is reached only with an
            // empty buffer and encrypts zero blocks.
            this.encryptBlocks(this.buffer, 0, output, outputOffset, this.bufferedLength / 8);
            result += this.bufferedLength;
        }
        return result;
    }

    @Override
    protected final int decryptFinalInto(byte[] input, int inputOffset, int inputLength,
                                 byte[] output, int outputOffset)
            throws IllegalBlockSizeException, BadPaddingException, ShortBufferException {
        // Afterwards buffer holds the held-back bytes; for input made of whole blocks that is 0 or
        // 8 bytes.
        int result = this.decryptUpdate(input, inputOffset, inputLength, output, outputOffset);
        outputOffset += result;

        if (this.padding != null) {
            if (this.bufferedLength % 8 != 0) {
                throw new IllegalBlockSizeException("The total length of the input data is not divisible by 8");
            }
            // Padded data holds at least the block with the padding.
            if (this.bufferedLength == 0) {
                throw new IllegalBlockSizeException("No input data to decrypt");
            }
            // the padding is checked in the last decrypted block
            int totalBlocks = this.bufferedLength / 8;
            this.decryptBlocks(this.buffer, 0, output, outputOffset, totalBlocks);
            outputOffset += this.bufferedLength;
            result += this.bufferedLength;

            final int paddedBytes = this.padding.validatePadding(output, outputOffset - 8, 8);
            // Only the reported length shrinks; the padding bytes remain in output beyond it.
            if (paddedBytes > 0) result -= paddedBytes;
        } else if (this.bufferedLength % 8 != 0) {
            throw new IllegalBlockSizeException("The total length of the input data is not divisible by 8");
        }
        else {
            // Decrypts the held block, or nothing when no data was supplied.
            this.decryptBlocks(this.buffer, 0, output, outputOffset, this.bufferedLength / 8);
            result += this.bufferedLength;
        }

        return result;
    }

    @Override
    protected final void clear() {
        super.clear();
        // Pending plaintext or ciphertext is zeroed before the reference is dropped, so it does
        // not linger in the released array.
        Arrays.fill(this.buffer, (byte) 0);
        this.buffer = null;
        this.padding = null;
    }
}
