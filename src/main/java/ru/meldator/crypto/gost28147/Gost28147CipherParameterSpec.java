package ru.meldator.crypto.gost28147;

import java.security.spec.AlgorithmParameterSpec;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.oid.ObjectIdentifier;

/**
 * Параметры шифра ГОСТ 28147.
 */
@ExcludeObfuscation
public final class Gost28147CipherParameterSpec implements AlgorithmParameterSpec {

	private final Gost28147ParamSet paramSet;
	/**
	 * Either null or exactly 8 bytes; it is copied on the way in and on the way out so callers
	 * cannot change it.
	 */
	private final byte[] iv;

	/**
	 * Создаёт параметры ГОСТ 28147 без вектора инициализации.
	 * @param paramSet Набор параметров таблицы подстановки
	 * для алгоритма функции преобразования ядра шифра.
	 * Поддерживаемые наборы указаны в {@link ru.meldator.crypto.gost28147.Gost28147ParamSet}.
	 */
	public Gost28147CipherParameterSpec(final Gost28147ParamSet paramSet) {
		this(paramSet, null);
	}

	/**
	 * Создаёт параметры ГОСТ 28147.
	 * @param paramSet Набор параметров таблицы подстановки
	 * для алгоритма функции преобразования ядра шифра.
	 * Поддерживаемые наборы указаны в {@link ru.meldator.crypto.gost28147.Gost28147ParamSet}.
	 * @param iv Вектор инициализации шифра.
	 */
	public Gost28147CipherParameterSpec(final Gost28147ParamSet paramSet, final byte[] iv) {
		// The null check must come first, since the parameter set is required while the IV is
		// optional.
		if(paramSet == null) {
			throw new IllegalArgumentException("{paramSet} is null");
		}
		this.paramSet = paramSet;
		if(iv != null) {
			if(iv.length != 8) {
				throw new IllegalArgumentException("The length of {iv} array should be 8 bytes");
			}
			// Copying the array keeps later changes to the caller's array from altering this spec.
			this.iv = iv.clone();
		}
		else {
			this.iv = null;
		}
	}

	/**
	 * Создаёт параметры ГОСТ 28147 без вектора инициализации.
	 * @param oid Идентификатор набора параметров таблицы подстановки
	 * для алгоритма функции преобразования ядра шифра.
	 * Поддерживаемые наборы указаны в {@link ru.meldator.crypto.gost28147.Gost28147ParamSet}.
	 */
	public Gost28147CipherParameterSpec(final ObjectIdentifier oid) {
		this(oid, null);
	}

	/**
	 * Создаёт параметры ГОСТ 28147.
	 * @param oid Идентификатор набора параметров таблицы подстановки
	 * для алгоритма функции преобразования ядра шифра.
	 * Поддерживаемые наборы указаны в {@link ru.meldator.crypto.gost28147.Gost28147ParamSet}.
	 * @param iv Вектор инициализации шифра.
	 */
	public Gost28147CipherParameterSpec(final ObjectIdentifier oid, final byte[] iv) {
		if(oid == null) {
			throw new IllegalArgumentException("{oid} is null");
		}
		// Mapping the identifier to a parameter set is left to Gost28147ParamSet; unknown
		// identifiers are handled there.
		this.paramSet = Gost28147ParamSet.valueOf(oid);
		if(iv != null) {
			if(iv.length != 8) {
				throw new IllegalArgumentException("The length of {iv} array should be 8 bytes");
			}
			this.iv = iv.clone();
		}
		else {
			this.iv = null;
		}
	}

	/**
	 * Возвращает набор параметров таблицы подстановки для алгоритма функции преобразования ядра шифра.
	 * @return Набор параметров таблицы подстановки.
	 */
	public Gost28147ParamSet getParamSet() {
		return paramSet;
	}

	/**
	 * Возвращает вектор инициализации шифра.
	 * @return Вектор инициализации шифра, если вектор был передан в конструктор,
	 * иначе - {@code null}.
	 */
	public byte[] getIV() {
		if(iv != null) {
			// A copy is returned so that the stored IV stays unchanged.
			return iv.clone();
		}
		return null;
	}

}
