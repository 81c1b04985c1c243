/*
 * Builds signature engines on a BufferedDigest. Update calls first run the subclass's
 * initialization check, then feed the digest, wrapping its BufferOverflowException in
 * SignatureException. Signing and verifying finish the digest with engineDigest, pass the hash to
 * engineSignInternal or engineVerifyInternal, and finally reset both the digest and subclass state
 * through engineReset. Subclasses supply key setup, the check, the raw sign and verify steps and
 * their own reset; algorithm parameters are not supported.
 */
package ru.meldator.crypto;

import java.nio.BufferOverflowException;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

public abstract class DigestSignature extends SignatureSpi {
    private int signatureSize;
    /**
     * Its protected engine methods are callable here because both classes share a package.
     */
    private BufferedDigest digest;

    protected DigestSignature(final int signatureSize, final BufferedDigest digest) {
        // Zero sizes are accepted; refusing a null digest here means no later call needs to check
        // it.
        if (signatureSize < 0) throw new IllegalArgumentException("{signatureSize} is negative");
        if (digest == null) throw new IllegalArgumentException("{digest} is null");

        this.signatureSize = signatureSize;
        this.digest = digest;
    }

    protected abstract void checkInitialized() throws SignatureException;

    @Override
    public abstract void engineInitVerify(final PublicKey key) throws InvalidKeyException;

    @Override
    public abstract void engineInitSign(final PrivateKey key) throws InvalidKeyException;

    @Override
    protected AlgorithmParameters engineGetParameters() {
        // Each parameter method throws instead of returning null or ignoring the call.
        throw new UnsupportedOperationException("parameters are not supported");
    }

    @Override
    protected void engineSetParameter(AlgorithmParameterSpec params) {
        throw new UnsupportedOperationException("parameters are not supported");
    }

    @Deprecated
    @Override
    protected Object engineGetParameter(String param) {
        throw new UnsupportedOperationException("parameters are not supported");
    }

    @Deprecated
    @Override
    protected void engineSetParameter(String param, Object value) {
        throw new UnsupportedOperationException("parameters are not supported");
    }

    @Override
    public void engineUpdate(final byte input) throws SignatureException {
        // Runs before any byte reaches the digest, so a failing check leaves the digest unchanged.
        checkInitialized();
        try {
            digest.engineUpdate(input);
        } catch (BufferOverflowException e) {
            throw new SignatureException(e);
        }
    }

    @Override
    public void engineUpdate(final byte[] input, final int offset, final int length)
            throws SignatureException {
        checkInitialized();
        try {
            digest.engineUpdate(input, offset, length);
        } catch (BufferOverflowException e) {
            throw new SignatureException(e);
        }
    }

    @Override
    public byte[] engineSign() throws SignatureException {
        try {
            final byte[] signature = new byte[signatureSize];
            // engineDigest returns the finished hash and resets the digest itself; the subclass
            // fills a fresh signatureSize array from offset 0.
            engineSignInternal(digest.engineDigest(), signature, 0);
            return signature;
        } finally {
            // Runs even if signing throws, so the next message starts from empty input and cleared
            // subclass state.
            engineReset();
        }
    }

    @Override
    public int engineSign(final byte[] signature, final int offset, final int length)
            throws SignatureException {
        if (signature == null) throw new IllegalArgumentException("{signature} is null");
        if (offset < 0 || length < 0 || signature.length < offset + length) {
            throw new IndexOutOfBoundsException(String.format("{signature}.length = %d, {offset} = %d, {length} = %d",
                    signature.length, offset, length));
        }
        // A short region raises SignatureException; e.g. signatureSize 64 with length 32 fails,
        // while length 100 signs into the first 64 bytes and returns 64.
        if (length < signatureSize) {
            throw new SignatureException(String.format("{length} = %d, but at least %d bytes are required",
                    length, signatureSize));
        }

        try {
            engineSignInternal(digest.engineDigest(), signature, offset);
            return signatureSize;
        } finally {
            engineReset();
        }
    }

    protected abstract void engineSignInternal(final byte[] digest, final byte[] signature, final int offset)
            throws SignatureException;

    @Override
    public boolean engineVerify(final byte[] signature) throws SignatureException {
        if (signature == null) throw new IllegalArgumentException("{signature} is null");
        // Verifying needs an exact length, unlike signing, which accepts larger regions, and a
        // wrong length throws rather than returning false.
        if (signature.length != signatureSize) {
            throw new SignatureException(String.format("{signature}.length = %d, but %d bytes are expected",
                    signature.length, signatureSize));
        }

        try {
            return engineVerifyInternal(digest.engineDigest(), signature, 0);
        } finally {
            engineReset();
        }
    }

    @Override
    public boolean engineVerify(final byte[] signature, final int offset, final int length)
            throws SignatureException {
        if (signature == null) throw new IllegalArgumentException("{signature} is null");
        if (offset < 0 || length < 0 || signature.length < offset + length) {
            throw new IndexOutOfBoundsException(String.format("{signature}.length = %d, {offset} = %d, {length} = %d",
                    signature.length, offset, length));
        }
        // The exact-length rule applies to the chosen slice, not the whole array.
        if (length != signatureSize) {
            throw new SignatureException(String.format("{length} = %d, but %d bytes are expected",
                    length, signatureSize));
        }

        try {
            return engineVerifyInternal(digest.engineDigest(), signature, offset);
        } finally {
            engineReset();
        }
    }

    protected abstract boolean engineVerifyInternal(final byte[] digest, final byte[] signature, final int offset)
            throws SignatureException;

    /**
     * Final so the digest and subclass state are always cleared together, digest first.
     */
    protected final void engineReset() {
        digest.engineReset();
        engineResetInternal();
    }

    protected abstract void engineResetInternal();
}
