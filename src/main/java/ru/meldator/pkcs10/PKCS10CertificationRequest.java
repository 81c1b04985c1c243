/*
 * Parses and holds a PKCS #10 certification request, giving access to its subject, public key,
 * attributes, requested extensions and signature. The nested CertificationRequestInfo does all of
 * the encoding and decoding. One of its constructors reads an existing request from an Asn1Reader,
 * and the other encodes and signs a new request for the builder; both keep the full encoding, the
 * signed info bytes and the fields they split out. The outer class is a read-only view over that
 * one instance, and attribute values stay as raw encoded elements that are decoded on demand
 * through the PKCS #9 and X.509 converters. Equality and hashing compare only the full encoding.
 */
package ru.meldator.pkcs10;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Extension;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1Exception;
import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1Tag;
import ru.meldator.asn1.Asn1Tags;
import ru.meldator.asn1.Asn1ValueConverter;
import ru.meldator.asn1.Asn1Writer;
import ru.meldator.asn1.x509.AlgorithmIdentifier;
import ru.meldator.asn1.x509.AlgorithmMapper;
import ru.meldator.asn1.x509.Extension;
import ru.meldator.asn1.x509.SubjectPublicKeyInfo;
import ru.meldator.common.util.Hex;
import ru.meldator.oid.ObjectIdentifier;
import ru.meldator.pkcs9.ChallengePassword;
import ru.meldator.pkcs9.ExtensionRequest;
import ru.meldator.x509.ExtendedKeyUsage;
import ru.meldator.x509.KeyUsage;

/**
 * ASN.1 structure is the following.
 * <pre>
 * CertificationRequest ::= SEQUENCE { -- {encoded}
 *   certificationRequestInfo CertificationRequestInfo, -- {tbsCertificationRequest}
 *   signatureAlgorithm AlgorithmIdentifier,            -- {signatureAlgorithm}
 *   signature BIT STRING,                              -- {signature}
 * }
 *
 * CertificationRequestInfo ::= SEQUENCE {
 *   version INTEGER,                                    -- {version}
 *   subject Name,                                       -- {subject}
 *   subjectPublicKeyInfo SubjectPublicKeyInfo,          -- {subjectPublicKeyInfo}, {encodedPublicKey}
 *   attributes [0] IMPLICIT SET OF
 *     Attribute OPTIONAL                                -- {attributes}
 * }
 *
 * SubjectPublicKeyInfo ::= SEQUENCE {
 *   algorithm AlgorithmIdentifier,                      -- {algorithm}
 *   subjectPublicKey BIT STRING                         -- {subjectPublicKey}
 * }
 *
 * Attribute ::= SEQUENCE {
 *   attrType OBJECT IDENTIFIER,                         -- {map index}
 *   attrValues SET OF AttributeValue                    -- {list element}
 * }
 * </pre>
 */
