package ru.meldator.crypto.gost3410;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.ECPoint;
import java.security.spec.InvalidKeySpecException;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1;
import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1Tags;
import ru.meldator.asn1.Asn1Writer;
import ru.meldator.asn1.gost.GostR341001PublicKeyParameters;
import ru.meldator.asn1.x509.AlgorithmIdentifier;
import ru.meldator.asn1.x509.SubjectPublicKeyInfo;
import ru.meldator.common.util.ByteOrder;
import ru.meldator.crypto.ViPNetKey;
import ru.meldator.crypto.ec.MontgomeryContext;
import ru.meldator.crypto.ec.WnafEcPoint;
import ru.meldator.oid.ObjectIdentifier;

/**
 * Открытый ключ ГОСТ Р 34.10 на эллиптической кривой.
 *
 * @param <PS> тип набора параметров открытого ключа ГОСТ Р 34.10
 */
@ExcludeObfuscation
public abstract class GostR3410ECPublicKey<PS extends GostR3410ECParamSet>
    extends ViPNetKey implements PublicKey {
    /**
     * Набор криптографических параметров.
     */
    protected final PS paramSet;
    /**
     * Открытый ключ в виде точки <i>Q</i>.
     */
    private ECPoint pointQ;
    /**
     * Представление открытого ключа <i>Q</i> для быстрого умножения точек.
     */
    private WnafEcPoint fastPointQ;

    /**
     * Создает открытый ключ ГОСТ Р 34.10 и бросает исключение, если какая-либо
     * из координат открытого ключа не находится в диапазоне {@code (0, p)}
     * или один из параметров {@code paramSet} или {@code pointQ} равен
     * {@code null}.
     *
     * @param algorithmName имя алгоритма
     * @param algorithmIdentifier идентификатор алгоритма
     * @param ephemeral признак эфемерности ключа
     * @param paramSet набор параметров ГОСТ Р 34.10
     * @param pointQ открытый ключ, рассмотренный как точка
     * @throws IllegalArgumentException если один из параметров некорректен (см.
     * указанные условия)
     */
    GostR3410ECPublicKey(String algorithmName,
            ObjectIdentifier algorithmIdentifier, boolean ephemeral,
            PS paramSet, ECPoint pointQ) {
        super(algorithmName, algorithmIdentifier, ephemeral);

        if (paramSet == null)
            throw new IllegalArgumentException("{paramSet} is null");
        if (pointQ == null)
            throw new IllegalArgumentException("{pointQ} is null");

        BigInteger p = paramSet.getP(), x, y;
        if ((x = pointQ.getAffineX()) == null ||
                x.compareTo(BigInteger.ZERO) <= 0 || x.compareTo(p) >= 0)
            throw new IllegalArgumentException(String.format("expected x in " +
                    "(0, p), actual x = %s, p = %s", x, p));
        if ((y = pointQ.getAffineY()) == null ||
                y.compareTo(BigInteger.ZERO) <= 0 || y.compareTo(p) >= 0)
            throw new IllegalArgumentException(String.format("expected y in " +
                    "(0, p), actual y = %s, p = %s", y, p));

        this.paramSet = paramSet;
        this.pointQ = pointQ;
        // The fast representation is built once here so that verification does not rebuild it from
        // the affine point on each call.
        this.fastPointQ = new WnafEcPoint(paramSet.pc, pointQ, paramSet.coeffA,
                paramSet.coeffB, paramSet.aIsMinus3);
    }

    /**
     * This constructor performs no argument checks; the point is assumed to come from a
     * computation on the same curve.
     */
    GostR3410ECPublicKey(String algorithmName,
            ObjectIdentifier algorithmIdentifier, boolean ephemeral,
            PS paramSet, WnafEcPoint fastPointQ) {
        super(algorithmName, algorithmIdentifier, ephemeral);

        this.paramSet = paramSet;
        this.fastPointQ = fastPointQ;
        // The affine form is derived from the fast form, so both describe the same point.
        this.pointQ = fastPointQ.toAffinePoint();
    }

    /**
     * Уничтожает открытый ключ ГОСТ Р 34.10.
     */
    @Override
    protected void disposeInternal() {
        pointQ = null;
        fastPointQ = null;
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
     * Возвращает открытый ключ ГОСТ Р 34.10 в виде точки <i>Q</i>.
     *
     * @return точка <i>Q</i>
     */
    public final ECPoint getPointQ() {
        checkDisposed();

        return pointQ;
    }

    /**
     * Возвращает быстродействующее представление открытого ключа ГОСТ Р 34.10.
     *
     * @return быстродействующее представление открытого ключа
     */
    public final WnafEcPoint getFastPointQ() {
        checkDisposed();

        return fastPointQ;
    }

    public final boolean verify(byte[] data, byte[] signature, int offset,
            int length) throws SignatureException {
        int len = paramSet.getLength() / 8;

        if (data == null || data.length != len)
            throw new SignatureException(String.format("{data} is null or " +
                    "its length is not equal to %d", len));
        if (signature == null)
            throw new SignatureException("{signature} is null");
        // The bounds check runs before the length check, so a signature array that is too short is
        // rejected with its own message.
        if (offset < 0 || length < 0 || signature.length < offset + length)
            throw new SignatureException(String.format("{signature}.length = %d" +
                    ", {offset} = %d, {length} = %d", signature.length, offset,
                    length));
        // The signature holds two halves of len bytes each; for example, 64 bytes at a 256-bit
        // length.
        if (length != (len << 1))
            throw new SignatureException(String.format("{length} = %d, but %d " +
                    "bytes are expected", length, len << 1));

        return verifyInternal(data, signature, offset);
    }

    final boolean verifyInternal(byte[] data, byte[] signature, int offset)
            throws SignatureException {
        checkDisposed();
        
        MontgomeryContext pc = paramSet.pc, qc = paramSet.qc;
        int   len = paramSet.getLength() / 8;

        // The digest is read little-endian, while s and r below are read big-endian.
        int[] eM = qc.toMontgomery(pc.bytesToWordsLE(data, 0));
        // A digest that equals zero mod q is replaced by 1, because its inverse is required below.
        if (MontgomeryContext.isZero(eM))
            eM = MontgomeryContext.copyWords(qc.one);

        int[] s = qc.bytesToWordsBE(signature, offset);
        // Both signature halves must lie in (0, q); any other value is rejected by an exception,
        // not by a false result.
        if (MontgomeryContext.isZero(s) || MontgomeryContext.greaterOrEqual(s, qc.modulusWords))
            throw new SignatureException(String.format("expected s in " +
                    "(0, q), actual s = %s, q = %s", MontgomeryContext.wordsToBigInteger(s),
                    qc.modulus));

        int[] sM = qc.toMontgomery(s);
        
        int[] r = qc.bytesToWordsBE(signature, offset + len);
        if (MontgomeryContext.isZero(r) || MontgomeryContext.greaterOrEqual(r, qc.modulusWords))
            throw new SignatureException(String.format("expected r in " +
                    "(0, q), actual r = %s, q = %s", MontgomeryContext.wordsToBigInteger(r),
                    qc.modulus));

        int[] rM = qc.toMontgomery(r);

        // R = x(u1 * P + u2 * Q), подпись верна при R = r
        int[] R;
        // v1 is the inverse of e; then u1 = s*v1 and u2 = -r*v1, both modulo q.
        int[] u2, u1, v1 = qc.modInverse(eM);

        u1 = qc.fromMontgomery(qc.montMul(sM, v1));
        u2 = qc.fromMontgomery(qc.montMul(qc.modNegate(rM), v1));

        WnafEcPoint point = paramSet.getFastPointP();
        // Only the x coordinate is taken after normalization; it is converted out of Montgomery
        // form and reduced mod q, as the signer does, before comparison.
        R = pc.fromMontgomery(point.
                normalize(point.multiplyAdd(u1, fastPointQ, u2))[0]); 
        R = qc.fromMontgomery(qc.toMontgomery(R));

        return MontgomeryContext.equalsWords(R, r);
    }

    /**
     * Возвращает кодированное представление X.509 (SubjectPublicKeyInfo, RFC 4491, RFC 7091):
     * параметры {набор параметров ключа, набор параметров хэш-функции} и BIT STRING, содержащая
     * OCTET STRING из координат X и Y точки <i>Q</i>, младшим байтом вперёд.
     *
     * @param digestParamSet идентификатор набора параметров хэш-функции
     * @return кодированное представление
     */
    final byte[] getEncoded(ObjectIdentifier digestParamSet) {
        int len = paramSet.getLength() / 8;
        ECPoint pointQ = getPointQ();
        byte[] key = new byte[2 * len];
        ByteOrder.LittleEndian.bigIntegerToBytes(pointQ.getAffineX(), key, 0, len);
        ByteOrder.LittleEndian.bigIntegerToBytes(pointQ.getAffineY(), key, len, len);

        try {
            ByteArrayOutputStream keyStream = new ByteArrayOutputStream(key.length + 3);
            Asn1Writer keyWriter = new Asn1Writer(keyStream);
            keyWriter.writeOctetString(Asn1Tags.OCTET_STRING_TAG, key);
            keyWriter.close();

            byte[] parameters = Asn1.encode(new GostR341001PublicKeyParameters(paramSet.getIdentifier(), digestParamSet));
            ByteArrayOutputStream stream = new ByteArrayOutputStream(key.length + 64);
            Asn1Writer writer = new Asn1Writer(stream);
            Asn1Writer sequence = writer.writeConstructed(Asn1Tags.SEQUENCE_TAG);
            new AlgorithmIdentifier(algorithmIdentifier, parameters).write(sequence);
            sequence.writeBitString(0, keyStream.toByteArray());
            sequence.close();
            writer.close();
            return stream.toByteArray();
        } catch (IOException e) {
            // Writing known values to memory is not expected to fail.
            throw new AssertionError(e);
        }
    }

    /**
     * Читает идентификатор набора параметров ключа из SubjectPublicKeyInfo, алгоритм которого
     * должен быть заданным.
     *
     * @param info                SubjectPublicKeyInfo
     * @param algorithmIdentifier идентификатор алгоритма
     * @return идентификатор набора параметров ключа
     * @throws InvalidKeySpecException если алгоритм другой или параметров нет
     * @throws IOException             если параметры закодированы неверно
     */
    static ObjectIdentifier decodeParamSet(SubjectPublicKeyInfo info, ObjectIdentifier algorithmIdentifier)
            throws InvalidKeySpecException, IOException {
        AlgorithmIdentifier algorithm = info.getAlgorithm();
        if (!algorithmIdentifier.equals(algorithm.getIdentifier()))
            throw new InvalidKeySpecException(String.format("unsupported key algorithm %s", algorithm.getIdentifier()));

        byte[] parameters = algorithm.getParameters();
        if (parameters == null)
            throw new InvalidKeySpecException("public key parameters are absent");

        return Asn1.decode(parameters, GostR341001PublicKeyParameters.class).getPublicKeyParamSet();
    }

    /**
     * Читает точку <i>Q</i> из SubjectPublicKeyInfo: OCTET STRING из координат X и Y, по
     * {@code len} байт младшим байтом вперёд.
     *
     * @param info SubjectPublicKeyInfo
     * @param len  длина координаты в байтах
     * @return точка <i>Q</i>
     * @throws InvalidKeySpecException если длина ключа другая или за ним есть данные
     * @throws IOException             если ключ закодирован неверно
     */
    static ECPoint decodePointQ(SubjectPublicKeyInfo info, int len) throws InvalidKeySpecException, IOException {
        Asn1Reader reader = new Asn1Reader(new ByteArrayInputStream(info.getKey()));
        byte[] key = reader.readOctetString(Asn1Tags.OCTET_STRING_TAG);
        if (reader.hasNext())
            throw new InvalidKeySpecException("public key has trailing data");
        reader.close();

        if (key.length != 2 * len)
            throw new InvalidKeySpecException(String.format("public key length is not %d", 2 * len));

        return new ECPoint(ByteOrder.LittleEndian.bytesToBigInteger(key, 0, len),
                ByteOrder.LittleEndian.bytesToBigInteger(key, len, len));
    }
}
