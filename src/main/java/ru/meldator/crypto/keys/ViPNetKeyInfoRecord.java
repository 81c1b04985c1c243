/*
 * Holds the fields of one key-information record and converts it to and from a DER SEQUENCE. The
 * SEQUENCE has two INTEGERs (class and type), then optional explicitly tagged fields [0] to [7]. A
 * record is built in one of four ways: from a GOST 28147 secret key, from a GOST R 34.10-2001
 * private key with an optional certificate, from explicit field values, or by parsing an
 * Asn1Reader. write emits the same layout that the reader constructor consumes. Byte-array fields
 * are copied on the way in (explicit constructor) and on the way out (getters), while the
 * AlgorithmIdentifier and Validity references are stored and returned as given.
 */
package ru.meldator.crypto.keys;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1;
import ru.meldator.asn1.Asn1Exception;
import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1Tag;
import ru.meldator.asn1.Asn1Tags;
import ru.meldator.asn1.Asn1Writable;
import ru.meldator.asn1.Asn1Writer;
import ru.meldator.asn1.gost.GostR341001PublicKeyParameters;
import ru.meldator.asn1.x509.AlgorithmIdentifier;
import ru.meldator.asn1.x509.Validity;
import ru.meldator.common.util.ByteOrder;
import ru.meldator.crypto.gost28147.Gost28147ParamSet;
import ru.meldator.crypto.gost28147.Gost28147SecretKey;
import ru.meldator.crypto.gost3410.GostR341001PrivateKey;
import ru.meldator.crypto.gost3410.GostR341001PublicKey;
import ru.meldator.oid.GOSTObjectIdentifiers;

/**
 * Внутреннее представление {@code KeyInfoRecord}
 */
@ExcludeObfuscation
public final class ViPNetKeyInfoRecord implements Asn1Writable {
	/**
	 * Emits the SEQUENCE in ascending tag order [0] to [7] and skips every null field. Each
	 * optional value is wrapped in an explicit constructed context tag, matching the reader
	 * constructor, which calls readConstructed before reading the inner value. The flags value
	 * read from tag [10] is never written, so a parsed record re-encodes without it.
	 */
	@Override
	public final void write(Asn1Writer writer) throws IOException {
		final Asn1Writer asn1 = writer.writeConstructed(Asn1Tags.SEQUENCE_TAG);

		asn1.writeInteger(keyClass);
		asn1.writeInteger(keyType);

		if (algorithm != null) {
			algorithm.write(asn1.writeConstructed(Asn1Tag.Type.CONTEXT, 0, 1));
		}

		if (serialNumber != null) {
			asn1.writeConstructed(Asn1Tag.Type.CONTEXT, 1, 1).writeOctetString(serialNumber);
		}

		if (addSerialNumber != null) {
			asn1.writeConstructed(Asn1Tag.Type.CONTEXT, 2, 1).writeOctetString(addSerialNumber);
		}

		if (certSerialNumber != null) {
			asn1.writeConstructed(Asn1Tag.Type.CONTEXT, 3, 1).writeOctetString(certSerialNumber);
		}

		if (subjectUID != null) {
			asn1.writeConstructed(Asn1Tag.Type.CONTEXT, 4, 1).writeOctetString(subjectUID);
		}

		if (recipientUID != null) {
			asn1.writeConstructed(Asn1Tag.Type.CONTEXT, 5, 1).writeOctetString(recipientUID);
		}

		if (validity != null) {
			validity.write(asn1.writeConstructed(Asn1Tag.Type.CONTEXT, 6, 1));
		}

		if (keyUID != null) {
			// keyUID is written as a BIT STRING with zero unused bits; it is the only optional
			// byte field not encoded as an OCTET STRING.
			asn1.writeConstructed(Asn1Tag.Type.CONTEXT, 7, 1).writeBitString(0, keyUID);
		}

		// Closes the nested SEQUENCE writer opened at the top of the method.
		asn1.close();
	}

	/**
	 * Создаёт новую запись о секретном ключе
	 * @param secretKey секретный ключ
	 */
	public ViPNetKeyInfoRecord(Gost28147SecretKey secretKey) {
		// Defaults for a secret-key record: class 0x40, type 0x0000602E, and no keyUID.
		this(secretKey, 0x40, 0x0000602E, false);
	}

