/*
 * Registers a JCA security provider whose constructor first initialises the native CSP layer,
 * probes it once for a licence parameter, and then fills the provider's property table with
 * service entries and aliases. Implementations are given as class-name strings, so the JCA loads
 * the local digest, key pair generator, key store, signature and key factory classes, and the
 * Bouncy Castle certificate, store and path classes, only when an algorithm is requested. Part of
 * the key factory aliases come from the keys of an AlgParamUtil that setKeyAlgID creates and keeps
 * in a static field. The licence flag and that helper are static, so each new instance overwrites
 * what the static getters return.
 */
package kz.prilano.jce.provider;

import java.security.Provider;
import java.util.Enumeration;

import kz.prilano.asn1.cryptopro.CryptoProObjectIdentifiers;
import kz.prilano.asn1.cryptopro.GammaObjectIndentifiers;
import kz.prilano.asn1.cryptopro.KZObjectIndentifiers;
import org.bouncycastle.jce.interfaces.ConfigurableProvider;
import kz.prilano.tumarcsp.AlgParamUtil;
import kz.prilano.tumarcsp.TumarCspFunctions;

public final class GammaTechProvider extends Provider implements ConfigurableProvider {

	private static final long	 serialVersionUID	= -8424765061044291492L;
	private static String	 info			   = "GammaTech Security Provider v1.38";
	public static String PROVIDER_NAME       = "GAMMA";
	public static int    PROVIDER_TYPE_DH    = 25;
	public static int    PROVIDER_TYPE_EC    = 25;
	public static int    PROVIDER_TYPE_RSA   = 1;

	/**
	 * Written by each constructor's licence probe and shared by all instances; it starts false
	 * until a probe sets it.
	 */
	private static boolean isHaveLicense=false;
	/**
	 * Replaced on every setKeyAlgID call, so it holds the helper of the most recently built
	 * provider and is null before any provider is constructed.
	 */
	public static AlgParamUtil algUtil=null;


