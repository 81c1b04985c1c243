/*
 * Represents a point on a curve y^2 = x^3 + ax + b in Jacobian coordinates held as Montgomery-form
 * words, and multiplies it by scalars using signed window-NAF digits. A multiplication first
 * builds or widens this point's table of odd multiples, recodes the scalar into digits, then runs
 * a double-and-add loop from the top digit, adding or subtracting table entries. multiplyAdd
 * shares one doubling chain between two scalars and two points. Results are new points or raw
 * coordinate arrays, and affine BigInteger coordinates are computed only on request and then
 * cached.
 */
package ru.meldator.crypto.ec;

import java.math.BigInteger;
import java.security.spec.ECPoint;
import java.util.Arrays;

/**
 * Elliptic curve point in Jacobian coordinates over a Montgomery-form prime field,
 * with window-NAF scalar multiplication.
 */
public final class WnafEcPoint {
    /**
     * Supplies every modular operation and the encoded zero and one; every coordinate of this
     * point and of its results is in this context's form.
     */
    private final MontgomeryContext field;
    /**
     * Curve coefficient a in field form, read only by the general doubling branch.
     */
    private final int[] coeffA;
    private final int[] coeffB;
    /**
     * Selects the cheaper doubling formula that factors 3X^2 - 3Z^4 as 3(X - Z^2)(X + Z^2).
     */
    private final boolean aIsMinus3;
    /**
     * Cached affine form; null until toAffinePoint computes it for points built from raw
     * coordinates.
     */
    private ECPoint affinePoint;
    /**
     * Jacobian X, Y, Z as word arrays; Z of zero marks infinity, and affine (x, y) is (X/Z^2,
     * Y/Z^3).
     */
    private final int[][] coords;
    /**
     * Zero until the first precompute call, which sets it to 4; later calls raise it one step at a
     * time up to 7.
     */
    private int windowWidth;
    /**
     * Index i holds i times this point for odd i and for 0; the even slots above 0 stay null,
     * since digits are never even.
     */
    private int[][][] precomp;

    /**
     * Encodes (x, y, 1) so the point starts with Z == 1 and its affine form is already known.
     */
    public WnafEcPoint(MontgomeryContext field, ECPoint point, int[] coeffA, int[] coeffB, boolean aIsMinus3) {
        this.field = field;
        this.coords = field.encodeAll(new BigInteger[]{point.getAffineX(), point.getAffineY(), BigInteger.ONE});
        this.coeffA = coeffA;
        this.coeffB = coeffB;
        this.aIsMinus3 = aIsMinus3;
        this.affinePoint = point;
    }

    /**
     * The arrays are kept as given, not copied, so they become this point's state and
     * toAffinePoint may later rewrite them in place.
     */
    public WnafEcPoint(MontgomeryContext field, int[][] coords, int[] coeffA, int[] coeffB, boolean aIsMinus3) {
        this.field = field;
        this.coords = coords;
        this.coeffA = coeffA;
        this.coeffB = coeffB;
        this.aIsMinus3 = aIsMinus3;
    }

    public final ECPoint toAffinePoint() {
        if (this.affinePoint == null) {
            if (this.isInfinity()) {
                this.affinePoint = ECPoint.POINT_INFINITY;
            } else {
                // Normalizing writes Z == 1 back into this point's own coords, so later table
                // builds start from an affine point.
                this.normalizeCoords(this.coords);
                this.affinePoint = new ECPoint(this.field.decode(this.coords[0]), this.field.decode(this.coords[1]));
            }
        }
        return this.affinePoint;
    }

    public final BigInteger getX() {
        return this.toAffinePoint().getAffineX();
    }

    public final BigInteger getY() {
        return this.toAffinePoint().getAffineY();
    }

    private boolean isInfinity() {
        return this.isInfinityCoords(this.coords);
    }

    /**
     * Returns k times this point; infinity maps to itself, and a zero k gives a fresh infinity
     * without running the digit loop.
     */
    public final WnafEcPoint multiply(BigInteger k) {
        if (this.isInfinity()) {
            return this;
        } else if (BigInteger.ZERO.equals(k)) {
            return new WnafEcPoint(this.field, this.createInfinityCoords(), this.coeffA, this.coeffB, this.aIsMinus3);
        } else {
            int[] kWords = this.field.toWords(k);
            int[][] newCoords = this.multiplyNaf(kWords);
            return new WnafEcPoint(this.field, newCoords, this.coeffA, this.coeffB, this.aIsMinus3);
        }
    }