	/**
	 * Создаёт новую запись о секретном ключе
	 * @param secretKey секретный ключ
	 * @param keyClass класс ключа
	 * @param keyType тип ключа
	 * @param generateUid указывает следует ли установить значение {@code keyUID}
	 */
	public ViPNetKeyInfoRecord(Gost28147SecretKey secretKey, int keyClass, int keyType, boolean generateUid) {
		if (secretKey == null) {
			throw new IllegalArgumentException("{secretKey} is null");
		}

		this.keyClass = keyClass;
		this.keyType = keyType;
		this.algorithm = null;
		this.serialNumber = null;
		this.addSerialNumber = null;
		this.certSerialNumber = null;
		this.subjectUID = null;
		this.recipientUID = null;
		this.validity = null;
		// When requested, keyUID is the key encrypted in CFB mode under itself, with the
		// CryptoPro_A parameter set and a new eight-byte IV array. Every other optional field
		// stays null, so write emits only the two INTEGERs and possibly [7].
		this.keyUID = (generateUid) ? secretKey.getEncryptedCFB(Gost28147ParamSet.CryptoPro_A, secretKey, new byte[8]) : null;
		this.flags = 0;
	}

	/**
	 * Создаёт новую запись о закрытом ключе ГОСТ Р 34.10-2001
	 * @param privateKey закрытый ключ ГОСТ Р 34.10-2001
	 * @param certificate сертификат на закрытый ключ ГОСТ Р 34.10-2001
	 */
	public ViPNetKeyInfoRecord(GostR341001PrivateKey privateKey, X509Certificate certificate) {
		// Defaults for a private-key record: class 3, type 43556.
		this(privateKey, certificate, 3, 43556);
	}

	/**
	 * Создаёт новую запись о закрытом ключе ГОСТ Р 34.10-2001
	 * @param privateKey закрытый ключ ГОСТ Р 34.10-2001
	 * @param certificate сертификат на закрытый ключ ГОСТ Р 34.10-2001
	 * @param keyClass класс ключа
	 * @param keyType тип ключа
	 */
	public ViPNetKeyInfoRecord(GostR341001PrivateKey privateKey, X509Certificate certificate, int keyClass, int keyType) {
		if (privateKey == null) {
			throw new IllegalArgumentException("{privateKey} is null");
		}

		this.keyClass = keyClass;
		this.keyType = keyType;

		final byte[] encodedParameters;

		try {
			// The algorithm parameters pair the key's own parameter-set identifier with the
			// CryptoPro GOST R 34.11-94 hash parameter set. An IOException while encoding is
			// treated as impossible and rethrown as AssertionError.
			encodedParameters = Asn1.encode(new GostR341001PublicKeyParameters(
					privateKey.getParamSet().getIdentifier(),
					GOSTObjectIdentifiers.id_GostR3411_94_CryptoProParamSet
			));
		} catch (IOException asn1e) {
			throw new AssertionError(asn1e);
		}

		this.algorithm = new AlgorithmIdentifier(privateKey.getAlgorithmIdentifier(), encodedParameters);

		if (certificate == null) {
			this.serialNumber = null;
		} else {
			// BigInteger.toByteArray is big-endian two's complement, and the loop stores it
			// reversed, i.e. little-endian. Example: serial 0x0102 gives [01 02] and is stored as
			// [02 01]. Serial 0x80 gives [00 80] and is stored as [80 00], keeping the sign byte
			// at the end.
			byte[] certificateSerialNumber = certificate.getSerialNumber().toByteArray();
			byte[] reversedSerialNumber = new byte[certificateSerialNumber.length];

			for (int i = 0; i < certificateSerialNumber.length; i++) {
				reversedSerialNumber[reversedSerialNumber.length - 1 - i] = certificateSerialNumber[i];
			}

			this.serialNumber = reversedSerialNumber;
		}

		this.addSerialNumber = null;
		this.certSerialNumber = null;
		this.subjectUID = null;
		this.recipientUID = null;

		if (certificate == null) {
			// Without a certificate the validity runs from now for 365 days, which is
			// 365*24*60*60*1000 = 31,536,000,000 ms. The product is computed in long because it
			// exceeds the int range.
			this.validity = new Validity(System.currentTimeMillis(), System.currentTimeMillis() + 365L * 24L * 60L * 60L * 1000L);
		} else {
			this.validity = new Validity(certificate.getNotBefore().getTime(), certificate.getNotAfter().getTime());
		}

		final GostR341001PublicKey publicKey = privateKey.generatePublic();
		final byte[] publicKeyBytes = new byte[64];

		// The public point is serialised into 64 bytes: X little-endian in bytes 0 to 31, Y
		// little-endian in bytes 32 to 63.
		ByteOrder.LittleEndian.bigIntegerToBytes(publicKey.getPointQ().getAffineX(), publicKeyBytes, 0, 32);
		ByteOrder.LittleEndian.bigIntegerToBytes(publicKey.getPointQ().getAffineY(), publicKeyBytes, 32, 32);

		// keyUID takes the first eight bytes of that buffer, which are the eight least significant
		// bytes of X.
		this.keyUID = new byte[8];
		System.arraycopy(publicKeyBytes, 0, this.keyUID, 0, this.keyUID.length);

		this.flags = 0;
	}

