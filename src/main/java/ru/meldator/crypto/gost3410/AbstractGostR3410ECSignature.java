package ru.meldator.crypto.gost3410;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

import ru.meldator.common.util.Disposable;
import ru.meldator.crypto.BufferedDigest;
import ru.meldator.crypto.DigestSignature;
import ru.meldator.crypto.inspector.ClassInspector;
import ru.meldator.crypto.inspector.Inspectable;

/**
 * Базовая реализация подписи ГОСТ Р 34.10 на эллиптических кривых.
 *
 * @param <PS> тип набора параметров ключей ГОСТ Р 34.10
 */
abstract class AbstractGostR3410ECSignature<PS extends GostR3410ECParamSet>
        extends DigestSignature
        implements Disposable, Inspectable {
    /**
     * Тип открытого ключа алгоритма.
     */
    private final Class<? extends GostR3410ECPublicKey<PS>> publicKeyClass;
    /**
     * Открытый ключ алгоритма.
     */
    private GostR3410ECPublicKey<PS> publicKey;
    /**
     * Тип закрытого ключа алгоритма.
     */
    private final Class<? extends GostR3410ECPrivateKey<PS>> privateKeyClass;
    /**
     * Закрытый ключ алгоритма.
     */
    private GostR3410ECPrivateKey<PS> privateKey;

    /**
     * Создает базовую реализацию подписи ГОСТ Р 34.10 на эллиптических
     * кривых.
     *
     * @param publicKeyClass  тип открытого ключа алгоритма
     * @param privateKeyClass тип закрытого ключа алгоритма
     */
    AbstractGostR3410ECSignature(
            int signatureSize,
            BufferedDigest digest,
            Class<? extends GostR3410ECPublicKey<PS>> publicKeyClass,
            Class<? extends GostR3410ECPrivateKey<PS>> privateKeyClass
    ) {
        super(signatureSize, digest);
        this.publicKeyClass = publicKeyClass;
        this.privateKeyClass = privateKeyClass;
    }

    /**
     * Уничтожает реализацию алгоритма.
     */
    @Override
    public void dispose() {
        privateKey = null;
        publicKey = null;

        engineReset();
    }

    /**
     * Проверяет, что реализация инициализирована ключом для выработки или
     * проверки подписи.
     *
     * @throws SignatureException если не задан ни закрытый, ни открытый ключ
     */
    @Override
    protected void checkInitialized() throws SignatureException {
        if (privateKey == null && publicKey == null)
            throw new SignatureException("signature driver is not initialized");
    }

    @Override
    public final void engineInitSign(PrivateKey privateKey)
            throws InvalidKeyException {
        if (privateKey == null) {
            dispose();

            return;
        }

        // Both keys are cleared before validation, so a failed init leaves the object
        // uninitialized rather than holding the previous key.
        this.privateKey = null;
        this.publicKey = null;

        if (!privateKeyClass.isInstance(privateKey))
            throw new InvalidKeyException(String.format("unsupported key %s (%s" +
                            "/%s)", privateKey.getClass().getName(),
                    privateKey.getAlgorithm(), privateKey.getFormat()));
        GostR3410ECPrivateKey<PS> gostPrivateKey =
                privateKeyClass.cast(privateKey);

        // A disposed key is rejected at init time, so signing is never started with erased key
        // values.
        if (gostPrivateKey.isDisposed())
            throw new InvalidKeyException(
                    "key is disposed");
        checkPrivateKey(gostPrivateKey);

        this.privateKey = gostPrivateKey;
        engineReset();
    }

    /**
     * Проверяет корректность закрытого ключа.
     *
     * @param privateKey закрытый ключ алгоритма
     * @throws InvalidKeyException если закрытый ключ не подходит для данной
     *                             реализации
     */
    abstract void checkPrivateKey(GostR3410ECPrivateKey<PS> privateKey)
            throws InvalidKeyException;

    @Override
    protected final void engineSignInternal(byte[] b, byte[] sign, int ofs)
            throws SignatureException {
        if (privateKey == null)
            throw new SignatureException(
                    "signature is not initialized for signature creation");
        // The class inspection runs before every sign, verify and reset operation.
        ClassInspector.inspect(getClass());

        privateKey.signInternal(b, sign, ofs);
    }

    @Override
    public final void engineInitVerify(PublicKey publicKey)
            throws InvalidKeyException {
        if (publicKey == null) {
            dispose();

            return;
        }

        // This mirrors engineInitSign: after any init the object holds at most one key, so it
        // signs or verifies but never both.
        this.privateKey = null;
        this.publicKey = null;

        if (!publicKeyClass.isInstance(publicKey))
            throw new InvalidKeyException(String.format("unsupported key %s (%s" +
                            "/%s)", publicKey.getClass().getName(),
                    publicKey.getAlgorithm(), publicKey.getFormat()));
        GostR3410ECPublicKey<PS> gostPublicKey = publicKeyClass.cast(publicKey);

        if (gostPublicKey.isDisposed())
            throw new InvalidKeyException(
                    "key is disposed");
        checkPublicKey(gostPublicKey);

        this.publicKey = gostPublicKey;
        engineReset();
    }

    /**
     * Проверяет корректность открытого ключа.
     *
     * @param publicKey открытый ключ алгоритма
     * @throws InvalidKeyException если открытый ключ не подходит для данной
     *                             реализации
     */
    abstract void checkPublicKey(GostR3410ECPublicKey<PS> publicKey)
            throws InvalidKeyException;

    @Override
    protected final boolean engineVerifyInternal(byte[] b, byte[] sign, int ofs)
            throws SignatureException {
        if (publicKey == null)
            throw new SignatureException(
                    "signature is not initialized for signature verification");
        ClassInspector.inspect(getClass());

        return publicKey.verifyInternal(b, sign, ofs);
    }

    /**
     * Вызывается при сбросе контекста.
     */
    @Override
    protected void engineResetInternal() {
        ClassInspector.inspect(getClass());
    }

    @Override
    protected void finalize() throws Throwable {
        // dispose also calls engineReset, so finalization clears both key references and the state
        // of the current operation.
        dispose();

        super.finalize();
    }

    /**
     * Проверяет выработку и проверку подписи: подпись, выработанная закрытым
     * ключом, проверяется открытым ключом, затем открытым ключом проверяется
     * заданная подпись.
     *
     * @param signature          реализация подписи
     * @param privateKey         закрытый ключ
     * @param publicKey          открытый ключ для проверки подписи, созданной с
     *                           помощью закрытого ключа
     * @param b                  подписываемые данные
     * @param sign               заданная подпись данных
     * @return результат завершения последней операции
     * @throws Exception если произошла ошибка тестирования
     */
    protected static <PS extends GostR3410ECParamSet> boolean verify(
            AbstractGostR3410ECSignature<PS> signature,
            GostR3410ECPrivateKey<PS> privateKey,
            GostR3410ECPublicKey<PS> publicKey,
            byte[] b, byte[] sign) throws Exception {
        boolean result;
        // Initializing for verification after signing drops the private key, so one object is able
        // to run the whole check in sequence.
        signature.engineInitSign(privateKey);
        signature.engineUpdate(b, 0, b.length);

        byte[] signatureValue = signature.engineSign();

        signature.engineInitVerify(publicKey);
        signature.engineUpdate(b, 0, b.length);

        // The given signature is verified only if the freshly produced one verifies; the data is
        // fed again because each verify consumes the buffered input.
        if (result = signature.engineVerify(signatureValue)) {
            signature.engineUpdate(b, 0, b.length);

            result = signature.engineVerify(sign);
        }

        return result;
    }
}
