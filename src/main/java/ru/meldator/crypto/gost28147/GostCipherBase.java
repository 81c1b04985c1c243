package ru.meldator.crypto.gost28147;

import java.security.InvalidKeyException;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import ru.meldator.common.util.ByteOrder;

/**
 * Основной функциональный класс для работы с алгоритмом
 * шифрования по ГОСТ 28147-89.
 */
abstract class GostCipherBase {
    protected Gost28147ParamSet paramSet;
    protected int opMode;
    protected Gost28147SecretKey key;
    /**
     * chain holds the mode state as two 32-bit halves: the IV, feedback or counter, depending on
     * the subclass.
     */
    protected int[] chain;

    protected abstract String getModeName();

    /**
     * @return размер блока в байтах: 8 для блочных режимов, 0 для потоковых.
     */
    protected abstract int getBlockSize();

    /**
     * Получение ключа, диверсифицированного по заданному вектору. Является оберткой над
     * {@link Gost28147SecretKey#diversKey(Gost28147ParamSet, byte[])}
     *
     * @param ukm vector of size 8
     * @return диверсифицированный ключ
     */
    protected final Gost28147SecretKey diversifyKey(byte[] ukm) {
        return key.diversKey(paramSet, ukm);
    }

    /**
     * Инициализация режима: сохраняет ключ и параметры и загружает
     * синхропосылку {@code iv} (если она задана) в {@link #chain}.
     */
    @SuppressWarnings("UnusedParameters")
    protected void init(int opMode, Gost28147ParamSet paramSet, Gost28147SecretKey key, byte[] iv) {
        this.opMode = opMode;
        this.key = key;

        // With a null iv the state starts at zero. An iv given here must be at least 8 bytes, read
        // as two little-endian ints.
        chain = new int[2];
        if (iv != null) {
            chain[0] = ByteOrder.LittleEndian.bytesToInt(iv, 0);
            chain[1] = ByteOrder.LittleEndian.bytesToInt(iv, 4);
        }
        this.paramSet = paramSet;
        // meshing is taken from the parameter set, and meshCounter is reset so that a new init
        // starts a fresh 1024-byte count.
        meshing = paramSet.isCryptoProMeshing();
        block = new int[2];
        meshCounter = 0;
    }

    /**
     * По умолчанию режим не поддерживает зашифрование ключей.
     */
    @SuppressWarnings("UnusedParameters")
    protected byte[] wrapKey(Key keyToWrap) {
        throw new UnsupportedOperationException();
    }

    /**
     * По умолчанию режим не поддерживает расшифрование ключей.
     */
    @SuppressWarnings("UnusedDeclaration")
    protected Key unwrapKey(byte[] wrappedKey, int keyType)
            throws InvalidKeyException {
        throw new UnsupportedOperationException();
    }

    /**
     * Проверяет, поддерживает ли данный режим шифрования ключ данного типа.
     *
     * @param keyType тип ключа
     * @return true, если данный режим шифрования поддерживает ключ данного типа, и false в противном случае.
     */
    protected abstract boolean supportsKeyType(int keyType);

    /**
     * @return true, если данный режим шифрования требует паддинга, false в противном случае.
     */
    protected abstract boolean requiresPadding();

    /**
     * Устанавливает паддинг
     *
     * @param paddingScheme строка с кодом паддинга
     * @throws NoSuchPaddingException если паддинг с таким кодом не поддерживается режимом
     */
    protected abstract void setPadding(String paddingScheme)
            throws NoSuchPaddingException;

    /**
     * @return true, если данный режим потоковый (после смены ключа chain перешифровывается),
     *         и false в противном случае.
     */
    protected abstract boolean isStreamMode();

    /**
     * Возвращает длину выходных данных для входа заданной длины
     *
     * @param inputLength значение параметра <code>inputLength</code> в
     *                    <code>update</code> или <code>doFinal</code>
     * @return длина вывода для данного входа
     */
    protected abstract int getOutputLength(int inputLength);

    /**
     * Шифрование массива байтов.
     *
     * @return зашифрованные байты
     */
    protected abstract byte[] encryptBytes(byte[] input, int offset, int length);

    /**
     * Расшифрование массива байтов.
     *
     * @return расшифрованные байты
     */
    protected abstract byte[] decryptBytes(byte[] input, int offset, int length);

    protected abstract int encryptUpdate(byte[] input,
                                         int inputOffset,
                                         int inputLength,
                                         byte[] output,
                                         int outputOffset)
            throws ShortBufferException;

    protected abstract int decryptUpdate(byte[] input,
                                         int inputOffset,
                                         int inputLength,
                                         byte[] output,
                                         int outputOffset)
            throws ShortBufferException;

    protected abstract byte[] encryptFinal(byte[] input,
                                           int inputOffset,
                                           int inputLength)
            throws IllegalBlockSizeException;

    protected abstract byte[] decryptFinal(byte[] input, int inputOffset, int inputLength)
            throws IllegalBlockSizeException, BadPaddingException;

    protected abstract int encryptFinalInto(byte[] input,
                                            int inputOffset,
                                            int inputLength,
                                            byte[] output,
                                            int outputOffset)
            throws IllegalBlockSizeException, ShortBufferException;

