package ru.meldator.crypto.random;

import ru.meldator.common.util.ByteOrder;
import ru.meldator.crypto.gost28147.Gost28147ParamSet;
import ru.meldator.crypto.gost28147.Gost28147SecretKey;

/**
 * Генератор на основе шифрования ГОСТ 28147.
 */
public final class Gost28147CtrRandom extends BufferedRandomSpi {
    /** Ключ шифра. */
    private final Gost28147SecretKey cipherKey;

    /** Текущий блок. */
    private int[] block;

    /**
     * Конструктор RNG.
     * @param key ключ шифра
     * @param iv IV
     */
    public Gost28147CtrRandom(final Gost28147SecretKey key, final byte[] iv) {
        // The blocks are 8 bytes, one 64-bit cipher block held as two 32-bit words.
        super(8);
        // Проверить ключ
        if (key == null) {
            throw new IllegalArgumentException("{key} is null");
        }
        // Проверить IV
        if (iv == null || iv.length != 8) {
            throw new IllegalArgumentException("{iv} is null or its length is not 8");
        }
        // Задать ключ шифра
        this.cipherKey = key;
        // Задать начальный блок
        this.block = new int[]{
                ByteOrder.LittleEndian.bytesToInt(iv, 0),
                ByteOrder.LittleEndian.bytesToInt(iv, 4)
        };
    }

    @Override
    protected final void fillBlock(final byte[] buffer, final int offset) {
        // Encryption happens in place, so each output block is the encryption of the one before
        // it, not of an incremented counter.
        cipherKey.encrypt(Gost28147ParamSet.CryptoPro_A, block);
        ByteOrder.LittleEndian.intToBytes(block[0], buffer, offset);
        ByteOrder.LittleEndian.intToBytes(block[1], buffer, offset + 4);
    }
}
