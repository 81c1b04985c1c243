/*
 * Implements a two-party key agreement over GOST R 34.10-2001 keys that yields only a GOST
 * 28147-89 secret key, since both raw-byte generateSecret overloads throw. The caller first calls
 * init with a private key and an 8-byte IvParameterSpec, whose little-endian value becomes the
 * UKM. Next comes one doPhase call with the peer's public key and lastPhase true. Last comes
 * generateSecret with a GOST 28147-89 algorithm name. The three fields carry state between these
 * calls, and generateSecret clears only the peer key, so another doPhase can reuse the same
 * private key and UKM. A null key passed to either init clears all state.
 */
package ru.meldator.crypto.gost3410;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.common.util.ByteOrder;
import ru.meldator.common.util.Disposable;

@ExcludeObfuscation
public class GostR341001KeyAgreementSpi extends KeyAgreementSpi implements Disposable {
   private GostR341001PrivateKey privateKey;
   /**
    * User keying material decoded from the IV. It is non-null only after a successful
    * parameterized init, and doPhase refuses to run without it.
    */
   private BigInteger ukm;
   /**
    * Peer key stored by doPhase. Its presence marks the phase as done, and generateSecret requires
    * it.
    */
   private GostR341001PublicKey publicKey;

   public void dispose() {
      this.privateKey = null;
      this.publicKey = null;
      this.ukm = null;
   }

   /**
    * Clears only the peer key and keeps the private key and UKM, so a new doPhase and
    * generateSecret round can follow without a new init.
    */
   void engineReset() {
      this.publicKey = null;
   }

   /**
    * This overload cannot carry a UKM, so it refuses any non-null key; a null key does a full
    * reset through dispose.
    */
   protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
      if (key == null) {
         this.dispose();
      } else {
         throw new UnsupportedOperationException("GOST3410-2001DH key agreement must be initialized using an IvParameterSpec");
      }
   }

   /**
    * Checks and stores the key, then takes the UKM from the IV. For example, the IV bytes 01 00 00
    * 00 00 00 00 00 decode little-endian to UKM 1.
    */
   protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
      if (key == null) {
         this.dispose();
      } else {
         if (!(key instanceof GostR341001PrivateKey)) {
            throw new InvalidKeyException(String.format("unsupported %s/%s private key", key.getAlgorithm(), key.getFormat()));
         }

         GostR341001PrivateKey gostKey;
         if ((gostKey = (GostR341001PrivateKey)key).isDisposed()) {
            throw new InvalidKeyException("key is disposed");
         }

         this.privateKey = gostKey;
         // Cleared before the IV check, so any init discards the peer key of an earlier run and a
         // failed one leaves no stale UKM: doPhase and generateSecret report "not initialized".
         this.ukm = null;
         this.engineReset();
         if (params instanceof IvParameterSpec) {
            byte[] iv;
            if ((iv = ((IvParameterSpec) params).getIV()).length != 8) {
               throw new InvalidAlgorithmParameterException("IV length is not 8 bytes");
            }

            BigInteger ukm = ByteOrder.LittleEndian.bytesToBigInteger(iv, 0, iv.length);
            // A zero UKM would make the scalar zero in generateSecret, so it is refused and not
            // kept.
            if (BigInteger.ZERO.equals(ukm)) {
               throw new InvalidAlgorithmParameterException("IV is zero");
            }

            this.ukm = ukm;
            return;
         }

         // Reached when params is null or not an IvParameterSpec. The private key stays stored but
         // ukm is null, so doPhase still fails as not initialized.
         throw new InvalidAlgorithmParameterException("GOST3410-2001DH key agreement must be initialized using an IvParameterSpec");
      }

   }

   /**
    * Accepts one peer public key per round. The checks run in order, so a second call reports the
    * phase as already done before it looks at the key. It returns null because a two-party
    * agreement has no intermediate key.
    */
   protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException {
      if (this.privateKey != null && this.ukm != null) {
         if (this.publicKey != null) {
            throw new IllegalStateException("second phase already executed");
         } else if (key == null) {
            throw new InvalidKeyException("{key} is null");
         } else if (!(key instanceof GostR341001PublicKey)) {
            throw new InvalidKeyException(String.format("unsupported %s/%s public key", key.getAlgorithm(), key.getFormat()));
         } else if (!lastPhase) {
            throw new UnsupportedOperationException("multiparty key agreement is not supported");
         } else {
            GostR341001PublicKey gostPublicKey;
            if ((gostPublicKey = (GostR341001PublicKey)key).isDisposed()) {
               throw new InvalidKeyException("key is disposed");
            } else if (!this.privateKey.getParamSet().equals(gostPublicKey.getParamSet())) {
               throw new InvalidKeyException("private and public keys are not from the same curve");
            } else {
               this.publicKey = gostPublicKey;
               return null;
            }
         }
      } else {
         throw new IllegalStateException("key agreement is not initialized");
      }
   }

   protected byte[] engineGenerateSecret() {
      throw new UnsupportedOperationException("raw secret key is not available");
   }

   protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws ShortBufferException {
      throw new UnsupportedOperationException("raw secret key is not available");
   }

   /**
    * Accepts only the GOST 28147-89 name or its OID string, compared case-insensitively. The key
    * itself is derived by the private key's generateSecret.
    */
   protected SecretKey engineGenerateSecret(String algorithm) throws NoSuchAlgorithmException, InvalidKeyException {
      if (this.privateKey != null && this.publicKey != null) {
         if (algorithm == null) {
            throw new NoSuchAlgorithmException("{algorithm} is null");
         } else if (!"GOST28147-89".equalsIgnoreCase(algorithm) && !"1.2.643.2.2.21".equalsIgnoreCase(algorithm)) {
            throw new NoSuchAlgorithmException(String.format("unsupported secret key algorithm %s", algorithm));
         } else {
            GostR341001PrivateKey privateKey = this.privateKey;
            BigInteger ukm = this.ukm;

            try {
               return privateKey.generateSecret(this.publicKey, ukm);
            } finally {
               // The finally clears the peer key even when derivation throws, so each
               // generateSecret needs a fresh doPhase.
               this.engineReset();
            }
         }
      } else {
         throw new IllegalStateException("key agreement is not initialized or not completed");
      }
   }

   /**
    * Drops the key and UKM references when the object is collected.
    */
   protected void finalize() throws Throwable {
      this.dispose();
      super.finalize();
   }
}
