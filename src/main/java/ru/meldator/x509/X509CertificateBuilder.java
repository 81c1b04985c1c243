package ru.meldator.x509;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1Tag;
import ru.meldator.asn1.Asn1Tags;
import ru.meldator.asn1.Asn1ValueConverter;
import ru.meldator.asn1.Asn1Writer;
import ru.meldator.asn1.x509.AlgorithmIdentifier;
import ru.meldator.asn1.x509.AlgorithmMapper;
import ru.meldator.asn1.x509.Extension;
import ru.meldator.oid.ObjectIdentifier;

/**
 * Предоставляет возможность формирования X.509-сертификатов в соответствии с
 * рекомендациями <a href="http://www.ietf.org/rfc/rfc5280.txt">RFC 5280</a>.
 */
@ExcludeObfuscation
@SuppressWarnings("unused")
public final class X509CertificateBuilder {

    /**
     * This holds the encoded X.509 version number, which is zero-based: the default 2 encodes v3.
     */
    private int version = 2;
    private BigInteger serialNumber;
    private X500Principal issuer;
    private PublicKey issuerPublicKey;
    private X500Principal subject;
    private PublicKey subjectPublicKey;
    private Date notBefore;
    private Date notAfter;
    private Map<ObjectIdentifier, Extension> extensions;

    /**
     * Указывает версию сертификата.
     * @param version версия сертификата, <code>3</code>
     *                (<a href="http://www.ietf.org/rfc/rfc3280.txt">RFC 3280</a>).
     * @return собственная ссылка.
     * @throws IllegalArgumentException если значение версии недопустимо.
     */
    public X509CertificateBuilder version(final int version) {
        switch (version) {
            case 3:
                // Only version 3 is accepted and it is stored as 2, the value written into the [0]
                // field.
                this.version = version - 1;
                break;
            default:
                throw new IllegalArgumentException(String.format("unsupported version: %d", version));
        }
        return this;
    }

    /**
     * Указывает серийный номер сертификата.
     * @param serialNumber серийный номер сертификата.
     * @return собственная ссылка.
     */
    public X509CertificateBuilder serialNumber(final BigInteger serialNumber) {
        if (serialNumber == null)
            throw new IllegalArgumentException("{serialNumber} is null");
        this.serialNumber = serialNumber;
        return this;
    }

    /**
     * Задаёт издателя.
     * @param issuer имя издателя.
     * @param issuerPublicKey открытый ключ издателя.
     * @return собственная ссылка.
     * @throws  IllegalArgumentException если имя издателя или
     *          открытый ключ издателя <code>null</code>.
     * @throws  IllegalStateException если издатель уже указан.
     */
    public X509CertificateBuilder issuer(final X500Principal issuer,
                                         final PublicKey issuerPublicKey) {
        // The issuer can be set once per builder. The name and its public key are stored as a pair
        // because the key is also used for verification and for AuthorityKeyIdentifier.
        if (this.issuer != null)
            throw new IllegalStateException("issuer is already defined");
        if (issuer == null)
            throw new IllegalArgumentException("{issuer} is null");
        if (issuerPublicKey == null)
            throw new IllegalArgumentException("{issuerPublicKey} is null");
        this.issuer = issuer;
        this.issuerPublicKey = issuerPublicKey;
        return this;
    }

    /**
     * Указывает владельца сертификата.
     * @param subject имя владельца сертификата.
     * @param subjectPublicKey открытый ключ взаимодействия
     *                         субъекта.
     * @return собственная ссылка.
     * @throws IllegalArgumentException если имя субъекта или открытый
     *                                  ключ взаимодействия равны
     *                                  <code>null</code>.
     * @throws IllegalStateException если имя субъекта уже указано.
     */
    public X509CertificateBuilder subject(final X500Principal subject,
                                          final PublicKey subjectPublicKey) {
        // The subject can be set once. Its public key becomes the certificate's
        // SubjectPublicKeyInfo and the source of SubjectKeyIdentifier.
        if (this.subject != null)
            throw new IllegalStateException("subject is already defined");
        if (subject == null)
            throw new IllegalArgumentException("{subject} is null");
        if (subjectPublicKey == null)
            throw new IllegalArgumentException("{subjectPublicKey} is null");
        this.subject = subject;
        this.subjectPublicKey = subjectPublicKey;
        return this;
    }

