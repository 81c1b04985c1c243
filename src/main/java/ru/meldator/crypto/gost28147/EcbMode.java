package ru.meldator.crypto.gost28147;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;

import ru.meldator.common.util.ByteOrder;
import ru.meldator.common.util.Hex;

/**
 * Режим простой замены (ECB).
 */
final class EcbMode extends Gost28147BlockCipher {
    @Override
    protected final String getModeName() {
        return "ECB";
    }

    @Override
    protected final boolean supportsKeyType(int keyType) {
        // Only SECRET_KEY is accepted here, unlike CBC and the stream modes, which accept any key
        // type.
        if (keyType == Cipher.SECRET_KEY) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return true
     */
    @Override
    protected final boolean requiresPadding() {
        return true;
    }

    @Override
    protected final void encryptBlock(int[] b) {
        key.encrypt(paramSet, b);
    }

    @Override
    protected final void decryptBlock(int[] b) {
        key.decrypt(paramSet, b);
    }

    /**
     * Зашифровывает ключ {@code keyToWrap} на ключе, диверсифицированном по UKM (текущей синхропосылке),
     * и добавляет имитовставку.
     *
     * @param keyToWrap шифруемый ключ
     * @return структура UKM(8) | зашифрованный ключ | имитовставка
     */
    @Override
    protected final byte[] wrapKey(Key keyToWrap) {
        // The UKM is the current synchro value in chain, serialized little-endian, so it has to be
        // set before wrapping.
        byte[] ukm = new byte[8];
        ByteOrder.LittleEndian.intToBytes(chain[0], ukm, 0);
        ByteOrder.LittleEndian.intToBytes(chain[1], ukm, 4);

        // The KEK is diversified from the UKM, so unwrapping works only when the same 8 bytes are
        // sent along with the wrapped key.
        Gost28147SecretKey kek = diversifyKey(ukm);
        Gost28147SecretKey toWrap = (Gost28147SecretKey) keyToWrap;

        byte[] wrapped = toWrap.getEncryptedECB(paramSet, kek);
        // The MAC covers the plain key being wrapped, under the KEK and the UKM, and unwrapKey
        // checks it after decryption.
        byte[] mac = kek.countKeyMac(paramSet, toWrap, ukm);

        // The layout is UKM(8) | encrypted key | MAC. unwrapKey expects exactly 8 + 32 + 4 = 44
        // bytes in total.
        ByteBuffer buf = ByteBuffer.allocate(ukm.length + wrapped.length + mac.length);
        buf.put(ukm);
        buf.put(wrapped);
        buf.put(mac);

        return buf.array();
    }

    /**
     * @param wrappedKey ключ по частям: UKM(8) | CEK(32) | MAC(4)
     * @param keyType    тип ключа (должен быть SECRET_KEY)
     * @return расшифрованный ключ
     * @throws InvalidKeyException если тип ключа не SECRET_KEY, или если переданная структура имеет неверный размер,
     *                             или если имитовставка расшифрованного ключа не совпадает с ожидаемой.
     * @see #wrapKey(Key)
     */
    @Override
    protected final Key unwrapKey(byte[] wrappedKey, int keyType)
            throws InvalidKeyException {
        if (keyType != Cipher.SECRET_KEY) {
            throw new InvalidKeyException("Wrong wrappedKeyType! " +
                    "Only SECRET_KEY type is supported");
        }
        // The length is checked before any copying, so a short array fails with
        // InvalidKeyException rather than an index exception.
        if (wrappedKey.length != 8 + 32 + 4) {
            throw new InvalidKeyException("wrong wrappedKey size");
        }

        byte[] ukm = new byte[8];
        System.arraycopy(wrappedKey, 0, ukm, 0, ukm.length);

        byte[] wrapped = new byte[32];
        System.arraycopy(wrappedKey, ukm.length, wrapped, 0, wrapped.length);

        byte[] expectedMac = new byte[4];
        System.arraycopy(wrappedKey, ukm.length + wrapped.length, expectedMac, 0, expectedMac.length);

        // The KEK is rebuilt from the received UKM, not from chain, so the current synchro value
        // of this cipher does not matter here.
        Gost28147SecretKey kek = diversifyKey(ukm);
        Gost28147SecretKey unwrapped = Gost28147SecretKey.fromEncryptedECB(paramSet, kek, wrapped);

        // The key is decrypted before the MAC is recomputed over the plain key. A mismatch rejects
        // the key and it is not returned.
        byte[] actualMac = kek.countKeyMac(paramSet, unwrapped, ukm);
        if (!Arrays.equals(actualMac, expectedMac)) {
            throw new InvalidKeyException("Wrong mac! " +
                    "Expected: " + Hex.encode(expectedMac, 1) +
                    ", but was: " + Hex.encode(actualMac, 1));
        }

        return unwrapped;
    }

}
