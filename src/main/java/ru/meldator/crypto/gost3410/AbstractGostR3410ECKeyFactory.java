package ru.meldator.crypto.gost3410;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import ru.meldator.crypto.ViPNetKeySpec;
import ru.meldator.oid.ObjectIdentifier;

/**
 * Базовая фабрика ключей ГОСТ Р 34.10 на эллиптических кривых.
 *
 * @param <PS> тип набора параметров ключей ГОСТ Р 34.10
 */
abstract class AbstractGostR3410ECKeyFactory<PS extends GostR3410ECParamSet>
    extends KeyFactorySpi {
    /**
     * Имя алгоритма.
     */
    protected final String algorithmName;
    /**
     * Идентификатор алгоритма.
     */
    protected final ObjectIdentifier algorithmIdentifier;
    /**
     * Тип открытого ключа ГОСТ Р 34.10.
     */
    private final Class<? extends GostR3410ECPublicKey<PS>> publicKeyClass;
    /**
     * Тип спецификации открытого ключа.
     */
    private final Class<? extends GostR3410ECPublicKeySpec<PS>> publicKeySpecClass;
    /**
     * Тип закрытого ключа ГОСТ Р 34.10.
     */
    private final Class<? extends GostR3410ECPrivateKey<PS>> privateKeyClass;
    /**
     * Тип спецификации закрытого ключа.
     */
    private final Class<? extends GostR3410ECPrivateKeySpec<PS>> privateKeySpecClass;

    /**
     * Создает базовую фабрику ключей ГОСТ Р 34.10, предназначенную для
     * использовании ключей на эллиптических кривых и их спецификаций ключей, и
     * бросает исключение, если один из параметров {@code algorithmName}
     * или {@code algorithmIdentifier} равен {@code null}.
     *
     * @param algorithmName имя алгоритма
     * @param algorithmIdentifier идентификатор алгоритма
     * @param publicKeyClass тип открытого ключа ГОСТ Р 34.10 на эллиптической
     * кривой
     * @param publicKeySpecClass тип спецификации открытого ключа
     * @param privateKeyClass тип закрытого ключа ГОСТ Р 34.10 на эллиптической
     * кривой
     * @param privateKeySpecClass тип спецификации закрытого ключа
     * @throws IllegalArgumentException если один из параметров содержит
     * недопустимое значение
     */
    AbstractGostR3410ECKeyFactory(String algorithmName,
            ObjectIdentifier algorithmIdentifier,
            Class<? extends GostR3410ECPublicKey<PS>> publicKeyClass,
            Class<? extends GostR3410ECPublicKeySpec<PS>> publicKeySpecClass,
            Class<? extends GostR3410ECPrivateKey<PS>> privateKeyClass,
            Class<? extends GostR3410ECPrivateKeySpec<PS>> privateKeySpecClass) {
        if (algorithmName == null)
            throw new IllegalArgumentException("{algorithmName} is null");
        if (algorithmIdentifier == null)
            throw new IllegalArgumentException("{algorithmIdentifier} is null");

        this.algorithmName = algorithmName;
        this.algorithmIdentifier = algorithmIdentifier;
        // The class arguments are not checked for null; a null value fails later, on first use in
        // an isInstance call.
        this.publicKeyClass = publicKeyClass;
        this.publicKeySpecClass = publicKeySpecClass;
        this.privateKeyClass = privateKeyClass;
        this.privateKeySpecClass = privateKeySpecClass;
    }

    /**
     * {@inheritDoc}
     *
     * @throws InvalidKeySpecException {@inheritDoc}
     */
    @Override
    protected GostR3410ECPublicKey<PS> engineGeneratePublic(KeySpec keySpec)
            throws InvalidKeySpecException {
        if (keySpec == null)
            throw new InvalidKeySpecException("{keySpec} is null");

        // A disposed spec is refused before any type dispatch, so the subclass factory methods
        // never see a spec whose key values are erased.
        if (keySpec instanceof ViPNetKeySpec) {
            if (((ViPNetKeySpec)keySpec).isDisposed())
                throw new InvalidKeySpecException("key specification is disposed");
        }

        // A subclass's own spec type is tried first; an X.509 encoding falls back to the hook,
        // which by default rejects it.
        if (publicKeySpecClass.isInstance(keySpec))
            return createGostR3410ECPublicKey(publicKeySpecClass.cast(keySpec));
        if (keySpec instanceof X509EncodedKeySpec)
            return createGostR3410ECPublicKey((X509EncodedKeySpec) keySpec);

        throw new InvalidKeySpecException(String.format("unsupported key " +
                "specification %s", keySpec.getClass().getName()));
    }

    /**
     * Создает открытый ключ ГОСТ Р 34.10 по спецификации открытого ключа.
     *
     * @param keySpec спецификация открытого ключа ГОСТ Р 34.10
     * @return открытый ключ ГОСТ Р 34.10
     * @throws InvalidKeySpecException если спецификация ключа содержит
     * недопустимые значения
     */
    abstract GostR3410ECPublicKey<PS> createGostR3410ECPublicKey(
            GostR3410ECPublicKeySpec<PS> keySpec)
        throws InvalidKeySpecException;

    /**
     * Создает открытый ключ ГОСТ Р 34.10 по кодированной спецификации открытого
     * ключа. Базовая реализация такие спецификации не поддерживает.
     *
     * @param keySpec спецификация открытого ключа ГОСТ Р 34.10
     * @return открытый ключ ГОСТ Р 34.10
     * @throws InvalidKeySpecException всегда в базовой реализации
     */
    GostR3410ECPublicKey<PS> createGostR3410ECPublicKey(
            X509EncodedKeySpec keySpec) throws InvalidKeySpecException {
        throw new InvalidKeySpecException(String.format("unsupported key " +
                "specification %s", keySpec.getClass().getName()));
    }

    /**
     * {@inheritDoc}
     *
     * @throws InvalidKeySpecException {@inheritDoc}
     */
    @Override
    protected GostR3410ECPrivateKey<PS> engineGeneratePrivate(KeySpec keySpec)
            throws InvalidKeySpecException {
        if (keySpec == null)
            throw new InvalidKeySpecException("{keySpec} is null");

        if (keySpec instanceof ViPNetKeySpec) {
            if (((ViPNetKeySpec)keySpec).isDisposed())
                throw new InvalidKeySpecException("key specification is disposed");
        }

        // Private key specs follow the same order: the concrete spec class first, then PKCS#8
        // through an overridable hook.
        if (privateKeySpecClass.isInstance(keySpec))
            return createGostR3410ECPrivateKey(
                    privateKeySpecClass.cast(keySpec));
        if (keySpec instanceof PKCS8EncodedKeySpec)
            return createGostR3410ECPrivateKey((PKCS8EncodedKeySpec) keySpec);

        throw new InvalidKeySpecException(String.format("unsupported key " +
                "specification %s", keySpec.getClass().getName()));
    }

    /**
     * Создает закрытый ключ ГОСТ Р 34.10 по спецификации закрытого ключа.
     *
     * @param keySpec спецификация закрытого ключа ГОСТ Р 34.10
     * @return закрытый ключ ГОСТ Р 34.10
     * @throws InvalidKeySpecException если спецификация ключа содержит
     * недопустимые значения
     */
    abstract GostR3410ECPrivateKey<PS> createGostR3410ECPrivateKey(
            GostR3410ECPrivateKeySpec<PS> keySpec)
        throws InvalidKeySpecException;

    /**
     * Создает закрытый ключ ГОСТ Р 34.10 по кодированной спецификации закрытого
     * ключа. Базовая реализация такие спецификации не поддерживает.
     *
     * @param keySpec спецификация закрытого ключа ГОСТ Р 34.10
     * @return закрытый ключ ГОСТ Р 34.10
     * @throws InvalidKeySpecException всегда в базовой реализации
     */
    GostR3410ECPrivateKey<PS> createGostR3410ECPrivateKey(
            PKCS8EncodedKeySpec keySpec) throws InvalidKeySpecException {
        throw new InvalidKeySpecException(String.format("unsupported key " +
                "specification %s", keySpec.getClass().getName()));
    }

    /**
     * {@inheritDoc}
     *
     * @throws InvalidKeySpecException {@inheritDoc}
     */
    @Override
    protected <T extends KeySpec> T engineGetKeySpec(Key key,
        Class<T> keySpecClass) throws InvalidKeySpecException {
        if (key == null)
            throw new InvalidKeySpecException("{key} is null");
        if (keySpecClass == null)
            throw new InvalidKeySpecException("{keySpecClass} is null");

        // Only public keys can be exported to a spec; private keys fall through to the rejection
        // below.
        if (publicKeyClass.isInstance(key)) {
            GostR3410ECPublicKey<PS> publicKey =
                    publicKeyClass.cast(key);

            // isAssignableFrom lets a caller ask for a supertype such as KeySpec and still receive
            // the concrete spec.
            if (keySpecClass.isAssignableFrom(publicKeySpecClass))
                return keySpecClass.cast(createGostR3410ECPublicKeySpec(
                        publicKey, keySpecClass));
            // This branch is reached only when the requested class cannot hold the
            // factory's public key spec.
            if (keySpecClass.isAssignableFrom(X509EncodedKeySpec.class))
                return keySpecClass.cast(createX509EncodedKeySpec(publicKey,
                        keySpecClass));

            throw new InvalidKeySpecException(String.format("unsupported key " +
                    "specification %s", keySpecClass.getName()));
        } else
            throw new InvalidKeySpecException(String.format("unsupported key %s" +
                    " (%s/%s)", key.getClass().getName(), key.getAlgorithm(),
                    key.getFormat()));
    }

    /**
     * Создает спецификацию открытого ключа ГОСТ Р 34.10 по открытому ключу.
     *
     * @param key          открытый ключ ГОСТ Р 34.10
     * @param keySpecClass тип спецификации открытого ключа
     * @return спецификация открытого ключа ГОСТ Р 34.10
     * @throws InvalidKeySpecException если спецификация ключа не может быть
     *                                 создана
     */
    abstract GostR3410ECPublicKeySpec<PS> createGostR3410ECPublicKeySpec(
            GostR3410ECPublicKey<PS> key,
            Class<? extends KeySpec> keySpecClass) throws InvalidKeySpecException;

    /**
     * Создает кодированную спецификацию открытого ключа ГОСТ Р 34.10. Базовая
     * реализация такие спецификации не поддерживает.
     *
     * @param key          открытый ключ ГОСТ Р 34.10
     * @param keySpecClass тип спецификации открытого ключа
     * @return спецификация открытого ключа ГОСТ Р 34.10
     * @throws InvalidKeySpecException всегда в базовой реализации
     */
    X509EncodedKeySpec createX509EncodedKeySpec(
            GostR3410ECPublicKey<PS> key,
            Class<? extends KeySpec> keySpecClass) throws InvalidKeySpecException {
        throw new InvalidKeySpecException(String.format("unsupported key " +
                "specification %s", keySpecClass.getName()));
    }

    /**
     * Возвращает полученный ключ, если первичная проверка прошла успешно.
     *
     * @param key открытый/закрытый ключ ГОСТ Р 34.10
     * @return ключ
     * @throws InvalidKeyException если первичная проверка не пройдена
     */
    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        if (key == null)
            throw new InvalidKeyException("{key} is null");

        // No conversion is done: a key of either supported class is returned as is, and anything
        // else is rejected.
        if (!publicKeyClass.isInstance(key) && !privateKeyClass.isInstance(key))
            throw new InvalidKeyException(String.format("unsupported key %s (%s" +
                    "/%s)", key.getClass().getName(), key.getAlgorithm(),
                    key.getFormat()));

        return key;
    }
}
