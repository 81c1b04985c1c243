/*
 * Checks each nested segment of a constructed BIT STRING: it must carry the primitive BIT STRING
 * tag and begin with an unused-bits count from 0 to 7.
 */
package ru.meldator.asn1;

import java.io.EOFException;
import java.io.IOException;

class ConstructedBitStringReader extends ConstructedReader
{
  ConstructedBitStringReader(DerReader reader)
  {
    super(reader);
  }
  
  @Override
  final void readNested(Asn1Tag tag) throws IOException
  {
    if (!tag.equals(Asn1Tags.BIT_STRING_TAG))
      throw new Asn1Exception(String.format("unexpected nested %s inside constructed BIT STRING", tag));
    int unusedBits;
    // A negative result from read() means input ended before the count byte.
    if ((unusedBits = read()) < 0)
      throw new EOFException("unexpected end of input source");
    if (unusedBits < 0 || unusedBits > 7)
      throw new Asn1Exception(String.format(
          "unable to decode content as BIT STRING: unused bits is %d", 
          unusedBits));
  }
}
