package kz.prilano.cmp.applet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import org.bouncycastle.util.encoders.Base64;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kz.prilano.core.UtilCM;
import kz.prilano.example.CmpAppletExample;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.stubs.ca.CaServer;
import kz.prilano.tumarcsp.LibraryWrapper;

/**
 * The applet as its page drives it (request method, post to the CA stand-in, response method),
 * for an administrator enrolled at the CA.
 */
public class CmpAppletTest {

    private static final String SERVER_CERTIFICATE = LibraryWrapper.CMP_GENERAL_CRT_EXCH;
    private static final String SEPARATOR = "\\" + CmpApplet.COLUMN_SEPARATOR;
    private static final String ADMIN_DN = "CN=Test Administrator,C=KZ";

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static CaServer ca;
    private static CmpApplet applet;
    private static String admin;
    private static X509Certificate[] adminCerts;
    private static String serverCert;

    @BeforeClass
    public static void start() throws Exception {
        ca = new CaServer(0);
        // B0: the page creates the applet and starts it; the first call brings up GAMMA
        applet = new CmpApplet();
        applet.init();
        applet.start();
        admin = "admin" + System.nanoTime();
        adminCerts = CmpAppletExample.enrol(ca.getUrl(), admin, "pw", new File(folder.getRoot(), admin + ".bin").getPath(), ADMIN_DN);
        serverCert = exchange(applet.x509objectRequest(admin, null, SERVER_CERTIFICATE),
                r -> applet.x509objectResponse(admin, r, SERVER_CERTIFICATE));
    }

    @AfterClass
    public static void stop() {
        ca.stop();
    }

