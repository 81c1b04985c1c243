package ru.meldator.crypto.gost28147;

import java.util.Arrays;

import javax.crypto.SecretKey;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.common.util.ByteOrder;
import ru.meldator.common.util.ConstantMap;
import ru.meldator.crypto.ViPNetKey;
import ru.meldator.crypto.gost3411.DigestBase;
import ru.meldator.crypto.gost3411.GostR341112v256Spi;
import ru.meldator.crypto.gost3411.GostR341112v512Spi;
import ru.meldator.crypto.gost3411.GostR341194CryptoProDigestSpi;
import ru.meldator.crypto.random.ViPNetRandom;
import ru.meldator.oid.GOSTObjectIdentifiers;

/**
 * Класс для хранения ключа шифрования ГОСТ 28147-89, не открывая его явно
 * <p/>
 * Дополнительно, позволяет производить рандомизацию ключа во избежание DPA/SPA - атак,
 * используя {@link ViPNetRandom} по маске ключа размером 256 бит
 *
 * @see Gost28147ParamSet
 * @see Gost28147SecretKeySpec
 */
@ExcludeObfuscation
public class Gost28147SecretKey extends ViPNetKey implements SecretKey {
    /**
     * Each key word i is stored as maskedKey[i] = mask[i] + key[i] (mod 2^32) with the mask in
     * maskedKey[i + 8]; the plain word is recovered as maskedKey[i] - maskedKey[i + 8].
     */
    private static final long serialVersionUID = -1L;

    /**
     * Unwraps a 32-byte key encrypted in CFB mode under decryptionKey with an 8-byte iv; the new
     * key shares the random generator of decryptionKey.
     */
    public static Gost28147SecretKey fromEncryptedCFB(Gost28147ParamSet decryptionParamSet,
                                                      Gost28147SecretKey decryptionKey,
                                                      byte[] iv, byte[] encryptedKey) {
        if (decryptionParamSet == null) {
            throw new IllegalArgumentException("{decryptionParamSet} is null");
        }
        if (decryptionKey == null) {
            throw new IllegalArgumentException("{decryptionKey} is null");
        }
        if (iv == null || iv.length != 8) {
            throw new IllegalArgumentException("{iv} is null or its length is not 8");
        }
        if (encryptedKey == null || encryptedKey.length != 32) {
            throw new IllegalArgumentException("{encryptedKey} is null or its length is not 32");
        }

        // The plain key exists only in this temporary array, so it is zeroed in finally even when
        // the constructor throws.
        byte[] decryptedKey = decryptionKey.decryptCFB(decryptionParamSet, iv, encryptedKey);
        try {
            return new Gost28147SecretKey(decryptedKey, decryptionKey.getRandom());
        } finally {
            Arrays.fill(decryptedKey, (byte) 0);
        }
    }

    /**
     * Unwraps a 32-byte key encrypted block by block in ECB mode; 32 bytes is exactly four 8-byte
     * blocks, so no padding is involved.
     */
    public static Gost28147SecretKey fromEncryptedECB(Gost28147ParamSet decryptionParamSet,
                                                      Gost28147SecretKey decryptionKey,
                                                      byte[] encryptedKey) {
        if (decryptionParamSet == null) {
            throw new IllegalArgumentException("{decryptionParamSet} is null");
        }
        if (decryptionKey == null) {
            throw new IllegalArgumentException("{decryptionKey} is null");
        }
        if (encryptedKey == null || encryptedKey.length != 32) {
            throw new IllegalArgumentException("{encryptedKey} is null or its length is not 32");
        }

        byte[] decryptedKey = decryptionKey.decryptECB(decryptionParamSet, encryptedKey);
        try {
            return new Gost28147SecretKey(decryptedKey, decryptionKey.getRandom());
        } finally {
            Arrays.fill(decryptedKey, (byte) 0);
        }
    }

    // constant C from CryptoPro KeyMeshing operation
    private static final int[] Gost28147_89_CryptoPro_KeyMeshing_C = {
            577896553,
            587516260,
            -1764017523,
            -1003820730,
            -1800602088,
            302509312,
            -1025734976,
            732515567,
    };

    // Masked key
    // indexes 0..7 contain key, masked with array placed in indexes 8..15
    private volatile int[] maskedKey;

    // PRNG for masking and unmasking key while in use to prevent DPA/SPA-attacks
    private ViPNetRandom random;