	/**
	 * Создаёт новую запись об ключе
	 * @param keyClass класс ключа
	 * @param keyType тип ключа
	 * @param algorithm идентификатор алгоритма
	 * @param serialNumber серийный номер сертификата
	 * @param addSerialNumber дополнительный серийный номер сертификата
	 * @param certSerialNumber серийный номер сертификата
	 * @param subjectUID уникальный номер владельца
	 * @param recipientUID уникальный номер получателя
	 * @param validity период действия ключа
	 * @param keyUID идентификатор ключа
	 */
	public ViPNetKeyInfoRecord(int keyClass, int keyType, AlgorithmIdentifier algorithm, byte[] serialNumber, byte[] addSerialNumber, byte[] certSerialNumber, byte[] subjectUID, byte[] recipientUID, Validity validity, byte[] keyUID) {
		// Arrays are cloned, so later changes to the caller's arrays do not reach the record,
		// while algorithm and validity are kept by reference. flags starts at 0 here.
		this.keyClass = keyClass;
		this.keyType = keyType;
		this.algorithm = algorithm;
		this.serialNumber = serialNumber == null ? null : serialNumber.clone();
		this.addSerialNumber = addSerialNumber == null ? null : addSerialNumber.clone();
		this.certSerialNumber = certSerialNumber == null ? null : certSerialNumber.clone();
		this.subjectUID = subjectUID == null ? null : subjectUID.clone();
		this.recipientUID = recipientUID == null ? null : recipientUID.clone();
		this.validity = validity;
		this.keyUID = keyUID == null ? null : keyUID.clone();
		this.flags = 0;
	}

