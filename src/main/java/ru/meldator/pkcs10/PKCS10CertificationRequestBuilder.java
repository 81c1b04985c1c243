/*
 * Collects the fields of a new PKCS #10 request and produces a signed PKCS10CertificationRequest.
 * The subject and its public key must be set before build, while attributes and extensions can be
 * added in any order. Extensions are gathered in one map and re-encoded after every addition as a
 * single extensionRequest attribute, which replaces the previous one. build hands everything to
 * CertificationRequestInfo, which encodes, signs and checks that the two keys match.
 */
package ru.meldator.pkcs10;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1ValueConverter;
import ru.meldator.asn1.x509.Extension;
import ru.meldator.oid.ObjectIdentifier;
import ru.meldator.pkcs9.ChallengePassword;
import ru.meldator.pkcs9.ExtensionRequest;
import ru.meldator.x509.ExtendedKeyUsage;
import ru.meldator.x509.KeyUsage;

@ExcludeObfuscation
public final class PKCS10CertificationRequestBuilder
{
    /**
     * Kept zero-based, as encoded. The default 0 already means version 1, so calling version() is
     * optional.
     */
    private int version;

    private X500Principal subject;
    private PublicKey subjectPublicKey;

    private Map<ObjectIdentifier, Extension> extensions;
    private Map<ObjectIdentifier, List<byte[]>> attributes;

    public final PKCS10CertificationRequestBuilder version(int version)
    {
        // Only version 1 is accepted, and it is stored as 0.
        if (1 != version) throw new IllegalArgumentException(String.format("unsupported version: %d", version));
        this.version = version - 1;
        return this;
    }

    public final PKCS10CertificationRequestBuilder subject(X500Principal subject, PublicKey subjectPublicKey)
    {
        // The subject and its key can be set only once and always together, so build needs to
        // check only the subject.
        if (null != this.subject) throw new IllegalStateException("subject is already defined");
        if (null == subject) throw new IllegalArgumentException("{subject} is null");
        if (null == subjectPublicKey) throw new IllegalArgumentException("{subjectPublicKey} is null");
        this.subject = subject;
        this.subjectPublicKey = subjectPublicKey;
        return this;
    }

    /**
     * Encodes the password as a challengePassword attribute, replacing any earlier one.
     */
    public final PKCS10CertificationRequestBuilder challengePassword(String password)
    {
        ChallengePassword challengePassword = new ChallengePassword(password);
        Asn1ValueConverter<ChallengePassword> converter = ChallengePassword.CONVERTER;
        return attribute(converter.getIdentifier().toString(), converter.encode(challengePassword));
    }

    /**
     * Adds key usage as a critical extension.
     */
    public final PKCS10CertificationRequestBuilder keyUsage(boolean... keyUsage)
    {
        KeyUsage content = new KeyUsage(keyUsage);
        Asn1ValueConverter<KeyUsage> converter = KeyUsage.CONVERTER;
        return extension(converter.getIdentifier(), true, converter.encode(content));
    }

    /**
     * Extended key usage is also added as a critical extension.
     */
    public final PKCS10CertificationRequestBuilder extendedKeyUsage(String oid, String... oids)
    {
        ExtendedKeyUsage content = new ExtendedKeyUsage(oid, oids);
        Asn1ValueConverter<ExtendedKeyUsage> converter = ExtendedKeyUsage.CONVERTER;
        return extension(converter.getIdentifier(), true, converter.encode(content));
    }

    public final PKCS10CertificationRequestBuilder extension(String identifier, boolean critical, byte[] value)
    {
        if (null == identifier) throw new IllegalArgumentException("{identifier} is null");
        if (null == value) throw new IllegalArgumentException("{value} is null");
        return extension(ObjectIdentifier.parseObjectIdentifier(identifier), critical, value);
    }

    private PKCS10CertificationRequestBuilder extension(ObjectIdentifier identifier, boolean critical, byte[] value)
    {
        if (null == identifier) throw new IllegalArgumentException("{identifier} is null");
        if (null == value) throw new IllegalArgumentException("{value} is null");
        // Keyed by OID, so adding an extension again replaces it while it keeps its original
        // position.
        if (null == extensions) extensions = new LinkedHashMap<ObjectIdentifier, Extension>();
        extensions.put(identifier,
                new Extension(identifier, critical, value));
        // Each call rebuilds the extensionRequest attribute from all extensions so far. For
        // example, after keyUsage and then extendedKeyUsage, the attribute holds both extensions
        // in one encoding.
        return attribute(ExtensionRequest.CONVERTER.getIdentifier(),
                ExtensionRequest.CONVERTER.encode(new ExtensionRequest(extensions.values())));
    }

    public final PKCS10CertificationRequestBuilder attribute(String identifier, byte[] value)
    {
        if (null == identifier) throw new IllegalArgumentException("{identifier} is null");
        if (null == value) throw new IllegalArgumentException("{value} is null");
        return attribute(ObjectIdentifier.parseObjectIdentifier(identifier), value);
    }

    /**
     * Each identifier keeps a single value, so calling again with the same OID replaces the
     * previous list. The value is cloned, so later changes by the caller do not reach the stored
     * copy.
     */
    private PKCS10CertificationRequestBuilder attribute(ObjectIdentifier identifier, byte[] value)
    {
        if (null == identifier) throw new IllegalArgumentException("{identifier} is null");
        if (null == value) throw new IllegalArgumentException("{value} is null");
        if (null == attributes) attributes = new LinkedHashMap<ObjectIdentifier, List<byte[]>>();
        List<byte[]> values = new ArrayList<byte[]>(1);
        values.add(value.clone());
        attributes.put(identifier, values);
        return this;
    }

    public final PKCS10CertificationRequest build(Signature signature, PrivateKey subjectPrivateKey)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException
    {
        // subjectPublicKey is not checked separately because subject() always sets both.
        if (null == subject) throw new IllegalStateException("subject is not defined");
        if (null == signature) throw new IllegalArgumentException("{signature} is null");
        if (null == subjectPrivateKey) throw new IllegalArgumentException("{subjectPrivateKey} is null");

        // The Signature object is used first to sign and then to verify; a private key that does
        // not match the public key gives InvalidKeyException.
        try {
            return new PKCS10CertificationRequest(
                    new PKCS10CertificationRequest.CertificationRequestInfo(
                            version, subject, attributes, signature, subjectPublicKey, subjectPrivateKey)
            );
        } catch (IOException e) {
            // Encoding writes only into in-memory buffers, so an IOException is treated as
            // impossible and rethrown as AssertionError.
            throw new AssertionError(e);
        }
    }
}
