/*
 * Loads GAMMA key stores of each supported type and checks each by signing with its key and
 * verifying against the expected certificate. The types covered are CSP profiles by name, profile
 * URLs, container files by path or body with and without password, and PKCS#12 files by path or
 * body. Profiles are created in a temporary folder with a CSP-generated signing key, the shared CA
 * certificate and a user certificate added through GKS. PKCS#12 files come from the JDK's own
 * PKCS12 store. load() hands each store its source as bytes.
 */
package kz.prilano.jce.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kz.prilano.core.UtilCM;
import kz.prilano.jce.exception.CSPException;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;
import kz.prilano.tumarcsp.profile.ProfileCreator;

public class JDKKeyStoreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The CA pair and certificate are made once and shared by every profile and PKCS#12 file.
     */
    private static KeyPair caPair;
    private static X509Certificate caCert;

    @BeforeClass
    public static void setUp() throws Exception {
        GammaTechProviderTest.addProvider();
        caPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        caCert = GammaTechProviderTest.certificate("CN=CA", caPair.getPublic(), "CN=CA", caPair.getPrivate(), true);
    }

    /** Профиль с ключом подписи; сертификат ключа ставится через KeyStore GKS. */
    private X509Certificate createProfile(String name, String password) throws Exception {
        // containerFileStores rebuilds this same path to open the profile's container file
        // directly.
        String path = new File(folder.getRoot(), name + ".bin").getPath();
        new ProfileCreator().createProfile(name, "file", password, path);
        Number hProv = TumarCspFunctions.cpAcquireContext(name, 0);
        Number hKey = TumarCspFunctions.cpGenKey(hProv, LibraryWrapper.DEFAULT_ALG_SIGN, 0);
        // The exported public key blob is an X.509 SubjectPublicKeyInfo that the JDK's RSA factory
        // reads.
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                TumarCspFunctions.cpExportKeyData(hProv, hKey, 0, LibraryWrapper.PUBLICKEYBLOB_SUBJ_KEY, 0)));
        // Attaching the CA certificate to the key is what later puts caCert second in the
        // certificate chain.
        TumarCspFunctions.cpSetKeyParam(hProv, hKey, LibraryWrapper.KP_CERTIFICATE_CA, caCert.getEncoded(), 0);
        // The key and context handles are released before the profile is opened again as a
        // KeyStore.
        TumarCspFunctions.cpDestroyKey(hProv, hKey);
        TumarCspFunctions.cpReleaseContext(hProv, 0);

        X509Certificate cert = GammaTechProviderTest.certificate("CN=" + name, publicKey, "CN=CA", caPair.getPrivate(), false);
        KeyStore store = load("GKS", name, password);
        assertEquals(1, store.size());
        assertNotNull(store.getCreationDate(store.aliases().nextElement()));
        // The alias passed here is not used by later lookups. assertSigns finds cert under the
        // store's own first alias after a fresh load.
        store.setCertificateEntry("any", cert);
        return cert;
    }

    private static KeyStore load(String type, Object source, String password) throws Exception {
        KeyStore store = KeyStore.getInstance(type, "GAMMA");
        // Byte arrays are passed as they are; names, URLs and paths are sent as UTF-8 text.
        byte[] data = source instanceof byte[] ? (byte[]) source : source.toString().getBytes("UTF-8");
        store.load(new ByteArrayInputStream(data), password == null ? null : password.toCharArray());
        return store;
    }

    /** Ключ хранилища подписывает, подпись проверяется по его сертификату. */
    private static void assertSigns(KeyStore store, X509Certificate cert) throws Exception {
        // Each store here holds one key, so the first alias is the one to check, and the key is
        // fetched with a null password.
        String alias = Collections.list(store.aliases()).get(0);
        assertEquals(cert, store.getCertificate(alias));
        Signature signer = Signature.getInstance("RSA", "GAMMA");
        signer.initSign((PrivateKey) store.getKey(alias, null));
        signer.update("data".getBytes());
        // The JDK's SHA1withRSA accepts GAMMA's "RSA" signature, which ties that name to SHA-1
        // with PKCS#1 padding.
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(cert.getPublicKey());
        verifier.update("data".getBytes());
        assertTrue(verifier.verify(signer.sign()));
    }

    @Test
    public void profileAndUrlStores() throws Exception {
        // nanoTime names keep profiles from different runs and tests from colliding.
        String name = "store" + System.nanoTime();
        X509Certificate cert = createProfile(name, "pw");

        KeyStore store = load("GKS", name, "pw");
        assertSigns(store, cert);
        Certificate[] chain = store.getCertificateChain(store.aliases().nextElement());
        // The chain is the user certificate followed by the CA certificate attached to the key.
        assertArrayEquals(new Certificate[]{cert, caCert}, chain);
        // PKS opens the same profile both from the URL built by UtilCM.getUrl and from the bare
        // name.
        assertSigns(load("PKS", UtilCM.getUrl(name, "pw", 0), "pw"), cert);
        assertSigns(load("PKS", name, "pw"), cert);

        try {
            load("GKS", name, "wrong");
            fail("wrong password");
        } catch (RuntimeException e) {
            // GKS wraps the CSPException in a RuntimeException, whereas BIN_BODY below throws it
            // directly.
            assertEquals("8010006B", ((CSPException) e.getCause()).errorRes.errorStr);
        }
        try {
            load("GKS", name + "missing", "pw");
            fail("missing profile");
        } catch (RuntimeException e) {
            assertEquals("80090011", ((CSPException) e.getCause()).errorRes.errorStr);
        }
    }

    @Test
    public void containerFileStores() throws Exception {
        String name = "bin" + System.nanoTime();
        X509Certificate cert = createProfile(name, "pw");
        String path = new File(folder.getRoot(), name + ".bin").getPath();
        assertSigns(load("BIN_PATH", path, "pw"), cert);
        assertSigns(load("BIN_BODY", UtilCM.loadFile(path), "pw"), cert);
        try {
            load("BIN_BODY", UtilCM.loadFile(path), "bad");
            fail("wrong password");
        } catch (CSPException e) {
            assertEquals("8010006B", e.errorRes.errorStr);
        }

        String open = "np" + System.nanoTime();
        // An empty password makes a profile for the _NP types, which are loaded with an ignored
        // password or null.
        X509Certificate openCert = createProfile(open, "");
        String openPath = new File(folder.getRoot(), open + ".bin").getPath();
        assertSigns(load("BIN_PATH_NP", openPath, "ignored"), openCert);
        assertSigns(load("BIN_BODY_NP", UtilCM.loadFile(openPath), null), openCert);
    }

    @Test
    public void pkcs12Stores() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X509Certificate cert = GammaTechProviderTest.certificate("CN=P12", pair.getPublic(), "CN=CA", caPair.getPrivate(), false);
        // The first pass covers password-protected files and the second empty-password files.
        for (String password : new String[]{"p12pw", ""}) {
            KeyStore p12 = KeyStore.getInstance("PKCS12");
            // load(null, null) initialises an empty JDK store before the key entry is added.
            p12.load(null, null);
            p12.setKeyEntry("key", pair.getPrivate(), password.toCharArray(), new Certificate[]{cert, caCert});
            File file = folder.newFile();
            try (FileOutputStream out = new FileOutputStream(file)) {
                p12.store(out, password.toCharArray());
            }
            // Files stored with an empty password are opened through the _NP types, without a
            // password.
            if (password.isEmpty()) {
                assertSigns(load("PKCS12_NP", file.getPath(), "ignored"), cert);
                assertSigns(load("PKCS12_BODY_NP", UtilCM.loadFile(file.getPath()), null), cert);
            } else {
                assertSigns(load("PKCS12", file.getPath(), password), cert);
                assertSigns(load("PKCS12_BODY", UtilCM.loadFile(file.getPath()), password), cert);
            }
        }
    }
}