    /**
     * Returns raw Jacobian coordinates of k times this point, where k is the scalar in field word
     * form.
     */
    public final int[][] multiplyNaf(int[] k) {
        int[] naf;
        int[][][] precomp;
        // The table is widened and read for the digits under one lock, so threads sharing this
        // point (a public key) never mix two widths; a table is not changed once it is replaced.
        synchronized (this) {
            this.precompute();
            naf = this.toNaf(k);
            precomp = this.precomp;
        }
        // The accumulator starts at infinity, so the first doubling and addition of the top digit
        // just copy the table entry.
        int[][] r = this.createInfinityCoords();

        // Each step doubles and then adds digit times P, so after the last digit r equals the sum
        // of naf[i] * 2^i * P.
        for(int i = naf.length - 1; i >= 0; --i) {
            r = this.doublePoint(r);
            
            int n;
            if ((n = naf[i]) > 0) {
                r = this.addPoints(r, precomp[n]);
            } else if (n < 0) {
                // Negative digits use the same table entry with Y negated inside subtractPoint,
                // so the table only needs positive odd multiples.
                r = this.subtractPoint(r, precomp[-n]);
            }
        }

        return r;
    }

    /**
     * Computes k1 * this + k2 * q in one pass; both points must share this field, since all
     * arithmetic runs through this point's context.
     */
    public final int[][] multiplyAdd(int[] k1, WnafEcPoint q, int[] k2) {
        int[] naf1, naf2;
        int[][][] precomp1, precomp2;
        // Each table is taken with the digits of its width under that point's lock, as in
        // multiplyNaf.
        synchronized (this) {
            this.precompute();
            naf1 = this.toNaf(k1);
            precomp1 = this.precomp;
        }
        // The two locks are taken one after the other and never held together.
        synchronized (q) {
            q.precompute();
            naf2 = q.toNaf(k2);
            precomp2 = q.precomp;
        }
        int[][] r = this.createInfinityCoords();

        // Arrays.copyOf pads the shorter digit list with zeros at the high end, which adds
        // nothing, so both lists can be walked by one index.
        if (naf1.length < naf2.length) {
            naf1 = Arrays.copyOf(naf1, naf2.length);
        } else if (naf2.length < naf1.length) {
            naf2 = Arrays.copyOf(naf2, naf1.length);
        }

        // One doubling per position serves both scalars; each digit then contributes its own table
        // entry.
        for(int i = naf1.length - 1; i >= 0; --i) {
            r = this.doublePoint(r);
            
            int n;
            if ((n = naf1[i]) > 0) {
                r = this.addPoints(r, precomp1[n]);
            } else if (n < 0) {
                r = this.subtractPoint(r, precomp1[-n]);
            }

            if ((n = naf2[i]) > 0) {
                r = this.addPoints(r, precomp2[n]);
            } else if (n < 0) {
                r = this.subtractPoint(r, precomp2[-n]);
            }
        }

        return r;
    }

    // Converts the scalar words into signed window-NAF digits, least significant first.
    private int[] toNaf(int[] w) {
        // The scalar is recoded on a copy, because the loop below subtracts digits from it and
        // shifts it.
        int[] w2 = MontgomeryContext.copyWords(w);

        int wLen;
        // Drops high zero words; wLen of zero means k is zero and no digits are produced.
        for(wLen = w2.length; wLen > 0 && w2[wLen - 1] == 0; --wLen) {
        }

        // nafLen is the bit length of k; for k = 5 it is 32 - 29 = 3.
        int nafLen = wLen << 5;
        if (wLen > 0) {
            nafLen -= Integer.numberOfLeadingZeros(w2[wLen - 1]);
        }

        int signThreshold = 1 << this.windowWidth;
        int digitModulus = signThreshold << 1;
        // A window-NAF can be one digit longer than the bit length, hence the extra slot; the
        // result is trimmed to the digits produced.
        int[] naf = new int[nafLen + 1];
        int nafIndex = 0;

        // Each pass emits one digit for the lowest bit and shifts right once, so digit i weighs
        // 2^i.
        while(!MontgomeryContext.isZero(w2)) {
            int digit = 0;
            // An odd remainder takes its low windowWidth + 1 bits as the digit; an even one gives
            // digit 0.
            if (MontgomeryContext.testBit(w2, 0)) {
                digit = 1;

                for(int i = 1; i <= this.windowWidth; ++i) {
                    if (MontgomeryContext.testBit(w2, i)) {
                        digit |= 1 << i;
                    }
                }

                // Maps the digit into the signed range; with width 4, low bits 10111 = 23 reach 16
                // and become 23 - 32 = -9, so the digit is always odd and below 2^width in size.
                if (digit >= signThreshold) {
                    digit -= digitModulus;
                }

                // add -digit to the words in place, propagating the carry
                long carry = -digit;
                for (int j = 0; j < w2.length && carry != 0L; ++j) {
                    long sum = (w2[j] & 0xffffffffL) + carry;
                    carry = sum >> 32;
                    w2[j] = (int) sum;
                }
            }

            w2 = this.field.shiftRightOne(w2);
            naf[nafIndex++] = digit;
        }

        return Arrays.copyOf(naf, nafIndex);
    }

