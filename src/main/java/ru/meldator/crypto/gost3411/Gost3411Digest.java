/*
 * Computes a 256-bit GOST R 34.11-94 hash over 32-byte blocks under a supplied parameter set. The
 * update methods pass bytes to the superclass and count them. hashBlocks takes whole blocks, loads
 * each as eight little-endian ints, compresses it into the chaining value hash with rHash and adds
 * it into the 256-bit checksum sum. engineDigest zero-pads any partial block, compresses a block
 * holding the message length in bits and then the checksum, and writes hash out as bytes. hash
 * holds its starting value only after internalReset, and every working array is an instance field
 * reused across calls.
 */
package ru.meldator.crypto.gost3411;

import java.util.Arrays;

import ru.meldator.common.util.ByteOrder;
import ru.meldator.common.util.ConstantMap;

/**
 * Digest implementation for GOST 34.11-94 (aka GOST R 34.11-94)
 */
abstract class Gost3411Digest extends DigestBase implements Cloneable {

    /**
     * Both the digest size in bytes and the block size: hashBlocks advances offset by this much
     * per block, and the output array has this length.
     */
    private static final int HASH_LENGTH = 32;

    /**
     * Eight words XORed into leftState before the third round key only; see rHashFactored.
     */
    private static final int[] roundConstants =
            {0xFF00FF00, 0xFF00FF00, 0x00FF00FF, 0x00FF00FF,
                    0x00FFFF00, 0xFF0000FF, 0x000000FF, 0xFF00FFFF};

    /**
     * Supplies the initial hash bytes and the tables for the block encryption; clone shares it
     * rather than copying it.
     */
    private final ParamSet paramSet;

    /**
     * Chaining value as eight ints; word i holds bytes 4i to 4i+3 of the 32-byte value in
     * little-endian order. Each rHash call rewrites it in place.
     */
    private int[] hash;
    /**
     * Running sum modulo 2^256 of every message block, including a zero-padded last one; add keeps
     * it, and engineDigest compresses it last.
     */
    private int[] sum;
    /**
     * Current message block as ints; hashBlocks passes it to both rHash and add, and engineDigest
     * reuses it for the length block.
     */
    private int[] intBuffer;
    /**
     * Count of bytes passed to the update methods; engineDigest converts it to bits in place.
     */
    private long processed;
    /**
     * Working copy of hash from which the round keys are derived; it advances one step per round.
     */
    private int[] leftState;
    /**
     * Working copy of the message block; it advances two steps per round.
     */
    private int[] rightState;
    /**
     * XOR of leftState and rightState for the current round, the source of that round's key bytes.
     */
    private int[] xorState;
    /**
     * Collects the four encrypted 64-bit pieces of hash before they are mixed.
     */
    private int[] newH;
    /**
     * Round key for ConstantMap.encryptBlock, assembled from xorState in each round.
     */
    private int[] key;
    /**
     * One 64-bit piece of hash as two ints, encrypted in place during each round.
     */
    private int[] halfBlock;
    /**
     * Sixteen 16-bit output words of the mixing step; each value stays below 0x10000.
     */
    private int[] res;
    /**
     * Mixing input split into sixteen 16-bit values, low half of each int first; it is refilled
     * from newH, then h, then m.
     */
    private int[] temp;

    /**
     * Creates new digest with given param set
     *
     * @param paramSet param set for hash computation.
     * @throws IllegalArgumentException in case given paramSet is null
     */
    Gost3411Digest(ParamSet paramSet) {
        super(HASH_LENGTH);
        // The null check follows super because Java requires the superclass call first.
        if (paramSet == null) {
            throw new IllegalArgumentException("{paramSet} is null");
        }
        this.paramSet = paramSet;
        // hash stays all zero here; the starting value is loaded only by internalReset. The array
        // sizes match the index ranges used in rHash, hashBlocks and add.
        hash = new int[8];
        sum = new int[8];
        intBuffer = new int[8];
        halfBlock = new int[2];
        leftState = new int[8];
        rightState = new int[8];
        xorState = new int[8];
        newH = new int[8];
        key = new int[16];
        res = new int[16];
        temp = new int[16];
    }

    @Override
    public final int engineGetDigestLength() {
        return HASH_LENGTH;
    }

    @Override
    protected final void internalReset() {
        // Reads 32 initial-hash bytes as eight little-endian ints: i << 2 is the byte offset 4i of
        // word i.
        byte[] initialHash = paramSet.getInitialHash();
        for (int i = 0; i < hash.length; i++) {
            hash[i] = ByteOrder.LittleEndian.bytesToInt(initialHash, i << 2);
        }
        // Clearing sum and processed restarts the checksum and the length count. The scratch
        // arrays are zeroed too, so no value from a previous message stays in the instance.
        Arrays.fill(sum, 0);
        Arrays.fill(intBuffer, 0);
        processed = 0;
        Arrays.fill(halfBlock, 0);
        Arrays.fill(leftState, 0);
        Arrays.fill(rightState, 0);
        Arrays.fill(xorState, 0);
        Arrays.fill(newH, 0);
        Arrays.fill(key, 0);
        Arrays.fill(res, 0);
        Arrays.fill(temp, 0);
    }