    /**
     * Задаёт период действия сертификата.
     * @param notBefore начало периода действия.
     * @param notAfter окончание периода действия.
     * @return собственная ссылка.
     * @throws IllegalArgumentException если начало или окончание
     *                                  периода действия равны
     *                                  <code>null</code>, либо
     *                                  начало периода действия идёт
     *                                  позже окончания.
     */
    public X509CertificateBuilder validity(final Date notBefore, final Date notAfter) {
        if (notBefore == null)
            throw new IllegalArgumentException("{notBefore} is null");
        if (notAfter == null)
            throw new IllegalArgumentException("{notAfter} is null");
        // Equal start and end dates are accepted. Only a start strictly after the end is rejected.
        if (notBefore.after(notAfter))
            throw new IllegalArgumentException("{notBefore} is after {notAfter}");
        // The dates are copied so a caller changing its Date objects afterwards does not change
        // the builder.
        this.notBefore = new Date(notBefore.getTime());
        this.notAfter = new Date(notAfter.getTime());
        return this;
    }

    /**
     * Указывает период действия сертификата начиная
     * с указанной даты в течение заданного времени.
     * @param notBefore дата начала действия сертификата.
     * @param validityPeriod период действия сертификата от начала.
     * @return собственная ссылка.
     * @throws  IllegalArgumentException если дата начала периода
     *          действия равна <code>null</code> либо период
     *          действия отрицателен.
     */
    public X509CertificateBuilder validity(final Date notBefore, final long validityPeriod) {
        if (notBefore == null)
            throw new IllegalArgumentException("{notBefore} is null");
        // A period of zero is allowed and gives notBefore equal to notAfter.
        if (validityPeriod < 0)
            throw new IllegalArgumentException("{validityPeriod} is negative");
        this.notBefore = new Date(notBefore.getTime());
        // The period is in milliseconds: a start at t with a period of 86400000 gives t plus one
        // day.
        this.notAfter = new Date(notBefore.getTime() + validityPeriod);
        return this;

    }

    /**
     * Заготовка для указания уникального идентификатора издателя
     * сертификата; переданное значение не используется.
     * @param issuerUniqueID уникальный идентификатор издателя.
     * @return собственная ссылка.
     */
    @SuppressWarnings("SameParameterValue")
    private X509CertificateBuilder issuerUniqueID(final boolean[] issuerUniqueID) {
        return this;
    }

    /**
     * Заготовка для указания уникального идентификатора субъекта
     * сертификата; переданное значение не используется.
     * @param subjectUniqueID уникальный идентификатор субъекта.
     * @return собственная ссылка.
     */
    @SuppressWarnings("SameParameterValue")
    private X509CertificateBuilder subjectUniqueID(final byte[] subjectUniqueID) {
        return this;
    }

    public X509CertificateBuilder basicConstraints(final boolean ca, final int pathLenConstraint) {
        // The critical flag follows the ca argument, so a CA certificate gets a critical
        // BasicConstraints extension.
        return extension(
                BasicConstraints.CONVERTER.getIdentifier(),
                ca,
                BasicConstraints.CONVERTER.encode(new BasicConstraints(ca, pathLenConstraint)));
    }

    /**
     * The extension is always marked critical. The flags are passed to KeyUsage as given.
     */
    public X509CertificateBuilder keyUsage(final boolean... usage) {
        return extension(
                KeyUsage.CONVERTER.getIdentifier(),
                true,
                KeyUsage.CONVERTER.encode(new KeyUsage(usage)));
    }

