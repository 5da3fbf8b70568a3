/*
 * Exercises Pkcs7Data against CMS messages built with the GAMMA provider: attached and detached
 * content, content given as bytes, file or precomputed hash, and certificates embedded or passed
 * in. A key pair and self-signed certificate are created once before the tests, and the generator
 * helper reuses them to build signed data with one unsigned attribute. Negative cases flip a
 * single bit of the data or swap the certificate. The last test appends a second signer to
 * existing signed data.
 */
package kz.prilano.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

import kz.prilano.asn1.cryptopro.GammaObjectIndentifiers;
import kz.prilano.asn1.cryptopro.KZObjectIndentifiers;
import kz.prilano.jce.provider.GammaTechProvider;

public class Pkcs7DataTest {
    /**
     * The bytes follow the platform default charset, but every check signs and compares this same
     * array, so the two sides agree.
     */
    private static final byte[] DATA = "Подписанные данные".getBytes();
    private static KeyPair keys;
    private static X509Certificate cert;

    @BeforeClass
    public static void keyInCsp() throws Exception {
        // The check keeps a provider that is already installed from being added a second time.
        if (Security.getProvider(GammaTechProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new GammaTechProvider());
        }
        // One key pair and certificate are shared by all tests; keyInCsp must run before any of
        // them, which @BeforeClass ensures.
        keys = KeyPairGenerator.getInstance("ECGOST34310", "GAMMA").generateKeyPair();
        cert = certificate(keys, "CN=Signer", GammaObjectIndentifiers.gost34310.getId());
    }