    @Override
    public final void engineUpdate(byte input) {
        // Each byte handed to the superclass is counted, so the final length block covers the
        // whole message.
        super.engineUpdate(input);
        processed += 1;
    }

    @Override
    public final void engineUpdate(byte[] input, int offset, int len) {
        // len is added whole, so every byte of this slice is counted, whether or not it completes
        // a block.
        super.engineUpdate(input, offset, len);
        processed += len;
    }

    @Override
    public final byte[] engineDigest(byte[] buffer, int bufferPos) {
        // A nonzero bufferPos means a partial block sits in buffer; the rest is zero-filled, then
        // compressed and added to sum like any other block. hashBlocks reads 32 bytes from index
        // 0, so buffer must hold a full block. The padding zeros are not counted in processed. An
        // empty message, or one ending on a block boundary, skips this, so no extra block is
        // hashed.
        if (bufferPos > 0) {
            Arrays.fill(buffer, bufferPos, buffer.length, (byte) 0);
            hashBlocks(buffer, 0, 1);
        }
        // message length in bits
        processed <<= 3;
        // The bit length is stored as a 256-bit little-endian number: low 32 bits, then high 32
        // bits, then zeros. Example: 5 bytes give 40 bits, so intBuffer[0]=40 and intBuffer[1]=0;
        // 2^29 bytes give 2^32 bits, so intBuffer[0]=0 and intBuffer[1]=1.
        intBuffer[0] = (int) processed;
        intBuffer[1] = (int) (processed >>> 32);
        Arrays.fill(intBuffer, 2, 8, 0);
        // The length block is compressed before the checksum; swapping these two calls changes the
        // output.
        rHash(intBuffer);
        rHash(sum);
        byte[] result = new byte[HASH_LENGTH];
        // Each hash word is written least significant byte first, so hash[0]=0x11223344 gives
        // bytes 0x44, 0x33, 0x22, 0x11. Because i << 2 has its two low bits clear, OR-ing 1 to 3
        // adds without carry.
        for (int i = 0; i < hash.length; i++) {
            result[(i << 2) | 3] = (byte) (hash[i] >> 24);
            result[(i << 2) | 2] = (byte) (hash[i] >> 16);
            result[(i << 2) | 1] = (byte) (hash[i] >> 8);
            result[(i << 2)] = (byte) (hash[i]);
        }
        return result;
    }

    @Override
    public Gost3411Digest clone() throws CloneNotSupportedException {
        // super.clone copies processed and shares paramSet. Each array is copied so the clone and
        // the original can take further data independently.
        Gost3411Digest cloned = (Gost3411Digest) super.clone();
        cloned.hash = hash.clone();
        cloned.sum = sum.clone();
        cloned.intBuffer = intBuffer.clone();
        cloned.leftState = leftState.clone();
        cloned.rightState = rightState.clone();
        cloned.xorState = xorState.clone();
        cloned.newH = newH.clone();
        cloned.key = key.clone();
        cloned.halfBlock = halfBlock.clone();
        cloned.res = res.clone();
        cloned.temp = temp.clone();
        return cloned;
    }

    @Override
    protected final void hashBlocks(byte[] input, int offset, int blocks) {
        // Precondition: input holds 32 * blocks bytes from offset. blocks counts down to zero, so
        // zero or a negative count does nothing. rHash only reads its argument, so intBuffer still
        // holds the block when add runs.
        for (; blocks > 0; --blocks) {
            for (int j = 0; j < intBuffer.length; j++) {
                intBuffer[j] =
                        ByteOrder.LittleEndian
                                .bytesToInt(input, offset + (j << 2));
            }
            offset += HASH_LENGTH;

            rHash(intBuffer);
            add(sum, intBuffer);
        }
    }

    private void rHash(int[] block) {
        // Single compression entry used by hashBlocks and engineDigest; it runs the factored form.
        rHashFactored(block);
    }

