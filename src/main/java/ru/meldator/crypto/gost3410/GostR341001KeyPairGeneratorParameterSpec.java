/*
 * Fixes the generic key pair generator parameter spec to 2001 parameter sets. Each constructor
 * forwards its arguments unchanged to the superclass, so the shorter forms leave the random
 * source, ephemeral flag and masks to it.
 */
package ru.meldator.crypto.gost3410;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.crypto.random.ViPNetRandom;

@ExcludeObfuscation
public class GostR341001KeyPairGeneratorParameterSpec extends GostR3410ECKeyPairGeneratorParameterSpec<GostR341001ParamSet> {
   public GostR341001KeyPairGeneratorParameterSpec(GostR341001ParamSet paramSet) {
      super(paramSet);
   }

   public GostR341001KeyPairGeneratorParameterSpec(GostR341001ParamSet paramSet, ViPNetRandom random, boolean ephemeral) {
      super(paramSet, random, ephemeral);
   }

   public GostR341001KeyPairGeneratorParameterSpec(GostR341001ParamSet paramSet, int masks, ViPNetRandom random, boolean ephemeral) {
      super(paramSet, masks, random, ephemeral);
   }
}
