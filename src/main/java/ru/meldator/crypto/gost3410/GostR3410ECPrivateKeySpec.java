package ru.meldator.crypto.gost3410;

import java.math.BigInteger;
import java.security.spec.ECPoint;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.crypto.ViPNetKeySpec;
import ru.meldator.crypto.ec.WnafEcPoint;

/**
 * Спецификация закрытого ключа ГОСТ Р 34.10 на эллиптической кривой.
 *
 * @param <PS> тип набора параметров закрытого ключа ГОСТ Р 34.10
 */
@ExcludeObfuscation
public abstract class GostR3410ECPrivateKeySpec<PS extends GostR3410ECParamSet>
    extends ViPNetKeySpec {
    /**
     * Набор криптографических параметров.
     */
    protected final PS paramSet;

    /**
     * Компоненты значения секретного ключа <i>d</i>.
     *
     * <p>Спецификация ключа содержит цепочку компонентов секретного ключа:
     * <pre>{@code <d1, d2, ..., dn>}</pre>
     * </p>
     *
     * <p>Открытый ключ получается последовательным умножением точки <i>P</i>
     * на каждый из компонентов.</p>
     *
     * <p>При уничтожении спецификации ключа значения компонентов
     * удаляются.</p>
     */
    private volatile BigInteger[] d;

    /**
     * Создает спецификацию ключа ГОСТ Р 34.10 с однокомпонентным секретным
     * ключом и бросает исключение, если секретный ключ {@code d} не находится в
     * диапазоне {@code (0, q)} или параметры {@code paramSet} равны {@code
     * null}.
     *
     * @param paramSet набор параметров ГОСТ Р 34.10
     * @param d        значение секретного ключа
     * @throws IllegalArgumentException если один из параметров некорректен (см.
     *                                  указанные условия)
     */
    protected GostR3410ECPrivateKeySpec(PS paramSet, BigInteger d) {
        if (paramSet == null)
            throw new IllegalArgumentException("{paramSet} is null");
        // A null d fails this same check and is reported in the message as "null" rather than
        // causing a NullPointerException.
        if (d == null || d.compareTo(BigInteger.ZERO) <= 0 ||
                d.compareTo(paramSet.getQ()) >= 0)
            throw new IllegalArgumentException(String.format("expected d in " +
                    "(0, q), actual d = %s, q = %s", d, paramSet.getQ()));

        this.paramSet = paramSet;
        // The array is built here, so no caller holds a reference to it and disposal really drops
        // the only copy.
        this.d = new BigInteger[]{d};
    }

    /**
     * Проверяет набор параметров и компоненты закрытого ключа, каждый из которых должен
     * находиться в диапазоне {@code (0, q)}.
     *
     * @param paramSet набор параметров ГОСТ Р 34.10
     * @param d        цепочка компонентов закрытого ключа
     * @throws IllegalArgumentException если один из параметров равен {@code null} или компонент
     *                                  вне диапазона
     */
    static void checkD(GostR3410ECParamSet paramSet, BigInteger[] d) {
        if (paramSet == null)
            throw new IllegalArgumentException("{paramSet} is null");
        if (d == null)
            throw new IllegalArgumentException("{d} is null");
        if (d.length == 0)
            throw new IllegalArgumentException("{d} is empty");

        BigInteger q = paramSet.getQ();

        // Every component must lie in (0, q); a single zero or null would make the derived public
        // key useless, so the whole chain is rejected.
        for (BigInteger dc : d) {
            if (dc == null || dc.compareTo(BigInteger.ZERO) <= 0 || dc.compareTo(q) >= 0)
                throw new IllegalArgumentException("{d} contains element with" +
                        " the value not in (0, q)");
        }
    }

    /**
     * Создает спецификацию ключа ГОСТ Р 34.10 с многокомпонентным секретным
     * ключом и бросает исключение, если один из компонентов секретного ключа не
     * находится в диапазоне {@code (0, q)} или один из параметров равен {@code
     * null}.
     *
     * @param paramSet набор параметров ГОСТ Р 34.10
     * @param d        цепочка компонентов закрытого ключа
     * @throws IllegalArgumentException если один из параметров некорректен (см.
     *                                  указанные условия)
     */
    protected GostR3410ECPrivateKeySpec(PS paramSet, BigInteger[] d) {
        checkD(paramSet, d);

        this.paramSet = paramSet;
        // The array is cloned so that later changes by the caller to its array cannot bypass the
        // range checks made above.
        this.d = d.clone();
    }

    /**
     * Уничтожает значение секретного ключа ГОСТ Р 34.10.
     */
    @Override
    protected void disposeInternal() {
        // Only the reference is dropped; getD and generatePublic rely on checkDisposed to fail
        // instead of dereferencing null.
        d = null;
    }

    /**
     * Возвращает набор параметров ГОСТ Р 34.10.
     *
     * @return набор параметров
     */
    public final PS getParamSet() {
        return paramSet;
    }

    /**
     * Возвращает цепочку компонентов секретного ключа ГОСТ Р 34.10.
     *
     * @return копия цепочки компонентов секретного ключа
     * @throws IllegalStateException если спецификация ключа была уничтожена
     */
    public final BigInteger[] getD() {
        checkDisposed();

        // A copy is returned so that callers cannot change the components held by the spec.
        return d.clone();
    }

    /**
     * Возвращает спецификацию открытого ключа ГОСТ Р 34.10, вычисленную по
     * спецификации секретного ключа.
     *
     * @return спецификация открытого ключа ГОСТ Р 34.10
     * @throws IllegalStateException если спецификация ключа была уничтожена
     */
    public GostR3410ECPublicKeySpec<PS> generatePublic() {
        checkDisposed();

        // The field is read once into a local because it is volatile and may be nulled by disposal
        // between reads.
        BigInteger[] d = this.d;
        WnafEcPoint point = paramSet.getFastPointP();
        // Each multiplication applies one more component, so the result is P multiplied by d1 * d2
        // * ... * dn; for example, with components 3 and 5 this gives 15P.
        for (int i = 0; i < d.length; i++)
                        point = point.multiply( d[i] );
                
        return createPublicInternal( point.toAffinePoint() );
    }

    abstract GostR3410ECPublicKeySpec<PS> createPublicInternal(ECPoint pointQ);
}