    /**
     * This is the compression step. It updates hash in place using block m and the current hash.
     * The scratch arrays are instance fields, so one instance must not be used from several threads
     * at once.
     */
    private void rHashOriginal(int[] m) {
        // h aliases hash, but nothing writes it until the final loop. So every round encrypts a
        // piece of hash as it was on entry, and the later mixing also reads that entry value.
        int[] h = hash;
        int[] tables = paramSet.getTables();

        System.arraycopy(h, 0, leftState, 0, 8);
        System.arraycopy(m, 0, rightState, 0, 8);

        // Four rounds, one per 64-bit piece of h: each derives a key from the current states,
        // encrypts piece k, then advances the states.
        for (int k = 0; k <= 3; k++) {
            if (k == 2) {
                for (int j = 0; j < 8; j++) {
                    leftState[j] ^= roundConstants[j];
                }
            }
            for (int j = 0; j < 8; j++) {
                xorState[j] = leftState[j] ^ rightState[j];
            }

            key[0] = (0xff & xorState[0])
                    | (0xff00 & (xorState[2] << 8))
                    | (0xff0000 & (xorState[4] << 16))
                    | (xorState[6] << 24);

            key[1] = (0xff & (xorState[0] >> 8))
                    | (0xff00 & xorState[2])
                    | (0xff0000 & (xorState[4] << 8))
                    | (~0x00ffffff & (xorState[6] << 16));

            key[2] = (0xff & (xorState[0] >> 16))
                    | (0xff00 & (xorState[2] >> 8))
                    | (0xff0000 & xorState[4])
                    | (~0x00ffffff & (xorState[6] << 8));

            key[3] = (0xff & (xorState[0] >>> 24))
                    | (0xff00 & (xorState[2] >> 16))
                    | (0xff0000 & (xorState[4] >> 8))
                    | (~0x00ffffff & xorState[6]);

            key[4] = (0xff & xorState[1])
                    | (0xff00 & (xorState[3] << 8))
                    | (0xff0000 & (xorState[5] << 16))
                    | (xorState[7] << 24);

            key[5] = (0xff & (xorState[1] >> 8))
                    | (0xff00 & xorState[3])
                    | (0xff0000 & (xorState[5] << 8))
                    | (~0x00ffffff & (xorState[7] << 16));

            key[6] = (0xff & (xorState[1] >> 16))
                    | (0xff00 & (xorState[3] >> 8))
                    | (0xff0000 & xorState[5])
                    | (~0x00ffffff & (xorState[7] << 8));

            key[7] = (0xff & (xorState[1] >>> 24))
                    | (0xff00 & (xorState[3] >>> 16))
                    | (0xff0000 & (xorState[5] >> 8))
                    | (~0x00ffffff & xorState[7]);

            halfBlock[0] = h[k << 1];
            halfBlock[1] = h[(k << 1) | 1];

            ConstantMap.encryptBlock(halfBlock, tables, key);

            newH[k << 1] = halfBlock[0];
            newH[(k << 1) | 1] = halfBlock[1];

            if (k < 3) {
                int a0 = leftState[0];
                int a1 = leftState[1];
                leftState[0] = leftState[2];
                leftState[1] = leftState[3];
                leftState[2] = leftState[4];
                leftState[3] = leftState[5];
                leftState[4] = leftState[6];
                leftState[5] = leftState[7];
                leftState[6] = leftState[0] ^ a0;
                leftState[7] = leftState[1] ^ a1;
                rightState[0] ^= rightState[2];
                rightState[1] ^= rightState[3];
                rightState[2] ^= rightState[4];
                rightState[3] ^= rightState[5];
                int t0 = rightState[0];
                rightState[0] = rightState[4];
                rightState[4] = t0;
                int t1 = rightState[1];
                rightState[1] = rightState[5];
                rightState[5] = t1;
                int t2 = rightState[2];
                rightState[2] = rightState[6];
                rightState[6] = t2;
                int t3 = rightState[3];
                rightState[3] = rightState[7];
                rightState[7] = t3;
            }
        }
        // The mixing is linear over XOR, so the contributions of newH, h and m are each split into
        // 16-bit words and XORed into res separately. Each row lists which input words feed that
        // output word.
        for (int i = 0; i < 8; i++) {
            temp[i << 1] = (newH[i] & 0xffff);
            temp[(i << 1) | 1] = (newH[i] >>> 16);
        }

        res[0] = temp[1] ^ temp[5] ^ temp[6] ^ temp[7]
                ^ temp[9] ^ temp[10] ^ temp[11]
                ^ temp[12] ^ temp[13] ^ temp[14] ^ temp[15];


        res[1] = temp[0] ^ temp[1] ^ temp[3] ^ temp[6]
                ^ temp[7] ^ temp[8] ^ temp[10]
                ^ temp[11] ^ temp[13] ^ temp[14];

        res[2] = temp[1] ^ temp[2] ^ temp[4] ^ temp[7]
                ^ temp[8] ^ temp[9] ^ temp[11]
                ^ temp[12] ^ temp[14] ^ temp[15];

        res[3] = temp[0] ^ temp[1] ^ temp[5] ^ temp[8]
                ^ temp[9] ^ temp[10] ^ temp[13];

        res[4] = temp[1] ^ temp[2] ^ temp[6] ^ temp[9]
                ^ temp[10] ^ temp[11] ^ temp[14];

        res[5] = temp[2] ^ temp[3] ^ temp[7] ^ temp[10]
                ^ temp[11] ^ temp[12] ^ temp[15];

        res[6] = temp[0] ^ temp[1] ^ temp[2] ^ temp[4]
                ^ temp[8] ^ temp[11] ^ temp[13] ^ temp[15];

        res[7] = temp[0] ^ temp[5] ^ temp[9] ^ temp[14] ^ temp[15];

        res[8] = temp[0] ^ temp[2] ^ temp[3] ^ temp[6]
                ^ temp[10] ^ temp[12];

        res[9] = temp[1] ^ temp[3] ^ temp[4] ^ temp[7]
                ^ temp[11] ^ temp[13];

        res[10] = temp[2] ^ temp[4] ^ temp[5] ^ temp[8]
                ^ temp[12] ^ temp[14];

        res[11] = temp[3] ^ temp[5] ^ temp[6] ^ temp[9]
                ^ temp[13] ^ temp[15];

        res[12] = temp[0] ^ temp[1] ^ temp[2] ^ temp[3] ^ temp[4] ^ temp[6]
                ^ temp[7] ^ temp[10] ^ temp[12] ^ temp[14] ^ temp[15];

        res[13] = temp[0] ^ temp[4] ^ temp[5] ^ temp[7]
                ^ temp[8] ^ temp[11] ^ temp[12] ^ temp[13];

        res[14] = temp[1] ^ temp[5] ^ temp[6] ^ temp[8]
                ^ temp[9] ^ temp[12] ^ temp[13] ^ temp[14];

        res[15] = temp[2] ^ temp[6] ^ temp[7] ^ temp[9]
                ^ temp[10] ^ temp[13] ^ temp[14] ^ temp[15];

        for (int i = 0; i < 8; i++) {
            temp[i << 1] = h[i] & 0xffff;
            temp[(i << 1) | 1] = h[i] >>> 16;
        }

        res[0] ^= temp[1] ^ temp[3] ^ temp[7] ^ temp[10]
                ^ temp[11] ^ temp[13] ^ temp[14]
                ^ temp[15];

        res[1] ^= temp[0] ^ temp[1] ^ temp[3] ^ temp[4]
                ^ temp[8] ^ temp[11] ^ temp[14];

        res[2] ^= temp[1] ^ temp[2] ^ temp[4] ^ temp[5]
                ^ temp[9] ^ temp[12] ^ temp[15];

        res[3] ^= temp[0] ^ temp[1] ^ temp[5] ^ temp[6]
                ^ temp[10] ^ temp[12] ^ temp[13]
                ^ temp[15];

        res[4] ^= temp[0] ^ temp[3] ^ temp[6] ^ temp[7]
                ^ temp[11] ^ temp[12] ^ temp[13]
                ^ temp[14] ^ temp[15];

        res[5] ^= temp[0] ^ temp[2] ^ temp[3] ^ temp[4]
                ^ temp[7] ^ temp[8] ^ temp[13] ^ temp[14];

        res[6] ^= temp[1] ^ temp[3] ^ temp[4] ^ temp[5]
                ^ temp[8] ^ temp[9] ^ temp[14] ^ temp[15];

        res[7] ^= temp[0] ^ temp[1] ^ temp[3] ^ temp[4] ^ temp[5] ^ temp[6] ^ temp[9]
                ^ temp[10] ^ temp[12];

        res[8] ^= temp[1] ^ temp[2] ^ temp[4] ^ temp[5] ^ temp[6] ^ temp[7]
                ^ temp[10] ^ temp[11] ^ temp[13];

        res[9] ^= temp[2] ^ temp[3] ^ temp[5] ^ temp[6] ^ temp[7] ^ temp[8]
                ^ temp[11] ^ temp[12] ^ temp[14];

        res[10] ^= temp[3] ^ temp[4] ^ temp[6] ^ temp[7] ^ temp[8] ^ temp[9]
                ^ temp[12] ^ temp[13] ^ temp[15];

        res[11] ^= temp[0] ^ temp[1] ^ temp[2] ^ temp[3] ^ temp[4] ^ temp[5]
                ^ temp[7] ^ temp[8] ^ temp[9] ^ temp[10] ^ temp[12] ^ temp[13]
                ^ temp[14] ^ temp[15];

        res[12] ^= temp[0] ^ temp[4] ^ temp[5] ^ temp[6] ^ temp[8] ^ temp[9]
                ^ temp[10] ^ temp[11] ^ temp[12] ^ temp[13] ^ temp[14];

        res[13] ^= temp[1] ^ temp[5] ^ temp[6] ^ temp[7] ^ temp[9] ^ temp[10]
                ^ temp[11] ^ temp[12] ^ temp[13] ^ temp[14] ^ temp[15];

        res[14] ^= temp[0] ^ temp[1] ^ temp[3] ^ temp[6] ^ temp[7] ^ temp[8]
                ^ temp[10] ^ temp[11] ^ temp[13] ^ temp[14];

        res[15] ^= temp[1] ^ temp[2] ^ temp[4] ^ temp[7] ^ temp[8] ^ temp[9]
                ^ temp[11] ^ temp[12] ^ temp[14] ^ temp[15];

        for (int i = 0; i < 8; i++) {
            temp[i << 1] = m[i] & 0x0000FFFF;
            temp[(i << 1) | 1] = m[i] >>> 16;
        }

        res[0] ^= temp[0] ^ temp[1] ^ temp[3] ^ temp[4] ^ temp[8] ^ temp[11]
                ^ temp[14];

        res[1] ^= temp[1] ^ temp[2] ^ temp[4] ^ temp[5] ^ temp[9] ^ temp[12]
                ^ temp[15];

        res[2] ^= temp[0] ^ temp[1] ^ temp[5] ^ temp[6] ^ temp[10] ^ temp[12]
                ^ temp[13] ^ temp[15];

        res[3] ^= temp[0] ^ temp[3] ^ temp[6] ^ temp[7] ^ temp[11] ^ temp[12]
                ^ temp[13] ^ temp[14] ^ temp[15];

        res[4] ^= temp[0] ^ temp[2] ^ temp[3] ^ temp[4] ^ temp[7] ^ temp[8]
                ^ temp[13] ^ temp[14];

        res[5] ^= temp[1] ^ temp[3] ^ temp[4] ^ temp[5] ^ temp[8] ^ temp[9]
                ^ temp[14] ^ temp[15];

        res[6] ^= temp[0] ^ temp[1] ^ temp[3] ^ temp[4] ^ temp[5] ^ temp[6]
                ^ temp[9] ^ temp[10] ^ temp[12];

        res[7] ^= temp[1] ^ temp[2] ^ temp[4] ^ temp[5] ^ temp[6] ^ temp[7]
                ^ temp[10] ^ temp[11] ^ temp[13];

        res[8] ^= temp[2] ^ temp[3] ^ temp[5] ^ temp[6] ^ temp[7] ^ temp[8]
                ^ temp[11] ^ temp[12] ^ temp[14];

        res[9] ^= temp[3] ^ temp[4] ^ temp[6] ^ temp[7] ^ temp[8] ^ temp[9]
                ^ temp[12] ^ temp[13] ^ temp[15];

        res[10] ^= temp[0] ^ temp[1] ^ temp[2] ^ temp[3] ^ temp[4] ^ temp[5]
                ^ temp[7] ^ temp[8] ^ temp[9] ^ temp[10] ^ temp[12] ^ temp[13]
                ^ temp[14] ^ temp[15];

        res[11] ^= temp[0] ^ temp[4] ^ temp[5] ^ temp[6] ^ temp[8] ^ temp[9]
                ^ temp[10] ^ temp[11] ^ temp[12] ^ temp[13] ^ temp[14];

        res[12] ^= temp[1] ^ temp[5] ^ temp[6] ^ temp[7] ^ temp[9] ^ temp[10]
                ^ temp[11] ^ temp[12] ^ temp[13] ^ temp[14] ^ temp[15];

        res[13] ^= temp[0] ^ temp[1] ^ temp[3] ^ temp[6] ^ temp[7] ^ temp[8]
                ^ temp[10] ^ temp[11] ^ temp[13] ^ temp[14];

        res[14] ^= temp[1] ^ temp[2] ^ temp[4] ^ temp[7] ^ temp[8] ^ temp[9]
                ^ temp[11] ^ temp[12] ^ temp[14] ^ temp[15];

        res[15] ^= temp[0] ^ temp[1] ^ temp[5] ^ temp[8] ^ temp[9] ^ temp[10]
                ^ temp[13];

        for (int i = 0; i < 8; i++) {
            // Every res value is below 0x10000, so shifting the odd word left by 16 and OR-ing in
            // the even word rebuilds one int without overlap.
            h[i] = res[i << 1] | (res[(i << 1) | 1] << 16);
        }
    }