    /**
     * At least one purpose identifier is required by the signature, and the extension is always
     * marked critical.
     */
    public X509CertificateBuilder extendedKeyUsage(final String identifier, final String... identifiers) {
        return extension(
                ExtendedKeyUsage.CONVERTER.getIdentifier(),
                true,
                ExtendedKeyUsage.CONVERTER.encode(new ExtendedKeyUsage(identifier, identifiers)));
    }

    /**
     * Указывает значение расширения.
     * @param identifier идентификатор расширения.
     * @param critical флаг критичности.
     * @param value значение.
     * @return собственная ссылка.
     * @throws IllegalArgumentException если идентификатор объекта
     *                                  либо закодированное значение
     *                                  расширения равны
     *                                  <code>null</code>.
     */
    public X509CertificateBuilder extension(final String identifier,
                                            final boolean critical,
                                            final byte[] value) {
        if (identifier == null)
            throw new IllegalArgumentException("{identifier} is null");
        if (value == null)
            throw new IllegalArgumentException("{value} is null");
        return extension(ObjectIdentifier.parseObjectIdentifier(identifier), critical, value);
    }

    /**
     * Указывает значение расширения.
     * @param identifier идентификатор расширения.
     * @param critical флаг критичности.
     * @param value значение.
     * @return собственная ссылка.
     * @throws IllegalArgumentException если идентификатор объекта
     *                                  либо закодированное значение
     *                                  расширения равны
     *                                  <code>null</code>.
     */
    private X509CertificateBuilder extension(final ObjectIdentifier identifier,
                                             final boolean critical,
                                             final byte[] value) {
        if (identifier == null)
            throw new IllegalArgumentException("{identifier} is null");
        if (value == null)
            throw new IllegalArgumentException("{value} is null");
        // The map is created on first use. LinkedHashMap keeps insertion order, so the output
        // order is repeatable.
        if (extensions == null)
            extensions = new LinkedHashMap<>();
        Extension extension = new Extension(identifier, critical, value);
        // A second extension with the same identifier replaces the first but keeps the first one's
        // position.
        extensions.put(identifier, extension);
        return this;
    }