    // Fills the table of odd multiples of this point, widening the window on each call up to 7.
    private void precompute() {
        // Once the width is 7 the table has 128 slots and is left as it is.
        if (this.windowWidth < 7) {
            int i;
            // The first call seeds slot 0 with infinity and slot 1 with an affine copy of this
            // point, so the table never shares arrays with coords.
            if (this.precomp == null) {
                this.windowWidth = 4;
                i = 3;
                // The table is a new array each time, so arrays already handed out to other
                // threads keep their own entries.
                this.precomp = new int[1 << this.windowWidth][][];
                this.precomp[0] = this.createInfinityCoords();
                this.precomp[1] = this.normalizeCoords(this.copyCoords(this.coords));
            } else {
                ++this.windowWidth;
                // With the old length 16, filling starts at 17, because 1 through 15 are already
                // present and only new odd slots are needed.
                i = this.precomp.length + 1;
                this.precomp = Arrays.copyOf(this.precomp, 1 << this.windowWidth);
            }

            // d is 2P, recomputed from slot 1 on each call; adding it to slot i - 2 gives slot i.
            int[][] d = this.doubleCoords(this.copyCoords(this.precomp[1]));

            while(i < this.precomp.length) {
                // Each entry is normalized to Z == 1, so in the main loop addCoords takes its
                // shortcut for an affine second point.
                this.precomp[i] = this.normalizeCoords(this.addCoords(this.copyCoords(this.precomp[i - 2]), d));
                i += 2;
            }

        }
    }

    /**
     * Wraps addCoords with the cases its formula does not cover: either input at infinity, or both
     * inputs equal.
     */
    private int[][] addPoints(int[][] h, int[][] n) {
        if (this.isInfinityCoords(n)) {
            return h;
        }
        if (this.isInfinityCoords(h)) {
            // Copies into h rather than returning n, so the table entry never becomes the
            // accumulator that later steps change in place.
            return this.copyCoordsInto(n, h);
        }
        // Equal inputs give H = 0 in the addition formula and a zero Z, so they are routed to
        // doubling instead; equality is judged on the raw coordinate words.
        if (coordsEqual(h, n)) {
            return this.doubleCoords(h);
        }
        return this.addCoords(h, n);
    }

    private int[][] subtractPoint(int[][] h, int[][] n) {
        if (this.isInfinityCoords(n)) {
            return h;
        }
        if (this.isInfinityCoords(h)) {
            return this.negate(this.copyCoordsInto(n, h));
        }
        // A copy is negated, because n is a shared table entry; negating in place would corrupt
        // later lookups.
        n = this.negate(this.copyCoords(n));
        if (coordsEqual(h, n)) {
            return this.doubleCoords(h);
        }
        return this.addCoords(h, n);
    }

    private int[][] doublePoint(int[][] x) {
        if (this.isInfinityCoords(x)) {
            return x;
        }
        return this.doubleCoords(x);
    }

    /**
     * Infinity is passed through, because its Z of zero has no inverse.
     */
    public final int[][] normalize(int[][] x) {
        if (this.isInfinityCoords(x)) {
            return x;
        }
        return this.normalizeCoords(x);
    }

