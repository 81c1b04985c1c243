/*
 * Holds the decoded Authority Key Identifier certificate extension and converts it to and from DER
 * through the Asn1Reader and Asn1Writer abstractions. Each of the three fields is optional and
 * held as null when absent. The reader constructor and write walk the fields in the same order:
 * [0] key identifier, [1] issuer name, [2] serial number. The issuer is limited to a single
 * directoryName inside GeneralNames, and anything else is rejected while reading. CONVERTER
 * exposes the reader constructor to code that decodes extensions by identifier, and equals and
 * hashCode compare all three fields, with two nulls counting as equal.
 */
package ru.meldator.x509;

import java.io.IOException;
import java.math.BigInteger;

import javax.security.auth.x500.X500Principal;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1Exception;
import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1Tag;
import ru.meldator.asn1.Asn1Tags;
import ru.meldator.asn1.Asn1ValueConverter;
import ru.meldator.asn1.Asn1Writable;
import ru.meldator.asn1.Asn1WritableConverter;
import ru.meldator.asn1.Asn1Writer;
import ru.meldator.oid.PKIXObjectIdentifiers;

/**
 * AuthorityKeyIdentifier ::= SEQUENCE {
 *   keyIdentifier             [0] KeyIdentifier           OPTIONAL,
 *   authorityCertIssuer       [1] GeneralNames            OPTIONAL,
 *   authorityCertSerialNumber [2] CertificateSerialNumber OPTIONAL
 * }
 */
@ExcludeObfuscation
public final class AuthorityKeyIdentifier implements Asn1Writable {

    /**
     * Pairs the extension name and its identifier with a read step that simply runs the reader
     * constructor below.
     */
    public static final Asn1ValueConverter<AuthorityKeyIdentifier> CONVERTER = new Asn1WritableConverter<AuthorityKeyIdentifier>("AuthorityKeyIdentifier", PKIXObjectIdentifiers.id_ce_authorityKeyIdentifier) {

        @Override
        public final AuthorityKeyIdentifier read(Asn1Reader reader) throws IOException {
            return new AuthorityKeyIdentifier(reader);
        }
    };

    private final KeyIdentifier keyIdentifier;
    private final X500Principal authorityCertIssuer;
    private final BigInteger authorityCertSerialNumber;

    /**
     * Any argument may be null, meaning that field is left out when written; nothing requires at
     * least one field to be present.
     */
    public AuthorityKeyIdentifier(KeyIdentifier keyIdentifier, X500Principal authorityCertIssuer, BigInteger authorityCertSerialNumber) {
        this.keyIdentifier = keyIdentifier;
        this.authorityCertIssuer = authorityCertIssuer;
        this.authorityCertSerialNumber = authorityCertSerialNumber;
    }

    public AuthorityKeyIdentifier(Asn1Reader reader) throws IOException {
        if (reader == null) {
            throw new IllegalArgumentException("{reader} is null");
        }
        // Fields must appear in the order [0], [1], [2]; each hasNext test looks only at the next
        // element, so an absent field leaves the cursor on the following one.
        Asn1Reader sequence = reader.readConstructed(Asn1Tags.SEQUENCE_TAG);
        if (sequence.hasNext(Asn1Tag.Type.CONTEXT, 0)) {
            // Hands the same reader to KeyIdentifier, which consumes the [0] element with
            // readOctetString.
            this.keyIdentifier = new KeyIdentifier(sequence);
        } else {
            this.keyIdentifier = null;
        }
        if (sequence.hasNext(Asn1Tag.Type.CONTEXT, 1)) {
            // only a single directoryName [4] is supported
            Asn1Reader generalNames = sequence.readConstructed();
            // The first GeneralName must be directoryName [4]; any other choice fails here with
            // Asn1Exception.
            if (!generalNames.hasNext(Asn1Tag.Type.CONTEXT, 4)) {
                throw new Asn1Exception("unsupported GeneralName/CHOICE");
            }
            // X500Principal parses the [4] content as a DER-encoded Name and throws
            // IllegalArgumentException if it is not one.
            this.authorityCertIssuer = new X500Principal(generalNames.readContent());
            // Only one name can be stored, so a second GeneralName is rejected rather than
            // silently dropped.
            if (generalNames.hasNext()) {
                throw new Asn1Exception("unsupported GeneralNames size");
            }
            generalNames.close();
        } else {
            this.authorityCertIssuer = null;
        }
        if (sequence.hasNext(Asn1Tag.Type.CONTEXT, 2)) {
            // Kept as BigInteger so serial numbers longer than a long keep their full value.
            this.authorityCertSerialNumber = sequence.readBigInteger();
        } else {
            this.authorityCertSerialNumber = null;
        }
        sequence.close();
    }

