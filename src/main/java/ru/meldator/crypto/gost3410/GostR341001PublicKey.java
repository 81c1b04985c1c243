package ru.meldator.crypto.gost3410;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.ECPoint;
import java.security.spec.InvalidKeySpecException;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1;
import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1Tags;
import ru.meldator.asn1.Asn1Writer;
import ru.meldator.asn1.gost.GostR341001PublicKeyParameters;
import ru.meldator.asn1.x509.AlgorithmIdentifier;
import ru.meldator.asn1.x509.SubjectPublicKeyInfo;
import ru.meldator.common.util.ByteOrder;
import ru.meldator.crypto.ec.WnafEcPoint;
import ru.meldator.oid.GOSTObjectIdentifiers;
import ru.meldator.oid.ObjectIdentifier;

@ExcludeObfuscation
public final class GostR341001PublicKey extends GostR3410ECPublicKey<GostR341001ParamSet> {
   /**
    * Rebuilds a key from an X.509 SubjectPublicKeyInfo (RFC 4491): the algorithm must be the given
    * identifier, its parameters must name a known 2001 curve, and the key is an OCTET STRING of X
    * then Y, 32 little-endian bytes each.
    */
   public static GostR341001PublicKey fromEncoded(String algorithmName, ObjectIdentifier algorithmIdentifier, boolean ephemeral, byte[] encoded) throws InvalidKeySpecException {
      if (algorithmName == null) {
         throw new IllegalArgumentException("{algorithmName} is null");
      } else if (algorithmIdentifier == null) {
         throw new IllegalArgumentException("{algorithmIdentifier} is null");
      } else if (encoded == null) {
         throw new IllegalArgumentException("{encoded} is null");
      } else {
         try {
            SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(encoded);
            AlgorithmIdentifier algorithm = info.getAlgorithm();
            if (!algorithmIdentifier.equals(algorithm.getIdentifier())) {
               throw new InvalidKeySpecException(String.format("unsupported key algorithm %s", algorithm.getIdentifier()));
            }

            byte[] parameters = algorithm.getParameters();
            if (parameters == null) {
               throw new InvalidKeySpecException("public key parameters are absent");
            }

            ObjectIdentifier paramSetIdentifier = Asn1.decode(parameters, GostR341001PublicKeyParameters.class).getPublicKeyParamSet();
            GostR341001ParamSet paramSet = GostR341001ParamSet.tryValueOf(paramSetIdentifier);
            if (paramSet == null) {
               throw new InvalidKeySpecException(String.format("unsupported parameter set %s", paramSetIdentifier));
            }

            Asn1Reader reader = new Asn1Reader(new ByteArrayInputStream(info.getKey()));
            byte[] key = reader.readOctetString(Asn1Tags.OCTET_STRING_TAG);
            if (reader.hasNext()) {
               throw new InvalidKeySpecException("public key has trailing data");
            }
            reader.close();

            if (key.length != 64) {
               throw new InvalidKeySpecException("public key length is not 64");
            }

            BigInteger x = ByteOrder.LittleEndian.bytesToBigInteger(key, 0, 32);
            BigInteger y = ByteOrder.LittleEndian.bytesToBigInteger(key, 32, 32);
            return new GostR341001PublicKey(algorithmName, algorithmIdentifier, ephemeral, paramSet, new ECPoint(x, y));
         } catch (IOException e) {
            throw new InvalidKeySpecException(e);
         } catch (IllegalArgumentException e) {
            // A malformed SubjectPublicKeyInfo or a coordinate out of (0, p) is reported this way.
            throw new InvalidKeySpecException(e);
         }
      }
   }

   GostR341001PublicKey(String algorithmName, ObjectIdentifier algorithmIdentifier, boolean ephemeral, GostR341001ParamSet paramSet, ECPoint pointQ) {
      super(algorithmName, algorithmIdentifier, ephemeral, paramSet, pointQ);
   }

   GostR341001PublicKey(String algorithmName, ObjectIdentifier algorithmIdentifier, boolean ephemeral, GostR341001ParamSet paramSet, WnafEcPoint fastPointQ) {
      super(algorithmName, algorithmIdentifier, ephemeral, paramSet, fastPointQ);
   }

   public final String getFormat() {
      return "X.509";
   }

   /**
    * SubjectPublicKeyInfo with the parameters {curve, CryptoPro GOST R 34.11-94 set} and a BIT
    * STRING holding an OCTET STRING of X then Y, 32 little-endian bytes each (RFC 4491 2.3).
    */
   public final byte[] getEncoded() {
      ECPoint pointQ = this.getPointQ();
      byte[] key = new byte[64];
      ByteOrder.LittleEndian.bigIntegerToBytes(pointQ.getAffineX(), key, 0, 32);
      ByteOrder.LittleEndian.bigIntegerToBytes(pointQ.getAffineY(), key, 32, 32);

      try {
         ByteArrayOutputStream keyStream = new ByteArrayOutputStream(66);
         Asn1Writer keyWriter = new Asn1Writer(keyStream);
         keyWriter.writeOctetString(Asn1Tags.OCTET_STRING_TAG, key);
         keyWriter.close();

         byte[] parameters = Asn1.encode(new GostR341001PublicKeyParameters(this.paramSet.getIdentifier(), GOSTObjectIdentifiers.id_GostR3411_94_CryptoProParamSet));
         ByteArrayOutputStream stream = new ByteArrayOutputStream(128);
         Asn1Writer writer = new Asn1Writer(stream);
         Asn1Writer sequence = writer.writeConstructed(Asn1Tags.SEQUENCE_TAG);
         new AlgorithmIdentifier(this.algorithmIdentifier, parameters).write(sequence);
         sequence.writeBitString(0, keyStream.toByteArray());
         sequence.close();
         writer.close();
         return stream.toByteArray();
      } catch (IOException e) {
         // Writing known values to memory is not expected to fail.
         throw new AssertionError(e);
      }
   }
}