    /** Самоподписанный сертификат ключа CSP, подписанный через GAMMA алгоритмом sigOid. */
    public static X509Certificate certificate(KeyPair keys, String subject, String sigOid) throws Exception {
        // открытый ключ CSP - RSA: в сертификат он идет как SubjectPublicKeyInfo
        byte[] info = new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, new DERNull()),
                keys.getPublic().getEncoded()).getEncoded();
        // Issuer and subject are the same name, so the certificate is self-signed and is signed by
        // the private half of the given pair.
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        // The nanoTime serial makes each generated certificate differ from the others in this run.
        gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        gen.setIssuerDN(new X500Principal(subject));
        gen.setSubjectDN(new X500Principal(subject));
        // Validity runs from 60000 ms (one minute) in the past to 86400000 ms (24 hours) ahead, so
        // clock skew around the current moment does not make it not-yet-valid.
        gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        // The key spec is built from the SubjectPublicKeyInfo above, so the generator receives a
        // PublicKey object rather than raw bytes.
        gen.setPublicKey(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(info)));
        gen.setSignatureAlgorithm(sigOid);
        return gen.generate(keys.getPrivate());
    }

    /**
     * Builds a generator with one signer whose unsigned attributes hold an unstructuredName of
     * "note"; withCert decides whether the signer certificate is also embedded in the message.
     */
    static CMSSignedDataGenerator generator(KeyPair keys, X509Certificate cert, String digestOid, boolean withCert)
            throws Exception {
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        Hashtable<DERObjectIdentifier, Attribute> unsigned = new Hashtable<DERObjectIdentifier, Attribute>();
        unsigned.put(PKCSObjectIdentifiers.pkcs_9_at_unstructuredName, new Attribute(
                PKCSObjectIdentifiers.pkcs_9_at_unstructuredName, new DERSet(new DERPrintableString("note"))));
        // The signed-attributes argument is null, yet readsAndVerifiesSignedData later finds
        // contentType and messageDigest among the signed attributes.
        gen.addSigner(keys.getPrivate(), cert, digestOid, null, new AttributeTable(unsigned));
        if (withCert) {
            gen.addCertificatesAndCRLs(CertStore.getInstance("Collection",
                    new CollectionCertStoreParameters(Collections.singleton(cert)), "GAMMA"));
        }
        return gen;
    }

    @Test
    public void readsAndVerifiesSignedData() throws Exception {
        // The true flag encapsulates DATA in the message, so Pkcs7Data can read the content and
        // verify without being given the data or a certificate.
        byte[] attached = generator(keys, cert, CMSSignedDataGenerator.DIGEST_GOST3411G, true)
                .generate(new CMSProcessableByteArray(DATA), true, "GAMMA").getEncoded();
        Pkcs7Data pkcs7 = new Pkcs7Data(attached);
        assertArrayEquals(DATA, pkcs7.getData());
        // Calling retrieveData after construction must leave getData returning the same bytes.
        pkcs7.retrieveData();
        assertArrayEquals(DATA, pkcs7.getData());
        assertEquals(GammaObjectIndentifiers.gost34310.getId(), pkcs7.getEncryptionAlgOID());
        assertEquals(CMSSignedDataGenerator.DIGEST_GOST3411G, pkcs7.getSignerInformation().getDigestAlgOID());
        assertEquals(cert, pkcs7.getCertificateOfSigner());
        assertEquals(Arrays.asList(cert), pkcs7.getCertificatesOfSigners());
        assertEquals(256, pkcs7.getSignature().length);
        assertTrue(pkcs7.getSignedAttributesInBytes().length > 0);
        assertEquals(1, pkcs7.getSignedAttributes().get(CMSAttributes.contentType).getAttrValues().size());
        // The messageDigest attribute is returned as the DER encoding of its OCTET STRING, so the
        // expected value wraps the GOST3411 hash of DATA the same way.
        byte[] digest = MessageDigest.getInstance("GOST3411", "GAMMA").digest(DATA);
        assertArrayEquals(new DEROctetString(digest).getEncoded(),
                pkcs7.getAttributeByOid(PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId()));
        assertArrayEquals(new DERPrintableString("note").getEncoded(),
                pkcs7.getUnsignedAttributeByOid(PKCSObjectIdentifiers.pkcs_9_at_unstructuredName.getId()));
        assertTrue(pkcs7.verify());

        // без сертификата в подписи: сертификат передает вызывающий
        byte[] detached = generator(keys, cert, CMSSignedDataGenerator.DIGEST_GOST3411G, false)
                .generate(new CMSProcessableByteArray(DATA), false, "GAMMA").getEncoded();
        // A certificate for an unrelated key, used below both as a wrong certificate and as a
        // decoy in a list of candidates.
        X509Certificate other = certificate(KeyPairGenerator.getInstance("RSA", "GAMMA").generateKeyPair(), "CN=Other",
                GammaObjectIndentifiers.gost34310.getId());
        assertTrue(new Pkcs7Data(detached, DATA).verify(cert));
        assertTrue(new Pkcs7Data(detached, DATA).verifyWithMultipleCertificates(Arrays.asList(other, cert)));
        // With the boolean set, the second argument is taken as the content hash instead of the
        // content itself.
        assertTrue(new Pkcs7Data(detached, digest, true).verify(cert));
        assertFalse(new Pkcs7Data(detached, DATA).verify(other));
        byte[] changed = DATA.clone();
        // XOR with 1 flips the lowest bit of byte 3, so the data differs in one bit and its hash
        // no longer matches.
        changed[3] ^= 1;
        assertFalse(new Pkcs7Data(detached, changed).verify(cert));
        assertFalse(new Pkcs7Data(detached, MessageDigest.getInstance("GOST3411", "GAMMA").digest(changed), true)
                .verify(cert));
        // текст в windows-1251 проверяется и по подписи его UTF-16LE (как подписывает CAPICOM)
        byte[] cp1251 = "Текст".getBytes("Cp1251");
        // The signed content is the UTF-16LE form of the text, while verification below is given
        // only the windows-1251 bytes.
        byte[] unicode = generator(keys, cert, CMSSignedDataGenerator.DIGEST_GOST3411G, true).generate(
                new CMSProcessableByteArray(new String(cp1251, "Cp1251").getBytes("UTF-16LE")), false, "GAMMA").getEncoded();
        assertTrue(new Pkcs7Data(unicode, cp1251).verify());
        // The detached message carries no certificate, so verify() without arguments has nothing
        // to check against and must throw.
        try {
            new Pkcs7Data(detached, DATA).verify();
            fail("no certificate to verify with");
        } catch (RuntimeException e) {
            // ожидаемо
        }
        // без подписанных атрибутов: данные текстом, файлом и хэшем
        CMSSignedDataGenerator bare = new CMSSignedDataGenerator();
        // The cast selects the overload that takes attribute table generators; both null means the
        // signer has no signed attributes, so the signature covers the content directly.
        bare.addSigner(keys.getPrivate(), cert, CMSSignedDataGenerator.DIGEST_GOST3411G, (CMSAttributeTableGenerator) null, null);
        byte[] noAttributes = bare.generate(new CMSProcessableByteArray(DATA), false, "GAMMA").getEncoded();
        File file = File.createTempFile("data", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), DATA);
        assertTrue(new Pkcs7Data(noAttributes, DATA).verify(cert));
        assertTrue(new Pkcs7Data(noAttributes, file).verify(cert));
        assertTrue(new Pkcs7Data(noAttributes, digest, true).verify(cert));
        assertFalse(new Pkcs7Data(noAttributes, MessageDigest.getInstance("GOST3411", "GAMMA").digest(changed), true)
                .verify(cert));
        // только сертификаты, без подписей: проверять нечего
        CMSSignedDataGenerator certsOnly = new CMSSignedDataGenerator();
        certsOnly.addCertificatesAndCRLs(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Collections.singleton(cert)), "GAMMA"));
        // A message with certificates and no signers: both verify forms return false instead of
        // throwing.
        Pkcs7Data unsigned = new Pkcs7Data(certsOnly.generate(new CMSProcessableByteArray(DATA), true, "GAMMA").getEncoded());
        assertFalse(unsigned.verify());
        assertFalse(unsigned.verifyWithMultipleCertificates(Arrays.asList(cert)));
    }

    @Test
    public void signsAndVerifiesWithEachDigest() throws Exception {
        // Each row pairs a digest OID with the signature-algorithm OID that Pkcs7Data is expected
        // to report for the signer produced with that digest.
        String[][] digestAndSignature = {
                {CMSSignedDataGenerator.DIGEST_GOST3411G, GammaObjectIndentifiers.gost34310.getId()},
                {CMSSignedDataGenerator.DIGEST_KZ_GOST_34_11_95, KZObjectIndentifiers.GOST_34_310_SIGNATURE.getId()},
                {KZObjectIndentifiers.GOST_34_11_2015_512.getId(), KZObjectIndentifiers.GOSTR_34_10_2015_SIGNATURE_512.getId()},
                {KZObjectIndentifiers.GOST_34_11_2015_256.getId(), KZObjectIndentifiers.GOSTR_34_10_2015_SIGNATURE_256.getId()},
                {CMSSignedDataGenerator.DIGEST_SHA1, CMSSignedDataGenerator.ENCRYPTION_RSA},
                {CMSSignedDataGenerator.DIGEST_SHA256, CMSSignedDataGenerator.ENCRYPTION_RSA}};
        byte[] changed = DATA.clone();
        // Flipping the lowest bit of the first byte makes the negative check in each iteration.
        changed[0] ^= 1;
        for (String[] algs : digestAndSignature) {
            byte[] detached = generator(keys, cert, algs[0], true)
                    .generate(new CMSProcessableByteArray(DATA), false, "GAMMA").getEncoded();
            Pkcs7Data pkcs7 = new Pkcs7Data(detached, DATA);
            // The digest OID is the assertion message, so a failure names the algorithm row that
            // broke.
            assertEquals(algs[0], algs[1], pkcs7.getEncryptionAlgOID());
            assertTrue(algs[0], pkcs7.verify());
            assertFalse(algs[0], new Pkcs7Data(detached, changed).verify());
        }
    }

    @Test
    public void addsSecondSignature() throws Exception {
        // The original message is attached, so the second signature can be computed over the same
        // encapsulated content.
        CMSSignedData original = generator(keys, cert, CMSSignedDataGenerator.DIGEST_GOST3411G, true)
                .generate(new CMSProcessableByteArray(DATA), true, "GAMMA");
        KeyPair secondKeys = KeyPairGenerator.getInstance("ECGOST34310", "GAMMA").generateKeyPair();
        X509Certificate second = certificate(secondKeys, "CN=Second",
                KZObjectIndentifiers.GOSTR_34_10_2015_SIGNATURE_512.getId());

        // The multiple-signature generator starts from the existing signed data and adds signers
        // and certificates to it.
        CMSSignedDataMultipleSignatureGenerator gen = new CMSSignedDataMultipleSignatureGenerator(original);
        gen.addSigner(secondKeys.getPrivate(), second, KZObjectIndentifiers.GOST_34_11_2015_512.getId());
        gen.addCertificatesAndCRLs(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Collections.singleton(second)), "GAMMA"));
        // The result must hold both signer certificates, keep the original content and verify
        // every signature.
        Pkcs7Data both = new Pkcs7Data(gen.generate("GAMMA").getEncoded());
        assertEquals(2, both.getCertificatesOfSigners().size());
        assertArrayEquals(DATA, both.getData());
        assertTrue(both.verify());

        try {
            // Passing content other than the original's encapsulated data must fail with
            // CMSException instead of producing a message.
            new CMSSignedDataMultipleSignatureGenerator(original).generate(new CMSProcessableByteArray(new byte[1]), "GAMMA");
            fail("other content");
        } catch (CMSException e) {
            // ожидаемо
        }
    }
}