    // Jacobian addition; the first branch is the shortcut for an affine second point (Z2 == 1).
    private int[][] addCoords(int[][] h, int[][] n) {
        int[] x1 = h[0];
        int[] y1 = h[1];
        int[] z1 = h[2];
        int[] x2 = n[0];
        int[] y2 = n[1];
        int[] z2 = n[2];
        int[] t1;
        int[] u1;
        int[] u2;
        int[] s1;
        int[] s2;
        int[] t2;
        // With Z2 == 1, U1 = X1 and S1 = Y1, so H = x2 Z1^2 - X1 and r = y2 Z1^3 - Y1; the new X
        // is r^2 - H^3 - 2 X1 H^2.
        if (MontgomeryContext.equalsWords(z2, this.field.one)) {
            t1 = this.field.montSquare(MontgomeryContext.copyWords(z1));
            t2 = this.field.montMul(MontgomeryContext.copyWords(t1), z1);
            u1 = this.field.montMul(t1, x2);
            u2 = this.field.montMul(t2, y2);
            s1 = this.field.modSub(u1, x1);
            s2 = this.field.modSub(u2, y1);
            int[] z3 = this.field.montMul(z1, s1);
            t1 = this.field.montSquare(MontgomeryContext.copyWords(s1));
            t2 = this.field.montMul(MontgomeryContext.copyWords(t1), s1);
            int[] w1 = this.field.montMul(t1, x1);
            u1 = this.field.modDouble(MontgomeryContext.copyWords(w1));
            u2 = this.field.montSquare(MontgomeryContext.copyWords(s2));
            u2 = this.field.modSub(u2, u1);
            u2 = this.field.modSub(u2, t2);
            u1 = this.field.modSub(w1, u2);
            u1 = this.field.montMul(u1, s2);
            t1 = this.field.montMul(t2, y1);
            u1 = this.field.modSub(u1, t1);
            h[0] = u2;
            h[1] = u1;
            h[2] = z3;
            return h;
        } else {
            // U1 = X1 Z2^2, U2 = X2 Z1^2, S1 = Y1 Z2^3, S2 = Y2 Z1^3, H = U2 - U1, r = S2 - S1;
            // then X3 = r^2 - H^3 - 2 U1 H^2, Y3 = r(U1 H^2 - X3) - S1 H^3, Z3 = Z1 Z2 H.
            t1 = this.field.montSquare(MontgomeryContext.copyWords(z1));
            t2 = this.field.montSquare(MontgomeryContext.copyWords(z2));
            u1 = this.field.montMul(x1, t2);
            u2 = this.field.montMul(MontgomeryContext.copyWords(x2), t1);
            s1 = this.field.montMul(t2, z2);
            s1 = this.field.montMul(s1, y1);
            s2 = this.field.montMul(t1, z1);
            s2 = this.field.montMul(s2, y2);
            t1 = this.field.modSub(u2, u1);
            t2 = this.field.montSquare(MontgomeryContext.copyWords(t1));
            int[] w2 = this.field.montMul(MontgomeryContext.copyWords(t1), t2);
            s2 = this.field.modSub(s2, s1);
            int[] w3 = this.field.montMul(u1, t2);
            u1 = this.field.montSquare(MontgomeryContext.copyWords(s2));
            u1 = this.field.modSub(u1, w2);
            u2 = this.field.modDouble(MontgomeryContext.copyWords(w3));
            u1 = this.field.modSub(u1, u2);
            u2 = this.field.modSub(w3, u1);
            u2 = this.field.montMul(u2, s2);
            t2 = this.field.montMul(s1, w2);
            u2 = this.field.modSub(u2, t2);
            int[] z3 = this.field.montMul(z1, z2);
            z3 = this.field.montMul(z3, t1);
            h[0] = u1;
            h[1] = u2;
            h[2] = z3;
            return h;
        }
    }

