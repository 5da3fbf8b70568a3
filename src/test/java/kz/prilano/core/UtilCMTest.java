/*
 * Checks UtilCM's certificate helpers on a signer-less PKCS#7 blob, a single DER certificate and
 * unparseable bytes. It then checks the file helpers through a temporary directory. Last, it
 * checks the key-id, hash-reference and CRC helpers against fixed expected values.
 */
package kz.prilano.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

import kz.prilano.asn1.cryptopro.GammaObjectIndentifiers;
import kz.prilano.cms.Pkcs7DataTest;
import kz.prilano.jce.provider.GammaTechProvider;

public class UtilCMTest {

    @Test
    public void certificatesFromBlobsAndFiles() throws Exception {
        // The guard keeps a single GAMMA registration when several test classes run in one JVM and
        // each tries to install it.
        if (Security.getProvider(GammaTechProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new GammaTechProvider());
        }
        // Both certificates share this one key pair and differ only in subject, so equality checks
        // below depend on the subject and encoding.
        KeyPair keys = KeyPairGenerator.getInstance("RSA", "GAMMA").generateKeyPair();
        X509Certificate first = Pkcs7DataTest.certificate(keys, "CN=First", GammaObjectIndentifiers.gost34310.getId());
        X509Certificate second = Pkcs7DataTest.certificate(keys, "CN=Second", GammaObjectIndentifiers.gost34310.getId());
        // PKCS#7 без подписей, только с сертификатами
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addCertificatesAndCRLs(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Arrays.asList(first, second)), "GAMMA"));
        // Empty content and no signers give a SignedData that only carries the two certificates.
        byte[] pkcs7 = gen.generate(new CMSProcessableByteArray(new byte[0]), "GAMMA").getEncoded();

        // getCertificatesBlob reads both a PKCS#7 blob and a bare DER certificate. The order of
        // the returned list is not asserted, hence containsAll.
        List<Certificate> certs = UtilCM.getCertificatesBlob(pkcs7);
        assertEquals(2, certs.size());
        assertTrue(certs.containsAll(Arrays.asList(first, second)));
        assertEquals(Arrays.asList(first), UtilCM.getCertificatesBlob(first.getEncoded()));
        // Unparseable input yields an empty list here and null from getCertificateBlob below, not
        // an exception.
        assertTrue(UtilCM.getCertificatesBlob(new byte[] {1, 2, 3}).isEmpty());
        // getCertificateBlob returns the encoding of the first certificate that
        // getCertificatesBlob finds.
        assertArrayEquals(certs.get(0).getEncoded(), UtilCM.getCertificateBlob(pkcs7));
        assertArrayEquals(first.getEncoded(), UtilCM.getCertificateBlob(first.getEncoded()));
        assertNull(UtilCM.getCertificateBlob(new byte[] {1, 2, 3}));
        assertEquals(first, UtilCM.loadCertFromBlob(first.getEncoded()));
        assertNull(UtilCM.loadCertFromBlob(null));

        File dir = Files.createTempDirectory("certs").toFile();
        String firstFile = new File(dir, "first.cer").getPath();
        UtilCM.saveFile(first.getEncoded(), firstFile);
        // The second certificate is stored Base64-encoded so that the flag of loadCertFromFile can
        // be checked.
        UtilCM.saveFile(Base64.encode(second.getEncoded()), new File(dir, "second.b64").getPath());
        assertArrayEquals(first.getEncoded(), UtilCM.loadFile(firstFile));
        assertEquals(first, UtilCM.loadCertFromFile(firstFile));
        // The true flag makes loadCertFromFile decode Base64 before parsing; the one-argument form
        // reads raw DER.
        assertEquals(second, UtilCM.loadCertFromFile(new File(dir, "second.b64").getPath(), true));
        // The Base64 file is removed and rewritten as DER, so the directory scan below sees only
        // the two DER files.
        new File(dir, "second.b64").delete();
        UtilCM.saveFile(second.getEncoded(), new File(dir, "second.cer").getPath());
        assertTrue(UtilCM.getAllCertsFromDir(dir.getPath()).containsAll(Arrays.asList(first, second)));
    }

    @Test
    public void keyIdReferenceAndCrc() throws Exception {
        // makeIDKey returns 16 bytes.
        assertEquals(16, UtilCM.makeIDKey().length);
        // hash2Ref turns the 20-byte SHA-1 digest into a 32-character reference, compared as a
        // fixed string.
        assertEquals("N6CKWDJ70U0PNEHY4NSRGM62DJED1P4X", UtilCM.hash2Ref(MessageDigest.getInstance("SHA-1").digest("abc".getBytes())));
        // таблица CRC-32, но регистр начинается с 0
        assertEquals(0xd202d277, UtilCM.calcCRC("123456789".getBytes()));
    }
}
