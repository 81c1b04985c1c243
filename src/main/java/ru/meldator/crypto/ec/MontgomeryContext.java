package ru.meldator.crypto.ec;

import java.math.BigInteger;

/**
 * Arithmetic modulo p using Montgomery representation.
 *
 */
public final class MontgomeryContext {

	private final int[] _radixSquaredWords;
	private final int[] _negModInverseWords;
	private final BigInteger _radix;
	private final BigInteger _radixSquared;
	private final BigInteger _negModInverse;
	private final BigInteger _radixInverse;
	public final BigInteger modulus;
	public final int[] modulusWords;
	private int[] oneWords;
	public final int[] zero;
	public final int[] one;

	/**
	 * Creates new {@link MontgomeryContext}.
	 * @param radixExponent Exponent of Montgomery representation radix.
	 * @param modulus Modulus, must be a prime.
	 */
	public MontgomeryContext(final int radixExponent, final BigInteger modulus) {

		this.modulus = modulus;
		modulusWords = toWords(modulus);

		_radix = BigInteger.ONE.shiftLeft(radixExponent);

		// The result is not kept; only the check that it fits in the word array takes effect.
		toWords(_radix.mod(modulus));
		_radixSquared = _radix.multiply(_radix).mod(modulus);
		_radixSquaredWords = toWords(_radixSquared);
		_negModInverse = modulus.negate().modInverse(_radix);
		_negModInverseWords = toWords(_negModInverse);
		_radixInverse = _radix.modInverse(modulus);

		toWords(_radixInverse);
		oneWords = toWords(BigInteger.ONE);
		zero = encode(BigInteger.ZERO);
		one = encode(BigInteger.ONE);
		encode(BigInteger.valueOf(2));
	}

	public int[] bytesToWordsLE(final byte[] bytes, final int offset) {
		// Reads four bytes per word from offset, least significant byte first, so the array must
		// hold at least 4 * word count bytes after offset.
		final int[] w = new int[(modulus.bitLength() + 31) / 32];
		for(int i = 0; i < w.length; i++) {
			w[i] = (bytes[offset + (i << 2) + 0] & 0xff) | ((bytes[offset + (i << 2) + 1] & 0xff) << 8)
				| ((bytes[offset + (i << 2) + 2] & 0xff) << 16) | ((bytes[offset + (i << 2) + 3] & 0xff) << 24);
		}
		return w;
	}

	public int[] bytesToWordsBE(final byte[] bytes, final int offset) {
		final int[] w = new int[(modulus.bitLength() + 31) / 32];
		for(int i = 0; i < w.length; i++) {
			// Word 0 comes from the last four bytes, so the value is read as big-endian starting
			// at offset.
			w[i] = (bytes[offset + ((w.length - i) << 2) - 1] & 0xff) | ((bytes[offset + ((w.length - i) << 2) - 2] & 0xff) << 8)
				| ((bytes[offset + ((w.length - i) << 2) - 3] & 0xff) << 16) | ((bytes[offset + ((w.length - i) << 2) - 4] & 0xff) << 24);
		}
		return w;
	}

