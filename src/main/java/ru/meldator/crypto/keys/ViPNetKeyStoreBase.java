/*
 * Implements the KeyStoreSpi operations over an entry table that subclasses supply through
 * getEntry, setEntry, deleteEntry and entries. Keys are stored as container entries.
 * Password-based calls derive a GOST 28147 wrapping key from the password, while
 * ViPNetKeyProtectionParameter hands one over directly. setKey then builds the key-information
 * records and wraps the key in a ViPNetContainerEntry. Certificate-only entries are stored as
 * CertificateEntry, and alias counting, enumeration and lookup skip entries that report no alias.
 */
package ru.meldator.crypto.keys;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import ru.meldator.common.util.ByteOrder;
import ru.meldator.crypto.gost28147.Gost28147PasswordKeySpec;
import ru.meldator.crypto.gost28147.Gost28147SecretKey;
import ru.meldator.crypto.gost3410.GostR341001PrivateKey;
import ru.meldator.crypto.gost3410.GostR341001PublicKey;
import ru.meldator.crypto.random.ViPNetRandom;

/**
 * The engine methods dereference getEntry's result without a null check. Subclasses must therefore
 * return an entry object even for unknown aliases, with hasAlias, isContainerBacked and
 * isCertificateOnly reporting the absence.
 */
abstract class ViPNetKeyStoreBase extends KeyStoreSpi {
	/**
	 * Returns null rather than throwing when the alias is not backed by a container.
	 */
	private Key getKey(String alias, Gost28147SecretKey wrappingKey) throws UnrecoverableKeyException {
		KeyEntry entry = getEntry(alias);

		if (entry.isContainerBacked()) {
			return entry.getKey(wrappingKey);
		}

		return null;
	}

	/**
	 * Validates the input, rejects disposed keys, and builds the key's own record plus the
	 * combined ViPNetInfoRecord, then stores a container entry under the alias. Only
	 * Gost28147SecretKey and GostR341001PrivateKey are accepted. Any other key raises
	 * KeyStoreException naming its algorithm, format and class.
	 */
	private void setKey(String alias, Key key, Gost28147SecretKey wrappingKey, ViPNetKeyInfoRecord wrappingKeyInfo, Certificate[] chain) throws KeyStoreException {
		if (alias == null) {
			throw new KeyStoreException("{alias} is null");
		}

		if (key == null) {
			throw new KeyStoreException("{key} is null");
		}

		ViPNetContainerEntry containerEntry;

		if (key instanceof Gost28147SecretKey) {
			Gost28147SecretKey secretKey = (Gost28147SecretKey)key;

			if (secretKey.isDisposed()) {
				throw new KeyStoreException("{key} is disposed");
			}

			ViPNetKeyInfoRecord keyInfo = new ViPNetKeyInfoRecord(secretKey);
			ViPNetInfoRecord info = new ViPNetInfoRecord(keyInfo, wrappingKeyInfo);

			containerEntry = new ViPNetContainerEntry(info, secretKey, wrappingKey);
		} else if (key instanceof GostR341001PrivateKey) {
			GostR341001PrivateKey privateKey = (GostR341001PrivateKey)key;

			if (privateKey.isDisposed()) {
				throw new KeyStoreException("{key} is disposed");
			}

			GostR341001PublicKey publicKey = privateKey.generatePublic();

			// Uses the same 64-byte little-endian X then Y layout that ViPNetKeyInfoRecord uses to
			// derive keyUID, but here the whole buffer goes into the info record.
			byte[] publicKeyData = new byte[64];

			ByteOrder.LittleEndian.bigIntegerToBytes(publicKey.getPointQ().getAffineX(), publicKeyData, 0, 32);
			ByteOrder.LittleEndian.bigIntegerToBytes(publicKey.getPointQ().getAffineY(), publicKeyData, 32, 32);

			// Only the first chain element is used, and it must be an X509Certificate or the cast
			// throws ClassCastException. A null or empty chain means no certificate, which gives
			// the record a one-year validity from now.
			X509Certificate certificate = chain == null || chain.length == 0 ? null : (X509Certificate)chain[0];

			ViPNetKeyInfoRecord keyInfo = new ViPNetKeyInfoRecord(privateKey, certificate);
			ViPNetInfoRecord info = new ViPNetInfoRecord(keyInfo, wrappingKeyInfo, certificate, publicKeyData);

			containerEntry = new ViPNetContainerEntry(info, privateKey, wrappingKey);
		} else {
			throw new KeyStoreException(String.format("unsupported key %s/%s (%s)", key.getAlgorithm(), key.getFormat(), key.getClass().getName()));
		}

		setEntry(alias, new ContainerKeyEntry(alias, containerEntry));
	}

