/*
 * Runs CmpApplet end to end against a local CaServer. start brings up the server and the applet,
 * registers an administrator profile by IR and fetches the server certificate that each test
 * passes to its requests. The applet, the profile and the server are shared by all tests. Most
 * requests go through exchange or post, which first assert that lastError is empty, which is why
 * some tests clear it after an expected error. The tests cover the CRL and error replies, secrets
 * of both kinds, the transaction list, billing rows, the lifecycle from IR to OCSP, key deposit
 * and recovery, and CA errors for wrong requests.
 */
package kz.prilano.cmp.applet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.util.encoders.Base64;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kz.prilano.core.UtilCM;
import kz.prilano.example.CmpAppletExample;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.jce.provider.ProviderAlgs;
import kz.prilano.stubs.ca.CaServer;
import kz.prilano.tumarcsp.profile.ProfileCreator;
import kz.prilano.tumarcsp.LibraryWrapper;

/**
 * The applet as its page drives it (request method, post to the CA stand-in, response method),
 * for the administrator the CA knows from its start, registered by IR, and for new users.
 */
public class CmpAppletTest {

    private static final String SERVER_CERTIFICATE = LibraryWrapper.CMP_GENERAL_CRT_EXCH;
    private static final String SEPARATOR = "\\" + CmpApplet.COLUMN_SEPARATOR;
    /**
     * The administrator's subject as the transaction list shows it; listsTransactions keeps only
     * the rows with this subject.
     */
    private static final String ADMIN_DN = "CN=Administrator,O=Example,C=KZ";
    private static final String EXCH = ProviderAlgs.EC_256_512_GOST_34_310_2004_A_Xch.oid;
    private static final String SIGN = ProviderAlgs.EC_256_512_GOST_34_310_2004_A.oid;

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set once in start and shared by all tests; since tests run in no fixed order, each makes its
     * own uid and profiles.
     */
    private static CaServer ca;
    private static CmpApplet applet;
    private static String admin;
    private static X509Certificate[] adminCerts;
    private static String serverCert;

    @BeforeClass
    public static void start() throws Exception {
        // The CA is started with the administrator password that register later sends for uid
        // admin.
        ca = new CaServer(0, "admin-pass");
        // B0: the page creates the applet and starts it; the first call brings up GAMMA
        applet = new CmpApplet();
        applet.init();
        applet.start();
        // nanoTime keeps the profile name unique across runs.
        admin = "admin" + System.nanoTime();
        adminCerts = CmpAppletExample.register(applet, ca.getUrl(), admin, "pw", new File(folder.getRoot(), admin + ".bin").getPath(), "admin", "admin-pass");
        // The first object request has no server certificate yet, so null is passed; the reply
        // becomes serverCert for all later requests.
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
        // The server certificate is the issuer of the administrator's signature certificate.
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
        // a profile that holds no CA certificate can't check the signer certificate, so refuses the reply
        String fresh = profile();
        assertNull(exchange(applet.x509objectRequest(admin, serverCert, SERVER_CERTIFICATE),
                r -> applet.x509objectResponse(fresh, r, SERVER_CERTIFICATE)));
        assertTrue(applet.lastError, applet.lastError.contains("Error verify signature"));
    }

    @Test
    public void keepsAdministratorSecrets() {
        // The DN the CA keeps for this entry, which begins with the e-mail given below.
        String name = "E=op@example.kz;CN=Operator;O=Example;C=KZ;";
        assertTrue(exchange(applet.addSecretRequest(admin, serverCert, CmpApplet.ADMINISTRATOR, "op", "op-pass", true,
                "Operator", null, "Example", null, "KZ", "01.02.1980", "+77010000000", "op@example.kz"),
                r -> applet.addSecretResponse(admin, r, CmpApplet.ADMINISTRATOR)));
        assertTrue(exchange(applet.modSecretRequest(admin, serverCert, CmpApplet.ADMINISTRATOR, name, null, null, false,
                null, "+77020000000", null), r -> applet.modSecretResponse(admin, r, CmpApplet.ADMINISTRATOR)));
        // The nulls in the modify request left uid, password, birth date and e-mail as added;
        // false shows as the blocked state, and only the phone changed.
        assertArrayEquals(new String[]{"op", name, "op-pass", "Заблокирован", "01.02.1980", "+77020000000",
                "op@example.kz", "Отсутствует", "Отсутствует"}, get(name).split(SEPARATOR));
        // After the delete, reading the record again fails with the CA's incorrectData.
        assertTrue(delete(name, CmpApplet.ADMINISTRATOR));
        assertNull(get(name));
        assertTrue(applet.lastError, applet.lastError.contains("Error CMP fail: incorrectData"));
    }

