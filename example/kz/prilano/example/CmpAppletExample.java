/*
 * Drives a CmpApplet the way its hosting page would, against the CMP server whose URL is the first
 * argument. main builds the applet on a Stub and calls init and start. It then registers the
 * administrator profile by IR, fetches the server certificate and CRL, and goes through secret
 * management, the transaction list, billing and envelope encryption. lifecycle then runs IR, CR,
 * polling, confirmation, key update, revocation, key deposit and OCSP for a new user. Each round
 * trip passes Base64 text from an applet request method through post to RequestSender, and hands
 * the Base64 reply to the matching response method. The server certificate fetched first goes into
 * the later requests that take one, and print shows each result with the applet's lastError.
 */
package kz.prilano.example;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Function;

import org.bouncycastle.util.encoders.Base64;

import kz.prilano.cmp.CMPEncrypt;
import kz.prilano.cmp.applet.CmpApplet;
import kz.prilano.core.network.RequestSender;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.jce.provider.ProviderAlgs;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.profile.ProfileCreator;

/**
 * Пример страницы с апплетом CMP: создает апплет, вызывает init() и start(), затем для каждой
 * задачи вызывает метод запроса, отправляет запрос на сервер CMP (заглушку УЦ) и передает ответ
 * методу проверки ответа, печатая результаты и lastError.
 * Аргументы: URL сервера CMP, имя профиля администратора, пароль администратора (uid "admin"),
 * с которым запущен УЦ.
 */
public class CmpAppletExample {

    /**
     * Object type that x509objectRequest and x509objectResponse are given to fetch the server
     * certificate, whose Base64 text later requests take as serverCert.
     */
    private static final String SERVER_CERTIFICATE = LibraryWrapper.CMP_GENERAL_CRT_EXCH;
    /**
     * Object type used to fetch the CRL, both in main and again in lifecycle after the
     * revocations.
     */
    private static final String CRL = LibraryWrapper.CMP_GENERAL_CRL;
    /**
     * Key algorithm OIDs for exchange and signature; lifecycle passes them to IR, CR and key
     * update requests instead of the profile's own algorithms, and joins both with
     * IN_COLUMN_SEPARATOR when a request takes a list.
     */
    private static final String EXCH = ProviderAlgs.EC_256_512_GOST_34_310_2004_A_Xch.oid;
    private static final String SIGN = ProviderAlgs.EC_256_512_GOST_34_310_2004_A.oid;
    /**
     * String.split takes a regular expression, so the backslash makes it match the separator
     * character literally, even when that character is a regex metacharacter.
     */
    private static final String SEPARATOR = "\\" + CmpApplet.COLUMN_SEPARATOR;
    /**
     * Profile container files go into the system temp folder; their names carry the current
     * milliseconds, so each run creates new files.
     */
    private static final File KEYS = new File(System.getProperty("java.io.tmpdir"));

