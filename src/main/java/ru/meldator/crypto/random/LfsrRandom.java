package ru.meldator.crypto.random;

/**
 * Генератор последовательности на основе сдвигового регистра с линейной обратной связью.
 * <p>
 * Выходом служат байты регистра, сложенные по модулю 2 с маской.
 */
public final class LfsrRandom extends BufferedRandomSpi {
    /** Маска. */
    private static final byte[] mask = new byte[]{0x19, 0x3b, 0x0e, -0x24, -0x31, 0x51, 0x6a, 0x33};
    /** Регистр сдвига. */
    private byte[] register;
    /** Позиция. */
    private int position;

    /**
     * Конструктор.
     * @param sip ключ
     * @param iv синхропосылка
     */
    public LfsrRandom(final byte[] sip, final byte[] iv) {
        // Output comes in 8-byte blocks. Each block is the 8 register bytes just behind the
        // current position, XORed with the mask.
        super(8);
        // Проверить SIP
        if (sip == null || sip.length != 32) {
            throw new IllegalArgumentException("{sip} is null or its length is not 32");
        }
        // Проверить IV
        if (iv == null || iv.length != 8) {
            throw new IllegalArgumentException("{iv} is null or its length is not 8");
        }
        // Регистр из 47 байт
        this.register = new byte[47];
        // Заносим ключ в начало буфера
        System.arraycopy(sip, 0, register, 0, 32);
        // Заносим IV после ключа
        System.arraycopy(iv, 0, register, 32, 8);
        // Обновить
        for (int i = 0; i < register.length; i++) {
            // Advancing once per register byte (47 steps) rewrites every cell before any output is
            // produced. The last 7 cells start as zero, since 32 + 8 is less than 47.
            advance();
        }
    }

    @Override
    protected final void fillBlock(final byte[] buffer, final int offset) {
        // Обновить
        advance();
        for (int i = 0; i < 8; i++) {
            // The window starts at position + 39 mod 47, which is the 8 cells ending just before
            // position. The byte advance() just wrote is the first of them.
            buffer[offset + i] = (byte) (register[(position + (register.length - 8) + i) % register.length] ^ mask[i]);
        }
    }

    /** Метод сдвигает регистр. */
    private void advance() {
        // Сдвиг байта влево
        byte feedback = (byte) (register[position] << 1);
        // This is a doubling in GF(2^8). When the top bit falls off, the product is reduced with
        // 0xe7.
        if ((register[position] & 0x80) != 0) {
            feedback ^= 0xe7; // Приведение при переносе старшего бита
        }
        // The feedback uses the cell at position + 40 mod 47, which is the one 40 steps ahead,
        // wrapping around.
        feedback ^= register[(position + (register.length - 8) + 1) % register.length];
        // Записываем байт и сдвигаем указатель
        register[position] = feedback;
        position = (position + 1) % register.length;
    }
}
