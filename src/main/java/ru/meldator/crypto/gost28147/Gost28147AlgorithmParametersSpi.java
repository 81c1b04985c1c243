/*
 * Holds the GOST 28147 cipher parameters for the standard algorithm-parameters API and converts
 * them to and from an ASN.1 encoding. A Gost28147CipherParameterSpec is stored either directly
 * from engineInit or by parsing bytes that hold an octet-string IV followed by the parameter-set
 * object identifier. Encoding writes the same two fields, in the same order, inside a SEQUENCE.
 * One of the engineInit overloads must run before the getters, encoders or engineToString, since
 * they all read the stored spec.
 */
package ru.meldator.crypto.gost28147;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1Tags;
import ru.meldator.asn1.Asn1Writer;
import ru.meldator.common.util.Hex;
import ru.meldator.oid.ObjectIdentifier;

@ExcludeObfuscation
public final class Gost28147AlgorithmParametersSpi extends AlgorithmParametersSpi {

	/**
	 * Null until an engineInit overload succeeds; replaced wholesale on each later init.
	 */
	private Gost28147CipherParameterSpec param;

	@SuppressWarnings("unchecked")
	@Override
	protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(final Class<T> paramSpec)
		throws InvalidParameterSpecException {
		// Exact class equality, so asking for a supertype such as AlgorithmParameterSpec.class
		// ends in the exception below.
		if (Gost28147CipherParameterSpec.class.equals(paramSpec)) {
			return paramSpec.cast(param);
		}
		throw new InvalidParameterSpecException("Wrong param spec:" + paramSpec);
	}

	@Override
	protected void engineInit(final AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
		if (paramSpec instanceof Gost28147CipherParameterSpec) {
			param = (Gost28147CipherParameterSpec)paramSpec;
			return;
		}
		throw new InvalidParameterSpecException("Parameter should be instance of " + Gost28147CipherParameterSpec.class.getName());
	}

	@Override
	protected void engineInit(final byte[] params) throws IOException {
		engineInit(params, "ASN.1");
	}

	@Override
	protected void engineInit(final byte[] params, final String format) throws IOException {
		// A null format is treated as ASN.1; any other name fails with IllegalArgumentException
		// rather than IOException.
		if(format == null || "ASN.1".equals(format)) {
			final ByteArrayInputStream in = new ByteArrayInputStream(params);
			final Asn1Reader reader = new Asn1Reader(in);
			try {
				final Asn1Reader tlvReader = reader.readConstructed();
				// Field order, IV then OID, must match the write order in engineGetEncoded; the
				// spec constructor rejects an IV that is not 8 bytes.
				final byte[] iv = tlvReader.readOctetString();
				final ObjectIdentifier oid = tlvReader.readObjectIdentifier();
				final Gost28147ParamSet paramSet = Gost28147ParamSet.valueOf(oid);
				param = new Gost28147CipherParameterSpec(paramSet, iv);
				tlvReader.close();
			}
			finally {
				// Close errors are swallowed so they cannot replace an exception thrown while
				// parsing.
				try {
					reader.close();
				}
				catch(final IOException e) {}
			}
		}
		else {
			throw new IllegalArgumentException("Unsupported format: " + format);
		}
	}

	@Override
	protected byte[] engineGetEncoded() throws IOException {
		return engineGetEncoded("ASN.1");
	}

	@Override
	protected byte[] engineGetEncoded(final String format) throws IOException {
		if(format == null || "ASN.1".equals(format)) {
			final Gost28147ParamSet paramSet = param.getParamSet();
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final Asn1Writer writer = new Asn1Writer(out);
			try {
				final Asn1Writer tlvWriter = writer.writeConstructed(Asn1Tags.SEQUENCE_TAG);
				byte[] iv = param.getIV();
				// A spec without an IV is encoded with 8 zero bytes, so decoding that output
				// yields a spec whose IV is zeros rather than null.
				if(iv == null) {
					iv = new byte[8];
				}
				tlvWriter.writeOctetString(iv);
				tlvWriter.writeObjectIdentifier(paramSet.getIdentifier());
				tlvWriter.close();
			}
			finally {
				try {
					writer.close();
				}
				catch(final IOException e) {}
			}
			// Read only after the finally block has closed the writer.
			return out.toByteArray();
		}
		throw new IllegalArgumentException("Unsupported format: " + format);
	}

	@Override
	protected String engineToString() {
		final StringBuilder str = new StringBuilder("(");
		str.append(param.getParamSet().toString());
		str.append(", [");
		// param.getIV() is null when the spec was created without an IV, as for ECB; the brackets
		// are then left empty.
		if(param.getIV() != null) {
			str.append(Hex.encode(param.getIV(), 1));
		}
		str.append("])");
		return str.toString();
	}
}