    /**
     * Создает ключ ГОСТ 28147-89
     *
     * @param key    открытый ключ длиной 32 байта или уже маскированный ключ длиной 64 байта
     *               (ключ и маска)
     * @param random генератор случайных чисел для рандомизации ключа
     */
    public Gost28147SecretKey(byte[] key, ViPNetRandom random) {
        // Plain 32-byte input gets a fresh random mask; 64-byte input is taken as eight masked
        // words followed by their eight mask words, all little-endian.
        super("GOST28147-89", GOSTObjectIdentifiers.id_Gost28147_89, false);

        if (key == null || (key.length != 32 && key.length != 64)) {
            throw new IllegalArgumentException("{key} is null or its length is not 32 or 64");
        }
        if (random == null) {
            throw new IllegalArgumentException("{random} is null");
        }
        this.random = random;

        maskedKey = new int[16];
        if (key.length == 32) {
            byte[] mask = new byte[32];
            random.nextMaskBytes(mask);

            for (int i = 0; i < 8; i++) {
                maskedKey[i + 8] = ByteOrder.LittleEndian.bytesToInt(mask, i << 2);
                // Masking is addition mod 2^32, not XOR: with mask word 5 and key word 3 the
                // stored word is 8, and 8 - 5 gives back 3.
                maskedKey[i] = maskedKey[i + 8] + ByteOrder.LittleEndian.bytesToInt(key, i << 2);
            }

            Arrays.fill(mask, (byte) 0);
        } else if (key.length == 64) {
            for (int i = 0; i < 16; i++) {
                maskedKey[i] = ByteOrder.LittleEndian.bytesToInt(key, i << 2);
            }
        } else {
            // Unreachable, because the length check above already allows only 32 or 64.
            throw new AssertionError(key.length); // should never happen
        }
    }

    @Override
    protected void disposeInternal() {
        // The field is cleared before the array is zeroed, so a concurrent reader of the volatile
        // field either sees null or the array being wiped, never a new one.
        final int[] maskedKey = this.maskedKey;
        this.maskedKey = null;

        if (maskedKey != null) {
            Arrays.fill(maskedKey, 0);
        }
    }

    /**
     * Возвращает генератор случайных чисел, используемый для рандомизации ключа.
     *
     * @return генератор случайных чисел
     */
    public ViPNetRandom getRandom() {
        return random;
    }

    /**
     * Зашифровывает на ключе блок данных
     * <p/>
     * Используется, для шифрования блока открытых данных на ключе
     *
     * @param paramSet набор параметров из S-блоков для алгоритма шифрования
     * @param n        буфер, предварительно заполненный двумя элементами (размер блока данных) а так же
     *                 для хранения результата
     */
    public void encrypt(Gost28147ParamSet paramSet, int[] n) {
        encrypt(n, paramSet.getExpandedSBoxSafe());
    }

    /**
     * Зашифровывает на ключе блок данных
     * <p/>
     * Используется, для шифрования блока открытых данных на ключе
     * <p/>
     * Параметр <code>expandedSBox</code> передается здесь непосредственно, поскольку {@link Gost28147ParamSet#getExpandedSBoxSafe()}
     * должен быть вызван заранее.
     *
     * @param n            буфер, предварительно заполненный двумя элементами (размер блока данных) а так же
     *                     для хранения результата
     * @param expandedSBox развернутый S-блок, полученный предварительно из {@link Gost28147ParamSet#getExpandedSBoxSafe()}
     */
    private void encrypt(int[] n, int[] expandedSBox) {
        checkDisposed();

        // The masked 16-word array is passed as it is; the block routine is expected to take key
        // words in this masked layout.
        ConstantMap.encryptBlock(n, expandedSBox, maskedKey);
    }

    /**
     * Расшифровывает на ключе блок данных
     * <p/>
     * Используется, для расшифрования блока зашифрованных данных на ключе
     *
     * @param paramSet набор параметров из S-блоков для алгоритма шифрования
     * @param n        буфер, предварительно заполненный двумя элементами (размер блока данных) а так же
     *                 для хранения результата
     */
    public void decrypt(Gost28147ParamSet paramSet, int[] n) {
        decrypt(n, paramSet.getExpandedSBoxSafe());
    }

