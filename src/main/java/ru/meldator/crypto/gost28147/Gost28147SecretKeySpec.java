package ru.meldator.crypto.gost28147;

import java.util.Arrays;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.crypto.ViPNetKeySpec;

/**
 * Спецификация сеансового ключа ГОСТ 28147-89 в открытом виде.
 * <p/>
 * Внимание! Данные ключи являются уязвимыми! Рекомендуется конвертировать их в представление
 * {@link Gost28147SecretKey}
 *
 * @see Gost28147SecretKey
 */
@ExcludeObfuscation
public class Gost28147SecretKeySpec extends ViPNetKeySpec {
    private final byte[] key;

    public Gost28147SecretKeySpec(byte[] key) {
        if (key == null || (key.length != 32 && key.length != 64)) {
            throw new IllegalArgumentException("{key} is null or its length is not 32 or 64");
        }
        // The key is copied on the way in and on the way out, so caller arrays never share storage
        // with the stored key.
        this.key = key.clone();
    }

    @Override
    protected void disposeInternal() {
        // Zeroes the stored copy; after disposal getKey fails through checkDisposed.
        Arrays.fill(key, (byte) 0);
    }

    /**
     * Возвращает байтовое представление ключа
     *
     * @return копия ключа длиной 32 или 64 байта
     */
    public byte[] getKey() {
        checkDisposed();
        return key.clone();
    }
}