	/**
	 * Passes a null library path on to the native initialisation.
	 */
	public GammaTechProvider() {
		this(null);
	}
	public GammaTechProvider(String tumarLibPath) {
		super(PROVIDER_NAME, 1.38, info);

		// Инициализация
		TumarCspFunctions.initialize(tumarLibPath);

		// Starts at 0 so that the finally block skips the release when acquiring the context
		// throws before a handle is assigned.
		Number hProvLocal = 0;
		try {
			hProvLocal = TumarCspFunctions.cpAcquireContext("",-268435456);
			// Проверим, есть ли лицензия
			byte[] result = TumarCspFunctions.cpGetProvParamByte(hProvLocal, 66, 1, 1);
			// Only a non-null parameter value marks a licence; a null value without an exception
			// leaves the static flag at whatever it already held.
			if (result != null) {
				isHaveLicense=true;
			}
		} catch (Exception e) {
			// Any failure of the native calls counts as no licence, and the exception is swallowed
			// so provider construction still completes.
			isHaveLicense=false;
		} finally{
			// The context is opened only for the probe and is released here whether the probe
			// succeeded or not.
			if (hProvLocal.longValue()!=0){
				TumarCspFunctions.cpReleaseContext(hProvLocal,0);
			}
		}

		// Each "Type.Name" key maps a service to the class the JCA instantiates by reflection when
		// getInstance asks this provider for that name.
		put("MessageDigest.GOST3411","kz.prilano.jce.provider.JDKMessageDigest$GOST3411");
		put("MessageDigest.SHA1","kz.prilano.jce.provider.JDKMessageDigest$SHA1");
		put("MessageDigest.SHA256","kz.prilano.jce.provider.JDKMessageDigest$SHA256");
		put("MessageDigest.TUMAR","kz.prilano.jce.provider.JDKMessageDigest$TUMAR");
		put("MessageDigest.GOSTR3411", "kz.prilano.jce.provider.JDKMessageDigest$CRYPTOPRO");
		put("MessageDigest.GOST3411-2012-512","kz.prilano.jce.provider.JDKMessageDigest$GOST3411_2012_512");
		put("MessageDigest.GOST3411-2012-256","kz.prilano.jce.provider.JDKMessageDigest$GOST3411_2012_256");
		put("MessageDigest.PKCS11","kz.prilano.jce.provider.PKCS11MessageDigest");

		// Alias keys map another name, or an object identifier's string form, to a standard name
		// registered in this table; the JCA follows the alias to that entry.
		put("Alg.Alias.MessageDigest.GOST","GOST3411");
		put("Alg.Alias.MessageDigest.GOST-3411","GOST3411");
		put("Alg.Alias.MessageDigest.GOST2012512","GOST3411-2012-512");
		put("Alg.Alias.MessageDigest.GOST2012256","GOST3411-2012-256");
		put("Alg.Alias.MessageDigest."+CryptoProObjectIdentifiers.gostR3411, "GOST3411");
		put("Alg.Alias.MessageDigest."+GammaObjectIndentifiers.gost34311, "GOST3411");
		put("Alg.Alias.MessageDigest."+ KZObjectIndentifiers.GOST_34_11_95, "GOST3411");
		put("Alg.Alias.MessageDigest."+ GammaObjectIndentifiers.tumar, "TUMAR");
		// Provider.put replaces a key that is already present, so this entry, with the same key as
		// the gostR3411 alias a few lines above, is what lookups by that identifier see:
		// GOSTR3411.
		put("Alg.Alias.MessageDigest."+CryptoProObjectIdentifiers.gostR3411, "GOSTR3411");
		put("Alg.Alias.MessageDigest.sha1", "SHA1");
		put("Alg.Alias.MessageDigest."+ KZObjectIndentifiers.GOST_34_11_2015_256, "GOST3411-2012-256");
		put("Alg.Alias.MessageDigest."+ KZObjectIndentifiers.GOST_34_11_2015_512, "GOST3411-2012-512");

		put("KeyPairGenerator.ECGOST34310","kz.prilano.jce.provider.JDKKeyPairGenerator$ECGOST34310");
		put("KeyPairGenerator.RSA","kz.prilano.jce.provider.JDKKeyPairGenerator$RSA");
		put("KeyPairGenerator.JaCarta","kz.prilano.jce.provider.JDKTokenKeyPairGenerator$JaCartaGenerator");
		put("KeyPairGenerator.eToken","kz.prilano.jce.provider.JDKTokenKeyPairGenerator$eTokenGenerator");
		put("KeyPairGenerator.SafeNet","kz.prilano.jce.provider.JDKTokenKeyPairGenerator$SafeNetGenerator");
		put("KeyPairGenerator.KAZToken","kz.prilano.jce.provider.JDKTokenKeyPairGenerator$KAZTokenGenerator");
		put("KeyPairGenerator.PKCS11","kz.prilano.jce.provider.PKCS11KeyPairGenerator");

		put("KeyStore.BIN_BODY","kz.prilano.jce.provider.JDKKeyStoreBinBody");
		put("KeyStore.BIN_BODY_NP","kz.prilano.jce.provider.JDKKeyStoreBinBodyNP");
		put("KeyStore.BIN_PATH","kz.prilano.jce.provider.JDKKeyStoreBinPath");
		put("KeyStore.BIN_PATH_NP","kz.prilano.jce.provider.JDKKeyStoreBinPathNP");
		put("KeyStore.GKS","kz.prilano.jce.provider.JDKKeyStoreProfile");
		put("KeyStore.PKS","kz.prilano.jce.provider.JDKKeyStoreEx");
		put("KeyStore.PKCS12_BODY","kz.prilano.jce.provider.JDKKeyStorePKCS12Body");
		put("KeyStore.PKCS12_BODY_NP","kz.prilano.jce.provider.JDKKeyStorePKCS12BodyNP");
		put("KeyStore.PKCS12","kz.prilano.jce.provider.JDKKeyStorePKCS12");
		put("KeyStore.PKCS12_NP","kz.prilano.jce.provider.JDKKeyStorePKCS12NP");
		put("KeyStore.JACARTA","kz.prilano.jce.provider.JDKKeyStoreJaCarta");
		put("KeyStore.SAFENET","kz.prilano.jce.provider.JDKKeyStoreSafeNet");
		put("KeyStore.KAZTOKEN","kz.prilano.jce.provider.JDKKeyStoreKAZToken");
		put("KeyStore.PKCS11","kz.prilano.jce.provider.PKCS11KeyStore");

		// Certificate parsing, X509 stores, stream parsers, path validation and cert stores are
		// delegated to Bouncy Castle classes, which must be on the class path when those services
		// are requested.
		put("CertificateFactory.X.509", "org.bouncycastle.jce.provider.JDKX509CertificateFactory");
		put("Alg.Alias.CertificateFactory.X509", "X.509");

		put("X509Store.CERTIFICATE/COLLECTION", "org.bouncycastle.jce.provider.X509StoreCertCollection");
		put("X509Store.ATTRIBUTECERTIFICATE/COLLECTION", "org.bouncycastle.jce.provider.X509StoreAttrCertCollection");
		put("X509Store.CRL/COLLECTION", "org.bouncycastle.jce.provider.X509StoreCRLCollection");
		put("X509Store.CERTIFICATEPAIR/COLLECTION", "org.bouncycastle.jce.provider.X509StoreCertPairCollection");

		put("X509Store.CERTIFICATE/LDAP", "org.bouncycastle.jce.provider.X509StoreLDAPCerts");
		put("X509Store.CRL/LDAP", "org.bouncycastle.jce.provider.X509StoreLDAPCRLs");
		put("X509Store.ATTRIBUTECERTIFICATE/LDAP", "org.bouncycastle.jce.provider.X509StoreLDAPAttrCerts");
		put("X509Store.CERTIFICATEPAIR/LDAP", "org.bouncycastle.jce.provider.X509StoreLDAPCertPairs");

		put("X509StreamParser.CERTIFICATE", "org.bouncycastle.jce.provider.X509CertParser");
		put("X509StreamParser.ATTRIBUTECERTIFICATE", "org.bouncycastle.jce.provider.X509AttrCertParser");
		put("X509StreamParser.CRL", "org.bouncycastle.jce.provider.X509CRLParser");
		put("X509StreamParser.CERTIFICATEPAIR", "org.bouncycastle.jce.provider.X509CertPairParser");

		put("Signature.PKCS11", "kz.prilano.jce.provider.PKCS11Signature");

		put("Signature.ECGOST34310", "kz.prilano.jce.provider.JDKGOST3410Signer$ecgost34310");
		put("Alg.Alias.Signature.GOST3411withECGOST34310","ECGOST34310");
		put("Alg.Alias.Signature.GOST3411withECGOST3410","ECGOST34310");
		put("Alg.Alias.Signature."+GammaObjectIndentifiers.gost34310,"ECGOST34310");

		put("Alg.Alias.Signature.GOST2012512withECGOST3410","GOST2012512WITHECGOST3410");
		put("Alg.Alias.Signature."+ GammaObjectIndentifiers.gost3410_2012_512,"GOST2012512WITHECGOST3410");
		put("Signature.GOST3411-2012-512withECGOST3410-2012-512", "kz.prilano.jce.provider.JDKGOST3410Signer$gost2012_512");
		put("MessageDigest."+CryptoProObjectIdentifiers.gost_R3411_12_512, "kz.prilano.jce.provider.JDKMessageDigest$GOST3411_2012_512");
		put("Signature."+CryptoProObjectIdentifiers.gost_R3411_12_512_R3410, "kz.prilano.jce.provider.JDKGOST3410Signer$gost2012_512");
		put("Signature."+CryptoProObjectIdentifiers.gost_R3411_12_256_R3410, "kz.prilano.jce.provider.JDKGOST3410Signer$gost2012_256");

		put("Signature.GOST2012512withECGOST3410", "kz.prilano.jce.provider.JDKGOST3410Signer$gost2012_512");
		put("Signature.GOST2012256withECGOST3410", "kz.prilano.jce.provider.JDKGOST3410Signer$gost2012_256");

		put("Signature.TUMAR", "kz.prilano.jce.provider.JDKGOST3410Signer$tumar");
		put("Alg.Alias.Signature.TUMARwithECGOST34310", "TUMAR");

		put("Signature.CRYPTOPRO","kz.prilano.jce.provider.JDKGOST3410Signer$cryptopro");

		put("Signature.KZWITHGOST34310","kz.prilano.jce.provider.JDKGOST3410Signer$kzgost34310");
		put("Signature.KZWITHGOST3410-2015-512", "kz.prilano.jce.provider.JDKGOST3410Signer$gost2012_512");
		put("Signature.KZWITHGOST3410-2015-256", "kz.prilano.jce.provider.JDKGOST3410Signer$gost2012_256");

		put("Alg.Alias.Signature."+KZObjectIndentifiers.GOST_34_310_SIGNATURE, "KZWITHGOST34310");
		put("Alg.Alias.Signature."+KZObjectIndentifiers.GOSTR_34_10_2015_SIGNATURE_256, "KZWITHGOST3410-2015-256");
		put("Alg.Alias.Signature."+KZObjectIndentifiers.GOSTR_34_10_2015_SIGNATURE_512, "KZWITHGOST3410-2015-512");

		put("Alg.Alias.Signature.GOST3411WITHGOST3410-2001", "CRYPTOPRO");
		// Aliases of the form digest OID, "with", signature OID let callers that build a name from
		// a signature's algorithm identifiers find the implementation.
		put("Alg.Alias.Signature.1.2.643.2.2.9with1.2.643.2.2.19", "CRYPTOPRO");

		// The same composite form, built from identifier constants, resolves to
		// KZWITHGOST3410-2015-512.
		put("Alg.Alias.Signature."+ KZObjectIndentifiers.GOST_34_11_2015_512+"with"+ KZObjectIndentifiers.GOSTR_34_10_2015_SIGNATURE_512, "KZWITHGOST3410-2015-512");

		put("Signature.RSA","kz.prilano.jce.provider.JDKGOST3410Signer$ecsha1");
		put("Signature.SHA256withRSA","kz.prilano.jce.provider.JDKGOST3410Signer$ecsha256");

		put("Alg.Alias.Signature.SHA1withRSA","RSA");
		put("Alg.Alias.Signature.RSAwhisSHA1","RSA");
		put("Alg.Alias.Signature.SHA256with1.2.840.113549.1.1.11","SHA256withRSA");
		put("Alg.Alias.Signature.2.16.840.1.101.3.4.2.1with1.2.840.113549.1.1.11","SHA256withRSA");
		put("Alg.Alias.Signature.1.2.840.113549.1.1.5","RSA");

		put("KeyFactory.ECGOST34310", "kz.prilano.jce.provider.JDKKeyFactory$ECGOST34310");
		put("KeyFactory.CRYPTOPRO","kz.prilano.jce.provider.JDKKeyFactory$CRYPTOPRO");

		// Adds the KeyFactory aliases and, as a side effect, replaces the static AlgParamUtil that
		// getAlgUtil returns.
		setKeyAlgID();

		put("CertPathValidator.PKIX", "org.bouncycastle.jce.provider.PKIXCertPathValidatorSpi");
		// A key with a space after the algorithm name is a service attribute rather than an
		// implementation class; here it records the validation algorithm for PKIX.
		put("CertPathValidator.PKIX ValidationAlgorithm", "RFC2459");

		put("CertPathBuilder.PKIX", "org.bouncycastle.jce.provider.PKIXCertPathBuilderSpi");
		put("CertPathBuilder.PKIX ValidationAlgorithm", "RFC2459");

		put("CertStore.Collection", "org.bouncycastle.jce.provider.CertStoreCollectionSpi");
		put("CertStore.LDAP", "org.bouncycastle.jce.provider.X509LDAPCertStoreSpi");
		put("CertStore.Multi", "org.bouncycastle.jce.provider.MultiCertStoreSpi");
		put("Alg.Alias.CertStore.X509LDAP", "LDAP");
	}

