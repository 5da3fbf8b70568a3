/*
 * Exercises the GAMMA JCE provider through the standard JCA entry points. It covers CSP start-up
 * state and aliases, digests and signatures under every registered name, key generation in the
 * CSP, key-factory parsing of SubjectPublicKeyInfo, and certificate parsing, path building and
 * validation. addProvider installs the provider once per JVM, and certificate() builds RSA-signed
 * test certificates; JDKKeyStoreTest reuses both. Expected digests come from the JDK's
 * SHA-1/256/512, which each GAMMA digest name here must reproduce.
 */
package kz.prilano.jce.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.x509.X509StreamParser;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

import kz.prilano.asn1.cryptopro.KZObjectIndentifiers;
import kz.prilano.crypto.digests.GammaGost3411Digest;
import kz.prilano.tumarcsp.LibraryWrapper;

public class GammaTechProviderTest {

    @BeforeClass
    public static void addProvider() {
        // Installs GAMMA only when absent; JDKKeyStoreTest calls this too, so a second call must
        // do nothing.
        if (Security.getProvider(GammaTechProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new GammaTechProvider());
        }
    }

    /** Сертификат subjectKey, подписанный issuerKey (SHA1withRSA). */
    static X509Certificate certificate(String subject, java.security.PublicKey subjectKey, String issuer,
            java.security.PrivateKey issuerKey, boolean ca) throws Exception {
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        // nanoTime serials keep certificates made within one run distinct.
        gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        gen.setIssuerDN(new X500Principal(issuer));
        gen.setSubjectDN(new X500Principal(subject));
        // Validity runs from one minute back to one day ahead, so a freshly made certificate is
        // already valid when checked.
        gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        gen.setPublicKey(subjectKey);
        // The issuer key must therefore be an RSA private key.
        gen.setSignatureAlgorithm("SHA1withRSA");
        // Critical basic constraints; the ca flag decides whether the certificate may sign others
        // in path validation.
        gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(ca));
        return gen.generate(issuerKey);
    }

    @Test
    public void startsOnTheCspWithoutLicence() throws Exception {
        assertEquals("1.0.0", GammaTechProvider.getTumarCspBuild());
        assertFalse(GammaTechProvider.isHaveLicense());
        // алгоритмы ключей CSP стали псевдонимами фабрики ключей
        assertEquals("ECGOST34310", Security.getProvider("GAMMA").getProperty("Alg.Alias.KeyFactory." + ProviderAlgs.RSA_2048.oid));
        // the CSP's constants start in a Turkish default locale too ("little" has a dotless i there)
        Locale locale = Locale.getDefault();
        // A fresh loader with a null parent loads LibraryWrapper anew, so its static initialisers
        // run again under the Turkish locale. The finally block restores the old locale even if
        // loading throws.
        Locale.setDefault(new Locale("tr", "TR"));
        try (URLClassLoader loader = new URLClassLoader(
                new URL[]{LibraryWrapper.class.getProtectionDomain().getCodeSource().getLocation()}, null)) {
            Class.forName(LibraryWrapper.class.getName(), true, loader);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void digestsUnderEveryName() throws Exception {
        byte[] data = "digest me".getBytes();
        // Each pair is a GAMMA name or OID and the JDK algorithm whose output it must equal.
        String[][] names = {
                {"GOST3411", "SHA-256"}, {"GOST", "SHA-256"}, {"GOST-3411", "SHA-256"}, {"SHA1", "SHA-1"}, {"sha1", "SHA-1"},
                {"SHA256", "SHA-256"}, {"TUMAR", "SHA-256"}, {"GOSTR3411", "SHA-256"},
                {"GOST3411-2012-512", "SHA-512"}, {"GOST2012512", "SHA-512"}, {"GOST3411-2012-256", "SHA-256"},
                {"GOST2012256", "SHA-256"}, {KZObjectIndentifiers.GOST_34_11_95.getId(), "SHA-256"},
                {KZObjectIndentifiers.GOST_34_11_2015_512.getId(), "SHA-512"}, {"1.2.643.7.1.1.2.3", "SHA-512"}};
        for (String[] name : names) {
            MessageDigest digest = MessageDigest.getInstance(name[0], "GAMMA");
            byte[] expected = MessageDigest.getInstance(name[1]).digest(data);
            // The name is the assertion message, so a failure shows which alias went wrong.
            assertArrayEquals(name[0], expected, digest.digest(data));
            // после digest() тот же объект считает заново, побайтно
            for (byte b : data) {
                digest.update(b);
            }
            assertArrayEquals(name[0], expected, digest.digest());
        }
        // the size asked between updates leaves the hash open; HMAC gets the block size
        GammaGost3411Digest sha256 = new GammaGost3411Digest(32780);
        // getDigestSize is asked between two updates; the final value must still cover all input.
        sha256.update(data, 0, 4);
        assertEquals(32, sha256.getDigestSize());
        sha256.update(data, 4, data.length - 4);
        byte[] out = new byte[32];
        sha256.doFinal(out, 0);
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), out);
        // HMac resets sha256 on init, so reusing it after doFinal starts the MAC from a clean
        // state; the JDK's HmacSHA256 gives the expected value.
        HMac hmac = new HMac(sha256);
        hmac.init(new KeyParameter("key".getBytes()));
        hmac.update(data, 0, data.length);
        hmac.doFinal(out, 0);
        Mac jceMac = Mac.getInstance("HmacSHA256");
        jceMac.init(new SecretKeySpec("key".getBytes(), "HmacSHA256"));
        assertArrayEquals(jceMac.doFinal(data), out);
        // a hash call that fails is not passed over
        sha256.close();
        try {
            sha256.update(data, 0, data.length);
            fail("closed digest");
        } catch (RuntimeException e) {
            // ожидаемо
        }
    }

    @Test
    public void signsAndVerifiesUnderEveryName() throws Exception {
        // One ECGOST34310 pair is used for every signature name gathered below.
        KeyPair pair = KeyPairGenerator.getInstance("ECGOST34310", "GAMMA").generateKeyPair();
        Provider gamma = Security.getProvider("GAMMA");
        List<String> names = new java.util.ArrayList<>();
        for (Provider.Service service : gamma.getServices()) {
            // Collects every Signature service except PKCS11, then every Signature alias key of
            // the provider, so aliases are tested as well as primary names.
            if (service.getType().equals("Signature") && !service.getAlgorithm().equals("PKCS11")) {
                names.add(service.getAlgorithm());
            }
        }
        for (Object key : gamma.keySet()) {
            if (key.toString().startsWith("Alg.Alias.Signature.")) {
                names.add(key.toString().substring("Alg.Alias.Signature.".length()));
            }
        }
        byte[] data = "sign me".getBytes();
        for (String name : names) {
            Signature signer = Signature.getInstance(name, "GAMMA");
            signer.initSign(pair.getPrivate());
            // Data given before a second initSign must be discarded; otherwise the signature would
            // cover "abandonedsign me" and verification would fail.
            signer.update("abandoned".getBytes());
            signer.initSign(pair.getPrivate());
            signer.update(data);
            byte[] signature = signer.sign();

            Signature verifier = Signature.getInstance(name, "GAMMA");
            verifier.initVerify(pair.getPublic());
            verifier.update(data);
            assertTrue(name, verifier.verify(signature));
            // verify() resets the verifier, so this checks a one-letter change of the message
            // against the same signature.
            verifier.update("sign mE".getBytes());
            assertFalse(name, verifier.verify(signature));
        }
    }

    @Test
    public void generatesKeyPairsInTheCsp() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "GAMMA");
        // The public key reports its algorithm as the RSA OID string, and the private key is a
        // JCEECPrivateKey with algType 2.
        rsa.initialize(3072);
        KeyPair pair = rsa.generateKeyPair();
        assertEquals("1.2.840.113549.1.1.1", pair.getPublic().getAlgorithm());
        assertEquals(2, ((JCEECPrivateKey) pair.getPrivate()).getAlgType());

        KeyPairGenerator gost = KeyPairGenerator.getInstance("ECGOST34310", "GAMMA");
        // A 512-bit size selects a key that GOST2012512withECGOST3410 can sign with.
        gost.initialize(512);
        Signature signer = Signature.getInstance("GOST2012512withECGOST3410", "GAMMA");
        signer.initSign(gost.generateKeyPair().getPrivate());
        signer.update(new byte[1]);
        assertTrue(signer.sign().length > 0);
        try {
            // Unsupported sizes fail at initialize with InvalidParameterException, not at
            // generation.
            gost.initialize(100);
            fail("no 100-bit key");
        } catch (InvalidParameterException e) {
            // ожидаемо
        }
    }

    @Test
    public void keyFactoryReadsSubjectPublicKeyInfo() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(pair.getPublic().getEncoded()));

        KeyFactory factory = KeyFactory.getInstance("ECGOST34310", "GAMMA");
        // The ECGOST34310 factory accepts a JDK RSA SubjectPublicKeyInfo. It reports the algorithm
        // as the RSA OID and returns only the subjectPublicKey bit-string contents from
        // getEncoded, not the whole structure.
        JCEECPublicKey rsaKey = (JCEECPublicKey) factory.generatePublic(new X509EncodedKeySpec(pair.getPublic().getEncoded()));
        assertEquals("1.2.840.113549.1.1.1", rsaKey.getAlgorithm());
        assertArrayEquals(info.getPublicKeyData().getBytes(), rsaKey.getEncoded());

        // ключ ГОСТ: OID ключа берется из параметров алгоритма, данные - весь SubjectPublicKeyInfo
        String keyOid = KZObjectIndentifiers.GOST_34_310_KEY_A.getId();
        // The algorithm parameters are a sequence holding the key OID; the key bits are borrowed
        // from the RSA key, whose content does not matter here.
        byte[] gostInfo = new SubjectPublicKeyInfo(new AlgorithmIdentifier(KZObjectIndentifiers.GOST_34_310_KEY.getDERObjectIdentifier(),
                new DERSequence(new DERObjectIdentifier(keyOid))), info.getPublicKeyData().getBytes()).getEncoded();
        JCEECPublicKey gostKey = (JCEECPublicKey) KeyFactory.getInstance("CRYPTOPRO", "GAMMA").generatePublic(new X509EncodedKeySpec(gostInfo));
        assertEquals(keyOid, gostKey.getAlgorithm());
        assertArrayEquals(gostInfo, gostKey.getEncoded());
    }

    @Test
    public void certificatesAndPathsThroughGamma() throws Exception {
        KeyPairGenerator jdk = KeyPairGenerator.getInstance("RSA");
        KeyPair caPair = jdk.generateKeyPair();
        KeyPair userPair = jdk.generateKeyPair();
        // A self-signed CA certificate, then a user certificate issued by it.
        X509Certificate ca = certificate("CN=Test CA", caPair.getPublic(), "CN=Test CA", caPair.getPrivate(), true);
        X509Certificate user = certificate("CN=User", userPair.getPublic(), "CN=Test CA", caPair.getPrivate(), false);

        CertificateFactory factory = CertificateFactory.getInstance("X.509", "GAMMA");
        // The user certificate is parsed by GAMMA's factory, and that parsed copy is what the path
        // builder must find.
        X509Certificate parsed = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(user.getEncoded()));
        assertEquals(user.getSerialNumber(), parsed.getSerialNumber());

        CertStore store = CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays.asList(ca, parsed)), "GAMMA");
        X509CertSelector selector = new X509CertSelector();
        selector.setSubject(new X500Principal("CN=User"));
        // построитель путей BouncyCastle берет свои вспомогательные классы у провайдера "BC"
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        }
        // The CA is the trust anchor and the selector picks the user certificate. Revocation is
        // off because no CRLs are supplied.
        PKIXBuilderParameters params = new PKIXBuilderParameters(Collections.singleton(new TrustAnchor(ca, null)), selector);
        params.addCertStore(store);
        params.setRevocationEnabled(false);
        PKIXCertPathBuilderResult built = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX", "GAMMA").build(params);
        // A path of length 1 holds just the user certificate; the anchor is not part of it.
        assertEquals(1, built.getCertPath().getCertificates().size());

        PKIXParameters validation = new PKIXParameters(Collections.singleton(new TrustAnchor(ca, null)));
        validation.setRevocationEnabled(false);
        // validate throws on failure, so returning normally is the check.
        CertPathValidator.getInstance("PKIX", "GAMMA").validate(built.getCertPath(), validation);

        X509StreamParser parser = X509StreamParser.getInstance("CERTIFICATE", "GAMMA");
        parser.init(ca.getEncoded());
        // GAMMA's X509StreamParser reads the DER encoding back to an equal certificate.
        assertEquals(ca, parser.read());
    }
}