    /**
     * Расшифровывает на ключе блок данных
     * <p/>
     * Используется, для расшифрования блока зашифрованных данных на ключе
     *
     * <p/>
     * Параметр <code>expandedSBox</code> передается здесь непосредственно, поскольку {@link Gost28147ParamSet#getExpandedSBoxSafe()}
     * должен быть вызван заранее.
     *
     * @param n            буфер, предварительно заполненный двумя элементами (размер блока данных) а так же
     *                     для хранения результата
     * @param expandedSBox развернутый S-блок, полученный предварительно из {@link Gost28147ParamSet#getExpandedSBoxSafe()}
     */
    private void decrypt(int[] n, int[] expandedSBox) {
        checkDisposed();

        ConstantMap.decryptBlock(n, expandedSBox, maskedKey);
    }

    /**
     * Вычисляет на ключе имитовставку блока данных
     * <p/>
     * Используется для обработки на ключе блока данных в режиме выработки имитовставки
     *
     * @param paramSet набор параметров из S-блоков для алгоритма шифрования
     * @param n        буфер, предварительно заполненный двумя элементами (размер блока данных) а так же
     *                 для хранения результата
     */
    public void mac(Gost28147ParamSet paramSet, int[] n) {
        mac(n, paramSet.getExpandedSBoxSafe());
    }

    /**
     * Вычисляет на ключе имитовставку блока данных
     * <p/>
     * Используется для обработки на ключе блока данных в режиме выработки имитовставки
     * <p/>
     * Параметр <code>expandedSBox</code> передается здесь непосредственно, поскольку {@link Gost28147ParamSet#getExpandedSBoxSafe()}
     * должен быть вызван заранее.
     *
     * @param n            буфер, предварительно заполненный двумя элементами (размер блока данных) а так же
     *                     для хранения результата
     * @param expandedSBox развернутый S-блок, полученный предварительно из {@link Gost28147ParamSet#getExpandedSBoxSafe()}
     */
    private void mac(int[] n, int[] expandedSBox) {
        checkDisposed();

        // Runs the MAC transform on one 8-byte block, held as two ints, in place.
        ConstantMap.processHalfBlock(n, expandedSBox, maskedKey);
    }

    /**
     * Зашифровывает на ключе массив данных в режиме ECB, и возвращает зашифрованные данные
     *
     * @param paramSet    набор параметров из S-блоков для алгоритма шифрования
     * @param data        открытые данные, размер которых должен быть кратен 8 (т.е. кратен размеру блока данных)
     *                    в байтах
     * @return зашифрованные данные
     */
    byte[] encryptECB(Gost28147ParamSet paramSet, byte[] data) {
        // data.length must be a multiple of 8; otherwise reading the last partial block goes past
        // the end of the array.
        checkDisposed();

        final byte[] cryptoData;
        final int[] block = new int[2];
        try {
            cryptoData = new byte[data.length];
            for (int offset = 0; offset < data.length; offset += 8) {
                block[0] = ByteOrder.LittleEndian.bytesToInt(data, offset);
                block[1] = ByteOrder.LittleEndian.bytesToInt(data, offset + 4);
                // The S-box is fetched again for every block, unlike decryptECB, which fetches it
                // once before the loop.
                ConstantMap.encryptBlock(block, paramSet.getExpandedSBoxSafe(), maskedKey);
                ByteOrder.LittleEndian.intToBytes(block[0], cryptoData, offset);
                ByteOrder.LittleEndian.intToBytes(block[1], cryptoData, offset + 4);
            }
        } finally {
            Arrays.fill(block, 0);
        }
        return cryptoData;
    }

    /**
     * Расшифровывает на ключе массив данных в режиме ECB, и возвращает расшифрованные данные
     *
     * @param paramSet      набор параметров из S-блоков для алгоритма шифрования
     * @param encryptedData зашифрованные данные, размер которых должен быть кратен 8 (т.е. кратен размеру блока
     *                      данных) в байтах
     * @return расшифрованные данные
     */
    byte[] decryptECB(Gost28147ParamSet paramSet, byte[] encryptedData) {
        checkDisposed();

        final byte[] openData;
        final int[] block = new int[2];
        try {
            final int[] sBox = paramSet.getExpandedSBoxSafe();

            openData = new byte[encryptedData.length];
            for (int offset = 0; offset < encryptedData.length; offset += 8) {
                block[0] = ByteOrder.LittleEndian.bytesToInt(encryptedData, offset);
                block[1] = ByteOrder.LittleEndian.bytesToInt(encryptedData, offset + 4);
                ConstantMap.decryptBlock(block, sBox, maskedKey);
                ByteOrder.LittleEndian.intToBytes(block[0], openData, offset);
                ByteOrder.LittleEndian.intToBytes(block[1], openData, offset + 4);
            }
        } finally {
            Arrays.fill(block, 0);
        }
        return openData;
    }

