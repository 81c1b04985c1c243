package ru.meldator.crypto.gost28147;

import javax.crypto.BadPaddingException;

import ru.meldator.crypto.random.ViPNetRandom;

/**
 * Схемы дополнения (паддинга) данных до размера блока шифрования.
 */
abstract class PaddingScheme {
    private PaddingScheme() {
    }

    /**
     * Находит длину паддинга для объекта заданной длины.
     * <p>Стандартная реализация добавляет недостающие байты, пока длина не станет кратной размеру блока,
     * при этом, если длина уже кратна размеру блока, никаких байтов не добавляется.
     *
     * @param length     длина объекта
     * @param blockSize  размер блока
     * @return          длина паддинга, которую надо добавить
     */
    public int getPaddingLength(int length, int blockSize) {
        // A block size of 0 or 1 means no padding. Otherwise the length is rounded up: length 13
        // with blockSize 8 gives 2 blocks, so the padding is 16 - 13 = 3.
        if (blockSize == 0 || blockSize == 1) {
            return 0;
        }
        int blockCount = (length + blockSize - 1) / blockSize;
        return blockCount * blockSize - length;
    }

    /**
     *
     * @param buf       буфер, в котором надо заполнить паддинг
     * @param paddingOffset смещение паддинга в буфере
     * @param length    размер паддинга
     */
    public abstract void fillPadding(byte[] buf, int paddingOffset, int length);

    /**
     * Разбирает паддинг последнего 8-байтового блока и проверяет его размер.
     *
     * @param buf   буфер, в котором надо найти паддинг
     * @param paddingOffset смещение блока в буфере
     * @param length    длина данных
     * @return      размер паддинга
     * @throws BadPaddingException если формат входящих данных не соответствует паддингу
     */
    public final int validatePadding(byte[] buf, int paddingOffset, int length) throws BadPaddingException {
        int paddingLength;
        // Only the last 8 bytes at paddingOffset are parsed, and the length parameter is not used.
        if ((paddingLength = parsePadding(buf, paddingOffset, 8)) < 0) {
            throw new BadPaddingException("Padding size is negative:" + paddingLength);
        }

        // Each scheme writes at most one 8-byte block of padding, so any larger value means the
        // data is corrupt.
        if (paddingLength > 8) {
            throw new BadPaddingException("Padding size is too large:" + paddingLength);
        }

        return paddingLength;
    }

    /**
     *
     * @param buf   буфер, в котором надо найти паддинг
     * @param paddingOffset смещение блока в буфере
     * @param length    длина блока
     * @return      размер паддинга
     * @throws BadPaddingException если формат входящих данных не соответствует паддингу
     */
    protected abstract int parsePadding(byte[] buf, int paddingOffset, int length)
            throws BadPaddingException;

    /**
     * Паддинг, при котором последний байт содержит число байт паддинга, а остальные равны 0.
     */
    static final class CountPadding extends PaddingScheme {
        @Override
        public final int getPaddingLength(int length, int blockSize) {
            if (blockSize == 0) {
                return 0;
            }
            // Here blockSize 1 is not special-cased: the base returns 0, so one padding byte is
            // added.
            int paddingLength = super.getPaddingLength(length, blockSize);

            //Если длина уже кратна размеру блока, добавляется целый блок.
            if (paddingLength == 0) {
                paddingLength = blockSize;
            }

            return paddingLength;
        }

        @Override
        public final void fillPadding(byte[] buf, int paddingOffset, int length) {
            if (length > 0) {
                // The last byte holds the count and the bytes before it are zero. With length 1,
                // only the count byte is written.
                buf[paddingOffset + length - 1] = (byte) (length);
                for (int i = length - 2; i >= 0; ) {
                    buf[paddingOffset + i] = 0;
                    i--;
                }
            }
        }

        @Override
        public final int parsePadding(byte[] buf, int paddingOffset, int length)
                 {
            // This returns the signed byte, so values of 0x80 and above come out negative and
            // validatePadding rejects them.
            return buf[paddingOffset + length - 1];
        }
    }

    /**
     * Паддинг, при котором последний байт содержит число байт паддинга, а остальные случайны.
     */
    static final class RandomPadding extends PaddingScheme {
        @Override
        public final int getPaddingLength(int length, int blockSize) {
            if (blockSize == 0) {
                return 0;
            }
            int paddingLength = super.getPaddingLength(length, blockSize);

            //Если длина уже кратна размеру блока, добавляется целый блок.
            if (paddingLength == 0) {
                paddingLength = blockSize;
            }

            return paddingLength;
        }

        @Override
        public final void fillPadding(byte[] buf, int paddingOffset, int length) {
            if (length > 0) {
                buf[paddingOffset + length - 1] = (byte) (length);
                // For length 1 the nonce array is empty and only the count byte is written.
                byte[] nonce = new byte[length - 1];
                ViPNetRandom.getViPNetRandom().nextSynchroBytes(nonce);
                System.arraycopy(nonce, 0, buf, paddingOffset, nonce.length);
            }
        }

        @Override
        public final int parsePadding(byte[] buf, int paddingOffset, int length)
                 {
            if (length == 0) {
                return 0;
            }
            // Only the count byte is read. The random bytes before it cannot be checked.
            return buf[paddingOffset + length - 1];
        }
    }

    /**
     * Паддинг, при котором все байты паддинга содержат число байт паддинга.
     */
    static final class PkcsPadding extends PaddingScheme {
        @Override
        public final int getPaddingLength(int length, int blockSize) {
            if (blockSize == 0 || blockSize == 1) {
                return 0;
            }
            int paddingLength = super.getPaddingLength(length, blockSize);
            if (paddingLength == 0) {
                paddingLength = blockSize;
            }

            return paddingLength;
        }

        @Override
        public final void fillPadding(byte[] buf, int paddingOffset, int length) {
            byte code = (byte) length;
            for (int i = 0; i < length; ) {
                buf[paddingOffset++] = code;
                i++;
            }
        }

        @Override
        public final int parsePadding(byte[] buf, int paddingOffset, int length)
                throws BadPaddingException {
            // For a block length of 0 or 1 no padding is recognised. Otherwise the last byte, read
            // unsigned, gives the count.
            if (length == 0 || length == 1) {
                return 0;
            }
            int code = buf[paddingOffset + length - 1] & 0xff;
            // A count beyond the block would point before it.
            if (code > length) {
                throw new BadPaddingException("Padding size is too large:" + code);
            }
            // Every byte counted by the last byte must equal it. For example, a block ending 03 03
            // 03 gives 3.
            for (int i = 2; i <= code; ) {
                int paddingByte;
                if ((paddingByte = (buf[paddingOffset + length - i] & 0xff)) != code) {
                    throw new BadPaddingException("Wrong padding byte. Expected:" + code + ", actual:" + paddingByte);
                }
                i++;
            }

            return code;
        }
    }

    /**
     * Паддинг, при котором все добавленные байты принимают значение, равное 0x00
     */
    static final class ZeroPadding extends PaddingScheme {
        /**
         * The zero scheme never adds padding to a length that is already a multiple of the block
         * size, because it keeps the base getPaddingLength.
         */
        @Override
        public final void fillPadding(byte[] buf, int paddingOffset, int length) {
            for (int i = 0; i < length; ) {
                buf[paddingOffset++] = 0;
                i++;
            }
        }

        @Override
        public final int parsePadding(byte[] buf, int paddingOffset, int length)
                 {
            // Zero padding cannot be told apart from data, so parsing always reports 0 padding
            // bytes.
            return 0;
        }
    }
}