	/**
	 * Создаёт новую запись об ключе
	 * @param reader контейнер, из которого должна быть получена запись
	 * @throws IOException ошибка ввода-вывода
	 */
	public ViPNetKeyInfoRecord(Asn1Reader reader) throws IOException {
		if (reader == null) {
			throw new IllegalArgumentException("{reader} is null");
		}

		// Fields must appear in the order write produces: the two INTEGERs first, then optional
		// tags [0] to [7] ascending. Each optional field is checked with hasNext and unwrapped
		// with readConstructed, and is recognised only at its place in this sequence.
		Asn1Reader asn1 = reader.readConstructed(Asn1Tags.SEQUENCE_TAG);

		this.keyClass = asn1.readInteger(Asn1Tags.INTEGER_TAG);
		this.keyType = asn1.readInteger(Asn1Tags.INTEGER_TAG);

		if (asn1.hasNext(Asn1Tag.Type.CONTEXT, 0)) {
			this.algorithm = new AlgorithmIdentifier(asn1.readConstructed(1));
		} else {
			this.algorithm = null;
		}

		if (asn1.hasNext(Asn1Tag.Type.CONTEXT, 1)) {
			this.serialNumber = asn1.readConstructed(1).readOctetString(Asn1Tags.OCTET_STRING_TAG);
		} else {
			this.serialNumber = null;
		}

		if (asn1.hasNext(Asn1Tag.Type.CONTEXT, 2)) {
			this.addSerialNumber = asn1.readConstructed(1).readOctetString(Asn1Tags.OCTET_STRING_TAG);
		} else {
			this.addSerialNumber = null;
		}

		if (asn1.hasNext(Asn1Tag.Type.CONTEXT, 3)) {
			this.certSerialNumber = asn1.readConstructed(1).readOctetString(Asn1Tags.OCTET_STRING_TAG);
		} else {
			this.certSerialNumber = null;
		}

		if (asn1.hasNext(Asn1Tag.Type.CONTEXT, 4)) {
			this.subjectUID = asn1.readConstructed(1).readOctetString(Asn1Tags.OCTET_STRING_TAG);
		} else {
			this.subjectUID = null;
		}

		if (asn1.hasNext(Asn1Tag.Type.CONTEXT, 5)) {
			this.recipientUID = asn1.readConstructed(1).readOctetString(Asn1Tags.OCTET_STRING_TAG);
		} else {
			this.recipientUID = null;
		}

		if (asn1.hasNext(Asn1Tag.Type.CONTEXT, 6)) {
			Asn1Reader validityReader = asn1.readConstructed(1);

			if (validityReader == null) {
				throw new IllegalArgumentException("{reader} is null");
			}

			// Validity is parsed inline as a SEQUENCE of start and end times. The start time
			// accepts UTCTime, GeneralizedTime, or a context [0] tag read as GeneralizedTime, and
			// anything else raises Asn1Exception.
			Asn1Reader sequence = validityReader.readConstructed(Asn1Tags.SEQUENCE_TAG);

			long startTime;

			if (sequence.hasNext(Asn1Tags.UTC_TIME_TAG)) {
				startTime = sequence.readUTCTime();
			} else if (sequence.hasNext(Asn1Tags.GENERALIZED_TIME_TAG)) {
				startTime = sequence.readGeneralizedTime();
			} else if (sequence.hasNext(Asn1Tag.Type.CONTEXT, 0)) {
				startTime = sequence.readGeneralizedTime();
			} else {
				throw new Asn1Exception("expected CHOICE/UTCTime or CHOICE/GeneralizedTime");
			}

			long endTime;

			// The end time accepts the same forms, with context [1] in place of [0].
			if (sequence.hasNext(Asn1Tags.UTC_TIME_TAG)) {
				endTime = sequence.readUTCTime();
			} else if (sequence.hasNext(Asn1Tags.GENERALIZED_TIME_TAG)) {
				endTime = sequence.readGeneralizedTime();
			} else if (sequence.hasNext(Asn1Tag.Type.CONTEXT, 1)) {
				endTime = sequence.readGeneralizedTime();
			} else {
				throw new Asn1Exception("expected CHOICE/UTCTime or CHOICE/GeneralizedTime");
			}

			sequence.close();

			this.validity = new Validity(startTime, endTime);
		} else {
			this.validity = null;
		}

		if (asn1.hasNext(Asn1Tag.Type.CONTEXT, 7)) {
			this.keyUID = asn1.readConstructed(1).readBitString(Asn1Tags.BIT_STRING_TAG);
		} else {
			this.keyUID = null;
		}

		// Tags [8] and [9] raise Asn1Exception, so a record carrying either cannot be loaded.
		if (asn1.hasNext(Asn1Tag.Type.CONTEXT, 8)) {
			throw new Asn1Exception("KeyInfoRecord.m_Syncro is not supported");
		}

		if (asn1.hasNext(Asn1Tag.Type.CONTEXT, 9)) {
			throw new Asn1Exception("KeyInfoRecord.m_Imito is not supported");
		}

		// Optional tag [10] fills flags, defaulting to 0; flags takes no part in equals, hashCode
		// or write.
		if (asn1.hasNext(Asn1Tag.Type.CONTEXT, 10)) {
			this.flags = asn1.readConstructed(1).readInteger(Asn1Tags.INTEGER_TAG);
		} else {
			this.flags = 0;
		}

		asn1.close();
	}

	/**
	 * Возвращает класс ключа
	 * @return класс ключа
	 */
	public final int getKeyClass() {
		return this.keyClass;
	}

	/**
	 * Возвращает тип ключа
	 * @return тип ключа
	 */
	public final int getKeyType() {
		return this.keyType;
	}

	/**
	 * Возвращает идентификатор алгоритма
	 * @return идентификатор алгоритма
	 */
	public final AlgorithmIdentifier getAlgorithm() {
		return this.algorithm;
	}

