/*
 * Holds the Key Usage extension as an EnumSet of named bits and converts it to and from a DER BIT
 * STRING of at most two bytes. Usage ordinals match bit numbers 0 to 8, so the boolean-array
 * constructor, getKeyUsage and write can use ordinal order and bit index interchangeably. Bit n
 * sits in byte n/8 at mask 1 << (7 - n%8), counted from the most significant bit, both when
 * reading and, through a 16-bit flags word, when writing. Every constructor rejects an empty set.
 */
package ru.meldator.x509;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1Exception;
import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1ValueConverter;
import ru.meldator.asn1.Asn1Writable;
import ru.meldator.asn1.Asn1WritableConverter;
import ru.meldator.asn1.Asn1Writer;
import ru.meldator.oid.PKIXObjectIdentifiers;

/**
 * KeyUsage ::= BIT STRING {
 *   digitalSignature(0),
 *   nonRepudiation(1),
 *   keyEncipherment(2),
 *   dataEncipherment(3),
 *   keyAgreement(4),
 *   keyCertSign(5),
 *   cRLSign(6),
 *   encipherOnly(7),
 *   decipherOnly(8)
 * }
 */
@ExcludeObfuscation
public final class KeyUsage implements Asn1Writable {

    public static final Asn1ValueConverter<KeyUsage> CONVERTER = new Asn1WritableConverter<KeyUsage>("KeyUsage", PKIXObjectIdentifiers.id_ce_keyUsage) {

        @Override
        public final KeyUsage read(Asn1Reader reader) throws IOException {
            return new KeyUsage(reader);
        }
    };

    @ExcludeObfuscation
    public enum Usage {
        DIGITAL_SIGNATURE(0, "digitalSignature"),
        NON_REPUDIATION(1, "nonRepudiation"),
        KEY_ENCIPHERMENT(2, "keyEncipherment"),
        DATA_ENCIPHERMENT(3, "dataEncipherment"),
        KEY_AGREEMENT(4, "keyAgreement"),
        KEY_CERT_SIGN(5, "keyCertSign"),
        CRL_SIGN(6, "cRLSign"),
        ENCIPHER_ONLY(7, "encipherOnly"),
        DECIPHER_ONLY(8, "decipherOnly");

        /**
         * Position in the BIT STRING, counted from the most significant bit of the first byte.
         */
        private final int bit;
        private final String description;

        Usage(final int bit, final String description) {
            this.bit = bit;
            this.description = description;
        }
    }

    private final Set<Usage> usages;

    /**
     * Index i stands for bit i, so {true, false, false, false, false, true} means digitalSignature
     * and keyCertSign; an array longer than 9 or with no true entry throws.
     */
    public KeyUsage(boolean... usages) {
        if (usages == null) {
            throw new IllegalArgumentException("{usages} is null");
        }
        final Usage[] values = Usage.values();
        if (usages.length > values.length) {
            throw new IllegalArgumentException("{usages} length is greater than the number of supported values");
        }
        this.usages = EnumSet.noneOf(Usage.class);
        for (int i = 0; i < usages.length; i++) {
            if (usages[i]) {
                this.usages.add(values[i]);
            }
        }
        if (this.usages.isEmpty()) {
            throw new IllegalArgumentException("{usages} is empty");
        }
    }

    public KeyUsage(Usage first, Usage... rest) {
        if (first == null) {
            throw new IllegalArgumentException("{first} is null");
        }
        if (rest == null) {
            throw new IllegalArgumentException("{rest} is null");
        }
        // EnumSet.of also throws if any element of rest is null.
        this.usages = EnumSet.of(first, rest);
    }

    public KeyUsage(Set<Usage> usages) {
        if (usages == null) {
            throw new IllegalArgumentException("{usages} is null");
        }
        // For an empty set that is not an EnumSet, EnumSet.copyOf itself throws
        // IllegalArgumentException, so the check below catches only an empty EnumSet.
        this.usages = EnumSet.copyOf(usages);
        if (this.usages.isEmpty()) {
            throw new IllegalArgumentException("{usages} is empty");
        }
    }

    public KeyUsage(Asn1Reader reader) throws IOException {
        if (reader == null) {
            throw new IllegalArgumentException("{reader} is null");
        }
        final byte[] bytes = reader.readBitString();
        // Two bytes cover bits 0 to 15, which is enough for all nine usages; only bits 0 to 8 are
        // examined below.
        if (bytes.length == 0 || bytes.length > 2) {
            throw new Asn1Exception("invalid KeyUsage value");
        }
        this.usages = EnumSet.noneOf(Usage.class);
        for (Usage usage: Usage.values()) {
            // keyCertSign (bit 5) tests byte 0 with mask 0x04, and decipherOnly (bit 8) tests byte
            // 1 with mask 0x80; the length guard skips bit 8 when only one byte is present.
            if ((usage.bit / 8) < bytes.length && (bytes[usage.bit / 8] & (1 << (7 - usage.bit % 8))) != 0) {
                this.usages.add(usage);
            }
        }
        if (this.usages.isEmpty()) {
            throw new Asn1Exception("empty KeyUsage value");
        }
    }

    public final Set<Usage> getUsages() {
        // Returns a copy, so callers cannot change this instance.
        return EnumSet.copyOf(this.usages);
    }

    public final boolean[] getKeyUsage() {
        // An array of nine flags indexed by bit number, the same shape the boolean-array
        // constructor accepts.
        boolean[] result = new boolean[Usage.values().length];
        for (Usage usage : usages) {
            result[usage.bit] = true;
        }
        return result;
    }

    @Override
    public final void write(Asn1Writer writer) throws IOException {
        // usages iterate in bit order, so bits ends up as the highest set bit + 1
        int bits = 0;
        // Bit n is set at 1 << (15 - n), so the high byte of flags holds bits 0 to 7 and the low
        // byte holds bit 8.
        int flags = 0;
        for (Usage usage: this.usages) {
            bits = usage.bit + 1;
            flags |= (1 << (15 - usage.bit));
        }
        if (bits == 0) {
            throw new IllegalStateException("empty KeyUsage value");
        }
        // The unused-bit count trims the trailing zeros after the highest set bit.
        // digitalSignature with keyCertSign gives flags 0x8400 and bits 6, so one byte 0x84 with 2
        // unused bits; adding decipherOnly gives bytes 0x84, 0x80 with 7 unused bits.
        if (bits <= 8) {
            writer.writeBitString(8 - bits, new byte[]{(byte) (flags >>> 8)});
        } else {
            writer.writeBitString(16 - bits, new byte[]{(byte) (flags >>> 8), (byte) flags});
        }
    }

    @Override
    public final int hashCode() {
        return this.usages.hashCode();
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof KeyUsage)) {
            return false;
        }
        final KeyUsage keyUsage = (KeyUsage) object;
        return this.usages.equals(keyUsage.usages);
    }

    @Override
    public final String toString() {
        // Joins the descriptions in bit order with ", ".
        final StringBuilder sb = new StringBuilder();
        boolean hasUsages = false;
        for (Usage usage: usages) {
            if (hasUsages) {
                sb.append(", ");
            } else {
                hasUsages = true;
            }
            sb.append(usage.description);
        }
        return sb.toString();
    }
}
