/*
 * Represents a GOST R 34.10-2001 private key whose scalar is held as an array of parts. It unwraps
 * a 64-byte encrypted form into a key and wraps a key into that same form. It also derives a GOST
 * 28147-89 secret key from a peer public key and a UKM. Wrapping writes two parts as 32-byte
 * little-endian halves and CFB-encrypts them, and unwrapping reads the halves back in the same
 * order. Buffers holding key material are zeroed in finally blocks after use.
 */
package ru.meldator.crypto.gost3410;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.util.Arrays;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.common.util.ByteOrder;
import ru.meldator.crypto.ec.WnafEcPoint;
import ru.meldator.crypto.gost28147.Gost28147ParamSet;
import ru.meldator.crypto.gost28147.Gost28147SecretKey;
import ru.meldator.crypto.gost3411.GostR341194CryptoProDigestSpi;
import ru.meldator.crypto.random.ViPNetRandom;
import ru.meldator.oid.GOSTObjectIdentifiers;
import ru.meldator.oid.ObjectIdentifier;

@ExcludeObfuscation
public final class GostR341001PrivateKey extends GostR3410ECPrivateKey<GostR341001ParamSet> {
   /**
    * Arguments are checked in parameter order, so with several bad arguments the first one is
    * reported. Only the DH identifier gives the DH algorithm name; any other identifier gives the
    * signature name. The new key takes the decryption key's random source.
    */
   public static GostR341001PrivateKey fromEncrypted(Gost28147ParamSet decryptionParamSet, Gost28147SecretKey decryptionKey, byte[] iv, byte[] encryptedKey, ObjectIdentifier identifier, GostR341001ParamSet paramSet, boolean ephemeral) {
      if (decryptionParamSet == null) {
         throw new IllegalArgumentException("{decryptionParamSet} is null");
      } else if (decryptionKey == null) {
         throw new IllegalArgumentException("{decryptionKey} is null");
      } else if (iv != null && iv.length == 8) {
         if (encryptedKey != null && encryptedKey.length == 64) {
            if (identifier == null) {
               throw new IllegalArgumentException("{identifier} is null");
            } else if (paramSet == null) {
               throw new IllegalArgumentException("{paramSet} is null");
            } else {
               byte[] keyBytes = decryptionKey.decryptCFB(decryptionParamSet, iv, encryptedKey);

               GostR341001PrivateKey privateKey;
               try {
                  // The 64 plaintext bytes split into two parts, bytes 0 to 31 and bytes 32 to 63,
                  // each read little-endian, so byte 0 is the least significant byte of the first
                  // part.
                  BigInteger dPart0 = ByteOrder.LittleEndian.bytesToBigInteger(keyBytes, 0, 32);
                  BigInteger dPart1 = ByteOrder.LittleEndian.bytesToBigInteger(keyBytes, 32, 32);
                  privateKey = new GostR341001PrivateKey(GOSTObjectIdentifiers.id_GostR3410_2001DH.equals(identifier) ? "GOST3410-2001DH" : "GOST3410-2001", identifier, ephemeral, paramSet, new BigInteger[]{dPart0, dPart1}, decryptionKey.getRandom());
               } finally {
                  Arrays.fill(keyBytes, (byte)0);
               }

               return privateKey;
            }
         } else {
            throw new IllegalArgumentException("{encryptedKey} is null or its length is not 64");
         }
      } else {
         throw new IllegalArgumentException("{iv} is null or its length is not 8");
      }
   }

   GostR341001PrivateKey(String algorithmName, ObjectIdentifier algorithmIdentifier, boolean ephemeral, GostR341001ParamSet paramSet, BigInteger[] d, ViPNetRandom random) {
      super(algorithmName, algorithmIdentifier, ephemeral, paramSet, d, random);
   }

   /**
    * The cast relies on createPublicInternal below building a GostR341001PublicKey.
    */
   public final GostR341001PublicKey generatePublic() {
      return (GostR341001PublicKey)super.generatePublic();
   }

   final GostR3410ECPublicKey<GostR341001ParamSet> createPublicInternal(WnafEcPoint fastPointQ) {
      return new GostR341001PublicKey(this.algorithmName, this.algorithmIdentifier, this.ephemeral, this.paramSet, fastPointQ);
   }

   /**
    * Multiplies the UKM by every part modulo q, multiplies the peer point by that scalar, and
    * hashes the point with GOST R 34.11-94 to get the key bytes. For example, parts 3 and 5 with
    * UKM 2 give the scalar 2·3·5 = 30 mod q.
    */
   final Gost28147SecretKey generateSecret(GostR341001PublicKey publicKey, BigInteger ukm) throws InvalidKeyException {
      this.checkDisposed();
      publicKey.checkDisposed();
      BigInteger[] d = this.getD();
      if (!this.paramSet.equals(publicKey.getParamSet())) {
         throw new InvalidKeyException("private and public keys are not from the same curve");
      } else {
         BigInteger q = this.paramSet.getQ();
         BigInteger scalar = ukm;

         for (BigInteger dk : d) {
            scalar = scalar.multiply(dk).mod(q);
         }

         // x fills bytes 0 to 31 and y fills bytes 32 to 63, both little-endian. Both parties must
         // hash identical bytes, so this layout must match on each side.
         byte[] coords = new byte[64];
         WnafEcPoint point = publicKey.getFastPointQ().multiply(scalar);
         ByteOrder.LittleEndian.bigIntegerToBytes(point.getX(), coords, 0, 32);
         ByteOrder.LittleEndian.bigIntegerToBytes(point.getY(), coords, 32, 32);
         GostR341194CryptoProDigestSpi digestSpi = new GostR341194CryptoProDigestSpi();
         digestSpi.engineUpdate(coords, 0, coords.length);
         byte[] digest = digestSpi.engineDigest();

         Gost28147SecretKey secretKey;
         try {
            secretKey = new Gost28147SecretKey(digest, this.getRandom());
         } finally {
            Arrays.fill(coords, (byte)0);
            Arrays.fill(digest, (byte)0);
         }

         return secretKey;
      }
   }

   /**
    * Writes only parts 0 and 1, each as 32 little-endian bytes, which is the layout fromEncrypted
    * reads back. The plaintext buffer is zeroed whether or not encryption throws.
    */
   public final byte[] getEncrypted(Gost28147ParamSet encryptionParamSet, Gost28147SecretKey encryptionKey, byte[] iv) {
      BigInteger[] d = this.getD(1);
      if (encryptionParamSet == null) {
         throw new IllegalArgumentException("{encryptionParamSet} is null");
      } else if (encryptionKey == null) {
         throw new IllegalArgumentException("{encryptionKey} is null");
      } else if (iv != null && iv.length == 8) {
         byte[] keyBytes = new byte[64];

         byte[] encrypted;
         try {
            ByteOrder.LittleEndian.bigIntegerToBytes(d[0], keyBytes, 0, 32);
            ByteOrder.LittleEndian.bigIntegerToBytes(d[1], keyBytes, 32, 32);
            encrypted = encryptionKey.encryptCFB(encryptionParamSet, iv, keyBytes);
         } finally {
            Arrays.fill(keyBytes, (byte)0);
         }

         return encrypted;
      } else {
         throw new IllegalArgumentException("{iv} is null or its length is not 8");
      }
   }
}
