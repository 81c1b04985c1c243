package ru.meldator.crypto;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.security.Key;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.common.util.Disposable;
import ru.meldator.oid.ObjectIdentifier;

/**
 * Base class for disposable keys. Instances cannot be serialized.
 */
@ExcludeObfuscation
public abstract class ViPNetKey implements Key, Disposable {
	
	private static final long serialVersionUID = -1;
	
	/**
	 * Name of an associated algorithm.
	 */
	protected final String algorithmName;
	
	/**
	 * Object identifier for an associated algorithm.
	 */
	protected final ObjectIdentifier algorithmIdentifier;
	
	/**
	 * If <tt>true</tt> then this key is used for a single event.
	 */
	protected final boolean ephemeral;

	/**
	 * Written by dispose() and read by isDisposed() and checkDisposed(), possibly from other
	 * threads; volatile makes the flag visible to them without locking.
	 */
	private volatile boolean disposed;

	/**
	 * Initializes this key.
	 * @param algorithmName Name of an algorithm.
	 * @param algorithmIdentifier Object identifier for an algorithm.
	 * @param ephemeral If <code>true</code> then this key is used for a single event.
	 */
	protected ViPNetKey(String algorithmName, ObjectIdentifier algorithmIdentifier, boolean ephemeral) {
		// Both checks run before any field is set, so a key never holds a null name or identifier.
		if (algorithmName == null)
			throw new IllegalArgumentException("{algorithmName} is null");
		if (algorithmIdentifier == null)
			throw new IllegalArgumentException("{algorithmIdentifier} is null");

		this.algorithmName = algorithmName;
		this.algorithmIdentifier = algorithmIdentifier;
		this.ephemeral = ephemeral;
	}

	/**
	 * Returns the algorithm name for this key.
	 * 
	 * @return the name of the algorithm for this key. Never <code>null</code>.
	 */
	@Override
	public final String getAlgorithm() {
		return algorithmName;
	}
	
	public final ObjectIdentifier getAlgorithmIdentifier() {
		return algorithmIdentifier;
	}
	
	public final boolean isEphemeral() {
		return ephemeral;
	}
	
	@Override
	public String getFormat() {
		// Keys of this hierarchy expose no encoding unless a subclass overrides both methods.
		return null;
	}
	
	@Override
	public byte[] getEncoded() {
		return null;
	}
	
	@Override
	public final void dispose() {
		// The flag is set before disposeInternal(), so checkDisposed() already fails while the
		// subclass is releasing its material. Repeated calls run disposeInternal() again each
		// time.
		disposed = true;
		disposeInternal();
	}
	
	protected abstract void disposeInternal();
	
	public final boolean isDisposed() {
		return disposed;
	}
	
	public final void checkDisposed() {
		if (disposed)
			throw new IllegalStateException("key is disposed");
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Calls dispose() even if it was already called explicitly, so disposeInternal() must
		// tolerate running twice.
		dispose();
		super.finalize();
	}
	
	/**
	 * Serialization hooks all throw, so neither writing nor reading a key through object streams
	 * ever succeeds, whatever the subclass.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		throw new NotSerializableException();
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		throw new NotSerializableException();
	}

	/**
	 * Also covers streams in which this class's data is absent.
	 */
	private void readObjectNoData() throws ObjectStreamException {
		throw new NotSerializableException();
	}
	
}
