/*
 * Registers a JCA security provider that maps GOST algorithm names and object identifiers to
 * implementation class names, so that MessageDigest, Cipher, Mac, Signature, KeyPairGenerator,
 * KeyFactory, KeyAgreement, KeyGenerator, SecretKeyFactory, AlgorithmParameters and KeyStore
 * lookups can find them. The constructor fills the provider's property table once, inside a
 * privileged block. It writes three kinds of entries: "Type.Name" to a class name, "Type.Name
 * Attribute" to a value, and "Alg.Alias.Type.Alias" to a standard name. The JCA framework reads
 * these entries only later, when a caller asks for an algorithm, and only then loads and
 * instantiates the named class. doSelfTest stands apart from registration and walks a per-instance
 * list of classes through the class inspector.
 */
package ru.meldator.crypto;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.util.ArrayList;
import java.util.List;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.crypto.inspector.ClassInspector;
import ru.meldator.crypto.inspector.Inspectable;
import ru.meldator.oid.GOSTObjectIdentifiers;
import ru.meldator.oid.TK26ObjectIdentifiers;

@ExcludeObfuscation
public final class ViPNetProvider extends Provider {

    /**
     * Provider name passed to the superclass. Callers select this provider by it, for example
     * Signature.getInstance(alg, NAME). Under a security manager, the permission checked when
     * entries are added is putProviderProperty followed by this name.
     */
    public static final String NAME = "ViPNet";
    /**
     * Reported through getVersion. The value plays no part in algorithm lookups.
     */
    private static final double VERSION = 2.3;
    /**
     * Free text returned by getInfo. Nothing parses it, so the algorithms listed here are
     * descriptive only and register nothing.
     */
    private static final String INFO = "ViPNet Crypto Provider (implements GOST 28147-89, GOST R 34.10-2001, GOST R 34.10-2012, GOST R 34.11-94, GOST R 34.11-2012)";
    /**
     * Per-instance list read by doSelfTest. The bounded wildcard lets only Inspectable subtypes be
     * added.
     */
    private final List<Class<? extends Inspectable>> classesToInspect = new ArrayList<Class<? extends Inspectable>>();

