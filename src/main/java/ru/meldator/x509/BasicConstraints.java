/*
 * Holds the Basic Constraints extension, a CA flag plus a path length limit, and converts it to
 * and from DER. The limit is an int with sentinels instead of a nullable value: -1 for a non-CA,
 * and Integer.MAX_VALUE for a CA with no limit. The reader constructor fills the same sentinels
 * when fields are absent, and write omits them, so both directions agree on how defaults are
 * encoded.
 */
package ru.meldator.x509;

import java.io.IOException;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1Tags;
import ru.meldator.asn1.Asn1ValueConverter;
import ru.meldator.asn1.Asn1Writable;
import ru.meldator.asn1.Asn1WritableConverter;
import ru.meldator.asn1.Asn1Writer;
import ru.meldator.oid.PKIXObjectIdentifiers;

/**
 * BasicConstraints ::= SEQUENCE {
 *   cA                      BOOLEAN DEFAULT FALSE,
 *   pathLenConstraint       INTEGER (0..MAX) OPTIONAL
 * }
 */
@ExcludeObfuscation
public final class BasicConstraints implements Asn1Writable {

    /**
     * Reading delegates to the reader constructor below.
     */
    public static final Asn1ValueConverter<BasicConstraints> CONVERTER = new Asn1WritableConverter<BasicConstraints>("BasicConstraints", PKIXObjectIdentifiers.id_ce_basicConstraints) {

        @Override
        public final BasicConstraints read(Asn1Reader reader) throws IOException {
            return new BasicConstraints(reader);
        }
    };

    private final boolean ca;
    private final int pathLenConstraint;

    /**
     * Picks the sentinel that matches the flag, so BasicConstraints(true) means a CA with
     * unlimited path length and BasicConstraints(false) means a non-CA.
     */
    public BasicConstraints(boolean ca) {
        this(ca, ca ? Integer.MAX_VALUE : -1);
    }

    /**
     * Enforces that the limit matches the flag: a CA needs 0 or more and a non-CA needs a negative
     * value, so (true, -1) and (false, 0) both throw.
     */
    public BasicConstraints(boolean ca, int pathLenConstraint) {
        if (ca && pathLenConstraint < 0) {
            throw new IllegalArgumentException("CA certificate should have non-negative pathLenConstraint");
        }
        if (!ca && pathLenConstraint >= 0) {
            throw new IllegalArgumentException("non-CA certificate should have negative pathLenConstraint");
        }
        this.ca = ca;
        this.pathLenConstraint = pathLenConstraint;
    }

    public BasicConstraints(Asn1Reader reader) throws IOException {
        if (reader == null) {
            throw new IllegalArgumentException("{reader} is null");
        }
        Asn1Reader sequence = reader.readConstructed(Asn1Tags.SEQUENCE_TAG);
        // cA is DEFAULT FALSE, so an absent BOOLEAN means false; values read here do not pass
        // through the checks of the constructor above.
        if (sequence.hasNext(Asn1Tags.BOOLEAN_TAG)) {
            this.ca = sequence.readBoolean(Asn1Tags.BOOLEAN_TAG);
        } else {
            this.ca = false;
        }
        if (sequence.hasNext(Asn1Tags.INTEGER_TAG)) {
            this.pathLenConstraint = sequence.readInteger(Asn1Tags.INTEGER_TAG);
        } else {
            this.pathLenConstraint = this.ca ? Integer.MAX_VALUE : -1;
        }
        sequence.close();
    }

    public final boolean isCA() {
        return this.ca;
    }

    public final int getPathLenConstraint() {
        return this.pathLenConstraint;
    }

    @Override
    public final void write(Asn1Writer writer) throws IOException {
        Asn1Writer sequenceWriter = writer.writeConstructed(Asn1Tags.SEQUENCE_TAG);
        // A non-CA writes an empty SEQUENCE because false is the default and is omitted. For
        // example, (true, 0) writes BOOLEAN true and INTEGER 0, while (true) writes only the
        // BOOLEAN, which reads back as MAX_VALUE.
        if (this.ca) {
            sequenceWriter.writeBoolean(Asn1Tags.BOOLEAN_TAG, true);
            if (this.pathLenConstraint >= 0 && this.pathLenConstraint < Integer.MAX_VALUE) {
                sequenceWriter.writeInteger(Asn1Tags.INTEGER_TAG, this.pathLenConstraint);
            }
        }
        sequenceWriter.close();
    }

    @Override
    public final int hashCode() {
        // For (true, 2) this gives 37 * (37 * 17 + 1) + 2 = 23312.
        int result = 17;
        result = 37 * result + (this.ca ? 1 : 0);
        result = 37 * result + this.pathLenConstraint;
        return result;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof BasicConstraints)) {
            return false;
        }
        BasicConstraints basicConstraints = (BasicConstraints) object;
        if (this.ca != basicConstraints.ca) {
            return false;
        }
        if (this.pathLenConstraint != basicConstraints.pathLenConstraint) {
            return false;
        }
        return true;
    }
}
