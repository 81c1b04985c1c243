/*
 * Binds the generic GOST R 34.10 elliptic-curve key factory to 2001 keys by supplying the concrete
 * key and spec classes and the constructors that build them. Public keys come from either a
 * parameter-set-and-point spec or X.509 bytes. Private keys come from a parameter-set-and-scalar
 * spec. Every key built here passes true for the flag that the key pair generator fills from its
 * ephemeral setting. The two nested classes expose the same logic under the key agreement and
 * signature algorithm names and identifiers.
 */
package ru.meldator.crypto.gost3410;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.crypto.random.ViPNetRandom;
import ru.meldator.oid.GOSTObjectIdentifiers;
import ru.meldator.oid.ObjectIdentifier;

@ExcludeObfuscation
public abstract class GostR341001KeyFactorySpi extends AbstractGostR3410ECKeyFactory<GostR341001ParamSet> {
   GostR341001KeyFactorySpi(String algorithmName, ObjectIdentifier algorithmIdentifier) {
      super(algorithmName, algorithmIdentifier, GostR341001PublicKey.class, GostR341001PublicKeySpec.class, GostR341001PrivateKey.class, GostR341001PrivateKeySpec.class);
   }

   final GostR3410ECPublicKey<GostR341001ParamSet> createGostR3410ECPublicKey(GostR3410ECPublicKeySpec<GostR341001ParamSet> keySpec) throws InvalidKeySpecException {
      return new GostR341001PublicKey(this.algorithmName, this.algorithmIdentifier, true, keySpec.getParamSet(), keySpec.getPointQ());
   }

   final GostR3410ECPublicKey<GostR341001ParamSet> createGostR3410ECPublicKey(X509EncodedKeySpec keySpec) throws InvalidKeySpecException {
      return GostR341001PublicKey.fromEncoded(this.algorithmName, this.algorithmIdentifier, true, keySpec.getEncoded());
   }

   final GostR3410ECPrivateKey<GostR341001ParamSet> createGostR3410ECPrivateKey(GostR3410ECPrivateKeySpec<GostR341001ParamSet> keySpec) throws InvalidKeySpecException {
      // Each private key built from a spec gets its random source from the static getter, not from
      // the caller.
      return new GostR341001PrivateKey(this.algorithmName, this.algorithmIdentifier, true, keySpec.getParamSet(), keySpec.getD(), ViPNetRandom.getViPNetRandom());
   }

   GostR3410ECPublicKeySpec<GostR341001ParamSet> createGostR3410ECPublicKeySpec(GostR3410ECPublicKey<GostR341001ParamSet> key, Class<? extends KeySpec> keySpecClass) throws InvalidKeySpecException {
      return new GostR341001PublicKeySpec(key.paramSet, key.getPointQ());
   }

   /**
    * The spec wraps the key's own encoding, so it can go back through the X.509 branch above,
    * which parses it with fromEncoded.
    */
   X509EncodedKeySpec createX509EncodedKeySpec(GostR3410ECPublicKey<GostR341001ParamSet> key, Class<? extends KeySpec> keySpecClass) throws InvalidKeySpecException {
      return new X509EncodedKeySpec(key.getEncoded());
   }

   @ExcludeObfuscation
   public static final class DH extends GostR341001KeyFactorySpi {
      public DH() {
         super("GOST3410-2001DH", GOSTObjectIdentifiers.id_GostR3410_2001DH);
      }
   }

   @ExcludeObfuscation
   public static final class Signature extends GostR341001KeyFactorySpi {
      public Signature() {
         super("GOST3410-2001", GOSTObjectIdentifiers.id_GostR3410_2001);
      }
   }
}