	/**
	 * Static accessor for the helper created in setKeyAlgID; returns null until a provider has
	 * been constructed.
	 */
	public static AlgParamUtil getAlgUtil(){
		return algUtil;
	}

	/**
	 * Creates a fresh AlgParamUtil, stores it in the static field, and aliases every key of its
	 * algorithm table to the ECGOST34310 key factory before adding fixed aliases for further key
	 * identifiers; a key that is not a String fails the cast with ClassCastException.
	 */
	public void setKeyAlgID()
	{
		algUtil=new AlgParamUtil();
		Enumeration en=algUtil.getAlgKey().keys();
		while (en.hasMoreElements()){
			String oidKey=(String) en.nextElement();
			put("Alg.Alias.KeyFactory."+oidKey,"ECGOST34310");
		}
		// The RSA encryption OID, and the plain name RSA below, also resolve to the ECGOST34310
		// factory, so RSA keys go through the same key factory class.
		put("Alg.Alias.KeyFactory."+"1.2.840.113549.1.1.1", "ECGOST34310");
		put("Alg.Alias.KeyFactory."+ GammaObjectIndentifiers.gost34310, "ECGOST34310");
		put("Alg.Alias.KeyFactory."+ KZObjectIndentifiers.GOST_34_310_KEY, "ECGOST34310");
		put("Alg.Alias.KeyFactory."+ KZObjectIndentifiers.GOSTR_34_10_2015_KEY512, "ECGOST34310");
		put("Alg.Alias.KeyFactory."+ KZObjectIndentifiers.GOSTR_34_10_2015_KEY256, "ECGOST34310");
		put("Alg.Alias.KeyFactory."+ KZObjectIndentifiers.GOSTR_34_10_2015_KEY_NEGOTATION_256, "ECGOST34310");
		put("Alg.Alias.KeyFactory."+ KZObjectIndentifiers.GOSTR_34_10_2015_KEY_NEGOTATION_512, "ECGOST34310");

		put("Alg.Alias.KeyFactory.RSA","ECGOST34310");

		// Within this method only these three identifiers resolve to the CRYPTOPRO factory; every
		// other alias set here points to ECGOST34310.
		put("Alg.Alias.KeyFactory."+CryptoProObjectIdentifiers.gostR3410_2001, "CRYPTOPRO");
		put("Alg.Alias.KeyFactory."+CryptoProObjectIdentifiers.gostR3410_12_256, "CRYPTOPRO");
		put("Alg.Alias.KeyFactory."+CryptoProObjectIdentifiers.gostR3410_12_512, "CRYPTOPRO");
	}

	@Override
	public void setParameter(String parameterName, Object parameter) {

	}

	/**
	 * Reports the static flag written by constructor probes, which is false before any probe has
	 * found a licence.
	 */
	public static boolean isHaveLicense() {
		return isHaveLicense;
	}

	public static String getTumarCspBuild(){
		byte[] result=TumarCspFunctions.cpGetTumarCspBuild();

		String tumarCspBuild=null;
		if (result==null){
			tumarCspBuild="0.0.0.0";
		}
		else {
			// No charset is given, so the bytes are decoded with the platform default charset.
			tumarCspBuild= new String(result);
			tumarCspBuild = tumarCspBuild.replace(", ", ".");
		}
		return tumarCspBuild;
	}
}
