package ru.meldator.crypto;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.common.util.ConstantMap;
import ru.meldator.oid.ObjectIdentifier;

/**
 * Abstract class for java implementation of cryptographic parameter sets.
 */
@ExcludeObfuscation
public abstract class ViPNetParamSet {

	/**
	 * Name of a parameter set.
	 */
	protected final String name;
	
	/**
	 * Object identifier of a parameter set.
	 */
	protected final ObjectIdentifier identifier;

	/**
	 * Creates new instance.
	 * @param name Name of a parameter set.
	 * @param identifier Object identifier of a parameter set.
	 */
	protected ViPNetParamSet(String name, ObjectIdentifier identifier) {
		// Rejecting nulls here lets getName(), getIdentifier() and toString() never return null.
		if (name == null)
			throw new IllegalArgumentException("{name} is null");
		if (identifier == null)
			throw new IllegalArgumentException("{identifier} is null");
		
		this.name = name;
		this.identifier = identifier;
	}
	
	/**
	 * Returns name of a parameter set.
	 * @return Name of a parameter set.
	 */
	public final String getName() {
		return name;
	}
	
	/**
	 * Returns object identifier of a parameter set.
	 * @return Object identifier of a parameter set.
	 */
	public final ObjectIdentifier getIdentifier() {
		return identifier;
	}
	
	/**
	 * Returns name of a parameter set.
	 * @return Name of a parameter set.
	 */
	@Override
	public String toString() {
		return name;
	}
	
	/**
	 * Map of parameter sets keyed by their object identifiers.
	 * @param <T> Type of a parameter set.
	 */
	public static final class ParamSetMap<T extends ViPNetParamSet> extends ConstantMap<ObjectIdentifier, T> {
		
		/**
		 * Creates new instance.
		 * @param paramSetClass Class of a parameter set.
		 */
		public ParamSetMap(Class<T> paramSetClass) {
			// The class object is passed to ConstantMap, which keeps the element type at runtime.
			super(paramSetClass);
		}
		
		/**
		 * Registers specified parameter set under its object identifier.
		 * @param paramSet Parameter set.
		 * @return Result of the underlying map registration.
		 */
		public final T register(T paramSet) {
			// A set registered under an identifier already present goes through put(); the
			// returned value is whatever ConstantMap's put() yields for that key. A null paramSet
			// throws NullPointerException here.
			return put(paramSet.getIdentifier(), paramSet);
		}
		
	}
	
}
