/*
 * assertRoundTrip makes each converter encode a value to exactly the expected hex and decode that
 * hex back to an equal value, and assertRefused expects IllegalArgumentException from decode.
 * KeyIdentifier goes through the generic Asn1.encode and Asn1.decode instead, which report
 * malformed input with IOException rather than IllegalArgumentException.
 */
package ru.meldator.x509;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

import ru.meldator.asn1.Asn1;
import ru.meldator.asn1.Asn1ValueConverter;
import ru.meldator.asn1.x509.Extension;
import ru.meldator.common.util.Hex;
import ru.meldator.oid.PKIXObjectIdentifiers;
import ru.meldator.pkcs9.ChallengePassword;
import ru.meldator.pkcs9.ExtensionRequest;

/**
 * The X.509 extensions and PKCS #9 attributes through their CONVERTERs: DER known answers both
 * ways, and malformed DER refused.
 */
class ExtensionAndAttributeConvertersTest {

    /**
     * Comparing hex strings rather than arrays makes a mismatch show readable bytes; the value
     * side relies on the class's equals.
     */
    private static <T> void assertRoundTrip(Asn1ValueConverter<T> converter, T value, String der) {
        assertEquals(der, Hex.encode(converter.encode(value)));
        assertEquals(value, converter.decode(Hex.decode(der)));
    }

    /**
     * The DER hex doubles as the failure message, so a failing row names itself.
     */
    private static void assertRefused(Asn1ValueConverter<?> converter, String der) {
        assertThrows(IllegalArgumentException.class, () -> converter.decode(Hex.decode(der)), der);
    }

    @Test
    void extensionsEncodeAndDecodeBack() throws Exception {
        // cA true with a path length of 0, then cA false with none.
        assertRoundTrip(BasicConstraints.CONVERTER, new BasicConstraints(true, 0), "30060101ff020100");
        assertRoundTrip(BasicConstraints.CONVERTER, new BasicConstraints(false), "3000");
        assertRoundTrip(KeyUsage.CONVERTER,
                new KeyUsage(KeyUsage.Usage.DIGITAL_SIGNATURE, KeyUsage.Usage.KEY_ENCIPHERMENT), "030205a0");
        // Adding DECIPHER_ONLY, a bit past the first eight, makes the encoding one byte longer
        // than the first KeyUsage.
        assertRoundTrip(KeyUsage.CONVERTER,
                new KeyUsage(KeyUsage.Usage.DIGITAL_SIGNATURE, KeyUsage.Usage.DECIPHER_ONLY), "0303078080");
        assertRoundTrip(ExtendedKeyUsage.CONVERTER, new ExtendedKeyUsage("1.3.6.1.5.5.7.3.1", "1.3.6.1.5.5.7.3.2"),
                "301406082b0601050507030106082b06010505070302");
        KeyIdentifier keyIdentifier = new KeyIdentifier(Hex.decode("0102"));
        // The bare KeyIdentifier and the SubjectKeyIdentifier wrapping it encode to the same
        // bytes.
        assertArrayEquals(Hex.decode("04020102"), Asn1.encode(keyIdentifier));
        assertEquals(keyIdentifier, Asn1.decode(Hex.decode("04020102"), KeyIdentifier.class));
        assertRoundTrip(SubjectKeyIdentifier.CONVERTER, new SubjectKeyIdentifier(keyIdentifier), "04020102");
        // [0] keyIdentifier, [1] { [4] Name "CN=CA" }, [2] serial 5
        assertRoundTrip(AuthorityKeyIdentifier.CONVERTER,
                new AuthorityKeyIdentifier(keyIdentifier, new X500Principal("CN=CA"), BigInteger.valueOf(5)),
                "301a80020102a111a40f300d310b3009060355040313024341820105");
    }

    @Test
    void attributesEncodeAndDecodeBack() {
        // The six Cyrillic letters take two UTF-8 bytes each, twelve in all.
        assertRoundTrip(ChallengePassword.CONVERTER, new ChallengePassword("пароль"), "0c11a0e893670eb7deb165a91115");
        // A PrintableString value is read too.
        assertEquals(new ChallengePassword("secret"), ChallengePassword.CONVERTER.decode(Hex.decode("1306736563726574")));
        // critical TRUE is written, critical FALSE (the DEFAULT) is left out.
        assertRoundTrip(ExtensionRequest.CONVERTER, new ExtensionRequest(
                new Extension(PKIXObjectIdentifiers.id_ce_keyUsage, true, Hex.decode("030205a0")),
                new Extension(PKIXObjectIdentifiers.id_ce_subjectKeyIdentifier, false, Hex.decode("04020102"))),
                "301d300e0603551d0f0101ff0404030205a0300b0603551d0e040404020102");
    }

    @Test
    void malformedDerIsRefused() {
        assertRefused(BasicConstraints.CONVERTER, "30060101ff0201");     // truncated
        assertRefused(KeyUsage.CONVERTER, "030100");                     // no bits
        assertRefused(KeyUsage.CONVERTER, "03020880");                   // 8 unused bits
        assertRefused(ExtendedKeyUsage.CONVERTER, "3000");               // empty SEQUENCE OF
        assertRefused(SubjectKeyIdentifier.CONVERTER, "0405010203");     // truncated
        assertRefused(AuthorityKeyIdentifier.CONVERTER, "3004a1028000"); // GeneralName other than directoryName
        assertRefused(ChallengePassword.CONVERTER, "160141");            // IA5String
        assertRefused(ExtensionRequest.CONVERTER, "300730050603551d0f"); // Extension without extnValue
        assertThrows(java.io.IOException.class, () -> Asn1.decode(Hex.decode("0404010203"), KeyIdentifier.class));
    }
}
