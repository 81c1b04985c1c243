package ru.meldator.crypto.gost3410;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECPoint;

import ru.meldator.common.util.Disposable;
import ru.meldator.crypto.ec.WnafEcPoint;
import ru.meldator.crypto.random.ViPNetRandom;
import ru.meldator.oid.ObjectIdentifier;

/**
 * Базовый генератор пар ключей ГОСТ Р 34.10 на эллиптических кривых.
 *
 * @param <PS> тип набора параметров ключей ГОСТ Р 34.10
 */
abstract class AbstractGostR3410ECKeyPairGenerator<PS extends GostR3410ECParamSet>
    extends KeyPairGeneratorSpi implements Disposable {
    /**
     * Имя алгоритма.
     */
    protected final String algorithmName;
    /**
     * Идентификатор алгоритма.
     */
    protected final ObjectIdentifier algorithmIdentifier;
    /**
     * Тип спецификации параметров ключей ГОСТ Р 34.10.
     */
    private final Class<? extends GostR3410ECKeyPairGeneratorParameterSpec<PS>>
            parameterSpecClass;
    /**
     * Набор криптографических параметров.
     */
    PS paramSet;
    /**
     * Количество используемых при генерации ключа масок.
     */
    int masks;
    /**
     * Генератор ключевой псевдослучайной последовательности.
     */
    ViPNetRandom random;
    /**
     * Признак эфемерности генерируемых ключей.
     */
    boolean ephemeral;

    /**
     * Создает базовый генератор пар ключей ГОСТ Р 34.10, предназначенный для
     * генерации ключей на эллиптических кривых, и бросает
     * исключение, если один из параметров {@code algorithmName} или {@code
     * algorithmIdentifier} равен {@code null}.
     *
     * @param algorithmName       имя алгоритма
     * @param algorithmIdentifier идентификатор алгоритма
     * @param parameterSpecClass  тип спецификации параметров пары ключей ГОСТ Р
     *                            34.10
     * @throws IllegalArgumentException если один из параметров содержит
     *                                  недопустимое значение
     */
    AbstractGostR3410ECKeyPairGenerator(
            String algorithmName,
            ObjectIdentifier algorithmIdentifier,
            Class<? extends GostR3410ECKeyPairGeneratorParameterSpec<PS>> parameterSpecClass) {
        if (algorithmName == null)
            throw new IllegalArgumentException("{algorithmName} is null");
        if (algorithmIdentifier == null)
            throw new IllegalArgumentException("{algorithmIdentifier} is null");

        this.algorithmName = algorithmName;
        this.algorithmIdentifier = algorithmIdentifier;
        this.parameterSpecClass = parameterSpecClass;
    }

    /**
     * Уничтожает генератор пар ключей ГОСТ Р 34.10.
     */
    @Override
    public void dispose() {
        // After this call, generateKeyPair throws until initialize is called again with
        // parameters.
        paramSet = null;
        random = null;
    }

    /**
     * Вызов запрещен, поэтому при его вызове генерируется исключение {@link
     * UnsupportedOperationException}.
     *
     * @param keySize      размер ключа в битах
     * @param secureRandom генератор ключевой псевдослучайной последовательности
     * @throws UnsupportedOperationException всегда
     */
    @Override
    public void initialize(int keySize, SecureRandom secureRandom) {
        // Only parameter-spec initialization is accepted, because a bare key size does not
        // determine the curve, the masks or the random source.
        throw new UnsupportedOperationException(
                String.format("key generator must be initialized using a %s",
                        parameterSpecClass.getName()));
    }

    /**
     * Инициализирует генератор пар ключей ГОСТ Р 34.10 или уничтожает его
     * текущую конфигурацию, если заданные параметры {@code params} равны {@code
     * null}. Иначе при неправильном типе или значении параметров бросает
     * исключение.
     *
     * @param params       параметры генератора ключей ГОСТ Р 34.10
     * @param secureRandom не используется
     * @throws InvalidAlgorithmParameterException если указанные параметры заданы
     *                                            неправильным типом или имеют
     *                                            недопустимые значения
     */
    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom secureRandom)
            throws InvalidAlgorithmParameterException {
        // Passing null parameters clears the configuration instead of throwing an exception.
        if (params == null) {
            dispose();

            return;
        }

        if (!parameterSpecClass.isInstance(params))
            throw new InvalidAlgorithmParameterException(
                    String.format("key generator must be initialized using a %s",
                            parameterSpecClass.getName()));

        GostR3410ECKeyPairGeneratorParameterSpec<PS> parameterSpec =
                parameterSpecClass.cast(params);
        // Validation runs before any field is assigned, so a rejected spec leaves the previous
        // configuration intact.
        checkParameterSpec(parameterSpec);

        this.paramSet = parameterSpec.getParamSet();
        this.masks = parameterSpec.getMasks();
        this.random = parameterSpec.getRandom();
        this.ephemeral = parameterSpec.isEphemeral();
    }

    /**
     * Проверяет корректность параметров генератора ключей ГОСТ Р 34.10.
     *
     * @param parameterSpec параметры генератора ключей ГОСТ Р 34.10
     * @throws InvalidAlgorithmParameterException если указанные параметры имеют
     *                                            недопустимые значения
     */
    abstract void checkParameterSpec(
            GostR3410ECKeyPairGeneratorParameterSpec<? extends PS> parameterSpec)
            throws InvalidAlgorithmParameterException;

    /**
     * Вырабатывает пару ключей ГОСТ Р 34.10 и бросает исключение, если
     * генератор не инициализирован или не имеет ключевой псевдослучайной
     * последовательности, необходимой для выработки ключей.
     *
     * @return пара ключей ГОСТ Р 34.10.
     * @throws IllegalStateException если генератор не инициализирован или не
     *                               имеет ключевой псевдослучайной
     *                               последовательности, необходимой для
     *                               выработки ключей
     */
    @Override
    public KeyPair generateKeyPair() {
        if (paramSet == null || random == null)
            throw new IllegalStateException("key generator is not initialized");

        // There is one base component plus one component per mask, so the private key is a chain
        // of 1 + masks values.
        BigInteger d[] = new BigInteger[1 + masks];
        ECPoint pointQ;

        do {
            // The first component and the mask components come from different random methods of
            // the generator.
            d[0] = random.nextEllipticBigInteger(paramSet.getQ());

            for (int i = 1; i < d.length; i++)
                d[i] = random.nextSessionBigInteger(paramSet.getQ());

            // Q = d1 * d2 * ... * dn * P
            WnafEcPoint point = paramSet.getFastPointP();
            for (BigInteger dk : d)
                point = point.multiply( dk );

            pointQ = point.toAffinePoint();

        } while (isInfinite(pointQ) || hasZeroCoordinate(pointQ));

        return new KeyPair(createPublicKey(pointQ), createPrivateKey(d));
    }

    private boolean isInfinite(ECPoint pointQ) {
        // A null affine coordinate is taken here to mean the point at infinity.
        return (pointQ.getAffineX() == null || pointQ.getAffineY() == null);
    }

    private boolean hasZeroCoordinate(ECPoint pointQ) {
        return (BigInteger.ZERO.equals(pointQ.getAffineX())
                || BigInteger.ZERO.equals(pointQ.getAffineY()));
    }

    /**
     * Создает открытый ключ ГОСТ Р 34.10 по точке эллиптической кривой.
     *
     * @param pointQ точка эллиптической кривой
     * @return открытый ключ ГОСТ Р 34.10
     */
    abstract PublicKey createPublicKey(ECPoint pointQ);

    /**
     * Создает закрытый ключ ГОСТ Р 34.10 по цепочке компонентов ключа.
     *
     * @param d цепочка компонентов закрытого ключа
     * @return закрытый ключ ГОСТ Р 34.10
     */
    abstract PrivateKey createPrivateKey(BigInteger d[]);
}