	/**
	 * Возвращает серийный номер сертификата
	 */
	public final byte[] getSerialNumber() {
		// Each array getter returns a fresh copy, or null when the field is absent, so callers
		// cannot alter the record's arrays.
		if (this.serialNumber == null) {
			return null;
		} else {
			return this.serialNumber.clone();
		}
	}

	/**
	 * Возвращает дополнительный серийный номер сертификата
	 */
	public final byte[] getAddSerialNumber() {
		if (this.addSerialNumber == null) {
			return null;
		} else {
			return this.addSerialNumber.clone();
		}
	}

	/**
	 * Возвращает серийный номер сертификата {@code certSerialNumber}
	 */
	public final byte[] getCertSerialNumber() {
		if (this.certSerialNumber == null) {
			return null;
		} else {
			return this.certSerialNumber.clone();
		}
	}

	/**
	 * Возвращает уникальный номер владельца
	 */
	public final byte[] getSubjectUID() {
		if (this.subjectUID == null) {
			return null;
		} else {
			return this.subjectUID.clone();
		}
	}

	/**
	 * Возвращает уникальный номер получателя
	 */
	public final byte[] getRecipientUID() {
		if (this.recipientUID == null) {
			return null;
		} else {
			return this.recipientUID.clone();
		}
	}

	/**
	 * Возвращает период действия ключа
	 */
	public final Validity getValidity() {
		return this.validity;
	}

	/**
	 * Возвращает идентификатор ключа
	 */
	public final byte[] getKeyUID() {
		if (this.keyUID == null) {
			return null;
		} else {
			return this.keyUID.clone();
		}
	}

	/**
	 * Combines every field except flags with the 17/37 scheme. Arrays.hashCode gives 0 for a null
	 * array, matching the explicit 0 for a null algorithm or validity, so the result agrees with
	 * equals.
	 */
	@Override
	public final int hashCode() {
		int hc = 17;
		hc = 37 * hc + this.keyClass;
		hc = 37 * hc + this.keyType;
		hc = 37 * hc + ((this.algorithm == null) ? 0 : this.algorithm.hashCode());
		hc = 37 * hc + Arrays.hashCode(this.serialNumber);
		hc = 37 * hc + Arrays.hashCode(this.addSerialNumber);
		hc = 37 * hc + Arrays.hashCode(this.certSerialNumber);
		hc = 37 * hc + Arrays.hashCode(this.subjectUID);
		hc = 37 * hc + Arrays.hashCode(this.recipientUID);
		hc = 37 * hc + ((this.validity == null) ? 0 : this.validity.hashCode());
		hc = 37 * hc + Arrays.hashCode(this.keyUID);
		return hc;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj instanceof ViPNetKeyInfoRecord) {
			ViPNetKeyInfoRecord that = (ViPNetKeyInfoRecord)obj;

			// Arrays.equals compares array fields by content and treats two nulls as equal; flags
			// is ignored here, as in hashCode.
			return this.keyClass == that.keyClass
					&& this.keyType == that.keyType
					&& (this.algorithm == null ? that.algorithm == null : this.algorithm.equals(that.algorithm))
					&& Arrays.equals(this.serialNumber, that.serialNumber)
					&& Arrays.equals(this.addSerialNumber, that.addSerialNumber)
					&& Arrays.equals(this.certSerialNumber, that.certSerialNumber)
					&& Arrays.equals(this.subjectUID, that.subjectUID)
					&& Arrays.equals(this.recipientUID, that.recipientUID)
					&& (validity == null ? that.validity == null : validity.equals(that.validity))
					&& Arrays.equals(this.keyUID, that.keyUID);
		}

		return false;
	}

	/**
	 * keyClass and keyType are always present, and every field after them is null when absent from
	 * the record.
	 */
	private final int keyClass;
	private final int keyType;
	private final AlgorithmIdentifier algorithm;
	private final byte[] serialNumber;
	private final byte[] addSerialNumber;
	private final byte[] certSerialNumber;
	private final byte[] subjectUID;
	private final byte[] recipientUID;
	private final Validity validity;
	private final byte[] keyUID;
	/**
	 * Set only from optional tag [10] by the reader constructor; every other constructor leaves it
	 * 0.
	 */
	@SuppressWarnings("unused") private final int flags;
}
