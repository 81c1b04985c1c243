/*
 * Adapts the generic elliptic-curve key pair generator to GOST R 34.10-2001. The hooks below read
 * the parameter set, random source and ephemeral flag from inherited fields and wrap a computed
 * point or scalar parts into 2001 key objects. The nested classes expose this under the key
 * agreement and signature names and identifiers.
 */
package ru.meldator.crypto.gost3410;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECPoint;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.oid.GOSTObjectIdentifiers;
import ru.meldator.oid.ObjectIdentifier;

@ExcludeObfuscation
public abstract class GostR341001KeyPairGeneratorSpi extends AbstractGostR3410ECKeyPairGenerator<GostR341001ParamSet> {
   GostR341001KeyPairGeneratorSpi(String algorithmName, ObjectIdentifier algorithmIdentifier) {
      super(algorithmName, algorithmIdentifier, GostR341001KeyPairGeneratorParameterSpec.class);
   }

   /**
    * Accepts every 2001 parameter set spec with no further checks.
    */
   final void checkParameterSpec(GostR3410ECKeyPairGeneratorParameterSpec<? extends GostR341001ParamSet> parameterSpec) throws InvalidAlgorithmParameterException {
   }

   final PublicKey createPublicKey(ECPoint pointQ) {
      return new GostR341001PublicKey(this.algorithmName, this.algorithmIdentifier, this.ephemeral, this.paramSet, pointQ);
   }

   /**
    * The private scalar arrives as an array of parts, the same shape that the private key's
    * generateSecret multiplies together modulo q.
    */
   final PrivateKey createPrivateKey(BigInteger[] d) {
      return new GostR341001PrivateKey(this.algorithmName, this.algorithmIdentifier, this.ephemeral, this.paramSet, d, this.random);
   }

   @ExcludeObfuscation
   public static final class DH extends GostR341001KeyPairGeneratorSpi {
      public DH() {
         super("GOST3410-2001DH", GOSTObjectIdentifiers.id_GostR3410_2001DH);
      }
   }

   @ExcludeObfuscation
   public static final class Signature extends GostR341001KeyPairGeneratorSpi {
      public Signature() {
         super("GOST3410-2001", GOSTObjectIdentifiers.id_GostR3410_2001);
      }
   }
}