    @Test
    public void keepsUserSecrets() {
        // A Cyrillic CN, which must come back unchanged through the CA.
        String name = "CN=Иван Иванов;O=Example;C=KZ;";
        assertTrue(exchange(applet.addSecretRequest(admin, serverCert, CmpApplet.USER, "ivanov", "pass", true,
                "Иван Иванов", null, "Example", null, "KZ", null, null, null),
                r -> applet.addSecretResponse(admin, r, CmpApplet.USER)));
        assertTrue(exchange(applet.modSecretRequest(admin, serverCert, CmpApplet.USER, name, "ivanov", "new-pass", false,
                null, null, null), r -> applet.modSecretResponse(admin, r, CmpApplet.USER)));
        // The user's own secret is never asked for: the applet refuses the request
        assertNull(applet.getSecretRequest(admin, serverCert, CmpApplet.USER, name));
        assertTrue(applet.lastError, applet.lastError.contains("User cannot get own secret"));
        // Only the first four columns are compared: uid, DN, the new password, and the blocked
        // state set by false.
        assertEquals(Arrays.asList("ivanov", name, "new-pass", "Заблокирован"), Arrays.asList(get(name).split(SEPARATOR)).subList(0, 4));
        // a user name that stands for no DN is refused, and the CA goes on answering signed requests
        assertFalse(exchange(applet.modSecretRequest(admin, serverCert, CmpApplet.USER, "000000000", "zero", "pass", false,
                null, null, null), r -> applet.modSecretResponse(admin, r, CmpApplet.USER)));
        assertTrue(applet.lastError, applet.lastError.contains("Error CMP fail: badDataFormat"));
        // Cleared because the next helper call asserts that lastError is empty.
        applet.lastError = "";
        assertTrue(delete(name, CmpApplet.USER));
        assertNull(get(name));
    }