    /**
     * Зашифровывает на ключе массив данных в режиме CFB, и возвращает зашифрованные данные
     *
     * @param paramSet    набор параметров из S-блоков для алгоритма шифрования
     * @param iv          вектор инициализации, ровно 8 байт
     * @param data        открытые данные
     * @return зашифрованные данные
     */
    public byte[] encryptCFB(Gost28147ParamSet paramSet, byte[] iv, byte[] data) {
        checkDisposed();

        final byte[] cryptoData;
        // The gamma starts as the iv; a null iv or one shorter than 8 bytes fails here, before the
        // try block.
        final int[] gamma = new int[] {
                ByteOrder.LittleEndian.bytesToInt(iv, 0),
                ByteOrder.LittleEndian.bytesToInt(iv, 4)
        };
        try {
            final int[] sBox = paramSet.getExpandedSBoxSafe();

            cryptoData = new byte[data.length];
            // A trailing partial block is not handled: data.length must be a multiple of 8, or
            // reading the last word goes past the end.
            for (int offset = 0; offset < data.length; offset += 8) {
                // The previous ciphertext block (or the iv for the first block) is encrypted and
                // XORed with the plaintext, so gamma ends up holding the ciphertext used for the
                // next block.
                ConstantMap.encryptBlock(gamma, sBox, maskedKey);
                gamma[0] ^= ByteOrder.LittleEndian.bytesToInt(data, offset);
                gamma[1] ^= ByteOrder.LittleEndian.bytesToInt(data, offset + 4);
                ByteOrder.LittleEndian.intToBytes(gamma[0], cryptoData, offset);
                ByteOrder.LittleEndian.intToBytes(gamma[1], cryptoData, offset + 4);
            }
        } finally {
            Arrays.fill(gamma, 0);
        }

        return cryptoData;
    }

    /**
     * decrypt data, encrypted with 28147-89 cipher in cipher feedback mode (CFB)
     *
     * @param paramSet      параметры алгоритма
     * @param iv            initialization vector
     * @param encryptedData buffer with data to decrypt
     * @return decrypted data
     */
    public byte[] decryptCFB(Gost28147ParamSet paramSet, byte[] iv, byte[] encryptedData) {
        checkDisposed();

        final byte[] openData;
        final int[] gamma = new int[] {
                ByteOrder.LittleEndian.bytesToInt(iv, 0),
                ByteOrder.LittleEndian.bytesToInt(iv, 4)
        };
        try {
            final int[] sBox = paramSet.getExpandedSBoxSafe();

            openData = new byte[encryptedData.length];
            // Decryption also uses encryptBlock, because CFB builds the keystream by encrypting in
            // both directions.
            for (int offset = 0; offset < encryptedData.length; offset += 8) {
                ConstantMap.encryptBlock(gamma, sBox, maskedKey);
                int b0 = ByteOrder.LittleEndian.bytesToInt(encryptedData, offset);
                ByteOrder.LittleEndian.intToBytes(gamma[0] ^ b0, openData, offset);
                int b1 = ByteOrder.LittleEndian.bytesToInt(encryptedData, offset + 4);
                ByteOrder.LittleEndian.intToBytes(gamma[1] ^ b1, openData, offset + 4);
                // The ciphertext, not the recovered plaintext, becomes the next gamma; swapping
                // this breaks every block after the first.
                gamma[0] = b0;
                gamma[1] = b1;
            }
        } finally {
            Arrays.fill(gamma, 0);
        }

        return openData;
    }