    public static void main(String[] args) throws Exception {
        // The page's browser has a display; without one an Applet can only be built non-headless.
        System.setProperty("java.awt.headless", "false");
        // Missing arguments end the run with ArrayIndexOutOfBoundsException; args[2] is read only
        // at registration, after the applet has started.
        String url = args[0];
        String admin = args[1];

        // The stub is set before init and start, so the applet already has its page, with the
        // server URL as code base, when they run.
        CmpApplet applet = new CmpApplet();
        applet.setStub(new Stub(url));
        applet.init();
        applet.start();

        // C1: администратор, которого УЦ знает с запуска, получает ключи и сертификаты запросом IR
        X509Certificate[] adminCerts = register(applet, url, admin, "123456",
                new File(KEYS, admin + System.currentTimeMillis() + ".bin").getPath(), "admin", args[2]);
        // register returns exchange then signature, so index 1 is the signature certificate and
        // index 0 is the exchange certificate used for encryption below.
        System.out.println("Administrator registered: " + adminCerts[1].getSubjectX500Principal());

        // B1: сертификат сервера и СОС
        String serverCert = exchange(url, applet.x509objectRequest(admin, null, SERVER_CERTIFICATE),
                r -> applet.x509objectResponse(admin, r, SERVER_CERTIFICATE));
        // The server certificate was requested with null in its place, because none is known
        // before this reply; the Base64 certificate it returns is the serverCert of every later
        // request.
        System.out.println("Server certificate: " + certificate(serverCert).getSubjectX500Principal());
        // This request already carries the server certificate; the reply is Base64 DER, which
        // CertificateFactory decodes to print its thisUpdate time.
        String crl = exchange(url, applet.x509objectRequest(admin, serverCert, CRL),
                r -> applet.x509objectResponse(admin, r, CRL));
        System.out.println("CRL: " + ((X509CRL) CertificateFactory.getInstance("X.509")
                .generateCRL(new ByteArrayInputStream(Base64.decode(crl)))).getThisUpdate());
        // Nothing is sent: an empty object type makes the request method return null, so print
        // shows null and the refusal in lastError.
        print(applet, "Request for an object with no type", applet.x509objectRequest(admin, serverCert, ""));

        // B2: секреты пользователей и администратора
        for (String[] user : new String[][]{{"ivanov", "Ivan Ivanov"}, {"petrov", "Petr Petrov"}}) {
            // Each user gets uid, uid-pass as password and a DN built from name, IT, Example,
            // Almaty, KZ; the three trailing arguments, which the administrator entry below fills
            // with a date, a phone and an e-mail, stay null for users.
            print(applet, "Add user " + user[1], exchange(url,
                    applet.addSecretRequest(admin, serverCert, CmpApplet.USER, user[0], user[0] + "-pass", true,
                            user[1], "IT", "Example", "Almaty", "KZ", null, null, null),
                    r -> applet.addSecretResponse(admin, r, CmpApplet.USER)));
        }
        // A DN in the applet's form: semicolon-terminated RDNs in the order CN, OU, O, L, C,
        // matching the fields given when ivanov was added.
        String ivanov = "CN=Ivan Ivanov;OU=IT;O=Example;L=Almaty;C=KZ;";
        // Sets ivanov's password to new-pass; false is the same flag that allow toggles, so it
        // leaves the user without permission to issue certificates.
        print(applet, "Modify user", exchange(url,
                applet.modSecretRequest(admin, serverCert, CmpApplet.USER, ivanov, "ivanov", "new-pass", false,
                        null, null, null),
                r -> applet.modSecretResponse(admin, r, CmpApplet.USER)));
        // Not sent: the applet refuses a user's request for its own secret, so print shows null
        // with the refusal.
        print(applet, "User's own secret", applet.getSecretRequest(admin, serverCert, CmpApplet.USER, ivanov));
        // Read as ADMINISTRATOR, the same record comes back as one row of COLUMN_SEPARATOR
        // columns, starting with uid, DN, password and state.
        print(applet, "User's record, as the administrator reads it", exchange(url,
                applet.getSecretRequest(admin, serverCert, CmpApplet.ADMINISTRATOR, ivanov),
                r -> applet.getSecretResponse(admin, r, CmpApplet.ADMINISTRATOR)));
        // Petrov is deleted by the DN built from the fields he was added with.
        print(applet, "Delete user", exchange(url,
                applet.delSecretRequest(admin, serverCert, CmpApplet.USER, "CN=Petr Petrov;OU=IT;O=Example;L=Almaty;C=KZ;"),
                r -> applet.delSecretResponse(admin, r, CmpApplet.USER)));

        // The DN of an entry added with an e-mail address begins with E=, so the later requests
        // for this administrator use this form.
        String operator = "E=operator@example.kz;CN=Operator;O=Example;C=KZ;";
        print(applet, "Add administrator", exchange(url,
                applet.addSecretRequest(admin, serverCert, CmpApplet.ADMINISTRATOR, "operator", "operator-pass", true,
                        "Operator", null, "Example", null, "KZ", "01.02.1980", "+77010000000", "operator@example.kz"),
                r -> applet.addSecretResponse(admin, r, CmpApplet.ADMINISTRATOR)));
        // Null uid, password and e-mail leave those fields as added, and only the date and phone
        // change, as the tests show.
        print(applet, "Modify administrator", exchange(url,
                applet.modSecretRequest(admin, serverCert, CmpApplet.ADMINISTRATOR, operator, null, null, true,
                        "02.03.1981", "+77020000000", null),
                r -> applet.modSecretResponse(admin, r, CmpApplet.ADMINISTRATOR)));
        print(applet, "Get administrator", exchange(url,
                applet.getSecretRequest(admin, serverCert, CmpApplet.ADMINISTRATOR, operator),
                r -> applet.getSecretResponse(admin, r, CmpApplet.ADMINISTRATOR)));
        print(applet, "Delete administrator", exchange(url,
                applet.delSecretRequest(admin, serverCert, CmpApplet.ADMINISTRATOR, operator),
                r -> applet.delSecretResponse(admin, r, CmpApplet.ADMINISTRATOR)));
        // The record was deleted just above, so the CA answers with an error, print shows null,
        // and lastError carries the CA's reason.
        print(applet, "Get deleted administrator", exchange(url,
                applet.getSecretRequest(admin, serverCert, CmpApplet.ADMINISTRATOR, operator),
                r -> applet.getSecretResponse(admin, r, CmpApplet.ADMINISTRATOR)));

        // B3: список транзакций
        print(applet, "Transactions", exchange(url, applet.transactionListRequest(admin, serverCert),
                r -> applet.transactionListResponse(admin, r)));

        // B4: биллинг на сегодня
        print(applet, "Billing", exchange(url,
                applet.billingRequest(admin, serverCert, new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date())),
                r -> applet.billingResponse(admin, r)));
        // Not sent: a date that doesn't parse as dd.MM.yyyy HH:mm:ss makes billingRequest return
        // null and put the parse error in lastError.
        print(applet, "Billing for a malformed date", applet.billingRequest(admin, serverCert, "yesterday"));