    @Test
    public void listsTransactions() {
        assertNull(get("CN=Nobody;"));
        String list = exchange(applet.transactionListRequest(admin, serverCert), r -> applet.transactionListResponse(admin, r));
        String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        List<String> states = new java.util.ArrayList<>();
        // Rows are split by ROW_SEPARATOR and columns by the escaped COLUMN_SEPARATOR.
        for (String row : list.split(CmpApplet.ROW_SEPARATOR)) {
            String[] t = row.split(SEPARATOR);
            if (!t[3].equals(ADMIN_DN)) {
                continue; // the administrator's IR, the users' transactions
            }
            // Column 0 is the transaction id, 1 the type, 2 the state, 3 the subject, and 4 and 5
            // are dates; the administrator's transactions are GENM messages dated today.
            assertEquals(Arrays.asList("GENM", today, today), Arrays.asList(t[1], t[4], t[5]));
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
        // The expected issuing row for the administrator's signature certificate from start: the
        // serial is the hex of BigInteger.toByteArray, the subject comes C first, and the validity
        // dates use dd.MM.yyyy, followed by key usage names and OID columns in fixed order.
        String row = String.join(CmpApplet.COLUMN_SEPARATOR, "issuing", date.format(new Date()), "1.3.6.1.5.5.7.3.2",
                UtilCM.array2hex(sign.getSerialNumber().toByteArray()), "C=KZ,O=Example,CN=Administrator", date.format(sign.getNotBefore()),
                date.format(sign.getNotAfter()), "digitalSignature, nonRepudiation", "1.2.840.113549.1.1.1", "2.5.29.32.0");
        assertTrue(billing, Arrays.asList(billing.split(CmpApplet.ROW_SEPARATOR)).contains(row));
        // A date long before the CA started gives no rows, which comes back as an empty string,
        // not null.
        assertEquals("", exchange(applet.billingRequest(admin, serverCert, "01.01.2000 12:00:00"),
                r -> applet.billingResponse(admin, r)));
        assertNull(applet.billingRequest(admin, serverCert, "yesterday"));
        assertTrue(applet.lastError, applet.lastError.contains("Unparseable date"));
    }

    @Test
    public void runsTheCertificateLifecycle() throws Exception {
        // Two fresh profiles: user carries the main chain of requests, and named gets the
        // subjectAltName certificate revoked in C6.
        String uid = "u" + System.nanoTime(), pw = "pw", name = "CN=" + uid + ";O=Example;C=KZ;", user = profile(), named = profile();
        assertTrue(addUser(uid, pw));
        // C1: IR with the profile's algorithms and with a key OID and subjectAltName
        String ip = post(applet.initialRegistrationRequest(user, serverCert, uid, pw));
        // A successful IR reply starts with status 0, followed by the separator.
        assertTrue(applet.initialRegistrationResponse(user, ip, pw).startsWith("0|"));
        X509Certificate[] certs = certificates(applet.parseInitialRegistrationResponse(ip, 26));
        assertEquals("CN=" + uid + ",O=Example,C=KZ", certs[1].getSubjectX500Principal().getName());
        // Key usage bit 0, digitalSignature, tells the pair apart: clear in the exchange
        // certificate, set in the signature certificate.
        assertTrue(!certs[0].getKeyUsage()[0] && certs[1].getKeyUsage()[0]); // exchange, then signature
        String ipNamed = post(applet.initialRegistrationRequest(named, SIGN, serverCert, uid, pw, "CN=Alternative,O=Example"));
        assertNotNull(applet.initialRegistrationResponse(named, ipNamed, pw));
        String namedCert = applet.parseInitialRegistrationResponse(ipNamed, 26);
        Collection<List<?>> altNames = certificates(namedCert)[0].getSubjectAlternativeNames();
        // General name type 4 is a directory name; it comes back with its RDNs in the reverse of
        // the requested order.
        assertEquals("[[4, O=Example,CN=Alternative]]", altNames.toString());

        // C2: CR signed by the key from C1
        String cp = post(applet.certificationRequest(user, serverCert, EXCH + CmpApplet.IN_COLUMN_SEPARATOR + SIGN));
        assertTrue(applet.certificationResponse(user, cp).startsWith("0|"));
        // C3: while the administrator forbids the user certificates, the CA holds the request
        allow(name, uid, pw, false);
        // held[0] is the status and held[1] the transaction id that both polls use.
        String[] held = exchange(applet.certificationRequest(user, serverCert), r -> applet.certificationResponse(user, r)).split(SEPARATOR);
        assertEquals("3", held[0]);
        assertEquals(Integer.valueOf(26), exchange(applet.pollingRequest(user, serverCert, held[1], null, null),
                r -> applet.pollingResponse(user, r, true, null)));
        allow(name, uid, pw, true);
        String polled = post(applet.pollingRequest(user, serverCert, held[1], null, null));
        // After permission, the same poll returns 0, and its raw reply carries the certificates
        // parsed next.
        assertEquals(Integer.valueOf(0), applet.pollingResponse(user, polled, true, null));
        String[] renewed = applet.parsePollingResponse(polled, 26).split(SEPARATOR);
        // C4: confirmed; the certificates of C2 rejected, which revokes them
        assertTrue(exchange(applet.certificateConfirmationRequest(user, serverCert, polled, true),
                r -> applet.certificateConfirmationResponse(user, r)));
        // Rejection passes the raw reply of C2; its signature certificate is looked up on the CRL
        // below.
        assertTrue(exchange(applet.certificateConfirmationRequest(user, serverCert, cp, false),
                r -> applet.certificateConfirmationResponse(user, r)));
        // C5: the certificates of C3 until a new date, signed by C3's key (installed by the poll)
        String notAfter = new SimpleDateFormat("dd.MM.yyyy").format(new Date(System.currentTimeMillis() + 800L * 24 * 3600 * 1000));
        assertTrue(exchange(applet.keyUpdateRequest(user, serverCert, notAfter, renewed[0], renewed[1]),
                r -> applet.keyUpdateResponse(user, r)).startsWith("0|"));
        String billing = exchange(applet.billingRequest(admin, serverCert, new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date())),
                r -> applet.billingResponse(admin, r));
        // Exactly two updating rows for this user with the new end date, one for each certificate
        // renewed above.
        assertEquals(billing, 2, Arrays.stream(billing.split(CmpApplet.ROW_SEPARATOR)).filter(row -> row.startsWith("updating|")
                && row.contains("|C=KZ,O=Example,CN=" + uid + "|") && row.contains("|" + notAfter + "|")).count());
        // C6: the profile's key, and a certificate with uid and password
        assertTrue(exchange(applet.revocationRequest(user, serverCert, 1), r -> applet.revocationResponse(user, r)));
        // the reply to the second form is signed, so a corrupted signature is refused
        String rp = post(applet.revocationRequest(named, serverCert, 4, namedCert, uid, pw));
        // corruptProtection flips one bit of the reply's protection, so the check fails; lastError
        // is then cleared and the intact reply passes.
        assertFalse(applet.revocationResponse(named, corruptProtection(rp)));
        applet.lastError = "";
        assertTrue(applet.revocationResponse(named, rp));
        // B4: revocation rows carry their reason
        billing = exchange(applet.billingRequest(admin, serverCert, new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date())),
                r -> applet.billingResponse(admin, r));
        // The serial hex is wrapped in separators so it matches a whole column, not part of a
        // longer number.
        String namedSerial = "|" + UtilCM.array2hex(certificates(namedCert)[0].getSerialNumber().toByteArray()) + "|";
        assertTrue(billing, Arrays.stream(billing.split(CmpApplet.ROW_SEPARATOR))
                .anyMatch(row -> row.startsWith("revocation|") && row.contains(namedSerial) && row.endsWith("|4")));
        String crlObject = exchange(applet.x509objectRequest(admin, serverCert, LibraryWrapper.CMP_GENERAL_CRL),
                r -> applet.x509objectResponse(admin, r, LibraryWrapper.CMP_GENERAL_CRL));
        X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(Base64.decode(crlObject)));
        assertNotNull(crl.getRevokedCertificate(certificates(namedCert)[0].getSerialNumber()));
        // Column 1 of the C2 reply is the signature certificate, which the rejection in C4
        // revoked.
        assertNotNull(crl.getRevokedCertificate(certificates(applet.parsePollingResponse(cp, 26))[1].getSerialNumber()));
        // C8: OCSP says good for the renewed exchange certificate; a revoked one fails the check
        assertEquals(Integer.valueOf(0), ocsp(user, LibraryWrapper.AT_KEYEXCHANGE));
        assertNull(ocsp(user, LibraryWrapper.AT_SIGNATURE));
    }

    @Test
    public void depositsAndRecoversAKey() throws Exception {
        // owner deposits the key, recovered receives it, and again tries once the deposit has been
        // deleted.
        String uid = "d" + System.nanoTime(), pw = "pw", owner = profile(), recovered = profile(), again = profile();
        assertTrue(addUser(uid, pw));
        assertNotNull(exchange(applet.initialRegistrationRequest(owner, SIGN, serverCert, uid, pw), r -> applet.initialRegistrationResponse(owner, r, pw)));
        // C7: the deposit hands back an OTP; the key comes back by transaction id with the OTP
        String[] deposit = applet.depositionRequest(owner, serverCert, uid, pw, null).split(SEPARATOR);
        // The one-time password handed back with the deposit request is 8 characters long.
        assertEquals(8, deposit[1].length());
        String transaction = exchange(deposit[0], r -> applet.depositionResponse(owner, r, pw, null));
        // A different 8-character password opens nothing: the response returns null, and lastError
        // holds the CSP's error code.
        assertNull(exchange(applet.depositionRequest(recovered, serverCert, uid, pw, transaction),
                r -> applet.depositionResponse(recovered, r, pw, "12345678")));
        assertTrue(applet.lastError, applet.lastError.contains("8010006B")); // a wrong OTP opens nothing
        applet.lastError = "";
        // Successful recovery returns an empty string, not null.
        assertEquals("", exchange(applet.depositionRequest(recovered, serverCert, uid, pw, transaction),
                r -> applet.depositionResponse(recovered, r, pw, deposit[1])));
        // the recovered key has its certificate (C8 asks about it)
        assertEquals(Integer.valueOf(0), ocsp(recovered, LibraryWrapper.AT_SIGNATURE));
        // C3, the form with genOid: a poll that deletes the deposit; then there is nothing to recover
        assertEquals(Integer.valueOf(0), exchange(applet.pollingRequest(owner, serverCert, transaction, uid, pw, "delete"),
                r -> applet.pollingResponse(owner, r, false, pw)));
        // After the delete poll the transaction holds no deposit, and the CA answers
        // incorrectData.
        assertNull(exchange(applet.depositionRequest(again, serverCert, uid, pw, transaction), r -> applet.depositionResponse(again, r, pw, deposit[1])));
        assertTrue(applet.lastError, applet.lastError.contains("Error CMP fail: incorrectData"));
    }

    @Test
    public void answersWrongRequestsWithTheCaErrors() throws Exception {
        String uid = "e" + System.nanoTime(), user = profile(), other = profile();
        assertTrue(addUser(uid, "pw"));
        // a wrong password at IR
        assertNull(exchange(applet.initialRegistrationRequest(user, serverCert, uid, "wrong"), r -> applet.initialRegistrationResponse(user, r, "wrong")));
        assertTrue(applet.lastError, applet.lastError.contains("Error CMP fail: badMessageCheck"));
        applet.lastError = "";
        // a poll of a transaction that holds no request
        assertNull(exchange(applet.pollingRequest(user, serverCert, "00", uid, "pw"), r -> applet.pollingResponse(user, r, true, "pw")));
        assertTrue(applet.lastError, applet.lastError.contains("Error CMP fail: badRequest"));
        applet.lastError = "";
        // the revocation of a certificate the user does not hold
        assertNotNull(exchange(applet.initialRegistrationRequest(other, SIGN, serverCert, uid, "pw"), r -> applet.initialRegistrationResponse(other, r, "pw")));
        // The administrator's signature certificate, which this user never held.
        String adminSign = new String(Base64.encode(adminCerts[1].getEncoded()));
        assertFalse(exchange(applet.revocationRequest(other, serverCert, 0, adminSign, uid, "pw"), r -> applet.revocationResponse(other, r)));
        assertTrue(applet.lastError, applet.lastError.contains("Error CMP fail: badCertId"));
    }

    private static String get(String name) {
        // Reads the record as administrator; the result is null when the CA has none.
        return exchange(applet.getSecretRequest(admin, serverCert, CmpApplet.ADMINISTRATOR, name),
                r -> applet.getSecretResponse(admin, r, CmpApplet.ADMINISTRATOR));
    }

    private static boolean delete(String name, int type) {
        // type selects USER or ADMINISTRATOR for both the request and the reply check.
        return exchange(applet.delSecretRequest(admin, serverCert, type, name), r -> applet.delSecretResponse(admin, r, type));
    }

    private static <T> T exchange(String request, Function<String, T> response) {
        // The request argument is evaluated before this assertion, so it sees lastError as left by
        // the request method and by any earlier step the test didn't clear.
        assertEquals("", applet.lastError);
        return CmpAppletExample.exchange(ca.getUrl(), request, response);
    }

    private static String post(String request) {
        assertEquals("", applet.lastError);
        return CmpAppletExample.post(ca.getUrl(), request);
    }

    private static Integer ocsp(String profile, int keySpec) {
        // Calls CmpAppletExample.exchange directly, without the lastError assertion; OCSP goes to
        // the ocsp path under the CA URL.
        return CmpAppletExample.exchange(ca.getUrl() + "ocsp", applet.ocspRequest(profile, keySpec), r -> applet.ocspResponse(profile, r));
    }

    private static boolean addUser(String uid, String pw) {
        return exchange(applet.addSecretRequest(admin, serverCert, CmpApplet.USER, uid, pw, true, uid, null, "Example", null, "KZ",
                null, null, null), r -> applet.addSecretResponse(admin, r, CmpApplet.USER));
    }

    private static void allow(String name, String uid, String pw, boolean allowed) {
        // The same modify call as the example's allow, asserted to succeed.
        assertTrue(exchange(applet.modSecretRequest(admin, serverCert, CmpApplet.USER, name, uid, pw, allowed, null, null, null),
                r -> applet.modSecretResponse(admin, r, CmpApplet.USER)));
    }

    private static String profile() throws Exception {
        String profile = "p" + System.nanoTime();
        // The profile has password pw and a container in the class's temporary folder, which is
        // removed after the class.
        new ProfileCreator().createProfile(profile, "file", "pw", new File(folder.getRoot(), profile + ".bin").getPath());
        return profile;
    }

    /** The PKIMessage (Base64) with the first byte of its protection changed. */
    private static String corruptProtection(String message) throws Exception {
        // In the PKIMessage, elements 0 and 1 are the header and the body, copied as they are;
        // later elements are tagged, and the one with tag 0 is the protection.
        ASN1Sequence pki = (ASN1Sequence) ASN1Object.fromByteArray(Base64.decode(message));
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (int i = 0; i < pki.size(); i++) {
            ASN1TaggedObject field = i < 2 ? null : (ASN1TaggedObject) pki.getObjectAt(i);
            if (field != null && field.getTagNo() == 0) {
                byte[] protection = ((DERBitString) field.getObject()).getBytes();
                // Flipping the lowest bit of the first byte is enough to break the signature
                // check.
                protection[0] ^= 1;
                v.add(new DERTaggedObject(0, new DERBitString(protection)));
            } else {
                v.add(pki.getObjectAt(i));
            }
        }
        // Re-encoded as DER, with the other elements reused as parsed.
        return new String(Base64.encode(new DERSequence(v).getEncoded()));
    }

    private static X509Certificate[] certificates(String base64) throws Exception {
        List<X509Certificate> certs = new java.util.ArrayList<>();
        // Each Base64 column becomes one certificate, kept in the reply's order.
        for (String c : base64.split(SEPARATOR)) {
            certs.add((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.decode(c))));
        }
        return certs.toArray(new X509Certificate[0]);
    }
}
