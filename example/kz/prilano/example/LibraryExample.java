/*
 * Runs through the library's main uses once, in order. It registers the GAMMA provider, hashes a
 * sample text with GOST3411, creates a file-backed CSP profile and generates an exportable
 * signature key in it. It then loads that key through the GKS KeyStore to sign and verify. The
 * exported public key bytes feed both the verifying KeyFactory and a self-signed certificate, and
 * that certificate signs CMS data and a revocation request, which are parsed back and checked.
 * Each later step uses the profile, key or certificate made before it, so the sections can't be
 * reordered.
 */
package kz.prilano.example;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import kz.prilano.asn1.cms.RevokeRequest;
import kz.prilano.asn1.cryptopro.GammaObjectIndentifiers;
import kz.prilano.cms.CMSSignedDataGenerator;
import kz.prilano.cms.Pkcs7Data;

import kz.prilano.core.UtilCM;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;
import kz.prilano.tumarcsp.profile.ProfileCreator;

/**
 * Пример использования библиотеки: провайдер GAMMA, хеш, ключ в профиле CSP, подпись и проверка,
 * подписанные данные CMS и запрос на отзыв сертификата.
 * Аргумент - папка для файла контейнера (по умолчанию временная папка).
 */
public class LibraryExample {

    public static void main(String[] args) throws Exception {
        // Registered before any getInstance that names GAMMA; without it those lookups throw
        // NoSuchProviderException.
        Security.addProvider(new GammaTechProvider());
        System.out.println("Tumar CSP build: " + GammaTechProvider.getTumarCspBuild()
                + ", licence: " + GammaTechProvider.isHaveLicense());

        byte[] data = "Пример данных".getBytes("UTF-8");
        MessageDigest digest = MessageDigest.getInstance("GOST3411", "GAMMA");
        System.out.println("GOST3411: " + UtilCM.array2hex(digest.digest(data)));

        // Профиль с контейнером в файле и ключ подписи в нем
        String dir = args.length > 0 ? args[0] : System.getProperty("java.io.tmpdir");
        // The timestamp gives each run a new profile name and a new container file.
        String profile = "example" + System.currentTimeMillis();
        String password = "123456";
        new ProfileCreator().createProfile(profile, "file", password,
                new File(dir, profile + ".bin").getAbsolutePath());
        // The context and key handles are released in reverse order of acquisition; only the
        // exported public key leaves this block, and the private key is read back from the profile
        // through the KeyStore below.
        Number hProv = TumarCspFunctions.cpAcquireContext(profile, 0);
        Number hKey = TumarCspFunctions.cpGenKey(hProv, LibraryWrapper.DEFAULT_ALG_SIGN, LibraryWrapper.CRYPT_EXPORTABLE);
        // The exported bytes are the DER public key info that X509EncodedKeySpec accepts in the
        // calls below.
        byte[] publicKeyInfo = TumarCspFunctions.cpExportKeyData(hProv, hKey, 0, LibraryWrapper.PUBLICKEYBLOB_SUBJ_KEY, 0);
        TumarCspFunctions.cpDestroyKey(hProv, hKey);
        TumarCspFunctions.cpReleaseContext(hProv, 0);
        System.out.println("Profile " + profile + " created with a signature key");

        // Закрытый ключ из хранилища профиля, открытый - через KeyFactory
        KeyStore store = KeyStore.getInstance("GKS", "GAMMA");
        // The stream's bytes are the profile name rather than a file's contents, and the profile
        // password opens it.
        store.load(new ByteArrayInputStream(profile.getBytes("UTF-8")), password.toCharArray());
        String alias = store.aliases().nextElement();
        // getKey gets no password; the store was already opened with the profile password.
        PrivateKey privateKey = (PrivateKey) store.getKey(alias, null);
        PublicKey publicKey = KeyFactory.getInstance("ECGOST34310", "GAMMA").generatePublic(new X509EncodedKeySpec(publicKeyInfo));

        Signature signer = Signature.getInstance("ECGOST34310", "GAMMA");
        signer.initSign(privateKey);
        signer.update(data);
        byte[] signature = signer.sign();
        System.out.println("Key " + alias + ", signature: " + UtilCM.arrayToBase64(signature));

        // A separate Signature object in verify mode takes the same bytes and the public key
        // rebuilt from the exported bytes.
        Signature verifier = Signature.getInstance("ECGOST34310", "GAMMA");
        verifier.initVerify(publicKey);
        verifier.update(data);
        System.out.println("Signature verified: " + verifier.verify(signature));

        // CMS: самоподписанный сертификат ключа (ключи стенда CSP - RSA), подписанные данные, их разбор и проверка
        X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
        certGen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
        certGen.setIssuerDN(new X500Principal("CN=Example"));
        certGen.setSubjectDN(new X500Principal("CN=Example"));
        certGen.setNotBefore(new Date());
        certGen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        certGen.setPublicKey(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKeyInfo)));
        certGen.setSignatureAlgorithm(GammaObjectIndentifiers.gost34310.getId());
        // The certificate is signed with the profile's private key under the gost34310 signature
        // OID set above.
        X509Certificate cert = certGen.generate(privateKey);
        CMSSignedDataGenerator cmsGen = new CMSSignedDataGenerator();
        // The signer pairs the private key with this certificate and the GOST 34.11 digest; the
        // certificate is also added to the CMS, so Pkcs7Data can find the signer's certificate
        // when it parses.
        cmsGen.addSigner(privateKey, cert, CMSSignedDataGenerator.DIGEST_GOST3411G);
        cmsGen.addCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(Collections.singleton(cert))));
        // true encapsulates the data, so verify needs nothing beyond the PKCS#7 bytes.
        Pkcs7Data pkcs7 = new Pkcs7Data(cmsGen.generate(new CMSProcessableByteArray(data), true, "GAMMA").getEncoded());
        System.out.println("PKCS#7 of " + pkcs7.getCertificateOfSigner().getSubjectX500Principal() + ", verified: " + pkcs7.verify());

        // Запрос на отзыв сертификата (CMC), подписанный тем же ключом
        byte[] revokeRequest = new RevokeRequest(cert, 1).getSignedRequest(privateKey, cert);
        RevokeRequest parsed = new RevokeRequest(revokeRequest);
        System.out.println("Revocation request for " + parsed.getCertificateDN() + ", verified: " + parsed.verifyRevSignRequest(revokeRequest));
    }
}