        // B6: шифрование на сертификат обмена администратора и расшифрование его ключом
        byte[] envelope = new CMPEncrypt().Encrypt(new X509Certificate[]{adminCerts[0]},
                "Секретные данные".getBytes(StandardCharsets.UTF_8), true, LibraryWrapper.CALG_GOST);
        // The envelope is made for the administrator's exchange certificate and opened with the
        // admin profile, which holds the matching key from registration; true keeps the encrypted
        // data inside the envelope.
        System.out.println("Encrypted: " + envelope.length + " bytes, decrypted: "
                + new String(new CMPEncrypt().Decrypt(admin, envelope), StandardCharsets.UTF_8));

        // lifecycle reuses this applet, the admin profile and the server certificate, so it must
        // come after registration and B1.
        lifecycle(applet, url, admin, serverCert);
    }

    /** C1-C8 для нового пользователя, которого заводит администратор. */
    private static void lifecycle(CmpApplet applet, String url, String admin, String serverCert) throws Exception {
        // uid comes from the current milliseconds, so repeated runs don't meet earlier CA records;
        // userName is the DN matching the fields added on the next line, which allow needs to
        // address the record.
        String uid = "user" + System.currentTimeMillis(), password = uid + "-pass", userName = "CN=" + uid + ";O=Example;C=KZ;";
        print(applet, "Add user " + uid, exchange(url, applet.addSecretRequest(admin, serverCert, CmpApplet.USER, uid, password,
                true, uid, null, "Example", null, "KZ", null, null, null), r -> applet.addSecretResponse(admin, r, CmpApplet.USER)));

        // C1: выпуск сертификатов (IR) по uid и паролю: по алгоритмам профиля, по OID ключа, с subjectAltName
        String user = profile("user"), deposited = profile("deposited"), named = profile("named"), other = profile("other");
        // The reply is kept raw, because it is both checked and parsed for its certificates.
        String ip = post(url, applet.initialRegistrationRequest(user, serverCert, uid, password));
        print(applet, "C1 IR, the profile's algorithms (status|transaction)", applet.initialRegistrationResponse(user, ip, password));
        // The certificates are parsed from the raw reply, not from the checked result; subjects
        // turns a null parse into an empty string.
        print(applet, "C1 certificates", subjects(applet.parseInitialRegistrationResponse(ip, 26)));
        // deposited receives a key by signature OID; this is the key that C7 deposits.
        print(applet, "C1 IR, a key OID", exchange(url, applet.initialRegistrationRequest(deposited, SIGN, serverCert, uid, password),
                r -> applet.initialRegistrationResponse(deposited, r, password)));
        // ipNamed is kept, because C6 revokes the certificate it carries by uid and password.
        String ipNamed = post(url, applet.initialRegistrationRequest(named, SIGN, serverCert, uid, password, "CN=Alternative,O=Example"));
        print(applet, "C1 IR, subjectAltName", applet.initialRegistrationResponse(named, ipNamed, password));
        // With the wrong password the CA rejects the IR, so print shows null with the CA error.
        print(applet, "C1 IR, a wrong password", exchange(url, applet.initialRegistrationRequest(other, serverCert, uid, "wrong"),
                r -> applet.initialRegistrationResponse(other, r, "wrong")));

        // C2: новые ключи (CR), запрос подписан ключом из C1
        String cp = post(url, applet.certificationRequest(user, serverCert));
        // cp is kept raw, because C4 rejects the certificates it carries.
        print(applet, "C2 CR, the profile's algorithms", applet.certificationResponse(user, cp));
        // One argument lists both key OIDs, exchange first, joined with IN_COLUMN_SEPARATOR.
        print(applet, "C2 CR, key OIDs", exchange(url, applet.certificationRequest(user, serverCert, EXCH + CmpApplet.IN_COLUMN_SEPARATOR + SIGN),
                r -> applet.certificationResponse(user, r)));
        print(applet, "C2 CR, subjectAltName", exchange(url, applet.certificationRequest(user, serverCert, SIGN, "CN=Alternative,O=Example"),
                r -> applet.certificationResponse(user, r)));

        // C3: пока администратор не разрешил пользователю выпуск сертификатов, УЦ держит запрос
        allow(applet, url, admin, serverCert, userName, uid, password, false);
        // While issuance is forbidden, this CR is held; the result's second column is the
        // transaction id used for polling.
        String held = exchange(url, applet.certificationRequest(user, serverCert), r -> applet.certificationResponse(user, r));
        print(applet, "C3 CR held by the CA", held);
        // A null result makes this line throw NullPointerException, and a result with a single
        // column throws ArrayIndexOutOfBoundsException.
        String transaction = held.split(SEPARATOR)[1];
        print(applet, "C3 poll (26: wait)", exchange(url, applet.pollingRequest(user, serverCert, transaction, null, null),
                r -> applet.pollingResponse(user, r, true, null)));
        // Permission is granted between the two polls, so the second poll of the same transaction
        // returns the held certificates.
        allow(applet, url, admin, serverCert, userName, uid, password, true);
        // Kept raw, because its certificates are parsed here, confirmed in C4 and renewed in C5.
        String polled = post(url, applet.pollingRequest(user, serverCert, transaction, null, null));
        print(applet, "C3 poll after the administrator's permission", applet.pollingResponse(user, polled, true, null));
        // certificates[0] and certificates[1] are the exchange and signature certificates, in the
        // order C5 passes them.
        String[] certificates = applet.parsePollingResponse(polled, 26).split(SEPARATOR);
        print(applet, "C3 certificates", subjects(applet.parsePollingResponse(polled, 26)));

        // C4: сертификаты из C3 подтверждены, от сертификатов первого CR отказ (УЦ их отзывает)
        print(applet, "C4 confirm", exchange(url, applet.certificateConfirmationRequest(user, serverCert, polled, true),
                r -> applet.certificateConfirmationResponse(user, r)));
        // The first CR's raw reply is passed, and false turns confirmation into rejection.
        print(applet, "C4 reject", exchange(url, applet.certificateConfirmationRequest(user, serverCert, cp, false),
                r -> applet.certificateConfirmationResponse(user, r)));

        // C5: продление сертификатов из C3 на два года
        String notAfter = new SimpleDateFormat("dd.MM.yyyy").format(new Date(System.currentTimeMillis() + 730L * 24 * 3600 * 1000));
        // The certificates are passed as two Base64 arguments, exchange then signature.
        print(applet, "C5 KUR, exchange and signature certificates", exchange(url,
                applet.keyUpdateRequest(user, serverCert, notAfter, certificates[0], certificates[1]), r -> applet.keyUpdateResponse(user, r)));
        // The same renewal again, with both certificates in one argument joined by
        // IN_COLUMN_SEPARATOR.
        print(applet, "C5 KUR, a list of certificates", exchange(url, applet.keyUpdateRequest(user, serverCert, notAfter,
                certificates[0] + CmpApplet.IN_COLUMN_SEPARATOR + certificates[1]), r -> applet.keyUpdateResponse(user, r)));

        // C6: отзыв сертификата ключа профиля и сертификата из C1 по uid и паролю
        print(applet, "C6 RR, the profile's key", exchange(url, applet.revocationRequest(user, serverCert, 1),
                r -> applet.revocationResponse(user, r)));
        // Revokes the subjectAltName certificate from C1, authenticated by uid and password; 4 is
        // the reason code, which the billing rows repeat.
        print(applet, "C6 RR, a certificate with uid and password", exchange(url, applet.revocationRequest(named, serverCert, 4,
                applet.parseInitialRegistrationResponse(ipNamed, 26), uid, password), r -> applet.revocationResponse(named, r)));
        // The CRL is fetched again after the revocations, so its count covers the rejection in C4
        // and the revocations in C6.
        String crl = exchange(url, applet.x509objectRequest(admin, serverCert, CRL), r -> applet.x509objectResponse(admin, r, CRL));
        System.out.println("CRL: " + ((X509CRL) CertificateFactory.getInstance("X.509")
                .generateCRL(new ByteArrayInputStream(Base64.decode(crl)))).getRevokedCertificates().size() + " revoked");

        // C7: ключ из C1 на хранение в УЦ (запрос дает разовый пароль), затем его получение в новый профиль
        String[] deposit = applet.depositionRequest(deposited, serverCert, uid, password, null).split(SEPARATOR);
        // With a null transaction, depositionRequest returns two columns: the request to send and
        // the one-time password needed for recovery; only the first is posted.
        String depositTransaction = exchange(url, deposit[0], r -> applet.depositionResponse(deposited, r, password, null));
        print(applet, "C7 deposit, transaction", depositTransaction);
        // A fresh profile receives the recovered key.
        String recovered = profile("recovered");
        // The deposit's transaction goes into the request and the one-time password into the
        // response check.
        print(applet, "C7 recovery (empty on success)", exchange(url, applet.depositionRequest(recovered, serverCert, uid, password, depositTransaction),
                r -> applet.depositionResponse(recovered, r, password, deposit[1])));
        // After this poll with uid, password and delete, the deposit is gone, so recovering it
        // again fails, as the tests check.
        print(applet, "C3 poll that deletes the deposit", exchange(url, applet.pollingRequest(deposited, serverCert,
                depositTransaction, uid, password, "delete"), r -> applet.pollingResponse(deposited, r, false, password)));

        // C8: статус сертификатов (OCSP): полученного ключа и отозванного
        print(applet, "C8 OCSP, the recovered key's certificate", exchange(url + "ocsp", applet.ocspRequest(recovered, 2),
                r -> applet.ocspResponse(recovered, r)));
        // OCSP requests go to the ocsp path under the server URL, not to the CMP endpoint; the
        // second argument picks which of the profile's key certificates is checked.
        print(applet, "C8 OCSP, a revoked certificate", exchange(url + "ocsp", applet.ocspRequest(user, 2),
                r -> applet.ocspResponse(user, r)));
    }

    /** Администратор разрешает или запрещает пользователю выпуск сертификатов (userState). */
    private static void allow(CmpApplet applet, String url, String admin, String serverCert, String userName, String uid,
            String password, boolean allowed) {
        // uid and password are sent again unchanged, so forbidding and allowing differ only in the
        // boolean.
        print(applet, (allowed ? "Allow" : "Forbid") + " user certificates", exchange(url, applet.modSecretRequest(admin, serverCert,
                CmpApplet.USER, userName, uid, password, allowed, null, null, null), r -> applet.modSecretResponse(admin, r, CmpApplet.USER)));
    }

    /**
     * Владелец профиля, которого УЦ знает по uid и паролю, получает ключи и сертификаты запросом IR
     * (C1): профиль создается в файле path, ключи обмена и подписи - в его контейнере по
     * алгоритмам профиля, а выпущенные сертификаты и сертификат УЦ записываются к ключам.
     *
     * @return сертификаты обмена и подписи
     */
    public static X509Certificate[] register(CmpApplet applet, String url, String profile, String password, String path,
            String uid, String userPassword) throws Exception {
        new GammaTechProvider(); // loads the CSP for the profile's creation
        new ProfileCreator().createProfile(profile, "file", password, path);
        // serverCert is null because registration runs before the server certificate is known, as
        // for the administrator in main.
        String response = post(url, applet.initialRegistrationRequest(profile, null, uid, userPassword));
        // A missing reply or a failed check ends registration with lastError in the message; the
        // reply is checked before its certificates are parsed.
        if (response == null || applet.initialRegistrationResponse(profile, response, userPassword) == null) {
            throw new IllegalStateException("Initial registration failed: " + applet.lastError);
        }
        // Only the first two columns are turned into certificates: exchange first, then signature.
        String[] certificates = applet.parseInitialRegistrationResponse(response, 26).split(SEPARATOR);
        return new X509Certificate[]{certificate(certificates[0]), certificate(certificates[1])};
    }

    private static String profile(String name) throws Exception {
        // Each profile gets password 123456 and a file container in the temp folder, named from
        // the prefix and the current milliseconds.
        String profile = name + System.currentTimeMillis();
        new ProfileCreator().createProfile(profile, "file", "123456", new File(KEYS, profile + ".bin").getPath());
        return profile;
    }

    /**
     * Как страница: отправляет запрос апплета (Base64) на сервер и передает ответ (Base64) методу
     * проверки ответа. Если запрос не создан или сервер не ответил, результат - null.
     */
    public static <T> T exchange(String url, String request, Function<String, T> response) {
        String reply = post(url, request);
        // The reply is passed on as Base64 text, the same form in which the page hands it to the
        // applet.
        return reply == null ? null : response.apply(reply);
    }

    /** Как страница: отправляет запрос апплета на сервер; ответ (Base64) или null. */
    public static String post(String url, String request) {
        // The applet's Base64 request is decoded to bytes for RequestSender, and the reply bytes
        // are encoded back to Base64; a null request is never sent.
        byte[] reply = request == null ? null : RequestSender.sendRequest(url, Base64.decode(request));
        return reply == null ? null : new String(Base64.encode(reply));
    }

    private static void print(CmpApplet applet, String job, Object result) {
        // lastError is appended only when it is non-empty; print itself doesn't change it.
        System.out.println(job + ": " + result + (applet.lastError.length() > 0 ? " (lastError: " + applet.lastError + ")" : ""));
    }

    private static X509Certificate certificate(String base64) throws Exception {
        // Bad Base64 or a bad certificate throws instead of returning null.
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.decode(base64)));
    }

    /** Субъекты и окончания сроков сертификатов, разделенных COLUMN_SEPARATOR. */
    private static String subjects(String certificates) throws Exception {
        StringBuilder s = new StringBuilder();
        // Each certificate is decoded twice, once for its subject and once for its expiry date.
        for (String c : certificates == null ? new String[0] : certificates.split(SEPARATOR)) {
            s.append(s.length() > 0 ? "; " : "").append(certificate(c).getSubjectX500Principal()).append(" until ").append(certificate(c).getNotAfter());
        }
        return s.toString();
    }

    /** Страница, на которой размещен апплет. */
    private static class Stub implements AppletStub {
        /**
         * The CMP server URL, which serves as both code base and document base.
         */
        private final String url;

        Stub(String url) {
            this.url = url;
        }

        public boolean isActive() {
            return true;
        }

        public URL getDocumentBase() {
            return getCodeBase();
        }

        public URL getCodeBase() {
            try {
                // A malformed URL becomes IllegalArgumentException at the first call to
                // getCodeBase or getDocumentBase.
                return new URL(url);
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }

        public String getParameter(String name) {
            // The page sets no applet parameters, so every name reads as null.
            return null;
        }

        public AppletContext getAppletContext() {
            // There is no AppletContext; the applet gets null here.
            return null;
        }

        public void appletResize(int width, int height) {
        }
    }
}
