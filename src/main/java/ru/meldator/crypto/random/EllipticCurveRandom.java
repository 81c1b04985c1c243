package ru.meldator.crypto.random;

import java.math.BigInteger;
import java.security.spec.ECPoint;
import ru.meldator.crypto.ec.MontgomeryContext;
import ru.meldator.crypto.ec.WnafEcPoint;

/**
 * Псевдослучайная последовательность на основе эллиптических кривых.
 */
public final class EllipticCurveRandom extends BufferedRandomSpi {
    /** Арифметика по модулю p. */
    private static final MontgomeryContext field =
            new MontgomeryContext(256, new BigInteger("fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffd97", 16));

    /** Закодированное значение p - 3. */
    private static final int[] coeffA = field.encode(
            new BigInteger("fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffd94", 16)
    );

    /** Закодированная константа 0xa6. */
    private static final int[] coeffB = field.encode(new BigInteger("a6", 16));

    /** Базовая точка. */
    private static final WnafEcPoint basePoint = new WnafEcPoint(
            field,
            new ECPoint(
                    new BigInteger("c63c24ff75e8ab5dd41cf9d9f1c12f3db7c45251a4210a8aa3ce3590ed54221e", 16),
                    new BigInteger("c7e4ac69f25721e59f5df3a47b3bf2ae7a7d09b0a9b4b8f8c09410dec6edc5b9", 16)
            ),
            coeffA,
            coeffB,
            true
    );

    /** Дополнительная точка, из которой получается выход генератора. */
    private static final WnafEcPoint altBasePoint = new WnafEcPoint(
            field,
            new ECPoint(
                    new BigInteger("29b3ce419d5bdade9b9c4d0d1062f736bb07f85bee9f0dda9fa691b5cb95a200", 16),
                    new BigInteger("c27d90b31ca44b463ed8cd16efdb2296db873bf3b25c5dfb1b18ed4d20a6e9ac", 16)
            ),
            coeffA,
            coeffB,
            true
    );

    /** Текущее состояние генератора. */
    private int[] state;

    /**
     * Конструктор.
     * @param iv начальное состояние генератора
     */
    public EllipticCurveRandom(final byte[] iv) {
        // Each generated block is 32 bytes, eight little-endian words taken from one X coordinate.
        super(32);
        // Проверить параметр
        if (iv == null || iv.length != 32) {
            throw new IllegalArgumentException("{bytes} is null or its length is not 32");
        }
        // Преобразовать IV в слова
        final int[] seed = field.bytesToWordsLE(iv, 0);
        // IV не должен быть нулевым
        if (MontgomeryContext.isZero(seed)) {
            // A zero IV is rejected because multiplying the base point by zero gives no usable X
            // coordinate to seed the state.
            throw new IllegalArgumentException("{bytes} contains zero value");
        }
        // Умножить базовую точку на IV
        final int[][] p = basePoint.normalize(basePoint.multiplyNaf(seed));
        // Рассчитать из нее состояние
        this.state = field.fromMontgomery(p[0]);
    }

    /**
     * Each block moves the state forward and then produces output. The state is the X coordinate
     * of basePoint times the old state. The output is the X coordinate of altBasePoint times the
     * new state, so the output and the next state come from different points.
     */
    @Override
    protected final void fillBlock(final byte[] buffer, final int offset) {
        // Умножить базовую точку на состояние
        int[][] p = basePoint.normalize(basePoint.multiplyNaf(state));
        // Новое состояние рассчитывается из X-координаты
        this.state = field.fromMontgomery(p[0]);
        // Умножить дополнительную точку на новое состояние
        p = basePoint.normalize(altBasePoint.multiplyNaf(state));
        // X-координата полученной точки используется в качестве выхода генератора
        final int[] result = field.fromMontgomery(p[0]);
        // Скопировать результат (little-endian)
        for (int i = 0; i < result.length; i++) {
            // The result is written low byte first. For example, the word 0x11223344 becomes the
            // bytes 44 33 22 11 at offset + 4*i.
            final int word = result[i];
            buffer[offset + (i << 2)] = (byte) word;
            buffer[offset + (i << 2) + 1] = (byte) (word >> 8);
            buffer[offset + (i << 2) + 2] = (byte) (word >> 16);
            buffer[offset + (i << 2) + 3] = (byte) (word >> 24);
        }
    }
}
