/*
 * Writes content as one primitive universal BIT STRING whose unused-bits byte is zero.
 */
package ru.meldator.asn1;

import java.io.IOException;

class PrimitiveBitStringWriter extends ValueWriter
{
  PrimitiveBitStringWriter(DerWriter writer)
  {
    super(writer);
  }
  
  @Override
  final void writeContent(DerWriter writer, byte[] source, int offset, int length) throws IOException
  {
    writer.writeIdentifier(Asn1Tag.Type.UNIVERSAL, Asn1Tag.Encoding.PRIMITIVE, 3);
    // The length includes the unused-bits byte, so 4 content bytes give 5.
    writer.writeLength(length + 1);
    writer.write(0); // Unused bits.
    writer.write(source, offset, length);
  }
}