    public ViPNetProvider() {
        // The superclass must be constructed with name, version and info before any put call,
        // because the entries below go into the table it creates.
        super(NAME, VERSION, INFO);

        // Provider.put checks a security permission when a security manager is installed. Running
        // the puts inside doPrivileged lets them succeed with this class's own protection domain,
        // even if the code constructing the provider lacks that permission.
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                // Each service key has the form Type.StandardName and maps to a fully qualified
                // class name held as a string. The class is not loaded here; the framework loads
                // it by reflection on getInstance. A misspelt class name therefore surfaces only
                // at that point, as NoSuchAlgorithmException, not at registration.
                ViPNetProvider.this.put("MessageDigest.GOST3411-94", "ru.meldator.crypto.gost3411.GostR341194CryptoProDigestSpi");
                // An attribute entry is the service key plus a space and an attribute name.
                // ImplementedIn lets callers filter providers, e.g.
                // Security.getProviders("MessageDigest.GOST3411-94 ImplementedIn:Software")
                // returns this provider.
                ViPNetProvider.this.put("MessageDigest.GOST3411-94 ImplementedIn", "Software");
                // Alias entries map another name to a standard name, not to a class. getInstance
                // with the alias resolves to the GOST3411-94 entry above, so the alias target must
                // match a registered standard name or the alias leads nowhere.
                ViPNetProvider.this.put("Alg.Alias.MessageDigest.GOST3411-94-CryptoPro", "GOST3411-94");
                ViPNetProvider.this.put("Alg.Alias.MessageDigest."+GOSTObjectIdentifiers.id_GostR3411_94, "GOST3411-94");
                // The OID.-prefixed form serves callers that look an algorithm up as "OID."
                // followed by the dotted identifier. The unprefixed entry above serves the bare
                // dotted form.
                ViPNetProvider.this.put("Alg.Alias.MessageDigest.OID."+GOSTObjectIdentifiers.id_GostR3411_94, "GOST3411-94");
                // A dotted identifier may also be given as a literal string; this one is one more
                // alias resolving to GOST3411-94.
                ViPNetProvider.this.put("Alg.Alias.MessageDigest.1.2.643.2.2.30.1", "GOST3411-94");

                // Test, Var1, Var2 and Var3 are separate standard names, each with its own class.
                // Each gets only a literal dotted alias and no OID.-prefixed one, so a lookup by
                // "OID." plus those identifiers does not reach them.
                ViPNetProvider.this.put("MessageDigest.GOST3411-94-Test", "ru.meldator.crypto.gost3411.GostR341194TestDigestSpi");
                ViPNetProvider.this.put("MessageDigest.GOST3411-94-Test ImplementedIn", "Software");
                ViPNetProvider.this.put("Alg.Alias.MessageDigest.1.2.643.2.2.30.0", "GOST3411-94-Test");

                ViPNetProvider.this.put("MessageDigest.GOST3411-94-Var1", "ru.meldator.crypto.gost3411.GostR341194Var1DigestSpi");
                ViPNetProvider.this.put("MessageDigest.GOST3411-94-Var1 ImplementedIn", "Software");
                ViPNetProvider.this.put("Alg.Alias.MessageDigest.1.2.643.2.2.30.2", "GOST3411-94-Var1");

                ViPNetProvider.this.put("MessageDigest.GOST3411-94-Var2", "ru.meldator.crypto.gost3411.GostR341194Var2DigestSpi");
                ViPNetProvider.this.put("MessageDigest.GOST3411-94-Var2 ImplementedIn", "Software");
                ViPNetProvider.this.put("Alg.Alias.MessageDigest.1.2.643.2.2.30.3", "GOST3411-94-Var2");

                ViPNetProvider.this.put("MessageDigest.GOST3411-94-Var3", "ru.meldator.crypto.gost3411.GostR341194Var3DigestSpi");
                ViPNetProvider.this.put("MessageDigest.GOST3411-94-Var3 ImplementedIn", "Software");
                ViPNetProvider.this.put("Alg.Alias.MessageDigest.1.2.643.2.2.30.4", "GOST3411-94-Var3");

                // The two GOST R 34.11-2012 digests follow the same pattern as GOST3411-94, but
                // their aliases come from the TK26 identifier constants.
                ViPNetProvider.this.put("MessageDigest.GOST3411-2012-256", "ru.meldator.crypto.gost3411.GostR341112v256Spi");
                ViPNetProvider.this.put("MessageDigest.GOST3411-2012-256 ImplementedIn", "Software");
                ViPNetProvider.this.put("Alg.Alias.MessageDigest."+TK26ObjectIdentifiers.id_tc26_gost3411_12_256, "GOST3411-2012-256");
                ViPNetProvider.this.put("Alg.Alias.MessageDigest.OID."+TK26ObjectIdentifiers.id_tc26_gost3411_12_256, "GOST3411-2012-256");

                ViPNetProvider.this.put("MessageDigest.GOST3411-2012-512", "ru.meldator.crypto.gost3411.GostR341112v512Spi");
                ViPNetProvider.this.put("MessageDigest.GOST3411-2012-512 ImplementedIn", "Software");
                ViPNetProvider.this.put("Alg.Alias.MessageDigest."+TK26ObjectIdentifiers.id_tc26_gost3411_12_512, "GOST3411-2012-512");
                ViPNetProvider.this.put("Alg.Alias.MessageDigest.OID."+TK26ObjectIdentifiers.id_tc26_gost3411_12_512, "GOST3411-2012-512");
                
                // The same id_Gost28147_89 constant is an alias under KeyGenerator,
                // SecretKeyFactory, Cipher and AlgorithmParameters. Aliases are keyed per service
                // type, so reusing one identifier across types does not clash.
                ViPNetProvider.this.put("KeyGenerator.GOST28147-89", "ru.meldator.crypto.gost28147.Gost28147KeyGeneratorSpi");
                ViPNetProvider.this.put("KeyGenerator.GOST28147-89 ImplementedIn", "Software");
                ViPNetProvider.this.put("Alg.Alias.KeyGenerator." + GOSTObjectIdentifiers.id_Gost28147_89, "GOST28147-89");
                ViPNetProvider.this.put("Alg.Alias.KeyGenerator.OID." + GOSTObjectIdentifiers.id_Gost28147_89, "GOST28147-89");

                ViPNetProvider.this.put("SecretKeyFactory.GOST28147-89", "ru.meldator.crypto.gost28147.Gost28147SecretKeyFactorySpi");
                ViPNetProvider.this.put("SecretKeyFactory.GOST28147-89 ImplementedIn", "Software");
                ViPNetProvider.this.put("Alg.Alias.SecretKeyFactory." + GOSTObjectIdentifiers.id_Gost28147_89, "GOST28147-89");
                ViPNetProvider.this.put("Alg.Alias.SecretKeyFactory.OID." + GOSTObjectIdentifiers.id_Gost28147_89, "GOST28147-89");

                ViPNetProvider.this.put("Cipher.GOST28147-89", "ru.meldator.crypto.gost28147.Gost28147CipherSpi");
                ViPNetProvider.this.put("Cipher.GOST28147-89 ImplementedIn", "Software");
                // Cipher.getInstance with a transformation such as GOST28147-89/CBC/PKCS5Padding
                // matches this entry only if the mode and padding appear in these |-separated
                // lists. GOST28147-89/CTR/NoPadding, for example, is rejected because CTR is
                // absent.
                ViPNetProvider.this.put("Cipher.GOST28147-89 SupportedModes", "ECB|OFB|CFB|CBC");
                ViPNetProvider.this.put("Cipher.GOST28147-89 SupportedPaddings", "NOPADDING|ISO10126PADDING|PKCS5PADDING");
                // When no provider is named and a key is passed at init, the framework checks the
                // key's class against SupportedKeyClasses to decide whether this provider can take
                // it.
                ViPNetProvider.this.put("Cipher.GOST28147-89 SupportedKeyClasses", "ru.meldator.crypto.gost28147.Gost28147SecretKey");

                ViPNetProvider.this.put("Alg.Alias.Cipher." + GOSTObjectIdentifiers.id_Gost28147_89, "GOST28147-89");
                ViPNetProvider.this.put("Alg.Alias.Cipher.OID." + GOSTObjectIdentifiers.id_Gost28147_89, "GOST28147-89");

                ViPNetProvider.this.put("AlgorithmParameters.GOST28147-89", "ru.meldator.crypto.gost28147.Gost28147AlgorithmParametersSpi");
                ViPNetProvider.this.put("Alg.Alias.AlgorithmParameters." + GOSTObjectIdentifiers.id_Gost28147_89, "GOST28147-89");
                ViPNetProvider.this.put("Alg.Alias.AlgorithmParameters.OID." + GOSTObjectIdentifiers.id_Gost28147_89, "GOST28147-89");

                // Mac.GOST28147-89 shares its standard name with the cipher entries. Services are
                // keyed by type, so Mac and Cipher lookups of the same name reach different
                // classes.
                ViPNetProvider.this.put("Mac.GOST28147-89", "ru.meldator.crypto.gost28147.Gost28147MacSpi");
                ViPNetProvider.this.put("Mac.GOST28147-89 ImplementedIn", "Software");
                ViPNetProvider.this.put("Mac.GOST28147-89 SupportedKeyClasses", "ru.meldator.crypto.gost28147.Gost28147SecretKey");

                // The Mac alias uses the separate id_Gost28147_89_MAC identifier rather than
                // id_Gost28147_89, so the cipher identifier is not registered under Mac here.
                ViPNetProvider.this.put("Alg.Alias.Mac." + GOSTObjectIdentifiers.id_Gost28147_89_MAC, "GOST28147-89");
                ViPNetProvider.this.put("Alg.Alias.Mac.OID." + GOSTObjectIdentifiers.id_Gost28147_89_MAC, "GOST28147-89");

                /* HMAC over GOST 34.11 */

                ViPNetProvider.this.put("Mac.HmacGOST3411-94", "ru.meldator.crypto.gost3411.GostR3411HMacSpi$HMAC_94");
                // The $ in these class names marks a nested class inside its outer class.
                // Class.forName needs this binary-name form; writing a dot in its place would make
                // loading fail at getInstance.
                ViPNetProvider.this.put("Mac.HmacGOST3411-94 ImplementedIn", "Software");
                // As with the block-cipher MAC, each HMAC entry lists Gost28147SecretKey as its
                // only key class for provider selection.
                ViPNetProvider.this.put("Mac.HmacGOST3411-94 SupportedKeyClasses", "ru.meldator.crypto.gost28147.Gost28147SecretKey");

                ViPNetProvider.this.put("Alg.Alias.Mac." + GOSTObjectIdentifiers.id_HMACGostR3411_94, "HmacGOST3411-94");
                ViPNetProvider.this.put("Alg.Alias.Mac.OID." + GOSTObjectIdentifiers.id_HMACGostR3411_94, "HmacGOST3411-94");

                ViPNetProvider.this.put("Mac.HmacGOST3411-2012-256", "ru.meldator.crypto.gost3411.GostR3411HMacSpi$HMAC_12_256");
                ViPNetProvider.this.put("Mac.HmacGOST3411-2012-256 ImplementedIn", "Software");
                ViPNetProvider.this.put("Mac.HmacGOST3411-2012-256 SupportedKeyClasses", "ru.meldator.crypto.gost28147.Gost28147SecretKey");

                ViPNetProvider.this.put("Alg.Alias.Mac." + TK26ObjectIdentifiers.id_tc26_hmac_gost_3411_12_256, "HmacGOST3411-2012-256");
                ViPNetProvider.this.put("Alg.Alias.Mac.OID." + TK26ObjectIdentifiers.id_tc26_hmac_gost_3411_12_256, "HmacGOST3411-2012-256");

                ViPNetProvider.this.put("Mac.HmacGOST3411-2012-512", "ru.meldator.crypto.gost3411.GostR3411HMacSpi$HMAC_12_512");
                ViPNetProvider.this.put("Mac.HmacGOST3411-2012-512 ImplementedIn", "Software");
                ViPNetProvider.this.put("Mac.HmacGOST3411-2012-512 SupportedKeyClasses", "ru.meldator.crypto.gost28147.Gost28147SecretKey");

                ViPNetProvider.this.put("Alg.Alias.Mac." + TK26ObjectIdentifiers.id_tc26_hmac_gost_3411_12_512, "HmacGOST3411-2012-512");
                ViPNetProvider.this.put("Alg.Alias.Mac.OID." + TK26ObjectIdentifiers.id_tc26_hmac_gost_3411_12_512, "HmacGOST3411-2012-512");
                
                /* Signatures */

                ViPNetProvider.this.put("KeyPairGenerator.GOST3410-2001", "ru.meldator.crypto.gost3410.GostR341001KeyPairGeneratorSpi$Signature");
                // KeyPairGenerator and KeyFactory each register GOST3410-2001, GOST3410-2001DH and
                // GOST3410-2012-512. Each name maps to its own nested class of one SPI (Signature,
                // DH, Signature512), with identifier aliases repeated per type.
                ViPNetProvider.this.put("KeyPairGenerator.GOST3410-2001 ImplementedIn", "Software");
                ViPNetProvider.this.put("Alg.Alias.KeyPairGenerator." + GOSTObjectIdentifiers.id_GostR3410_2001, "GOST3410-2001");
                ViPNetProvider.this.put("Alg.Alias.KeyPairGenerator.OID." + GOSTObjectIdentifiers.id_GostR3410_2001, "GOST3410-2001");

                ViPNetProvider.this.put("KeyPairGenerator.GOST3410-2001DH", "ru.meldator.crypto.gost3410.GostR341001KeyPairGeneratorSpi$DH");
                ViPNetProvider.this.put("KeyPairGenerator.GOST3410-2001DH ImplementedIn", "Software");
                ViPNetProvider.this.put("Alg.Alias.KeyPairGenerator." + GOSTObjectIdentifiers.id_GostR3410_2001DH, "GOST3410-2001DH");
                ViPNetProvider.this.put("Alg.Alias.KeyPairGenerator.OID." + GOSTObjectIdentifiers.id_GostR3410_2001DH, "GOST3410-2001DH");
                
                ViPNetProvider.this.put("KeyPairGenerator.GOST3410-2012-512", "ru.meldator.crypto.gost3410.GostR341012KeyPairGeneratorSpi$Signature512");
                ViPNetProvider.this.put("KeyPairGenerator.GOST3410-2012-512 ImplementedIn", "Software");
                ViPNetProvider.this.put("Alg.Alias.KeyPairGenerator." + TK26ObjectIdentifiers.id_tc26_gost3410_12_512, "GOST3410-2012-512");
                ViPNetProvider.this.put("Alg.Alias.KeyPairGenerator.OID." + TK26ObjectIdentifiers.id_tc26_gost3410_12_512, "GOST3410-2012-512");

                ViPNetProvider.this.put("KeyFactory.GOST3410-2001", "ru.meldator.crypto.gost3410.GostR341001KeyFactorySpi$Signature");
                ViPNetProvider.this.put("KeyFactory.GOST3410-2001 ImplementedIn", "Software");
                ViPNetProvider.this.put("Alg.Alias.KeyFactory." + GOSTObjectIdentifiers.id_GostR3410_2001, "GOST3410-2001");
                ViPNetProvider.this.put("Alg.Alias.KeyFactory.OID." + GOSTObjectIdentifiers.id_GostR3410_2001, "GOST3410-2001");

                ViPNetProvider.this.put("KeyFactory.GOST3410-2001DH", "ru.meldator.crypto.gost3410.GostR341001KeyFactorySpi$DH");
                ViPNetProvider.this.put("KeyFactory.GOST3410-2001DH ImplementedIn", "Software");
                ViPNetProvider.this.put("Alg.Alias.KeyFactory." + GOSTObjectIdentifiers.id_GostR3410_2001DH, "GOST3410-2001DH");
                ViPNetProvider.this.put("Alg.Alias.KeyFactory.OID." + GOSTObjectIdentifiers.id_GostR3410_2001DH, "GOST3410-2001DH");
                
                ViPNetProvider.this.put("KeyFactory.GOST3410-2012-512", "ru.meldator.crypto.gost3410.GostR341012KeyFactorySpi$Signature512");
                ViPNetProvider.this.put("KeyFactory.GOST3410-2012-512 ImplementedIn", "Software");
                ViPNetProvider.this.put("Alg.Alias.KeyFactory." + TK26ObjectIdentifiers.id_tc26_gost3410_12_512, "GOST3410-2012-512");
                ViPNetProvider.this.put("Alg.Alias.KeyFactory.OID." + TK26ObjectIdentifiers.id_tc26_gost3410_12_512, "GOST3410-2012-512");

                /* 34.10-2001 GOST's algorithm and 34.11-94 GOST's hash function */
                ViPNetProvider.this.put("Signature.NONEwithGOST3410-2001", "ru.meldator.crypto.gost3410.GostR341001SignatureSpi$WithoutDigest");
                ViPNetProvider.this.put("Signature.NONEwithGOST3410-2001 ImplementedIn", "Software");
                // SupportedKeyClasses may name several classes separated by |. Both the private
                // key class, used to sign, and the public key class, used to verify, are listed,
                // so provider selection by key class accepts this provider for either operation.
                ViPNetProvider.this.put("Signature.NONEwithGOST3410-2001 SupportedKeyClasses", "ru.meldator.crypto.gost3410.GostR341001PrivateKey|ru.meldator.crypto.gost3410.GostR341001PublicKey");

                // The bare signature identifier id_GostR3410_2001 is aliased to the NONEwith
                // variant. By the usual JCA naming, that variant applies no digest of its own. The
                // combined identifier below instead maps to the variant that hashes with
                // GOST3411-94.
                ViPNetProvider.this.put("Alg.Alias.Signature." + GOSTObjectIdentifiers.id_GostR3410_2001, "NONEwithGOST3410-2001");
                ViPNetProvider.this.put("Alg.Alias.Signature.OID." + GOSTObjectIdentifiers.id_GostR3410_2001, "NONEwithGOST3410-2001");

                ViPNetProvider.this.put("Signature.GOST3411-94withGOST3410-2001", "ru.meldator.crypto.gost3410.GostR341001SignatureSpi$WithGostR341194Digest");
                ViPNetProvider.this.put("Signature.GOST3411-94withGOST3410-2001 ImplementedIn", "Software");
                ViPNetProvider.this.put("Signature.GOST3411-94withGOST3410-2001 SupportedKeyClasses", "ru.meldator.crypto.gost3410.GostR341001PrivateKey|ru.meldator.crypto.gost3410.GostR341001PublicKey");

                ViPNetProvider.this.put("Alg.Alias.Signature." + GOSTObjectIdentifiers.id_GostR3411_94_with_GostR3410_2001, "GOST3411-94withGOST3410-2001");
                ViPNetProvider.this.put("Alg.Alias.Signature.OID." + GOSTObjectIdentifiers.id_GostR3411_94_with_GostR3410_2001, "GOST3411-94withGOST3410-2001");
                
                /* 34.10-2012 GOST's algorithm and 34.11-2012-512 GOST's hash function */
                ViPNetProvider.this.put("Signature.NONEwithGOST3410-2012-512", "ru.meldator.crypto.gost3410.GostR341012SignatureSpi$WithoutDigest512");
                ViPNetProvider.this.put("Signature.NONEwithGOST3410-2012-512 ImplementedIn", "Software");
                ViPNetProvider.this.put("Signature.NONEwithGOST3410-2012-512 SupportedKeyClasses", "ru.meldator.crypto.gost3410.GostR341012PrivateKey|ru.meldator.crypto.gost3410.GostR341012PublicKey");

                // id_tc26_gost3410_12_512 is reused as the alias under KeyPairGenerator,
                // KeyFactory and this NONEwith signature, following the same pattern as the 2001
                // identifiers.
                ViPNetProvider.this.put("Alg.Alias.Signature." + TK26ObjectIdentifiers.id_tc26_gost3410_12_512, "NONEwithGOST3410-2012-512");
                ViPNetProvider.this.put("Alg.Alias.Signature.OID." + TK26ObjectIdentifiers.id_tc26_gost3410_12_512, "NONEwithGOST3410-2012-512");

                ViPNetProvider.this.put("Signature.GOST3411-2012-512withGOST3410-2012-512", "ru.meldator.crypto.gost3410.GostR341012SignatureSpi$WithGostR341112Digest512");
                ViPNetProvider.this.put("Signature.GOST3411-2012-512withGOST3410-2012-512 ImplementedIn", "Software");
                ViPNetProvider.this.put("Signature.GOST3411-2012-512withGOST3410-2012-512 SupportedKeyClasses", "ru.meldator.crypto.gost3410.GostR341012PrivateKey|ru.meldator.crypto.gost3410.GostR341012PublicKey");

                ViPNetProvider.this.put("Alg.Alias.Signature." + TK26ObjectIdentifiers.id_tc26_signwithdigest_gost3410_12_512, "GOST3411-2012-512withGOST3410-2012-512");
                ViPNetProvider.this.put("Alg.Alias.Signature.OID." + TK26ObjectIdentifiers.id_tc26_signwithdigest_gost3410_12_512, "GOST3411-2012-512withGOST3410-2012-512");

                /* Key agreement */

                ViPNetProvider.this.put("KeyAgreement.GOST3410-2001DH", "ru.meldator.crypto.gost3410.GostR341001KeyAgreementSpi");
                // GOST3410-2001DH is registered under KeyPairGenerator, KeyFactory and
                // KeyAgreement alike, each with its own copy of the id_GostR3410_2001DH aliases.
                ViPNetProvider.this.put("KeyAgreement.GOST3410-2001DH ImplementedIn", "Software");
                ViPNetProvider.this.put("KeyAgreement.GOST3410-2001DH SupportedKeyClasses", "ru.meldator.crypto.gost3410.GostR341001PrivateKey|ru.meldator.crypto.gost3410.GostR341001PublicKey");

                ViPNetProvider.this.put("Alg.Alias.KeyAgreement." + GOSTObjectIdentifiers.id_GostR3410_2001DH, "GOST3410-2001DH");
                ViPNetProvider.this.put("Alg.Alias.KeyAgreement.OID." + GOSTObjectIdentifiers.id_GostR3410_2001DH, "GOST3410-2001DH");

                /* Key Stores */

                ViPNetProvider.this.put("KeyStore.ViPNetDirectory", "ru.meldator.crypto.keys.ViPNetDirectoryKeyStoreSpi");
                // Key stores get no aliases or attributes, so they can be reached only by these
                // two standard names.
                ViPNetProvider.this.put("KeyStore.ViPNetContainer", "ru.meldator.crypto.keys.ViPNetContainerKeyStoreSpi");

                // PrivilegedAction must return a value, but the result of doPrivileged is
                // discarded here, so null is enough.
                return null;
            }
        });
    }

    /**
     * Runs ClassInspector over each class in classesToInspect, in list order. The list is created
     * empty and nothing adds to it, so the loop does nothing.
     */
    public final void doSelfTest() {
        for (final Class cls : classesToInspect) {
            // Calls run one after another in list order. An exception from inspect ends the loop
            // and leaves the remaining classes unvisited.
            ClassInspector.inspect(cls);
        }
    }
}
