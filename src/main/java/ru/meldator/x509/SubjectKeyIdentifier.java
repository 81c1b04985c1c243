/*
 * Holds the Subject Key Identifier extension, a single KeyIdentifier written as a plain OCTET
 * STRING, and delegates encoding, decoding, hashing and equality to it. Both constructors leave
 * the field non-null, which the delegating methods rely on.
 */
package ru.meldator.x509;

import java.io.IOException;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1ValueConverter;
import ru.meldator.asn1.Asn1Writable;
import ru.meldator.asn1.Asn1WritableConverter;
import ru.meldator.asn1.Asn1Writer;
import ru.meldator.oid.PKIXObjectIdentifiers;

/**
 * SubjectKeyIdentifier ::= KeyIdentifier
 */
@ExcludeObfuscation
public final class SubjectKeyIdentifier implements Asn1Writable {

    /**
     * Reading delegates to the reader constructor, which in turn hands the reader to
     * KeyIdentifier.
     */
    public static final Asn1ValueConverter<SubjectKeyIdentifier> CONVERTER = new Asn1WritableConverter<SubjectKeyIdentifier>("SubjectKeyIdentifier", PKIXObjectIdentifiers.id_ce_subjectKeyIdentifier) {

        @Override
        public final SubjectKeyIdentifier read(Asn1Reader reader) throws IOException {
            return new SubjectKeyIdentifier(reader);
        }
    };

    private final KeyIdentifier keyIdentifier;

    public SubjectKeyIdentifier(KeyIdentifier keyIdentifier) {
        if (keyIdentifier == null) {
            throw new IllegalArgumentException("{keyIdentifier} is null");
        }
        this.keyIdentifier = keyIdentifier;
    }

    public SubjectKeyIdentifier(Asn1Reader reader) throws IOException {
        if (reader == null) {
            throw new IllegalArgumentException("{reader} is null");
        }
        // KeyIdentifier either returns an instance or throws, so the field is never null.
        this.keyIdentifier = new KeyIdentifier(reader);
    }

    public final KeyIdentifier getKeyIdentifier() {
        return this.keyIdentifier;
    }

    @Override
    public final void write(Asn1Writer writer) throws IOException {
        // Uses the universal OCTET STRING tag, unlike the implicit [0] tag the same bytes get
        // inside AuthorityKeyIdentifier.
        this.keyIdentifier.write(writer);
    }

    @Override
    public final int hashCode() {
        return this.keyIdentifier.hashCode();
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof SubjectKeyIdentifier)) {
            return false;
        }
        final SubjectKeyIdentifier subjectKeyIdentifier = (SubjectKeyIdentifier) object;
        // Two values are equal when their wrapped identifiers hold the same bytes.
        return this.keyIdentifier.equals(subjectKeyIdentifier.keyIdentifier);
    }
}