	@Override
	public int engineSize() {
		// Counts only entries that have an alias; entries without one are not visible as aliases.
		int count = 0;

		for (Iterator<? extends KeyEntry> entries = entries(); entries.hasNext(); ) {
			if (entries.next().hasAlias()) {
				count += 1;
			}
		}

		return count;
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		return getEntry(alias).hasAlias();
	}

	@Override
	public Enumeration<String> engineAliases() {
		// Lazily walks one entries() iterator, taken when the enumeration is created. pendingEntry
		// holds one look-ahead entry, so repeated hasMoreElements calls do not skip aliases, and
		// nextElement throws NoSuchElementException once none are left.
		return new Enumeration<String>() {
			// Finds the next entry with an alias; when clear is set, consumes it or throws if none is left
			private KeyEntry advance(boolean clear) {
				for ( ; pendingEntry == null && this.entryIterator.hasNext(); ) {
					KeyEntry entry = this.entryIterator.next();

					if (entry.hasAlias()) {
						this.pendingEntry = entry;
					}
				}

				// The local copy keeps the found entry to return after the field is cleared.
				KeyEntry pendingEntry = this.pendingEntry;

				if (clear) {
					if (this.pendingEntry == null) {
						throw new NoSuchElementException();
					} else {
						this.pendingEntry = null;
					}
				}

				return pendingEntry;
			}

			@Override
			public final boolean hasMoreElements() {
				return this.advance(false) != null;
			}

			@Override
			public final String nextElement() {
				return this.advance(true).getAlias();
			}

			private Iterator<? extends KeyEntry> entryIterator = entries();
			private KeyEntry pendingEntry;
		};
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		return getEntry(alias).getCreationDate();
	}

	@Override
	public void engineDeleteEntry(String alias) {
		deleteEntry(alias);
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		return getEntry(alias).isContainerBacked();
	}

	@Override
	public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {
		final Gost28147SecretKey wrappingKey;

		try {
			// Gost28147PasswordKeySpec turns the password into key material. Any failure becomes
			// UnrecoverableKeyException carrying only the original message.
			wrappingKey = new Gost28147SecretKey(new Gost28147PasswordKeySpec(password).getKey(), ViPNetRandom.getViPNetRandom());
		} catch (Exception e) {
			throw new UnrecoverableKeyException(e.getMessage());
		}

		return getKey(alias, wrappingKey);
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		return getEntry(alias).getCertificateChain();
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		final Gost28147SecretKey wrappingKey;

		try {
			wrappingKey = new Gost28147SecretKey(new Gost28147PasswordKeySpec(password).getKey(), ViPNetRandom.getViPNetRandom());
		} catch (Exception e) {
			throw new KeyStoreException(e.getMessage());
		}

		// Password-protected entries record the wrapping key with class 1024 and a generated
		// keyUID. engineSetEntry instead uses class 0x40 without one.
		ViPNetKeyInfoRecord wrappingKeyInfo = new ViPNetKeyInfoRecord(wrappingKey, 1024, 0x0000602E, true);

		setKey(alias, key, wrappingKey, wrappingKeyInfo, chain);
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		if (alias == null) {
			throw new KeyStoreException("{alias} is null");
		}

		if (key == null) {
			throw new KeyStoreException("{key} is null");
		}

		final ViPNetContainer container;

		try {
			// The bytes must parse as a whole container, and both kinds of parse failure map to
			// the same KeyStoreException.
			container = new ViPNetContainer(new ByteArrayInputStream(key));
		} catch (IOException ioe) {
			throw new KeyStoreException("{key} is not a ViPNet container");
		} catch (CertificateException ce) {
			throw new KeyStoreException("{key} is not a ViPNet container");
		}

		List<ViPNetContainerEntry> entries = container.getEntries();

		// Exactly one entry is required, so an empty container or one with several entries is
		// rejected. The single entry is stored under the given alias as parsed.
		if (entries.size() != 1) {
			throw new KeyStoreException("{key} is not a ViPNet container with a single entry");
		}

		setEntry(alias, new ContainerKeyEntry(alias, entries.get(0)));
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		return getEntry(alias).isCertificateOnly();
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		return getEntry(alias).getCertificate();
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate certificate) throws KeyStoreException {
		if (alias == null) {
			throw new KeyStoreException("{alias} is null");
		}

		if (certificate == null) {
			throw new KeyStoreException("{certificate} is null");
		}

		setEntry(alias, new CertificateEntry(alias, certificate));
	}