@ExcludeObfuscation
public final class PKCS10CertificationRequest
        implements X509Extension
{
    /**
     * Maps an attribute OID to its converter and is used only by toString to name and render
     * attribute values. It is filled once in the static block and no other code adds to it.
     */
    private static final Map<ObjectIdentifier, Asn1ValueConverter<?>> ATTRIBUTE_CONVERTERS =
            new HashMap<ObjectIdentifier, Asn1ValueConverter<?>>();

    /**
     * A later converter with the same identifier replaces the earlier one in the map.
     */
    private static void addAttributeConverter(Asn1ValueConverter<?> converter)
    {
        if (null == converter) throw new IllegalArgumentException("{converter} is null");
        ATTRIBUTE_CONVERTERS.put(converter.getIdentifier(), converter);
    }

    private static Asn1ValueConverter<?> getAttributeConverter(ObjectIdentifier identifier)
    {
        if (null == identifier) throw new IllegalArgumentException("{identifier} is null");
        return ATTRIBUTE_CONVERTERS.get(identifier);
    }

    static {
        // Only the challenge password and extension request attributes get a named rendering;
        // toString shows any other OID through UnknownValueConverter.
        addAttributeConverter(ChallengePassword.CONVERTER);
        addAttributeConverter(ExtensionRequest.CONVERTER);
    }


    /**
     * The single parsed or built structure; every getter reads from this one instance.
     */
    private final CertificationRequestInfo content;

    /**
     * Parses a whole CertificationRequest from memory. Malformed input surfaces as
     * IllegalArgumentException with the IOException as its cause, unlike the stream constructor.
     */
    public PKCS10CertificationRequest(byte[] request)
    {
        if (null == request) throw new IllegalArgumentException("{request} is null");
        Asn1Reader reader = new Asn1Reader(new ByteArrayInputStream(request));
        try {
            try {
                content = new CertificationRequestInfo(reader);
            } catch (IOException e) {
                throw new IllegalArgumentException("{request} does not contain proper CertificationRequest " +
                        "structure", e);
            }
        } finally {
            // The reader is closed even when parsing fails, and a failure while closing is ignored
            // so it cannot replace the parse result or the parse exception.
            try {
                reader.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads one CertificationRequest from the stream and lets parsing IOExceptions propagate; the
     * reader is closed either way.
     */
    public PKCS10CertificationRequest(InputStream stream)
            throws IOException
    {
        if (null == stream) throw new IllegalArgumentException("{stream} is null");
        Asn1Reader reader = new Asn1Reader(stream);
        try {
            content = new CertificationRequestInfo(reader);
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Used by the builder with a freshly signed structure.
     */
    PKCS10CertificationRequest(CertificationRequestInfo content)
    {
        if (null == content) throw new IllegalArgumentException("{content} is null");
        this.content = content;
    }


    /**
     * The encoded INTEGER holds the version minus one, so an encoded 0 is reported as version 1.
     */
    public final int getVersion()
    {
        return 1 + content.version;
    }

    public final X500Principal getSubjectX500Principal()
    {
        return content.subject;
    }

    /**
     * Looks up the KeyFactory name from the key's algorithm OID, then feeds that factory the whole
     * SubjectPublicKeyInfo as an X509EncodedKeySpec.
     */
    public final PublicKey getPublicKey()
            throws NoSuchAlgorithmException, InvalidKeySpecException
    {
        return KeyFactory.getInstance(
                AlgorithmMapper.getAlgorithmName("KeyFactory", content.subjectPublicKeyInfo.getAlgorithm().
                        getIdentifier())
        ).generatePublic(content.encodedPublicKey);
    }

    public final X509EncodedKeySpec getEncodedPublicKey()
    {
        return content.encodedPublicKey;
    }

    /**
     * Returns null when there are no attributes or no challenge password attribute; otherwise it
     * decodes the single stored value with the ChallengePassword converter.
     */
    public final String getChallengePassword()
    {
        if (null == content.attributes) return null;
        Asn1ValueConverter<?> converter = ChallengePassword.CONVERTER;
        List<byte[]> values = content.attributes.get(converter.getIdentifier());
        if (null == values) return null;
        // Any count other than exactly one is rejected. That covers an empty SET and also repeated
        // Attribute entries, which the parser merges into one list.
        if (1 != values.size()) throw new IllegalStateException();
        return ((ChallengePassword) converter.decode(values.get(0))).getValue();
    }

    /**
     * Shared by the extension getters. It decodes the extensionRequest attribute afresh on each
     * call, returns null when the attribute is absent, and applies the same one-value rule as the
     * challenge password.
     */
    private ExtensionRequest getExtensionRequest()
    {
        if (null == content.attributes) return null;
        Asn1ValueConverter<?> converter = ExtensionRequest.CONVERTER;
        List<byte[]> values = content.attributes.get(converter.getIdentifier());
        if (null == values) return null;
        if (1 != values.size()) throw new IllegalStateException();
        return (ExtensionRequest) converter.decode(values.get(0));
    }

    private List<Extension> getExtensions()
    {
        ExtensionRequest request = getExtensionRequest();
        return (null == request) ? null : request.getExtensions();
    }

    /**
     * Scans the requested extensions for the key usage OID and decodes the first match. It returns
     * null when there is no extension request or no such extension.
     */
    public final boolean[] getKeyUsage()
    {
        List<Extension> extensions = getExtensions();

        if (null == extensions) return null;

        Asn1ValueConverter<?> converter = KeyUsage.CONVERTER;

        for (Extension extension : extensions) {
            if (converter.getIdentifier().equals(extension.getIdentifier())) {
                return ((KeyUsage) converter.decode(extension.getValue())).getKeyUsage();
            }
        }

        return null;
    }

    /**
     * Does the same lookup as getKeyUsage for extended key usage and returns the decoded list of
     * purposes.
     */
    public final List<String> getExtendedKeyUsage()
    {
        List<Extension> extensions = getExtensions();

        if (null == extensions) return null;

        Asn1ValueConverter<?> converter = ExtendedKeyUsage.CONVERTER;

        for (Extension extension : extensions) {
            if (converter.getIdentifier().equals(extension.getIdentifier())) {
                return ((ExtendedKeyUsage) converter.decode(extension.getValue())).getExtendedKeyUsage();
            }
        }

        return null;
    }

    @Override
    public final boolean hasUnsupportedCriticalExtension()
    {
        return false;
    }

    /**
     * The critical and non-critical OID sets and the raw extension values all come from the
     * decoded extension request; each returns null when the request has no such attribute.
     */
    @Override
    public final Set<String> getCriticalExtensionOIDs()
    {
        ExtensionRequest request = getExtensionRequest();
        return (null == request) ? null : request.getCriticalExtensionOIDs();
    }

    @Override
    public final Set<String> getNonCriticalExtensionOIDs()
    {
        ExtensionRequest request = getExtensionRequest();
        return (null == request) ? null : request.getNonCriticalExtensionOIDs();
    }

    @Override
    public final byte[] getExtensionValue(String oid)
    {
        ExtensionRequest request = getExtensionRequest();
        return (null == request) ? null : request.getExtensionValue(oid);
    }


    /**
     * Returns the attribute OIDs in dotted string form as a new set, or null rather than an empty
     * set when the request has no attributes.
     */
    public final Set<String> getAttributeOIDs()
    {
        if (null == content.attributes) return null;
        Set<String> output = new HashSet<String>();
        for (ObjectIdentifier identifier : content.attributes.keySet()) output.add(identifier.toString());
        return output;
    }

    /**
     * Each value holds the raw bytes of one AttributeValue element. The values are cloned, so
     * callers cannot alter the request's stored data.
     */
    public final List<byte[]> getAttributeValues(String oid)
    {
        ObjectIdentifier identifier = ObjectIdentifier.parseObjectIdentifier(oid);
        if (null == content.attributes) return null;
        List<byte[]> values = content.attributes.get(identifier);
        if (null == values) return null;
        List<byte[]> result = new ArrayList<byte[]>(values.size());
        for (byte[] value : values) result.add(value.clone());
        return result;
    }


    /**
     * Returns a copy of the CertificationRequestInfo bytes exactly as they were read or written;
     * verify checks the signature over these bytes, not over a re-encoding.
     */
    public final byte[] getTBSCertificationRequest()
    {
        return content.tbsCertificationRequest.clone();
    }

    public final String getSigAlgName()
    {
        return AlgorithmMapper.getAlgorithmName("Signature", content.signatureAlgorithm.getIdentifier());
    }

    public final String getSigAlgOID()
    {
        return content.signatureAlgorithm.getIdentifier().toString();
    }

    public final byte[] getSigAlgParams()
    {
        return content.signatureAlgorithm.getParameters();
    }

    public final byte[] getSignature()
    {
        return content.signature.clone();
    }

    /**
     * Checks the signature with the request's own embedded public key, which shows that the
     * requester held the matching private key.
     */
    public final boolean verify()
            throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, SignatureException
    {
        return verify(getPublicKey());
    }

    /**
     * Creates the Signature from the algorithm name that AlgorithmMapper gives for the signature
     * algorithm OID.
     */
    public final boolean verify(PublicKey publicKey)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException
    {
        return verify(Signature.getInstance(getSigAlgName()), publicKey);
    }

    /**
     * initVerify resets the caller's Signature, so any earlier state in it is discarded. The input
     * is the stored info bytes, and the signature checked is the one read from the BIT STRING.
     */
    public final boolean verify(Signature signature, PublicKey publicKey)
            throws InvalidKeyException, SignatureException
    {
        signature.initVerify(publicKey);
        signature.update(content.tbsCertificationRequest);
        return signature.verify(content.signature);
    }

    public final byte[] getEncoded()
    {
        return content.encoded.clone();
    }


    /**
     * Hashing and equality use the complete encoding, so two requests are equal only when they are
     * byte-for-byte identical, even if they decode to the same fields.
     */
    @Override
    public final int hashCode()
    {
        return Arrays.hashCode(content.encoded);
    }

    @Override
    public final boolean equals(Object object)
    {
        if (this == object) return true;

        if (object instanceof PKCS10CertificationRequest) {
            PKCS10CertificationRequest request = (PKCS10CertificationRequest) object;
            return Arrays.equals(content.encoded, request.content.encoded);
        }

        return false;
    }

    @Override
    public final String toString()
    {
        // Builds a multi-line dump: version, subject, key algorithm with hex parameters and key,
        // each attribute with its values, then the signature algorithm and the signature.
        Formatter formatter = new Formatter();

        formatter.format("[%n");
        formatter.format("  Version: V%d%n", 1 + content.version);
        formatter.format("  Subject: %s%n", content.subject);

        ObjectIdentifier identifier = content.subjectPublicKeyInfo.getAlgorithm().getIdentifier();
        byte[] parameters = content.subjectPublicKeyInfo.getAlgorithm().getParameters();

        formatter.format("%n  Key: algorithm = %s, OID = %s,%n    parameters = %n%s%n    key = %n%s%n",
                AlgorithmMapper.getAlgorithmName("KeyFactory", identifier),
                identifier,
                (null == parameters) ? "" : Hex.encode(parameters, 1, 16),
                Hex.encode(content.subjectPublicKeyInfo.getKey(), 1, 16)
        );

        // When attributes are absent the count is still printed, as 0, instead of the section
        // being skipped.
        if (null == content.attributes) {
            formatter.format("%n  Attributes: %d%n", 0);
        } else {
            formatter.format("%n  Attributes: %d%n", content.attributes.size());
            int index = 0;
            for (Map.Entry<ObjectIdentifier, List<byte[]>> entry : content.attributes.entrySet()) {
                ObjectIdentifier key = entry.getKey();
                // An OID with no registered converter falls back to UnknownValueConverter, so
                // every attribute still gets a name and rendered values.
                Asn1ValueConverter<?> converter = getAttributeConverter(key);
                if (null == converter) converter = new UnknownValueConverter();
                List<byte[]> values = entry.getValue();
                // The printed index starts at 1.
                formatter.format("[%d] Attribute: name = %s, OID = %s, values: %d%n",
                        ++index, converter.getName(), key, values.size());
                for (byte[] value : values) {
                    formatter.format("  value = %s%n", converter.toString(value));
                }
            }
        }

        identifier = content.signatureAlgorithm.getIdentifier();
        parameters = content.signatureAlgorithm.getParameters();

        formatter.format("%n  Signature: algorithm = %s, OID = %s,%n    parameters = %n%s%n    signature = %n%s%n",
                AlgorithmMapper.getAlgorithmName("Signature", identifier),
                identifier,
                (null == parameters) ? "" : Hex.encode(parameters, 1, 16),
                Hex.encode(content.signature, 1, 16)
        );

        formatter.format("]");

        return formatter.toString();
    }


    /**
     * Holds the decoded fields together with the byte ranges needed later: encoded is the whole
     * CertificationRequest, and tbsCertificationRequest is only the signed
     * CertificationRequestInfo. Both constructors assign every field.
     */
    static final class CertificationRequestInfo
    {
        /**
         * Kept zero-based, as encoded; getVersion adds one.
         */
        private final int version;
        private final X500Principal subject;
        private final SubjectPublicKeyInfo subjectPublicKeyInfo;
        private final X509EncodedKeySpec encodedPublicKey;
        /**
         * Keyed by attribute OID in first-seen order. Each list holds the encoded values of all
         * Attribute entries with that OID, and the map is null, never empty, when there are no
         * attributes.
         */
        private final Map<ObjectIdentifier, List<byte[]>> attributes;

        private final byte[] tbsCertificationRequest;

        private final AlgorithmIdentifier signatureAlgorithm;

        private final byte[] signature;

        private final byte[] encoded;

        /**
         * Encodes and signs a new request. It writes the CertificationRequestInfo while a second
         * buffer listens, signs the captured bytes, appends the algorithm and the signature, then
         * checks the signature with the public key.
         */
        CertificationRequestInfo(
                int version,
                X500Principal subject,
                Map<ObjectIdentifier, List<byte[]>> attributes,
                Signature signatureInstance,
                PublicKey publicKey,
                PrivateKey privateKey)
                throws IOException, NoSuchAlgorithmException, InvalidKeyException, SignatureException
        {
            ByteArrayOutputStream encodedOutputStream = new ByteArrayOutputStream(1024); // {encoded}
            Asn1Writer writer = new Asn1Writer(encodedOutputStream);

            Asn1Writer requestWriter = writer.writeConstructed(Asn1Tags.SEQUENCE_TAG); // CertificationRequest

            ByteArrayOutputStream tbsOutputStream = new ByteArrayOutputStream(1024); // {tbsCertificationRequest}
            // The listener is attached before the info SEQUENCE is opened and removed after it
            // closes, so this buffer holds exactly the CertificationRequestInfo element and not
            // the algorithm or signature written later.
            requestWriter.addListener(tbsOutputStream);

            Asn1Writer infoWriter = requestWriter.writeConstructed(Asn1Tags.SEQUENCE_TAG); // CertificationRequestInfo

            infoWriter.writeInteger(Asn1Tags.INTEGER_TAG, this.version = version); // {version}
            // X500Principal.getEncoded gives the DER Name, which is written as a finished element.
            infoWriter.writeElement(subject.getEncoded()); // {subject}

            // The key's encoding is parsed as a SubjectPublicKeyInfo, and the same bytes feed the
            // parsed info, the key spec and the output.
            byte[] encodedPublicKeyBytes = publicKey.getEncoded(); // encoded SubjectPublicKeyInfo
            // {subjectPublicKeyInfo}
            subjectPublicKeyInfo = new SubjectPublicKeyInfo(encodedPublicKeyBytes);
            encodedPublicKey = new X509EncodedKeySpec(encodedPublicKeyBytes); // {encodedPublicKey}

            infoWriter.writeElement(encodedPublicKeyBytes);

            this.subject = subject;
            // An empty map is stored as null to match the parsed form.
            this.attributes = ((null == attributes) || attributes.isEmpty()) ? null : attributes;

            // The [0] attributes element is always written, even when there are no attributes, so
            // a built request always carries this optional field.
            Asn1Writer attributesWriter = infoWriter.writeConstructed(Asn1Tag.Type.CONTEXT, 0);

            if (null != attributes) {
                for (Map.Entry<ObjectIdentifier, List<byte[]>> attribute : attributes.entrySet()) {
                    Asn1Writer attributeWriter = attributesWriter.writeConstructed(Asn1Tags.SEQUENCE_TAG); // Attribute
                    attributeWriter.writeObjectIdentifier(Asn1Tags.OBJECT_IDENTIFIER_TAG, attribute.getKey());
                    Asn1Writer valuesWriter = attributeWriter.writeConstructed(Asn1Tags.SET_TAG);
                    List<byte[]> values = attribute.getValue();
                    // Values are written unchanged, so each one must already be a complete encoded
                    // element.
                    for (byte[] value : values) valuesWriter.writeElement(value); // AttributeValue
                    valuesWriter.close();
                    attributeWriter.close();
                }
            }

            attributesWriter.close();

            infoWriter.close(); // CertificationRequestInfo
            // The listener is removed only after infoWriter is closed, so the buffer includes the
            // info element's complete encoding.
            requestWriter.removeListener(tbsOutputStream); // {tbsCertificationRequest}

            tbsCertificationRequest = tbsOutputStream.toByteArray();

            // {signatureAlgorithm}
            signatureAlgorithm = new AlgorithmIdentifier(AlgorithmMapper.getAlgorithmIdentifier("Signature",
                    signatureInstance.getAlgorithm()));
            // The AlgorithmIdentifier comes from the Signature's algorithm name through
            // AlgorithmMapper. It must be written after the info and before the BIT STRING,
            // following the structure above.
            signatureAlgorithm.write(requestWriter);

            // Signs exactly the captured info bytes; the signature goes into a BIT STRING with 0
            // unused bits.
            signatureInstance.initSign(privateKey);
            signatureInstance.update(tbsCertificationRequest);

            // {signature}
            requestWriter.writeBitString(Asn1Tags.BIT_STRING_TAG, 0, signature = signatureInstance.sign());

            // Verifying again with the public key catches a private key that does not match the
            // subject's key before the request is finished. The caller's Signature object is
            // reused and is left initialized for verification.
            signatureInstance.initVerify(publicKey);
            signatureInstance.update(tbsCertificationRequest);
            if (!signatureInstance.verify(signature)) {
                throw new InvalidKeyException("public and private keys do not match");
            }

            requestWriter.close(); // CertificationRequest

            writer.close(); // {encoded}

            // The bytes are taken only after the outer writer is closed, so the buffer holds the
            // whole request.
            encoded = encodedOutputStream.toByteArray();
        }

        /**
         * Decodes one CertificationRequest. Listeners capture the raw bytes of the whole request,
         * the info part and the SubjectPublicKeyInfo during parsing, so the original bytes are
         * kept instead of being re-encoded.
         */
        CertificationRequestInfo(Asn1Reader reader)
                throws IOException
        {
            ByteArrayOutputStream encodedOutputStream = new ByteArrayOutputStream(1024); // {encoded}
            reader.addListener(encodedOutputStream);

            Asn1Reader requestReader = reader.readConstructed(Asn1Tags.SEQUENCE_TAG); // CertificationRequest

            ByteArrayOutputStream tbsOutputStream = new ByteArrayOutputStream(1024); // {tbsCertificationRequest}
            requestReader.addListener(tbsOutputStream);

            Asn1Reader infoReader = requestReader.readConstructed(Asn1Tags.SEQUENCE_TAG); // CertificationRequestInfo

            version = infoReader.readInteger(Asn1Tags.INTEGER_TAG);

            subject = new X500Principal(infoReader.readElement());

            // The same listener technique around SubjectPublicKeyInfo gives its exact bytes for
            // the key spec that getPublicKey uses.
            ByteArrayOutputStream encodedPublicKeyOutputStream = new ByteArrayOutputStream(256);
            infoReader.addListener(encodedPublicKeyOutputStream);
            subjectPublicKeyInfo = new SubjectPublicKeyInfo(infoReader);
            infoReader.removeListener(encodedPublicKeyOutputStream);
            encodedPublicKey = new X509EncodedKeySpec(encodedPublicKeyOutputStream.toByteArray());

            Map<ObjectIdentifier, List<byte[]>> tmpAttributes = null;

            // Attributes are optional; without the [0] element tmpAttributes stays null.
            if (infoReader.hasNext(Asn1Tag.Type.CONTEXT, 0)) {
                tmpAttributes = new LinkedHashMap<ObjectIdentifier, List<byte[]>>();
                Asn1Reader attributesReader = infoReader.readConstructed(Asn1Tag.Type.CONTEXT, 0);
                while (attributesReader.hasNext(Asn1Tags.SEQUENCE_TAG)) {
                    Asn1Reader attributeReader = attributesReader.readConstructed(Asn1Tags.SEQUENCE_TAG); // Attribute
                    ObjectIdentifier identifier = attributeReader.readObjectIdentifier(Asn1Tags.OBJECT_IDENTIFIER_TAG);
                    // A repeated OID appends to the existing list, so several Attribute entries of
                    // one type merge. For example, two challengePassword attributes with one value
                    // each give a list of two.
                    List<byte[]> values = tmpAttributes.get(identifier);
                    if (null == values) tmpAttributes.put(identifier, values = new ArrayList<byte[]>(1));
                    Asn1Reader valuesReader = attributeReader.readConstructed(Asn1Tags.SET_TAG);
                    while (valuesReader.hasNext()) values.add(valuesReader.readElement()); // AttributeValue
                    valuesReader.close();
                    // A second SET after the values is rejected with Asn1Exception.
                    if (attributeReader.hasNext(Asn1Tags.SET_TAG)) throw new Asn1Exception("attribute.valuesWithContext " +
                            "is not supported");
                    attributeReader.close();
                }
                attributesReader.close();
            }

            // A [0] element that is present but empty is treated like an absent one and also
            // yields null.
            if ((null == tmpAttributes) || tmpAttributes.isEmpty()) {
                attributes = null;
            } else {
                attributes = tmpAttributes;
                for (Map.Entry<ObjectIdentifier, List<byte[]>> entry : attributes.entrySet()) {
                    ((ArrayList<?>) entry.getValue()).trimToSize();
                }
            }

            infoReader.close(); // CertificationRequestInfo
            // As in the building constructor, the info listener is removed only after infoReader
            // closes, so it holds the complete info element.
            requestReader.removeListener(tbsOutputStream); // {tbsCertificationRequest}

            tbsCertificationRequest = tbsOutputStream.toByteArray();

            // The signature algorithm and the signature follow the info inside the outer SEQUENCE.
            signatureAlgorithm = new AlgorithmIdentifier(requestReader); // {signatureAlgorithm}
            signature = requestReader.readBitString(Asn1Tags.BIT_STRING_TAG); // {signature}

            requestReader.close(); // CertificationRequest

            // The listener is removed after the outer SEQUENCE is closed, so encoded spans the
            // whole request.
            reader.removeListener(encodedOutputStream); // {encoded}

            encoded = encodedOutputStream.toByteArray();
        }
    }

}