	public int[] toWords(final BigInteger val) {

		// toByteArray may add a leading sign byte; it lands in a word past the modulus width only
		// when that byte is nonzero, and for values below the modulus it is zero and ignored.
		final byte[] bytes = val.toByteArray();
		final int[] w = new int[(modulus.bitLength() + 31) / 32];
		// read the big-endian bytes from the least significant end, four at a time
		int byteIndex = bytes.length - 1;
		int wordIndex = 0;
		while(byteIndex >= 0) {
			final int b0 = bytes[byteIndex] & 0xff;
			final int b1 = byteIndex > 0 ? bytes[byteIndex - 1] & 0xff : 0;
			final int b2 = byteIndex > 1 ? bytes[byteIndex - 2] & 0xff : 0;
			final int b3 = byteIndex > 2 ? bytes[byteIndex - 3] & 0xff : 0;
			final int word = (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;
			if (word != 0) {
				w[wordIndex] = word;
			}
			byteIndex -= 4;
			wordIndex++;
		}

		return w;
	}

	public static void wordsToBytesBE(final int[] words, final byte[] bytes, final int offset) {
		for(int i = 0; i < words.length; i++) {
			final long val = words[i];
			// Word 0 goes to the last four bytes after offset.
			bytes[offset + ((words.length - i) << 2) - 1] = (byte)(val);
			bytes[offset + ((words.length - i) << 2) - 2] = (byte)(val >> 8);
			bytes[offset + ((words.length - i) << 2) - 3] = (byte)(val >> 16);
			bytes[offset + ((words.length - i) << 2) - 4] = (byte)(val >> 24);
		}
	}

	/**
	 * Converts from big natural to standard representation.
	 * @param words Big natural.
	 * @return Big integer in standard representation.
	 */
	public static BigInteger wordsToBigInteger(final int[] words) {
		final byte[] bytes = new byte[words.length << 2];
		for(int i = 0; i < words.length; i++) {
			final long val = words[i];
			bytes[((words.length - i) << 2) - 1] = (byte)(val);
			bytes[((words.length - i) << 2) - 2] = (byte)(val >> 8);
			bytes[((words.length - i) << 2) - 3] = (byte)(val >> 16);
			bytes[((words.length - i) << 2) - 4] = (byte)(val >> 24);
		}
		return new BigInteger(1, bytes);
	}

	/**
	 * Creates copy of {@code aWords}.
	 * @param aWords Source words.
	 * @return Copy of {@code aWords}.
	 */
	public static int[] copyWords(final int[] aWords) {
		return aWords.clone();
	}

	/**
	 * Converts element from standard representation to Montgomery.
	 * @param aWords Element in standard representation.
	 * @return Element in Montgomery representation.
	 */
	public int[] toMontgomery(final int[] aWords) {
		return montMul(aWords, _radixSquaredWords);
	}

	/**
	 * Converts element from Montgomery representation to standard.
	 * @param aWords Element in Montgomery representation.
	 * @return Element in standard representation.
	 */
	public int[] fromMontgomery(final int[] aWords) {
		return montMul(aWords, oneWords);
	}

	/**
	 * Converts integer from standard representation to Montgomery and returns result.
	 * @param a Element in standard representation.
	 * @return Element in Montgomery representation.
	 */
	public int[] encode(final BigInteger a) {
		return toMontgomery(toWords(a));
	}

	/**
	 * Converts array of integers from standard representation to Montgomery and returns result.
	 * @param a Array of elements in standard representation.
	 * @return Result of conversion.
	 */
	public int[][] encodeAll(final BigInteger[] a) {
		final int[][] result = new int[a.length][];
		for (int i = 0; i < result.length; i++) {
			result[i] = encode(a[i]);
		}
		return result;
	}

	/**
	 * Converts integer from Montgomery representation to standard and returns result.
	 * @param a Element in Montgomery representation.
	 * @return Element in standard representation.
	 */
	public BigInteger decode(final int[] a) {
		return wordsToBigInteger(fromMontgomery(copyWords(a)));
	}

	/**
	 * Converts array of integers from Montgomery representation to standard and returns result.
	 * @param a Array of elements in Montgomery representation.
	 * @return Result of conversion.
	 */
	public BigInteger[] decodeAll(final int[][] a) {
		final BigInteger[] result = new BigInteger[a.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = decode(a[i]);
		}
		return result;
	}

	/**
	 * Performs modular addition.
	 * Result is placed to {@code aWords}.
	 * @param aWords Addend.
	 * @param bWords Addend.
	 */
	public int[] modAdd(final int[] aWords, final int[] bWords) {
		// A carry out of the top word means the true sum exceeds the word width and must be at
		// least p, so subtract p; inputs are expected to be below p.
		if (addWords(aWords, bWords) != 0 || greaterOrEqual(aWords, modulusWords)) {
			subWords(aWords, modulusWords);
		}
		return aWords;
	}

	/**
	 * Performs modular subtraction of two integers,
	 * result is placed to {@code aWords}.
	 * @param aWords Minuend.
	 * @param bWords Subtrahend.
	 */
	public int[] modSub(final int[] aWords, final int[] bWords) {
		// A borrow means a < b; adding p wraps the value back into [0, p).
		if (subWords(aWords, bWords) != 0) {
			addWords(aWords, modulusWords);
		}
		return aWords;
	}

	/**
	 * Negates integer modulo p.
	 * @param aWords Value to negate.
	 * @return {@code aWords} itself if it is zero, otherwise a new array with the negated value.
	 */
	public int[] modNegate(final int[] aWords) {
		if (isZero(aWords)) {
			return aWords;
		}
		// p - a is in (0, p) only for a in (0, p); zero is returned as is because p - 0 is not
		// reduced.
		final int[] wr = modulusWords.clone();
		subWords(wr, aWords);
		return wr;
	}

	/**
	 * Performs modular doubling,
	 * result is placed to {@code aWords}.
	 * @param aWords Operand.
	 */
	public int[] modDouble(final int[] aWords) {
		long carry = 0;
		for (int i = 0, len = aWords.length; i < len; i++) {
			// Doubling is done inline rather than through addWords so the word array is only read
			// once.
			carry += 2 * (aWords[i] & 0xffffffffl);
			aWords[i] = (int)carry;
			carry >>>= 32;
		}

		if ((int)carry != 0 || greaterOrEqual(aWords, modulusWords)) {
			subWords(aWords, modulusWords);
		}
		return aWords;
	}

	/**
	 * Performs modular halving,
	 * result is placed to {@code aWords}.
	 * @param aWords Operand.
	 */
	public int[] modHalve(final int[] aWords) {
		if ((aWords[0] & 1) == 0) {
			shiftRightWords(aWords);
		}
		else {
			// For odd a, a + p is even, so halving it gives a/2 mod p; the carry from the addition
			// becomes the new top bit.
			final int carry = addWords(aWords, modulusWords);
			shiftRightWords(aWords);
			aWords[aWords.length - 1] = aWords[aWords.length - 1] | (carry << 31);
		}
		return aWords;
	}

	/**
	 * Divides integer by 2 and places result to {@code aWords}.
	 * @param aWords Operand.
	 */
	public int[] shiftRightOne(final int[] aWords) {
		shiftRightWords(aWords);
		return aWords;
	}

	/**
	 * Performs Montgomery multiplication of two integers with reduction.
	 * @param aWords Multiplier.
	 * @param bWords Multiplier.
	 * @return New array with the product.
	 */
	public int[] montMul(final int[] aWords, final int[] bWords) {
		// Word-serial Montgomery product: each outer step adds a*b[i]-style terms plus u*modulus
		// so the low word becomes zero, then shifts down one word, giving a*b*2^-(32*wordCount)
		// mod p.
		final int wordCount = aWords.length;
		final int negModInverse = _negModInverseWords[0];
		final int[] wr = new int[wordCount];
		long carry = 0;
		for (int i = 0; i < wordCount; i++) {
			final long aWord = aWords[i] & 0xffffffffl;

			final long rword = wr[0] & 0xffffffffl;
			final long bword = bWords[0] & 0xffffffffl;
			long tmp = rword + aWord * bword;

			// u is chosen so that the low 32 bits of tmp + u*modulus[0] are zero; only the low
			// word of -p^-1 mod radix matters here.
			final long u = (int)tmp * (long)negModInverse & 0xffffffffl;

			long rhigh = tmp >>> 32;
			tmp = (tmp & 0xffffffffl) + u * (modulusWords[0] & 0xffffffffl);
			long rlow = tmp >>> 32;

			for (int j = 1; j < wordCount; j++) {
				tmp = (wr[j] & 0xffffffffl) + aWord * (bWords[j] & 0xffffffffl) + rhigh;
				rhigh = tmp >>> 32;

				tmp = (tmp & 0xffffffffl) + u * (modulusWords[j] & 0xffffffffl) + rlow;
				rlow = tmp >>> 32;

				wr[j - 1] = (int)tmp;
			}

			tmp = carry + rhigh + rlow;
			wr[wordCount - 1] = (int)tmp;
			carry = tmp >>> 32;
		}

		// The running sum stays below 2p, so one conditional subtraction is enough to bring the
		// result into [0, p).
		if (carry != 0 || greaterOrEqual(wr, modulusWords)) {
			subWords(wr, modulusWords);
		}
		return wr;
	}

	/**
	 * Performs Montgomery square of integer with reduction.
	 * @param aWords Integer to square.
	 * @return New array with the square.
	 */
	public int[] montSquare(final int[] aWords) {
		return montMul(aWords, aWords);
	}

	/**
	 * Extended Euclidean algorithm to calculate the inverse of a in the field Fp.
	 * @param aWords Integer to inverse.
	 * @return Result of calculation.
	 */
	public int[] modInverse(final int[] aWords) {
		// Zero has no inverse; the loop below would also never start.
		if (isZero(aWords)) {
			throw new ArithmeticException();
		}
		final int wordCount = aWords.length;
		final int[] t1 = copyWords(aWords);
		final int[] t1x = new int[wordCount];
		t1x[0] = 1;
		final int[] t2 = modulusWords.clone();
		final int[] t2x = new int[wordCount];

		// Phase 1 - binary extended Euclidean algorithm, counting iterations;
		// gives the inverse multiplied by 2^shifts
		int shifts = 0;
		while(!isZero(t1)) {
			if ((t2[0] & 1) == 0) {			// second value is even
				shiftRightWords(t2);
				// A carry out means the coefficient overflowed the word width, so subtracting the
				// modulus keeps it representable.
				if (addWords(t1x, t1x) != 0) {
					subWords(t1x, modulusWords);
				}
			}
			else if ((t1[0] & 1) == 0) {	// first value is even
				shiftRightWords(t1);
				if (addWords(t2x, t2x) != 0) {
					subWords(t2x, modulusWords);
				}
			}
			else if (greaterThan(t2, t1)) {	// both odd, second value is greater
				subWords(t2, t1);
				shiftRightWords(t2);
				if (addWords(t2x, t1x) != 0) {
					subWords(t2x, modulusWords);
				}
				if (addWords(t1x, t1x) != 0) {
					subWords(t1x, modulusWords);
				}
			}
			else {
				subWords(t1, t2);
				shiftRightWords(t1);
				if (addWords(t1x, t2x) != 0) {
					subWords(t1x, modulusWords);
				}
				if (addWords(t2x, t2x) != 0) {
					subWords(t2x, modulusWords);
				}
			}
			shifts++;
		}
		// Bring t2x below p before taking p - t2x, otherwise the subtraction would wrap.
		if (greaterOrEqual(t2x, modulusWords)) {
			subWords(t2x, modulusWords);
		}

		int[] inverse = modulusWords.clone();

		subWords(inverse, t2x);

		// For example, a 256-bit modulus in 8 words gives totalShifts = 256.
		final int totalShifts = wordCount << 5;

		// Phase 2 - remove factor 2^shifts via Montgomery multiplications (totalShifts is the modulus width in bits)
		if (shifts < totalShifts) {
			inverse = montMul(inverse, _radixSquaredWords); // pre-scaling to avoid more complex shifted multiply
			shifts += totalShifts;
		}
		inverse = montMul(inverse, _radixSquaredWords); // pre-scaling to correct for Montgomery reduction of 'inverse'
		if (shifts > totalShifts) {
			// final Montgomery reduction; t1 is zero here and is reused for the power of two
			final int bit = 2 * totalShifts - shifts;
			t1[bit / 32] = 1 << (bit % 32);
			inverse = montMul(inverse, t1);
		}

		return inverse;
	}

	/**
	 * Tests specified bit of integer.
	 * @param aWords Integer.
	 * @param i Number of bit starting from zero.
	 * @return {@code true} if bit is 1, {@code false} otherwise.
	 */
	public static boolean testBit(final int[] aWords, final int i) {
		// Bit i lives in word i/32 since word 0 holds the lowest bits.
		return (aWords[i / 32] & (1 << (i % 32))) != 0;
	}

	/**
	 * Performs addition of two big naturals.
	 * Result is placed to first argument.
	 * @param aWords Interpreted as big natural argument and result.
	 * @param bWords Interpreted as big natural argument.
	 * @return Carry bit (0 or 1).
	 */
	private static int addWords(final int[] aWords, final int[] bWords) {
		final int wordCount = aWords.length;
		long carry = 0;

		for (int i = 0; i < wordCount; i++) {
			carry += (aWords[i] & 0xffffffffl) + (bWords[i] & 0xffffffffl);
			aWords[i] = (int)carry;
			carry >>>= 32;
		}

		return (int)carry;
	}

	/**
	 * Performs subtraction of two big naturals.
	 * Result is placed to first argument.
	 * @param aWords Interpreted as big natural argument and result.
	 * @param bWords Interpreted as big natural argument.
	 * @return Borrow (0 or -1).
	 */
	private static int subWords(final int[] aWords, final int[] bWords) {
		final int wordCount = aWords.length;
		long borrow = 0;

		for (int i = 0; i < wordCount; i++) {
			borrow += (aWords[i] & 0xffffffffl) - (bWords[i] & 0xffffffffl);
			aWords[i] = (int)borrow;
			// Arithmetic shift keeps the borrow as 0 or -1 for the next word.
			borrow >>= 32;
		}

		return (int)borrow;
	}

	/**
	 * Divides big natural by 2 and places result to the argument.
	 * @param aWords Argument and result.
	 * @return Remainder bit.
	 */
	private static int shiftRightWords(final int[] aWords) {
		final int wordCount = aWords.length;
		final int remainder = aWords[0] & 1;

		for (int i = 0; i < wordCount - 1; i++) {
			// The low bit of the next word moves into the top bit of this one.
			aWords[i] = (aWords[i] >>> 1) | (aWords[i + 1] << 31);
		}
		aWords[wordCount - 1] = aWords[wordCount - 1] >>> 1;

		return remainder;
	}

	/**
	 * Returns {@code true} if specified integer equals zero,
	 * otherwise - {@code false}.
	 * @param words Integer.
	 * @return Result of comparison.
	 */
	public static boolean isZero(final int[] words) {
		for (final int word : words) {
			if(word != 0)
				return false;
		}
		return true;
	}

	public static boolean equalsWords(final int[] aWords, final int[] bWords) {
		// Both arrays must be at least as long as aWords; comparison runs from the most
		// significant word.
		int i = aWords.length - 1;
		while (i >= 0 && aWords[i] == bWords[i]) {
			i--;
		}
		return i < 0;
	}

	private static boolean greaterThan(final int[] aWords, final int[] bWords) {
		int i = aWords.length - 1;
		while (i >= 0 && aWords[i] == bWords[i]) {
			i--;
		}
		return i >= 0 && (aWords[i] & 0xffffffffL) > (bWords[i] & 0xffffffffL);
	}

	/**
	 * Returns {@code true} if {@code aWords} greater or equal {@code bWords},
	 * otherwise - {@code false}.
	 * @param aWords Operand.
	 * @param bWords Operand.
	 * @return Result of comparison.
	 */
	public static boolean greaterOrEqual(final int[] aWords, final int[] bWords) {
		int i = aWords.length - 1;
		while (i >= 0 && aWords[i] == bWords[i]) {
			i--;
		}
		// Equal arrays leave i at -1 and give true.
		return !(i >= 0 && (aWords[i] & 0xffffffffl) <= (bWords[i] & 0xffffffffl));
	}
}
