/*
 * Base for key specifications that can be wiped: dispose sets a flag and then runs the subclass
 * cleanup, and subclasses call checkDisposed before use to reject a disposed spec.
 */
package ru.meldator.crypto;

import java.security.spec.KeySpec;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.common.util.Disposable;

/**
 * Base class for disposable key specifications.
 */
@ExcludeObfuscation
public abstract class ViPNetKeySpec implements KeySpec, Disposable {
	
	private volatile boolean disposed;
	
	/**
	 * Creates new instance.
	 */
	protected ViPNetKeySpec() {
	}
	
	@Override
	public final void dispose() {
		// The flag is set before cleanup, so checkDisposed already rejects use while
		// disposeInternal runs or if it throws.
		disposed = true;
		disposeInternal();
	}
	
	protected abstract void disposeInternal();

	public final boolean isDisposed() {
		return disposed;
	}
	
	public final void checkDisposed() {
		if (disposed)
			throw new IllegalStateException("key specification is disposed");
	}
	
	@Override
	protected void finalize() throws Throwable {
		// This runs dispose even when it was already called, so disposeInternal can run a second
		// time.
		dispose();
		super.finalize();
	}

}
