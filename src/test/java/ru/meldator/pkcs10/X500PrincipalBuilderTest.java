/*
 * Checks that the name builder emits standard and Russian registration attributes in the order
 * added with proper escaping, and that it refuses malformed values, a repeated common name, and a
 * name built from a country alone.
 */
package ru.meldator.pkcs10;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

class X500PrincipalBuilderTest {

    @Test
    void buildsNameWithRussianAttributesAndQuotedValue() {
        // Each add call becomes its own RDN in the RFC 2253 string, in call order.
        X500Principal principal = new X500PrincipalBuilder()
                .addCommonName("Иванов Иван")
                .addOrganizationName("ООО \"Ромашка\", филиал")
                .addCountryName("RU")
                .addINN("007701234567")
                .addOGRN("1027700132195")
                .addEntrepreneurOGRN("304500116000157")
                .addSNILS("12345678901")
                .addKpFSS("12345")
                .addRnsFSS("1234567890")
                .build();
        // Russian attributes come back by OID as NumericString (0x12) values.
        assertEquals("CN=Иванов Иван,O=ООО \\\"Ромашка\\\"\\, филиал,C=RU,"
                + "1.2.643.3.131.1.1=#120c303037373031323334353637,"
                + "1.2.643.100.1=#120d31303237373030313332313935,"
                + "1.2.643.100.5=#120f333034353030313136303030313537,"
                + "1.2.643.100.3=#120b3132333435363738393031,"
                + "1.2.643.3.141.1.2=#12053132333435,"
                + "1.2.643.3.141.1.1=#120a31323334353637383930",
                principal.getName(X500Principal.RFC2253));
        // A leading # is kept as text, not read as a hex value.
        assertEquals("CN=\\#1 Shop", new X500PrincipalBuilder().addCommonName("#1 Shop").build().getName());
    }

    @Test
    void refusesInvalidAttributes() {
        // Building from a country alone fails at build with IllegalStateException, while the value
        // checks below fail as each value is added.
        assertThrows(IllegalStateException.class, () -> new X500PrincipalBuilder().addCountryName("RU").build());
        // IllegalArgumentException comes for a letter in an INN, a three-letter country, a
        // four-digit KpFSS where five digits pass above, an empty common name and a second common
        // name.
        assertThrows(IllegalArgumentException.class, () -> new X500PrincipalBuilder().addINN("77012x"));
        assertThrows(IllegalArgumentException.class, () -> new X500PrincipalBuilder().addCountryName("RUS"));
        assertThrows(IllegalArgumentException.class, () -> new X500PrincipalBuilder().addKpFSS("1234"));
        assertThrows(IllegalArgumentException.class, () -> new X500PrincipalBuilder().addCommonName(""));
        assertThrows(IllegalArgumentException.class,
                () -> new X500PrincipalBuilder().addCommonName("a").addCommonName("b"));
    }
}