	@Override
	public String engineGetCertificateAlias(Certificate certificate) {
		if (certificate == null) {
			return null;
		}

		// Returns the first aliased entry, in iteration order, whose certificate equals the
		// argument.
		for (Iterator<? extends KeyEntry> entries = entries(); entries.hasNext(); ) {
			KeyEntry entry = entries.next();

			if (entry.hasAlias() && certificate.equals(entry.getCertificate())) {
				return entry.getAlias();
			}
		}

		return null;
	}

	@Override
	public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protector) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
		// With ViPNetKeyProtectionParameter the wrapping key is used directly, with no password
		// derivation. Any other protector goes to the KeyStoreSpi default.
		if (protector instanceof ViPNetKeyProtectionParameter) {
			// An alias that is missing or not container-backed gives a null key: a certificate-only
			// alias gives its trusted certificate entry, a missing one no entry.
			Key key = getKey(alias, ((ViPNetKeyProtectionParameter)protector).getSecretKey());

			if (key == null) {
				return engineIsCertificateEntry(alias) ? new KeyStore.TrustedCertificateEntry(engineGetCertificate(alias)) : null;
			} else if (key instanceof Gost28147SecretKey) {
				Gost28147SecretKey secretKey = (Gost28147SecretKey)key;

				return new KeyStore.SecretKeyEntry(secretKey);
			} else if (key instanceof GostR341001PrivateKey) {
				GostR341001PrivateKey privateKey = (GostR341001PrivateKey)key;

				// Private keys are returned together with the alias's stored certificate chain.
				return new KeyStore.PrivateKeyEntry(privateKey, engineGetCertificateChain(alias));
			} else {
				throw new AssertionError(key);
			}
		} else {
			return super.engineGetEntry(alias, protector);
		}
	}

	@Override
	public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protector) throws KeyStoreException {
		// The supplied wrapping key is recorded with class 0x40 and no keyUID. Only secret-key and
		// private-key entries are accepted, and a secret key is stored with no certificate chain.
		if (protector instanceof ViPNetKeyProtectionParameter) {
			Gost28147SecretKey wrappingKey = ((ViPNetKeyProtectionParameter)protector).getSecretKey();
			ViPNetKeyInfoRecord wrappingKeyInfo = new ViPNetKeyInfoRecord(wrappingKey, 0x40, 0x0000602E, false);

			if (entry instanceof KeyStore.SecretKeyEntry) {
				KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry)entry;

				setKey(alias, secretKeyEntry.getSecretKey(), wrappingKey, wrappingKeyInfo, null);
			} else if (entry instanceof KeyStore.PrivateKeyEntry) {
				KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)entry;

				setKey(alias, privateKeyEntry.getPrivateKey(), wrappingKey, wrappingKeyInfo, privateKeyEntry.getCertificateChain());
			} else {
				throw new KeyStoreException(String.format("entry type %s can not be protected with ViPNetKeyProtectionParameter", entry.getClass().getName()));
			}
		} else {
			// Any other protector is handled by the KeyStoreSpi default implementation.
			super.engineSetEntry(alias, entry, protector);
		}
	}

	/**
	 * Subclass hooks for the entry table's lookup, store, removal and iteration, which every
	 * engine method above goes through.
	 */
	abstract KeyEntry getEntry(String alias);
	abstract void setEntry(String alias, KeyEntry entry) throws KeyStoreException;
	abstract void deleteEntry(String alias);
	abstract Iterator<? extends KeyEntry> entries();
}