    @Test
    public void getsTheServerCertificateAndCrl() throws Exception {
        assertNotNull(Security.getProvider(GammaTechProvider.PROVIDER_NAME));
        X509Certificate server = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.decode(serverCert)));
        assertEquals(adminCerts[1].getIssuerX500Principal(), server.getSubjectX500Principal());
        String crl = exchange(applet.x509objectRequest(admin, serverCert, LibraryWrapper.CMP_GENERAL_CRL),
                r -> applet.x509objectResponse(admin, r, LibraryWrapper.CMP_GENERAL_CRL));
        ((X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(Base64.decode(crl))))
                .verify(server.getPublicKey());

        assertNull(applet.x509objectRequest(admin, serverCert, ""));
        assertTrue(applet.lastError, applet.lastError.contains("objectTypeOid is required"));
        assertNull(applet.x509objectResponse(admin, "AAAA", SERVER_CERTIFICATE));
        assertTrue(applet.lastError, applet.lastError.contains("Error import key"));
        // The CA answers an object it doesn't know with an error, which reaches lastError
        assertNull(exchange(applet.x509objectRequest(admin, serverCert, "1.2.3.4"),
                r -> applet.x509objectResponse(admin, r, "1.2.3.4")));
        assertTrue(applet.lastError, applet.lastError.contains("Error CMP fail: badRequest"));
    }

    @Test
    public void keepsAdministratorSecrets() {
        String name = "E=op@example.kz;CN=Operator;O=Example;C=KZ;";
        assertTrue(exchange(applet.addSecretRequest(admin, serverCert, CmpApplet.ADMINISTRATOR, "op", "op-pass", true,
                "Operator", null, "Example", null, "KZ", "01.02.1980", "+77010000000", "op@example.kz"),
                r -> applet.addSecretResponse(admin, r, CmpApplet.ADMINISTRATOR)));
        assertTrue(exchange(applet.modSecretRequest(admin, serverCert, CmpApplet.ADMINISTRATOR, name, null, null, false,
                null, "+77020000000", null), r -> applet.modSecretResponse(admin, r, CmpApplet.ADMINISTRATOR)));
        assertArrayEquals(new String[]{"op", name, "op-pass", "Заблокирован", "01.02.1980", "+77020000000",
                "op@example.kz", "Отсутствует", "Отсутствует"}, get(name).split(SEPARATOR));
        assertTrue(delete(name, CmpApplet.ADMINISTRATOR));
        assertNull(get(name));
        assertTrue(applet.lastError, applet.lastError.contains("Error CMP fail: incorrectData"));
    }

    @Test
    public void keepsUserSecrets() {
        String name = "CN=Ivan Ivanov;O=Example;C=KZ;";
        assertTrue(exchange(applet.addSecretRequest(admin, serverCert, CmpApplet.USER, "ivanov", "pass", true,
                "Ivan Ivanov", null, "Example", null, "KZ", null, null, null),
                r -> applet.addSecretResponse(admin, r, CmpApplet.USER)));
        assertTrue(exchange(applet.modSecretRequest(admin, serverCert, CmpApplet.USER, name, "ivanov", "new-pass", false,
                null, null, null), r -> applet.modSecretResponse(admin, r, CmpApplet.USER)));
        // The user's own secret is never asked for: the applet refuses the request
        assertNull(applet.getSecretRequest(admin, serverCert, CmpApplet.USER, name));
        assertTrue(applet.lastError, applet.lastError.contains("User cannot get own secret"));
        assertEquals(Arrays.asList("ivanov", name, "new-pass", "Заблокирован"), Arrays.asList(get(name).split(SEPARATOR)).subList(0, 4));
        assertTrue(delete(name, CmpApplet.USER));
        assertNull(get(name));
    }

    @Test
    public void listsTransactions() {
        assertNull(get("CN=Nobody;"));
        String list = exchange(applet.transactionListRequest(admin, serverCert), r -> applet.transactionListResponse(admin, r));
        String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        List<String> states = new java.util.ArrayList<>();
        for (String row : list.split(CmpApplet.ROW_SEPARATOR)) {
            String[] t = row.split(SEPARATOR);
            assertEquals(Arrays.asList("GENM", ADMIN_DN, today, today), Arrays.asList(t[1], t[3], t[4], t[5]));
            assertEquals(32, t[0].length());
            states.add(t[2]);
        }
        assertTrue(states.toString(), states.contains("0") && states.contains("4"));
    }

    @Test
    public void billsTheDaysOperations() {
        SimpleDateFormat full = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        String billing = exchange(applet.billingRequest(admin, serverCert, full.format(new Date())),
                r -> applet.billingResponse(admin, r));
        X509Certificate sign = adminCerts[1];
        SimpleDateFormat date = new SimpleDateFormat("dd.MM.yyyy");
        String row = String.join(CmpApplet.COLUMN_SEPARATOR, "issuing", date.format(new Date()), "1.3.6.1.5.5.7.3.2",
                UtilCM.array2hex(sign.getSerialNumber().toByteArray()), "C=KZ,CN=Test Administrator", date.format(sign.getNotBefore()),
                date.format(sign.getNotAfter()), "digitalSignature, nonRepudiation", "1.2.840.113549.1.1.1", "2.5.29.32.0");
        assertTrue(billing, Arrays.asList(billing.split(CmpApplet.ROW_SEPARATOR)).contains(row));
        assertEquals("", exchange(applet.billingRequest(admin, serverCert, "01.01.2000 12:00:00"),
                r -> applet.billingResponse(admin, r)));
        assertNull(applet.billingRequest(admin, serverCert, "yesterday"));
        assertTrue(applet.lastError, applet.lastError.contains("Unparseable date"));
    }

    private static String get(String name) {
        return exchange(applet.getSecretRequest(admin, serverCert, CmpApplet.ADMINISTRATOR, name),
                r -> applet.getSecretResponse(admin, r, CmpApplet.ADMINISTRATOR));
    }

    private static boolean delete(String name, int type) {
        return exchange(applet.delSecretRequest(admin, serverCert, type, name), r -> applet.delSecretResponse(admin, r, type));
    }

    private static <T> T exchange(String request, Function<String, T> response) {
        assertEquals("", applet.lastError);
        return CmpAppletExample.exchange(ca.getUrl(), request, response);
    }
}