    //Unrolled form of rHashOriginal with shared XOR terms factored out.
    private void rHashFactored(int[] m) {
        // As in rHashOriginal, hash is written only at the end, and m is only read, never written.
        int[] h = hash;
        int[] tables = paramSet.getTables();

        System.arraycopy(h, 0, leftState, 0, 8);
        System.arraycopy(m, 0, rightState, 0, 8);

        for (int k = 0; k < 4; k++) {
            // The roundConstants XOR happens once, at k == 2. The change stays in leftState, so it
            // also reaches the k == 3 key through the shift below.
            if (k == 2) {
                for (int j = 0; j < 8; j++) {
                    leftState[j] ^= roundConstants[j];
                }
            }

            for (int j = 0; j < 8; j++) {
                xorState[j] = leftState[j] ^ rightState[j];
            }

            // key[i] gathers byte i mod 4 of the even xorState words for i < 4, or of the odd
            // words for i >= 4, into byte positions 0 to 3. Example: key[1] takes byte 1 of
            // xorState[0], [2], [4] and [6], in that order from low to high. Each term is masked
            // to one byte, so >> versus >>> makes no difference. ~0x00ffffff is 0xff000000.
            key[0] = (0xff & xorState[0])
                    | (0xff00 & (xorState[2] << 8))
                    | (0xff0000 & (xorState[4] << 16))
                    | (xorState[6] << 24);

            key[1] = (0xff & (xorState[0] >> 8))
                    | (0xff00 & xorState[2])
                    | (0xff0000 & (xorState[4] << 8))
                    | (~0x00ffffff & (xorState[6] << 16));

            key[2] = (0xff & (xorState[0] >> 16))
                    | (0xff00 & (xorState[2] >> 8))
                    | (0xff0000 & xorState[4])
                    | (~0x00ffffff & (xorState[6] << 8));

            key[3] = (0xff & (xorState[0] >>> 24))
                    | (0xff00 & (xorState[2] >> 16))
                    | (0xff0000 & (xorState[4] >> 8))
                    | (~0x00ffffff & (xorState[6]));

            key[4] = (0xff & xorState[1])
                    | (0xff00 & (xorState[3] << 8))
                    | (0xff0000 & (xorState[5] << 16))
                    | (xorState[7] << 24);

            key[5] = (0xff & (xorState[1] >> 8))
                    | (0xff00 & xorState[3])
                    | (0xff0000 & (xorState[5] << 8))
                    | (~0x00ffffff & (xorState[7] << 16));

            key[6] = (0xff & (xorState[1] >> 16))
                    | (0xff00 & (xorState[3] >> 8))
                    | (0xff0000 & xorState[5])
                    | (~0x00ffffff & (xorState[7] << 8));

            key[7] = (0xff & (xorState[1] >>> 24))
                    | (0xff00 & (xorState[3] >>> 16))
                    | (0xff0000 & (xorState[5] >> 8))
                    | (~0x00ffffff & xorState[7]);

            // Piece k of the entry hash is h[2k] and h[2k+1]. It is encrypted in place with key
            // and tables, then stored at the same positions of newH.
            halfBlock[0] = h[k << 1];
            halfBlock[1] = h[(k << 1) | 1];

            ConstantMap.encryptBlock(halfBlock, tables, key);

            newH[k << 1] = halfBlock[0];
            newH[(k << 1) | 1] = halfBlock[1];

            // There is no state update after the last round. leftState moves down by 64 bits, and
            // its top two words become old[0]^old[2] and old[1]^old[3]. leftState[0] and [1]
            // already hold old[2] and old[3] when the last two assignments read them.
            if (k < 3) {
                int a0 = leftState[0];
                int a1 = leftState[1];
                leftState[0] = leftState[2];
                leftState[1] = leftState[3];
                leftState[2] = leftState[4];
                leftState[3] = leftState[5];
                leftState[4] = leftState[6];
                leftState[5] = leftState[7];
                leftState[6] = leftState[0] ^ a0;
                leftState[7] = leftState[1] ^ a1;
                // rightState takes that same step twice. After the four XORs and the half swap it
                // is [r4, r5, r6, r7, r0^r2, r1^r3, r2^r4, r3^r5], which is two single steps in a
                // row.
                rightState[0] ^= rightState[2];
                rightState[1] ^= rightState[3];
                rightState[2] ^= rightState[4];
                rightState[3] ^= rightState[5];
                int t0 = rightState[0];
                rightState[0] = rightState[4];
                rightState[4] = t0;
                int t1 = rightState[1];
                rightState[1] = rightState[5];
                rightState[5] = t1;
                int t2 = rightState[2];
                rightState[2] = rightState[6];
                rightState[6] = t2;
                int t3 = rightState[3];
                rightState[3] = rightState[7];
                rightState[7] = t3;
            }
        }

        // Splits newH into sixteen 16-bit values, low half first. & 0xffff and >>> 16 keep each
        // value in 0 to 0xFFFF, so the XORs below stay within 16 bits.
        temp[0] = newH[0] & 0xffff;
        temp[1] = newH[0] >>> 16;

        temp[2] = newH[1] & 0xffff;
        temp[3] = newH[1] >>> 16;

        temp[4] = newH[2] & 0xffff;
        temp[5] = newH[2] >>> 16;

        temp[6] = newH[3] & 0xffff;
        temp[7] = newH[3] >>> 16;

        temp[8] = newH[4] & 0xffff;
        temp[9] = newH[4] >>> 16;

        temp[10] = newH[5] & 0xffff;
        temp[11] = newH[5] >>> 16;

        temp[12] = newH[6] & 0xffff;
        temp[13] = newH[6] >>> 16;

        temp[14] = newH[7] & 0xffff;
        temp[15] = newH[7] >>> 16;

        // These are common XOR subsets reused across rows. Since x ^ x is 0, a term in both a
        // subset and a row's extras drops out. Example: res[0] = sharedTerms ^ temp[2] ^ temp[5] ^
        // temp[13] cancels temp[2] and leaves temp 1, 5, 6, 7, 9, 10, 11, 12, 13, 14 and 15, the
        // same set as res[0] in rHashOriginal.
        int sharedTerms = temp[1] ^ temp[2] ^ temp[6] ^ temp[7]
                ^ temp[9] ^ temp[10] ^ temp[11]
                ^ temp[12] ^ temp[14] ^ temp[15];

        int sharedTermsAlt = temp[0] ^ temp[1] ^ temp[4] ^ temp[5]
                ^ temp[8] ^ temp[12] ^ temp[13];

        int sharedTermsShort = temp[5] ^ temp[9] ^ temp[15];

        res[0] = sharedTerms ^ temp[2] ^ temp[5] ^ temp[13];

        res[1] = sharedTerms ^ temp[0] ^ temp[2] ^ temp[3]
                ^ temp[8] ^ temp[9] ^ temp[12]
                ^ temp[13] ^ temp[15];

        res[2] = sharedTerms ^ temp[4] ^ temp[6] ^ temp[8] ^ temp[10];

        res[3] = sharedTermsAlt ^ temp[4] ^ temp[9] ^ temp[10] ^ temp[12];

        res[4] = sharedTerms ^ temp[7] ^ temp[12] ^ temp[15];

        res[5] = sharedTerms ^ temp[1] ^ temp[3] ^ temp[6] ^ temp[9] ^ temp[14];

        res[6] = sharedTermsAlt ^ temp[2] ^ temp[5] ^ temp[11] ^ temp[12] ^ temp[15];

        res[7] = sharedTermsShort ^ temp[0] ^ temp[14];

        // Rows 8 to 10 use no shared subset and list their terms directly.
        res[8] = temp[0] ^ temp[2] ^ temp[3] ^ temp[6]
                ^ temp[10] ^ temp[12];

        res[9] = temp[1] ^ temp[3] ^ temp[4] ^ temp[7]
                ^ temp[11] ^ temp[13];

        res[10] = temp[2] ^ temp[4] ^ temp[5] ^ temp[8]
                ^ temp[12] ^ temp[14];

        res[11] = sharedTermsShort ^ temp[3] ^ temp[6] ^ temp[13];

        res[12] = sharedTerms ^ temp[0] ^ temp[3] ^ temp[4] ^ temp[9]
                ^ temp[11];

        res[13] = sharedTermsAlt ^ temp[1] ^ temp[7] ^ temp[11];

        res[14] = sharedTermsAlt ^ temp[0] ^ temp[4] ^ temp[6]
                ^ temp[9] ^ temp[14];

        res[15] = sharedTerms ^ temp[1] ^ temp[11] ^ temp[12] ^ temp[13];

        // Second contribution: the entry hash, split the same way. The shared subsets are
        // recomputed for these inputs, and res is XOR-accumulated rather than assigned.
        temp[0] = h[0] & 0xffff;
        temp[1] = h[0] >>> 16;

        temp[2] = h[1] & 0xffff;
        temp[3] = h[1] >>> 16;

        temp[4] = h[2] & 0xffff;
        temp[5] = h[2] >>> 16;

        temp[6] = h[3] & 0xffff;
        temp[7] = h[3] >>> 16;

        temp[8] = h[4] & 0xffff;
        temp[9] = h[4] >>> 16;

        temp[10] = h[5] & 0xffff;
        temp[11] = h[5] >>> 16;

        temp[12] = h[6] & 0xffff;
        temp[13] = h[6] >>> 16;

        temp[14] = h[7] & 0xffff;
        temp[15] = h[7] >>> 16;

        sharedTerms = temp[1] ^ temp[3] ^ temp[4] ^ temp[5]
                ^ temp[6] ^ temp[7] ^ temp[8]
                ^ temp[9] ^ temp[10] ^ temp[11] ^ temp[12]
                ^ temp[13] ^ temp[14] ^ temp[15];

        sharedTermsAlt = temp[0] ^ temp[3] ^ temp[4] ^ temp[8] ^ temp[14];
        sharedTermsShort = temp[1] ^ temp[5] ^ temp[12] ^ temp[15];

        res[0] ^= sharedTerms ^ temp[4] ^ temp[5] ^ temp[6] ^ temp[8] ^ temp[9]
                ^ temp[12];

        res[1] ^= sharedTermsAlt ^ temp[1] ^ temp[11];

        res[2] ^= sharedTermsShort ^ temp[2] ^ temp[4] ^ temp[9];

        res[3] ^= sharedTermsShort ^ temp[0] ^ temp[6] ^ temp[10] ^ temp[13];

        res[4] ^= sharedTerms ^ temp[0] ^ temp[1] ^ temp[4] ^ temp[5] ^ temp[8] ^ temp[9]
                ^ temp[10];

        res[5] ^= sharedTermsAlt ^ temp[2] ^ temp[7] ^ temp[13];

        res[6] ^= sharedTermsAlt ^ temp[0] ^ temp[1] ^ temp[5] ^ temp[9] ^ temp[15];

        res[7] ^= sharedTerms ^ temp[0] ^ temp[7] ^ temp[8] ^ temp[11] ^ temp[13] ^ temp[14]
                ^ temp[15];

        res[8] ^= sharedTerms ^ temp[2] ^ temp[3] ^ temp[8] ^ temp[9] ^ temp[12] ^ temp[14]
                ^ temp[15];

        res[9] ^= sharedTerms ^ temp[1] ^ temp[2] ^ temp[4] ^ temp[9] ^ temp[10] ^ temp[13]
                ^ temp[15];

        res[10] ^= sharedTerms ^ temp[1] ^ temp[5] ^ temp[10] ^ temp[11] ^ temp[14];

        res[11] ^= sharedTerms ^ temp[0] ^ temp[2] ^ temp[6] ^ temp[11];

        res[12] ^= sharedTerms ^ temp[0] ^ temp[1] ^ temp[3] ^ temp[7] ^ temp[15];

        res[13] ^= sharedTerms ^ temp[3] ^ temp[4] ^ temp[8];

        res[14] ^= sharedTerms ^ temp[0] ^ temp[4] ^ temp[5] ^ temp[9] ^ temp[12] ^ temp[15];

        res[15] ^= sharedTerms ^ temp[2] ^ temp[3] ^ temp[5] ^ temp[6] ^ temp[10] ^ temp[13];

        // Third contribution: the message block m, split the same way and XORed into res.
        temp[0] = m[0] & 0xffff;
        temp[1] = m[0] >>> 16;

        temp[2] = m[1] & 0xffff;
        temp[3] = m[1] >>> 16;

        temp[4] = m[2] & 0xffff;
        temp[5] = m[2] >>> 16;

        temp[6] = m[3] & 0xffff;
        temp[7] = m[3] >>> 16;

        temp[8] = m[4] & 0xffff;
        temp[9] = m[4] >>> 16;

        temp[10] = m[5] & 0xffff;
        temp[11] = m[5] >>> 16;

        temp[12] = m[6] & 0xffff;
        temp[13] = m[6] >>> 16;

        temp[14] = m[7] & 0xffff;
        temp[15] = m[7] >>> 16;

        sharedTerms = temp[1] ^ temp[3] ^ temp[4] ^ temp[5]
                ^ temp[6] ^ temp[7] ^ temp[8]
                ^ temp[9] ^ temp[10] ^ temp[11] ^ temp[12]
                ^ temp[13] ^ temp[14] ^ temp[15];

        sharedTermsAlt = temp[0] ^ temp[1] ^ temp[5] ^ temp[9] ^ temp[10]
                ^ temp[12] ^ temp[13] ^ temp[15];

        sharedTermsShort = temp[0] ^ temp[3] ^ temp[4] ^ temp[8] ^ temp[14];

        res[0] ^= sharedTermsShort ^ temp[1] ^ temp[11];

        res[1] ^= sharedTermsAlt ^ temp[0] ^ temp[2] ^ temp[4] ^ temp[10] ^ temp[13];

        res[2] ^= sharedTermsAlt ^ temp[6] ^ temp[9];

        res[3] ^= sharedTerms ^ temp[0] ^ temp[1] ^ temp[4] ^ temp[5] ^ temp[8] ^ temp[9]
                ^ temp[10];

        res[4] ^= sharedTermsShort ^ temp[2] ^ temp[7] ^ temp[13];

        res[5] ^= sharedTermsShort ^ temp[0] ^ temp[1] ^ temp[5] ^ temp[9] ^ temp[15];

        res[6] ^= sharedTermsAlt ^ temp[3] ^ temp[4] ^ temp[6] ^ temp[13] ^ temp[15];

        res[7] ^= sharedTerms ^ temp[2] ^ temp[3] ^ temp[8] ^ temp[9] ^ temp[12] ^ temp[14]
                ^ temp[15];

        res[8] ^= sharedTerms ^ temp[1] ^ temp[2] ^ temp[4] ^ temp[9] ^ temp[10] ^ temp[13]
                ^ temp[15];

        res[9] ^= sharedTerms ^ temp[1] ^ temp[5] ^ temp[10] ^ temp[11] ^ temp[14];

        res[10] ^= sharedTerms ^ temp[0] ^ temp[2] ^ temp[6] ^ temp[11];

        res[11] ^= sharedTerms ^ temp[0] ^ temp[1] ^ temp[3] ^ temp[7] ^ temp[15];

        res[12] ^= sharedTerms ^ temp[3] ^ temp[4] ^ temp[8];

        res[13] ^= sharedTerms ^ temp[0] ^ temp[4] ^ temp[5] ^ temp[9] ^ temp[12] ^ temp[15];

        res[14] ^= sharedTerms ^ temp[2] ^ temp[3] ^ temp[5] ^ temp[6] ^ temp[10] ^ temp[13];

        res[15] ^= sharedTermsAlt ^ temp[8] ^ temp[12] ^ temp[15];

        // Rebuilds hash from pairs of 16-bit res values; this is the new chaining value that the
        // next block or final step reads.
        h[0] = res[0] | (res[1] << 16);
        h[1] = res[2] | (res[3] << 16);
        h[2] = res[4] | (res[5] << 16);
        h[3] = res[6] | (res[7] << 16);
        h[4] = res[8] | (res[9] << 16);
        h[5] = res[10] | (res[11] << 16);
        h[6] = res[12] | (res[13] << 16);
        h[7] = res[14] | (res[15] << 16);
    }

    /**
     * Adds b into a as 256-bit little-endian numbers modulo 2^256; the carry out of word 7 is
     * dropped. Each word is added in 16-bit halves, so the carry shows in bit 16 of an int instead
     * of being lost to signed overflow. Example: a[0]=0xFFFFFFFF and b[0]=1 give lowSum=0x10000,
     * highSum=0x10000, carry=1 and a[0]=0, and the 1 passes into a[1].
     */
    private static void add(int[] a, int[] b) {
        int carry = 0;
        for (int i = 0; i < 8; i++) {
            int aValue = a[i];
            int bValue = b[i];

            // lowSum is at most 0xFFFF + 0xFFFF + 1 = 0x1FFFF, so lowSum >>> 16 is 0 or 1. The
            // same bound holds for highSum.
            int lowSum = (aValue & 0xffff) + (bValue & 0xffff) + carry;
            int highSum = (aValue >>> 16) + (bValue >>> 16) + (lowSum >>> 16);
            carry = (highSum >>> 16);

            a[i] = (highSum << 16) | (lowSum & 0xffff);
        }
    }
}
