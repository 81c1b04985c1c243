/*
 * Holds the Extended Key Usage extension as an ordered set of key purpose identifiers and converts
 * it to and from a DER SEQUENCE of OBJECT IDENTIFIERs. Every constructor builds a LinkedHashSet,
 * so duplicates collapse and identifiers keep first-seen order, which is the order write emits
 * them in. The string, set and reader constructors each refuse an empty result, either by their
 * signature or by a check. USAGES maps well-known purposes to readable labels, which only toString
 * uses.
 */
package ru.meldator.x509;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1Exception;
import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1Tags;
import ru.meldator.asn1.Asn1ValueConverter;
import ru.meldator.asn1.Asn1Writable;
import ru.meldator.asn1.Asn1WritableConverter;
import ru.meldator.asn1.Asn1Writer;
import ru.meldator.oid.ObjectIdentifier;
import ru.meldator.oid.PKIXObjectIdentifiers;

/**
 * ExtendedKeyUsage ::= SEQUENCE OF KeyPurposeId
 *
 * KeyPurposeId ::= OBJECT IDENTIFIER
 */
@ExcludeObfuscation
public final class ExtendedKeyUsage implements Asn1Writable {

    public static final Asn1ValueConverter<ExtendedKeyUsage> CONVERTER = new Asn1WritableConverter<ExtendedKeyUsage>("ExtKeyUsage", PKIXObjectIdentifiers.id_ce_extKeyUsage) {

        @Override
        public final ExtendedKeyUsage read(Asn1Reader reader) throws IOException {
            return new ExtendedKeyUsage(reader);
        }
    };

    /**
     * Labels used only by toString; identifiers not in this map are printed bare.
     */
    private static final Map<ObjectIdentifier, String> USAGES = new HashMap<ObjectIdentifier, String>();

    static {
        USAGES.put(PKIXObjectIdentifiers.anyExtendedKeyUsage, "any extended key usage");
        USAGES.put(PKIXObjectIdentifiers.id_kp_serverAuth, "server authentication");
        USAGES.put(PKIXObjectIdentifiers.id_kp_clientAuth, "client authentication");
        USAGES.put(PKIXObjectIdentifiers.id_kp_codeSigning, "code signing");
        USAGES.put(PKIXObjectIdentifiers.id_kp_emailProtection, "email protection");
        USAGES.put(PKIXObjectIdentifiers.id_kp_timeStamping, "time stamping");
        USAGES.put(PKIXObjectIdentifiers.id_kp_OCSPSigning, "OCSP signing");
    }

    private final Set<ObjectIdentifier> usages;

    /**
     * The first parameter guarantees at least one entry; each string goes through
     * ObjectIdentifier.parseObjectIdentifier, and a repeated string is kept once.
     */
    public ExtendedKeyUsage(String usage, String... moreUsages) {
        this.usages = new LinkedHashSet<ObjectIdentifier>();
        usages.add(ObjectIdentifier.parseObjectIdentifier(usage));
        for (String moreUsage: moreUsages) {
            usages.add(ObjectIdentifier.parseObjectIdentifier(moreUsage));
        }
    }

    public ExtendedKeyUsage(Set<ObjectIdentifier> usages) {
        if (usages == null) {
            throw new IllegalArgumentException("{usages} is null");
        }
        if (usages.isEmpty()) {
            throw new IllegalArgumentException("{usages} is empty");
        }
        // Copies the caller's set, so later changes to it do not reach this object; the copy keeps
        // that set's iteration order.
        this.usages = new LinkedHashSet<ObjectIdentifier>(usages);
    }

    public ExtendedKeyUsage(Asn1Reader reader) throws IOException {
        if (reader == null) {
            throw new IllegalArgumentException("{reader} is null");
        }
        this.usages = new LinkedHashSet<ObjectIdentifier>();
        final Asn1Reader sequence = reader.readConstructed(Asn1Tags.SEQUENCE_TAG);
        // Reads every remaining element, each of which must carry the OBJECT IDENTIFIER tag; an
        // identifier repeated in the input is kept once and so is written once.
        while (sequence.hasNext()) {
            this.usages.add(sequence.readObjectIdentifier(Asn1Tags.OBJECT_IDENTIFIER_TAG));
        }
        sequence.close();
        // An empty SEQUENCE gets through the loop without error, so emptiness is checked
        // separately and rejected with Asn1Exception.
        if (this.usages.isEmpty()) {
            throw new Asn1Exception("empty ExtKeyUsage value");
        }
    }

    /**
     * Returns a copy, so callers cannot change this instance.
     */
    public final Set<ObjectIdentifier> getUsages() {
        return new LinkedHashSet<ObjectIdentifier>(this.usages);
    }

    /**
     * Gives each identifier's toString form, in set order.
     */
    public final List<String> getExtendedKeyUsage() {
        List<String> list = new ArrayList<String>();
        for (ObjectIdentifier usage: usages) {
            list.add(usage.toString());
        }
        return list;
    }

    @Override
    public final void write(Asn1Writer writer) throws IOException {
        final Asn1Writer sequence = writer.writeConstructed(Asn1Tags.SEQUENCE_TAG);
        for (ObjectIdentifier usage : this.usages) {
            sequence.writeObjectIdentifier(Asn1Tags.OBJECT_IDENTIFIER_TAG, usage);
        }
        sequence.close();
    }

    @Override
    public final int hashCode() {
        // Set hashing ignores order, which matches equals.
        return this.usages.hashCode();
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof ExtendedKeyUsage)) {
            return false;
        }
        final ExtendedKeyUsage extendedKeyUsage = (ExtendedKeyUsage) object;
        // Set equality ignores order, so two values with the same purposes in a different order
        // are equal even though write encodes them differently.
        return this.usages.equals(extendedKeyUsage.usages);
    }

    @Override
    public final String toString() {
        final Formatter formatter = new Formatter();
        boolean hasUsages = false;
        for (ObjectIdentifier usage: usages) {
            if (hasUsages) {
                formatter.format(", ");
            } else {
                hasUsages = true;
            }
            // A known identifier prints as its label followed by the identifier in parentheses,
            // and an unknown one prints as just the identifier; entries are joined by ", ".
            String value = USAGES.get(usage);
            if (value == null) {
                formatter.format("%s", usage);
            } else {
                formatter.format("%s (%s)", value, usage);
            }
        }
        return formatter.toString();
    }
}