    /**
     * Формирует X.509-сертификат.
     * @param signature алгоритм подписи.
     * @param issuerPrivateKey закрытый ключ издателя.
     * @return X.509-сертификат.
     * @throws IllegalArgumentException если алгоритм подписи или
     *                                  закрытый ключ издателя
     *                                  равны <code>null</code>, либо
     *                                  не задан период действия.
     * @throws IllegalStateException если не задан серийный номер,
     *                               издатель или владелец.
     * @throws NoSuchAlgorithmException если алгоритм
     *                                  <code>signature</code>
     *                                  не поддерживается.
     * @throws InvalidKeyException если закрытый ключ издателя
     *                             недопустим либо не соответствует
     *                             открытому ключу издателя.
     * @throws SignatureException если невозможно подписать
     *                            сформированный сертификат
     *                            имеющимся закрытым ключом издателя.
     * @throws CertificateException если произошла ошибка кодирования
     *                              либо сформировавшийся сертификат
     *                              недопустим.
     * @see AlgorithmMapper
     */
    public X509Certificate build(final Signature signature, final PrivateKey issuerPrivateKey)
            throws NoSuchAlgorithmException, InvalidKeyException,
                   SignatureException, CertificateException {
        if (serialNumber == null)
            throw new IllegalStateException("serialNumber is not defined");
        if (issuer == null)
            throw new IllegalStateException("issuer is not defined");
        if (subject == null)
            throw new IllegalStateException("subject is not defined");
        // Only notBefore is checked because both validity setters always assign notBefore and
        // notAfter together.
        if (notBefore == null)
            throw new IllegalArgumentException("validity is not defined");
        if (signature == null)
            throw new IllegalArgumentException("{signature} is null");
        if (issuerPrivateKey == null)
            throw new IllegalArgumentException("{issuerPrivateKey} is null");
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024);
        final Asn1Writer outerWriter = new Asn1Writer(outputStream);
        try {
            final Asn1Writer certificateWriter = outerWriter.writeConstructed(Asn1Tags.SEQUENCE_TAG);
            final ByteArrayOutputStream tbsOutput = new ByteArrayOutputStream(1024);
            // The listener copies every byte written through certificateWriter into tbsOutput, so
            // the encoded TBSCertificate is captured as it is written. It must be attached before
            // the TBS sequence is opened, or its tag and length would be lost from the signed
            // data.
            certificateWriter.addListener(tbsOutput);
            final Asn1Writer tbsWriter = certificateWriter.writeConstructed(Asn1Tags.SEQUENCE_TAG);
            final AlgorithmIdentifier signatureAlgorithm;
            {
                // The version goes into an explicit context-specific [0] wrapper at the start of
                // the TBSCertificate.
                tbsWriter.writeConstructed(Asn1Tag.Type.CONTEXT, 0, 1).writeInteger(Asn1Tags.INTEGER_TAG, version);
                tbsWriter.writeBigInteger(Asn1Tags.INTEGER_TAG, serialNumber);
                // This one AlgorithmIdentifier is written both inside the TBSCertificate and after
                // it, which keeps the two algorithm fields identical as RFC 5280 requires.
                signatureAlgorithm =
                        new AlgorithmIdentifier(AlgorithmMapper.getAlgorithmIdentifier("Signature", signature.getAlgorithm()));
                signatureAlgorithm.write(tbsWriter);
                tbsWriter.writeElement(issuer.getEncoded());
                final Asn1Writer validityWriter = tbsWriter.writeConstructed(Asn1Tags.SEQUENCE_TAG);
                {
                    // RFC 5280 (4.1.2.5): UTCTime for dates through 2049, GeneralizedTime from 2050
                    // (2524608000000 ms is 2050-01-01T00:00:00Z).
                    for (final Date date : new Date[] { notBefore, notAfter })
                        if (date.getTime() < 2524608000000L)
                            validityWriter.writeUTCTime(date.getTime());
                        else
                            validityWriter.writeGeneralizedTime(date.getTime());
                    validityWriter.close();
                }
                tbsWriter.writeElement(subject.getEncoded());
                tbsWriter.writeElement(subjectPublicKey.getEncoded());
                // The defaults and the user extensions are merged here. An empty list drops the
                // whole [3] extensions field.
                final List<Extension> processedExtensions = getProcessedExtensions();
                if (!processedExtensions.isEmpty()) {
                    final Asn1Writer extensionsWriter =
                            tbsWriter.writeConstructed(Asn1Tag.Type.CONTEXT, 3, 1)
                                     .writeConstructed(Asn1Tags.SEQUENCE_TAG);
                    {
                        // Null entries are skipped because processExtension returns null for a
                        // slot that has neither a user value nor a default.
                        for (final Extension extension : processedExtensions)
                            if (extension != null)
                                extension.write(extensionsWriter);
                        extensionsWriter.close();
                    }
                }
                tbsWriter.close();
            }
            // The listener is detached before the outer signature algorithm and signature are
            // written, so tbsEncoded holds exactly the TBSCertificate bytes and nothing more.
            certificateWriter.removeListener(tbsOutput);
            final byte[] tbsEncoded = tbsOutput.toByteArray();
            {
                signatureAlgorithm.write(certificateWriter);
                {
                    // Signing runs only after tbsWriter is closed, because the signature covers
                    // the complete TBS encoding.
                    signature.initSign(issuerPrivateKey);
                    signature.update(tbsEncoded);
                    final byte[] signatureEncoded = signature.sign();
                    // The 0 is the count of unused bits in the BIT STRING, because the signature
                    // is a whole number of bytes.
                    certificateWriter.writeBitString(Asn1Tags.BIT_STRING_TAG, 0, signatureEncoded);
                    // The new signature is checked against the issuer public key given to
                    // issuer(). A private key that does not belong to that public key is reported
                    // as InvalidKeyException, so no certificate is returned.
                    signature.initVerify(issuerPublicKey);
                    signature.update(tbsEncoded);
                    if (!signature.verify(signatureEncoded))
                        throw new InvalidKeyException("public and private keys do not match");
                }
                certificateWriter.close();
            }
        } catch (final IOException ex) {
            // I/O errors from the in-memory ASN.1 writers are reported as CertificateException.
            throw new CertificateException(ex);
        } finally {
            try {
                // The outer writer is closed on every path. A failure while closing is ignored so
                // it does not hide the exception already being thrown.
                outerWriter.close();
            } catch (final IOException ex) {
                // NOP
            }
        }
        // The encoded bytes are parsed back by the platform X.509 factory. Any encoding it rejects
        // comes out as CertificateException.
        final CertificateFactory factory = CertificateFactory.getInstance("X.509");
        return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(outputStream.toByteArray()));
    }

    @SuppressWarnings("JavaDoc")
    private List<Extension> getProcessedExtensions() {
        // The extension map is copied so that removing entries during processing leaves the
        // builder's own map intact, and build can be called again.
        final Map<ObjectIdentifier, Extension> extensionMap = new LinkedHashMap<>();
        if (extensions != null)
            extensionMap.putAll(extensions);
        final List<Extension> extensionList = new ArrayList<>();
        // BasicConstraints defaults to a non-CA certificate with no path length, marked
        // non-critical.
        extensionList.add(processExtension(
                extensionMap,
                BasicConstraints.CONVERTER,
                false,
                new BasicConstraints(false, -1)
        ));
        // KeyUsage defaults to digitalSignature plus nonRepudiation, non-critical.
        extensionList.add(processExtension(
                extensionMap,
                KeyUsage.CONVERTER,
                false,
                new KeyUsage(
                        KeyUsage.Usage.DIGITAL_SIGNATURE,
                        KeyUsage.Usage.NON_REPUDIATION
                )
        ));
        // ExtendedKeyUsage has no default, so it is emitted only when the caller set it.
        extensionList.add(processExtension(
                extensionMap,
                ExtendedKeyUsage.CONVERTER,
                false,
                null
        ));
        // AuthorityKeyIdentifier defaults to a key identifier built from the issuer public key
        // together with the issuer name.
        extensionList.add(processExtension(
                extensionMap,
                AuthorityKeyIdentifier.CONVERTER,
                false,
                new AuthorityKeyIdentifier(new KeyIdentifier(issuerPublicKey), issuer, null)
        ));
        // SubjectKeyIdentifier defaults to a key identifier built from the subject public key.
        extensionList.add(processExtension(
                extensionMap,
                SubjectKeyIdentifier.CONVERTER,
                false,
                new SubjectKeyIdentifier(new KeyIdentifier(subjectPublicKey))
        ));
        // Whatever is left after the known slots are taken out are the other user extensions. They
        // follow the five known ones, in the order they were first added.
        extensionList.addAll(extensionMap.values());
        return extensionList;
    }

    @SuppressWarnings("JavaDoc")
    private <T> Extension processExtension(final Map<ObjectIdentifier, Extension> extensions,
                                           final Asn1ValueConverter<T> converter,
                                           final boolean defaultCritical,
                                           final T defaultValue) {
        // The entry is removed so a user-supplied extension of a known type is written once, in
        // its fixed slot, and not again among the remaining extensions. A user value always
        // replaces the default, including its critical flag.
        Extension extension = extensions.remove(converter.getIdentifier());
        if (extension == null && defaultValue != null)
            extension = new Extension(
                    converter.getIdentifier(),
                    defaultCritical,
                    converter.encode(defaultValue));
        return extension;
    }
}