    protected abstract int decryptFinalInto(byte[] input,
                                            int inputOffset,
                                            int inputLength,
                                            byte[] output,
                                            int outputOffset)
            throws IllegalBlockSizeException, BadPaddingException, ShortBufferException;

    /**
     * meshCounter counts bytes processed under the current key, in steps of 8, and is reset to 0
     * at 1024.
     */
    private boolean meshing;
    private int meshCounter;

    /**
     * Зашифровывает {@code blockCount} полных блоков из {@code src} в {@code dst}.
     * При включённом CryptoPro key meshing ключ меняется после каждых 1024 байт.
     *
     * @param src        байты к шифрованию
     * @param srcOffset  смещение во входном массиве
     * @param dst        массив для зашифрованных байтов
     * @param dstOffset  смещение в выходном массиве
     * @param blockCount число блоков
     * @throws ShortBufferException если длина вывода недостаточна
     */
    @SuppressWarnings("AssignmentToMethodParameter")
    protected void encryptBlocks(byte[] src, int srcOffset, byte[] dst, int dstOffset, int blockCount)
            throws ShortBufferException {
        // blockCount << 3 is the output size in bytes. For example, 3 blocks at dstOffset 10 need
        // dst.length of at least 34.
        if (dstOffset + (blockCount << 3) > dst.length) {
            throw new ShortBufferException("output byte array is too short to store the result");
        }
        try {
            while (blockCount > 0) {
                block[0] = ByteOrder.LittleEndian.bytesToInt(src, srcOffset);
                block[1] = ByteOrder.LittleEndian.bytesToInt(src, srcOffset + 4);
                srcOffset += 8;
                encryptBlock(block);
                ByteOrder.LittleEndian.intToBytes(block[0], dst, dstOffset);
                ByteOrder.LittleEndian.intToBytes(block[1], dst, dstOffset + 4);
                dstOffset += 8;
                blockCount--;
                // After every 1024 bytes, which is 128 blocks, the key is replaced by its meshed
                // form. Encryption and decryption must count identically or they lose sync.
                if (meshing) {
                    meshCounter += 8;
                    if (meshCounter == 1024) {
                        key = key.mesh(paramSet);
                        // Stream modes also encrypt the chaining value under the new key after
                        // meshing. Padded block modes leave chain unchanged.
                        if (isStreamMode()) {
                            key.encrypt(paramSet, chain);
                        }
                        meshCounter = 0;
                    }
                }
            }
        } finally {
            // The working block is zeroed even when an exception occurs, so that no plaintext or
            // keystream stays in the field.
            Arrays.fill(block, 0);
        }
    }

    /**
     * Расшифровывает {@code blockCount} полных блоков из {@code src} в {@code dst}.
     * При включённом CryptoPro key meshing ключ меняется после каждых 1024 байт.
     *
     * @param src        байты к расшифрованию
     * @param srcOffset  смещение во входном массиве
     * @param dst        массив для расшифрованных байтов
     * @param dstOffset  смещение в выходном массиве
     * @param blockCount число блоков
     * @throws ShortBufferException если длина вывода недостаточна
     */
    @SuppressWarnings("AssignmentToMethodParameter")
    protected void decryptBlocks(byte[] src, int srcOffset, byte[] dst, int dstOffset, int blockCount)
            throws ShortBufferException {
        // Decryption uses the same size check as encryptBlocks: 8 bytes per block from dstOffset.
        if (dstOffset + (blockCount << 3) > dst.length) {
            throw new ShortBufferException("output byte array is too short to store the result");
        }

        try {
            while (blockCount > 0) {
                block[0] = ByteOrder.LittleEndian.bytesToInt(src, srcOffset);
                block[1] = ByteOrder.LittleEndian.bytesToInt(src, srcOffset + 4);
                srcOffset += 8;
                decryptBlock(block);
                ByteOrder.LittleEndian.intToBytes(block[0], dst, dstOffset);
                ByteOrder.LittleEndian.intToBytes(block[1], dst, dstOffset + 4);
                dstOffset += 8;
                blockCount--;
                // The meshing step must match encryptBlocks exactly, key first and then chain, or
                // the decrypted data is wrong after 1024 bytes.
                if (meshing) {
                    meshCounter += 8;
                    if (meshCounter == 1024) {
                        key = key.mesh(paramSet);
                        if (isStreamMode()) {
                            key.encrypt(paramSet, chain);
                        }
                        meshCounter = 0;
                    }
                }
            }
        } finally {
            Arrays.fill(block, 0);
        }
    }

    /**
     * Зашифровывает на месте блок {@code b} из двух 32-битных половин.
     */
    protected abstract void encryptBlock(int[] b);

    /**
     * Расшифровывает на месте блок {@code b} из двух 32-битных половин.
     */
    protected abstract void decryptBlock(int[] b);

    /**
     * block is a shared scratch buffer for one block, reused by the block loops and by the tail
     * handling in StreamCipherBase.
     */
    protected int[] block;

    /**
     * Очистка ключевого материала
     */
    protected void clear() {
        // The arrays are zeroed before the references are dropped. After clear() the object is
        // unusable until init is called again.
        Arrays.fill(chain, 0);
        chain = null;
        key = null;
        Arrays.fill(block, 0);
        block = null;
    }

}