    // Jacobian doubling; the first branch computes M = 3(X - Z^2)(X + Z^2), the second uses the curve coefficient a.
    private int[][] doubleCoords(int[][] x) {
        int[] x1;
        int[] y1;
        int[] z1;
        int[] t1;
        int[] m;
        int[] s;
        // Both branches compute Z3 = 2YZ, S = 4XY^2, X3 = M^2 - 2S and Y3 = M(S - X3) - 8Y^4,
        // differing only in how M is found.
        if (this.aIsMinus3) {
            x1 = x[0];
            y1 = x[1];
            z1 = x[2];
            t1 = this.field.montSquare(MontgomeryContext.copyWords(z1));
            m = this.field.modSub(MontgomeryContext.copyWords(x1), t1);
            int[] t2 = this.field.modAdd(t1, x1);
            m = this.field.montMul(m, t2);
            m = this.field.modAdd(m, this.field.modDouble(MontgomeryContext.copyWords(m)));
            t1 = this.field.modDouble(y1);
            z1 = this.field.montMul(z1, t1);
            t1 = this.field.montSquare(t1);
            s = this.field.montMul(x1, t1);
            t2 = this.field.montSquare(t1);
            // Halving (2Y)^4 = 16Y^4 gives the 8Y^4 term of Y3.
            t2 = this.field.modHalve(t2);
            x1 = this.field.montSquare(MontgomeryContext.copyWords(m));
            t1 = this.field.modDouble(MontgomeryContext.copyWords(s));
            x1 = this.field.modSub(x1, t1);
            y1 = this.field.modSub(s, x1);
            y1 = this.field.montMul(y1, m);
            y1 = this.field.modSub(y1, t2);
            x[0] = x1;
            x[1] = y1;
            x[2] = z1;
            return x;
        } else {
            // General case: M = 3X^2 + aZ^4, with aZ^4 formed as a times (Z^2)^2.
            x1 = x[0];
            y1 = x[1];
            z1 = x[2];
            t1 = this.field.montSquare(MontgomeryContext.copyWords(z1));
            m = this.field.montMul(z1, y1);
            s = this.field.modDouble(m);
            m = this.field.montSquare(t1);
            m = this.field.montMul(m, this.coeffA);
            int[] x1Sqr = this.field.montSquare(MontgomeryContext.copyWords(x1));
            m = this.field.modAdd(m, x1Sqr);
            int[] twoX1Sqr = this.field.modDouble(x1Sqr);
            m = this.field.modAdd(m, twoX1Sqr);
            t1 = this.field.modDouble(y1);
            z1 = this.field.montSquare(t1);
            x1Sqr = this.field.montSquare(MontgomeryContext.copyWords(z1));
            // (4Y^2)^2 / 2 is 8Y^4, the same term as in the first branch.
            x1Sqr = this.field.modHalve(x1Sqr);
            z1 = this.field.montMul(z1, x1);
            t1 = this.field.montSquare(MontgomeryContext.copyWords(m));
            t1 = this.field.modSub(t1, z1);
            x1 = this.field.modSub(t1, z1);
            y1 = this.field.modSub(z1, x1);
            y1 = this.field.montMul(y1, m);
            y1 = this.field.modSub(y1, x1Sqr);
            x[0] = x1;
            x[1] = y1;
            // s holds 2YZ, computed before y1 and z1 were reused.
            x[2] = s;
            return x;
        }
    }

    private static boolean coordsEqual(int[][] h, int[][] n) {
        for(int i = 0; i < h.length; ++i) {
            if (!Arrays.equals(h[i], n[i])) {
                return false;
            }
        }

        return true;
    }

    private int[][] copyCoords(int[][] x) {
        int[][] r = new int[x.length][];

        for(int i = 0; i < r.length; ++i) {
            r[i] = MontgomeryContext.copyWords(x[i]);
        }

        return r;
    }

    /**
     * Reuses the outer array r, copying each word array so r shares nothing with x.
     */
    private int[][] copyCoordsInto(int[][] x, int[][] r) {
        int i;
        for(i = 0; i < x.length && i < r.length; ++i) {
            r[i] = MontgomeryContext.copyWords(x[i]);
        }

        for(i = x.length; i < r.length; ++i) {
            r[i] = null;
        }

        return r;
    }

    // Point at infinity: (0, 1, 0).
    private int[][] createInfinityCoords() {
        int[][] r = new int[3][];
        r[0] = MontgomeryContext.copyWords(this.field.zero);
        r[1] = MontgomeryContext.copyWords(this.field.one);
        r[2] = MontgomeryContext.copyWords(this.field.zero);
        return r;
    }

    private boolean isInfinityCoords(int[][] x) {
        // Only Z is tested, so any coordinates with Z equal to zero count as infinity.
        return MontgomeryContext.isZero(x[2]);
    }

    // Scales the coordinates in place so that Z == 1.
    private int[][] normalizeCoords(int[][] x) {
        int[] z = x[2];
        if (MontgomeryContext.equalsWords(z, this.field.one)) {
            return x;
        } else {
            int[] x1 = x[0];
            int[] y1 = x[1];
            // X is multiplied by Z^-2 and Y by Z^-3, then Z is set to one; this function is only
            // reached for Z not equal to zero.
            int[] zInv = this.field.modInverse(z);
            int[] zInv2 = this.field.montSquare(MontgomeryContext.copyWords(zInv));
            x1 = this.field.montMul(x1, zInv2);
            y1 = this.field.montMul(y1, zInv2);
            y1 = this.field.montMul(y1, zInv);
            x[0] = x1;
            x[1] = y1;
            x[2] = MontgomeryContext.copyWords(this.field.one);
            return x;
        }
    }

    /**
     * Negates Y in place on the array passed in; callers pass a copy when the input must keep its
     * value.
     */
    private int[][] negate(int[][] x) {
        x[1] = this.field.modNegate(x[1]);
        return x;
    }
}
