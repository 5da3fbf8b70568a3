package kz.prilano.example;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import kz.prilano.core.UtilCM;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;
import kz.prilano.tumarcsp.profile.ProfileCreator;

/**
 * Пример использования библиотеки: провайдер GAMMA, хеш, ключ в профиле CSP, подпись и проверка.
 * Аргумент - папка для файла контейнера (по умолчанию временная папка).
 */
public class LibraryExample {

    public static void main(String[] args) throws Exception {
        Security.addProvider(new GammaTechProvider());
        System.out.println("Tumar CSP build: " + GammaTechProvider.getTumarCspBuild()
                + ", licence: " + GammaTechProvider.isHaveLicense());

        byte[] data = "Пример данных".getBytes("UTF-8");
        MessageDigest digest = MessageDigest.getInstance("GOST3411", "GAMMA");
        System.out.println("GOST3411: " + UtilCM.array2hex(digest.digest(data)));

        // Профиль с контейнером в файле и ключ подписи в нем
        String dir = args.length > 0 ? args[0] : System.getProperty("java.io.tmpdir");
        String profile = "example" + System.currentTimeMillis();
        String password = "123456";
        new ProfileCreator().createProfile(profile, "file", password,
                new File(dir, profile + ".bin").getAbsolutePath());
        Number hProv = TumarCspFunctions.cpAcquireContext(profile, 0);
        Number hKey = TumarCspFunctions.cpGenKey(hProv, LibraryWrapper.DEFAULT_ALG_SIGN, LibraryWrapper.CRYPT_EXPORTABLE);
        byte[] publicKeyInfo = TumarCspFunctions.cpExportKeyData(hProv, hKey, 0, LibraryWrapper.PUBLICKEYBLOB_SUBJ_KEY, 0);
        TumarCspFunctions.cpDestroyKey(hProv, hKey);
        TumarCspFunctions.cpReleaseContext(hProv, 0);
        System.out.println("Profile " + profile + " created with a signature key");

        // Закрытый ключ из хранилища профиля, открытый - через KeyFactory
        KeyStore store = KeyStore.getInstance("GKS", "GAMMA");
        store.load(new ByteArrayInputStream(profile.getBytes("UTF-8")), password.toCharArray());
        String alias = store.aliases().nextElement();
        PrivateKey privateKey = (PrivateKey) store.getKey(alias, null);
        PublicKey publicKey = KeyFactory.getInstance("ECGOST34310", "GAMMA").generatePublic(new X509EncodedKeySpec(publicKeyInfo));

        Signature signer = Signature.getInstance("ECGOST34310", "GAMMA");
        signer.initSign(privateKey);
        signer.update(data);
        byte[] signature = signer.sign();
        System.out.println("Key " + alias + ", signature: " + UtilCM.arrayToBase64(signature));

        Signature verifier = Signature.getInstance("ECGOST34310", "GAMMA");
        verifier.initVerify(publicKey);
        verifier.update(data);
        System.out.println("Signature verified: " + verifier.verify(signature));
    }
}