    public final KeyIdentifier getKeyIdentifier() {
        return this.keyIdentifier;
    }

    public final X500Principal getAuthorityCertIssuer() {
        return this.authorityCertIssuer;
    }

    public final BigInteger getAuthorityCertSerialNumber() {
        return this.authorityCertSerialNumber;
    }

    @Override
    public final void write(Asn1Writer writer) throws IOException {
        // Writes the fields in the order the reader expects them and skips each null one; with all
        // three null the result is an empty SEQUENCE.
        Asn1Writer sequenceWriter = writer.writeConstructed(Asn1Tags.SEQUENCE_TAG);
        if (this.keyIdentifier != null) {
            // The key bytes go out as an OCTET STRING under implicit tag [0], the layout the
            // reader constructor consumes.
            sequenceWriter.writeOctetString(Asn1Tag.Type.CONTEXT, 0, this.keyIdentifier.getValue());
        }
        if (this.authorityCertIssuer != null) {
            // Nests the principal's DER Name inside [4] directoryName inside [1] GeneralNames,
            // mirroring the single-name form the reader accepts.
            sequenceWriter.writeConstructed(Asn1Tag.Type.CONTEXT, 1, 1)
                    .writeConstructed(Asn1Tag.Type.CONTEXT, 4, 1)
                    .writeElement(this.authorityCertIssuer.getEncoded());
        }
        if (this.authorityCertSerialNumber != null) {
            sequenceWriter.writeBigInteger(Asn1Tag.Type.CONTEXT, 2, this.authorityCertSerialNumber);
        }
        sequenceWriter.close();
    }

    @Override
    public final int hashCode() {
        // Uses 17/37 accumulation with 0 for null fields, so it agrees with equals, which treats
        // two nulls as equal.
        int result = 17;
        result = 37 * result + (this.keyIdentifier == null ? 0 : this.keyIdentifier.hashCode());
        result = 37 * result + (this.authorityCertIssuer == null ? 0 : this.authorityCertIssuer.hashCode());
        result = 37 * result + (this.authorityCertSerialNumber == null ? 0 : this.authorityCertSerialNumber.hashCode());
        return result;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof AuthorityKeyIdentifier)) {
            return false;
        }
        AuthorityKeyIdentifier authorityKeyIdentifier = (AuthorityKeyIdentifier) object;
        if (this.keyIdentifier == null) {
            if (authorityKeyIdentifier.keyIdentifier != null) {
                return false;
            }
        } else if (!this.keyIdentifier.equals(authorityKeyIdentifier.keyIdentifier)) {
            return false;
        }
        if (this.authorityCertIssuer == null) {
            if (authorityKeyIdentifier.authorityCertIssuer != null) {
                return false;
            }
        } else if (!this.authorityCertIssuer.equals(authorityKeyIdentifier.authorityCertIssuer)) {
            return false;
        }
        if (this.authorityCertSerialNumber == null) {
            if (authorityKeyIdentifier.authorityCertSerialNumber != null) {
                return false;
            }
        } else if (!this.authorityCertSerialNumber.equals(authorityKeyIdentifier.authorityCertSerialNumber)) {
            return false;
        }
        return true;
    }
}
