/*
 * Wraps the raw bytes of a key identifier, which can be built from a public key's hash, from given
 * bytes, or from a DER OCTET STRING. write emits the bytes as an OCTET STRING, and equality and
 * hashing compare byte contents.
 */
package ru.meldator.x509;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Arrays;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1Tags;
import ru.meldator.asn1.Asn1Writable;
import ru.meldator.asn1.Asn1Writer;
import ru.meldator.asn1.x509.SubjectPublicKeyInfo;

/**
 * KeyIdentifier ::= OCTET STRING
 */
@ExcludeObfuscation
public final class KeyIdentifier implements Asn1Writable {

    private final byte[] value;

    /**
     * Hashes only the subject public key bits taken from the key's encoded SubjectPublicKeyInfo,
     * not the whole structure, which gives a 20-byte SHA-1 value.
     */
    public KeyIdentifier(PublicKey publicKey) {
        if (publicKey == null) {
            throw new IllegalArgumentException("{publicKey} is null");
        }
        try {
            final SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(publicKey.getEncoded());
            this.value = MessageDigest.getInstance("SHA1").digest(info.getKey());
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is required on every Java platform, so a missing algorithm is treated as
            // impossible.
            throw new AssertionError(e);
        }
    }

    public KeyIdentifier(byte[] value) {
        if (value == null) {
            throw new IllegalArgumentException("{value} is null");
        }
        // The bytes are cloned on the way in and again in getValue, so callers cannot change a
        // stored identifier.
        this.value = value.clone();
    }

    public KeyIdentifier(Asn1Reader reader) throws IOException {
        if (reader == null) {
            throw new IllegalArgumentException("{reader} is null");
        }
        // Consumes the next element as an OCTET STRING; AuthorityKeyIdentifier and
        // SubjectKeyIdentifier both call this with their own reader.
        this.value = reader.readOctetString();
    }

    public final byte[] getValue() {
        return this.value.clone();
    }

    @Override
    public final void write(Asn1Writer writer) throws IOException {
        writer.writeOctetString(Asn1Tags.OCTET_STRING_TAG, this.value);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(this.value);
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof KeyIdentifier)) {
            return false;
        }
        final KeyIdentifier keyIdentifier = (KeyIdentifier) object;
        return Arrays.equals(this.value, keyIdentifier.value);
    }
}