    /**
     * Сбрасывает заданную хеш-функцию и подает в нее ключ, дополненный нулями до блока хеш-функции,
     * каждое 32-битное слово которого побитово сложено (XOR) со значением pad, после чего очищает
     * буфер хеш-функции.
     *
     * @param digest заданная хеш-функция
     * @param pad    значение, с которым по XOR складывается каждое слово ключа
     */
    public void hmac(DigestBase digest, int pad) {
        boolean supported = (digest instanceof GostR341194CryptoProDigestSpi)
                || (digest instanceof GostR341112v256Spi)
                || (digest instanceof GostR341112v512Spi);
        if (!supported) {
            throw new IllegalArgumentException("Unsupported digest:" + digest);
        }

        checkDisposed();

        // The digest is reset first, so any earlier state does not prefix the padded key.
        digest.engineReset();

        // The key fills one block: 32 bytes for GOST R 34.11-94; for the 64-byte block of
        // GOST R 34.11-2012 it is padded with zero bytes (RFC 7836), so the pad alone follows.
        final int words = (digest instanceof GostR341194CryptoProDigestSpi) ? 8 : 16;
        final byte[] keyData = new byte[4];
        for (int i = 0; i < words; i++) {
            // Each word is unmasked only for the moment it is written into the 4-byte buffer, and
            // pad is XORed per 32-bit word, not per byte.
            int k = pad ^ (i < 8 ? maskedKey[i] - maskedKey[i + 8] : 0);
            ByteOrder.LittleEndian.intToBytes(k, keyData, 0);
            digest.engineUpdate(keyData, 0, keyData.length);
        }
        Arrays.fill(keyData, (byte) 0);

        // Only the digest's internal buffer is cleared; the hash state built from the padded key
        // stays, so the caller can go on hashing the message.
        digest.engineClearBuffer();
    }

    /**
     * Изменить ключ
     *
     * @param paramSet    набор параметров для шифрования
     * @return новый ключ
     */
    public Gost28147SecretKey mesh(Gost28147ParamSet paramSet) {
        // Key meshing decrypts the fixed constant C, two words at a time, under the current key;
        // the four decrypted blocks make up the 32 bytes of the new key.
        checkDisposed();

        byte[] newRawKey = new byte[32];
        final int[] cBlock = new int[2];
        try {
            final int[] sBox = paramSet.getExpandedSBoxSafe();
            for (int i = 0; i < 8; i += 2) {
                cBlock[0] = Gost28147_89_CryptoPro_KeyMeshing_C[i];
                cBlock[1] = Gost28147_89_CryptoPro_KeyMeshing_C[i + 1];

                ConstantMap.decryptBlock(cBlock, sBox, maskedKey);

                ByteOrder.LittleEndian.intToBytes(cBlock[0], newRawKey, i << 2);
                ByteOrder.LittleEndian.intToBytes(cBlock[1], newRawKey, (i << 2) + 4);
            }

            // The new key gets a fresh mask and shares this key's random generator; this key stays
            // usable.
            return new Gost28147SecretKey(newRawKey, this.random);
        } finally {
            Arrays.fill(newRawKey, (byte) 0);
            Arrays.fill(cBlock, 0);
        }
    }

    /**
     * Шифровать ключ на ключе
     *
     * @param encryptionParamSet параметры шифрования и расшифрования
     * @param encryptionKey      ключ для шифрования
     * @param iv                 вектор инициализации, размер 8 байт
     * @return зашифрованный ключ
     */
    public byte[] getEncryptedCFB(Gost28147ParamSet encryptionParamSet, Gost28147SecretKey encryptionKey, byte[] iv) {
        if (encryptionParamSet == null) {
            throw new IllegalArgumentException("{encryptionParamSet} is null");
        }
        if (encryptionKey == null) {
            throw new IllegalArgumentException("{encryptionKey} is null");
        }
        if (iv == null || iv.length != 8) {
            throw new IllegalArgumentException("{iv} is null or its length is not 8");
        }

        byte[] openKey = new byte[32];
        try {
            for (int i = 0; i < 8; i++) {
                // The plain key is built only in a temporary buffer, and that buffer is zeroed in
                // finally after it has been encrypted under encryptionKey.
                ByteOrder.LittleEndian.intToBytes(maskedKey[i] - maskedKey[i + 8], openKey, i << 2);
            }
            return encryptionKey.encryptCFB(encryptionParamSet, iv, openKey);
        } finally {
            Arrays.fill(openKey, (byte)0);
        }
    }

    /**
     * Шифровать ключ на ключе
     *
     * @param encryptionParamSet параметры шифрования и расшифрования
     * @param encryptionKey      ключ для шифрования
     * @return зашифрованный ключ
     */
    public byte[] getEncryptedECB(Gost28147ParamSet encryptionParamSet, Gost28147SecretKey encryptionKey) {
        if (encryptionParamSet == null) {
            throw new IllegalArgumentException("{encryptionParamSet} is null");
        }
        if (encryptionKey == null) {
            throw new IllegalArgumentException("{encryptionKey} is null");
        }

        byte[] openKey = new byte[32];
        try {
            for (int i = 0; i < 8; i++) {
                ByteOrder.LittleEndian.intToBytes(maskedKey[i] - maskedKey[i + 8], openKey, i << 2);
            }
            return encryptionKey.encryptECB(encryptionParamSet, openKey);
        } finally {
            Arrays.fill(openKey, (byte)0);
        }
    }

