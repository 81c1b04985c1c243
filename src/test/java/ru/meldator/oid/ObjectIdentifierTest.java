/*
 * Checks parsing, formatting, equality and hashing of object identifiers against predefined
 * constants, and refusal of malformed dotted text.
 */
package ru.meldator.oid;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ObjectIdentifierTest {

    @Test
    void parsesFormatsAndCompares() {
        ObjectIdentifier parsed = ObjectIdentifier.parseObjectIdentifier("1.2.643.2.2.9");
        assertEquals("1.2.643.2.2.9", parsed.toString());
        assertEquals(GOSTObjectIdentifiers.id_GostR3411_94, parsed);
        assertEquals(GOSTObjectIdentifiers.id_GostR3411_94.hashCode(), parsed.hashCode());
        assertNotEquals(GOSTObjectIdentifiers.id_HMACGostR3411_94, parsed);
        assertEquals("1.2.840.113549.1.1.2", PKCSObjectIdentifiers.md2WithRSAEncryption.toString());
        // arc(1) appends one component, and getLength counts components, six for 1.2.643.2.2.9.
        assertEquals(new ObjectIdentifier(1, 2, 643, 2, 2, 9, 1), parsed.arc(1));
        assertEquals(6, parsed.getLength());
    }

    @Test
    void badTextIsRefused() {
        // Refused: empty, a single arc, empty arcs, letters, a first arc above 2, a second arc of
        // 40 under first arc 1, a negative arc and an eleven-digit arc.
        for (String text : new String[] {"", "1", "1..2", "1.2.", "a.b", "3.1", "1.40", "1.-2", "1.2.99999999999"})
            assertThrows(IllegalArgumentException.class, () -> ObjectIdentifier.parseObjectIdentifier(text), text);
    }
}