    /**
     * Диверсифицирует ключ с использованием первых 8 байт iv
     *
     * @param paramSet набор параметров
     * @param iv       данные для диверсификации (используются первые 8 байт)
     * @return диверсифицированный ключ
     */
    public Gost28147SecretKey diversKey(Gost28147ParamSet paramSet, byte[] iv) {
        // Diversification runs eight rounds, one per byte of iv, so iv must have at least 8 bytes;
        // the key in workKey is replaced after every round.
        final int[] newRawKey = new int[8];
        final int[] block = new int[2];
        final int[] workKey = maskedKey.clone();
        try {
            final int[] sBox = paramSet.getExpandedSBoxSafe();
            for (int i = 0; i < 8; i++) {
                block[0] = 0;
                block[1] = 0;
                for (int j = 0; j < 8; j++) {
                    // Bit j of iv[i] chooses which half of the block gets key word j added (mod
                    // 2^32), using unmasked words.
                    if ((iv[i] & (1 << j)) == 0) {
                        block[1] += workKey[j];
                        block[1] -= workKey[j + 8];
                    } else {
                        block[0] += workKey[j];
                        block[0] -= workKey[j + 8];
                    }
                }

                for (int j = 0; j < 4; j++) {
                    // Encrypts with workKey as the key and XORs the result with the unmasked
                    // workKey words; each of the four passes yields two words of the new key.
                    ConstantMap.encryptBlock(block, sBox, workKey);
                    block[0] ^= (workKey[j * 2] - workKey[j * 2 + 8]);
                    newRawKey[j * 2] = block[0];
                    block[1] ^= (workKey[j * 2 + 1] - workKey[j * 2 + 9]);
                    newRawKey[j * 2 + 1] = block[1];
                }
                // The new key is stored with a zero mask in words 8..15, so maskedKey[j] -
                // maskedKey[j + 8] still gives the plain word in the next round.
                System.arraycopy(newRawKey, 0, workKey, 0, newRawKey.length);
                for (int j = newRawKey.length; j < workKey.length; j++) {
                    workKey[j] = 0;
                }
            }

            final byte[] newRawKeyBytes = ByteOrder.LittleEndian.intsToBytes(newRawKey);
            // workKey and newRawKeyBytes are not zeroed in finally, unlike newRawKey and block.
            return new Gost28147SecretKey(newRawKeyBytes, random);
        } finally {
            Arrays.fill(newRawKey, 0);
            Arrays.fill(block, 0);
        }
    }

    /**
     * Вычислить на ключе первые четыре байта имитовставки ключа macDataKey
     *
     * @param paramSet    набор параметров
     * @param macDataKey  ключ, для которого вычисляется имитовставка
     * @param iv          начальное значение (8 байт)
     * @return первые четыре байта имитовставки
     */
    public byte[] countKeyMac(Gost28147ParamSet paramSet, Gost28147SecretKey macDataKey, byte[] iv) {
        // The iv becomes the starting 2-int block; the key being MACed is fed four blocks of two
        // unmasked words each.
        final int[] openDataBlock = ByteOrder.LittleEndian.bytesToInts(iv);
        for (int i = 0; i < 4; i++) {
            openDataBlock[0] = openDataBlock[0] ^ (macDataKey.maskedKey[i * 2] - macDataKey.maskedKey[8 + i * 2]);
            openDataBlock[1] = openDataBlock[1] ^ (macDataKey.maskedKey[1 + i * 2] - macDataKey.maskedKey[9 + i * 2]);
            ConstantMap.processHalfBlock(openDataBlock, paramSet.getExpandedSBoxSafe(), maskedKey);
        }
        final byte[] kmac = new byte[4];
        // Only the low word of the final state is returned, as four little-endian bytes, for
        // example 0x04030201 gives 01 02 03 04.
        kmac[0] = (byte) openDataBlock[0];
        kmac[1] = (byte) (openDataBlock[0] >> 8);
        kmac[2] = (byte) (openDataBlock[0] >> 16);
        kmac[3] = (byte) (openDataBlock[0] >> 24);
        return kmac;
    }
}
