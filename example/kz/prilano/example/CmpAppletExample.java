package kz.prilano.example;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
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
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;
import kz.prilano.tumarcsp.profile.ProfileCreator;

/**
 * Пример страницы с апплетом CMP: создает апплет, вызывает init() и start(), затем для каждой
 * задачи вызывает метод запроса, отправляет запрос на сервер CMP (заглушку УЦ) и передает ответ
 * методу проверки ответа, печатая результаты и lastError.
 * Аргументы: URL сервера CMP, имя профиля администратора (по умолчанию "admin").
 */
public class CmpAppletExample {

    private static final String SERVER_CERTIFICATE = LibraryWrapper.CMP_GENERAL_CRT_EXCH;
    private static final String CRL = LibraryWrapper.CMP_GENERAL_CRL;

    public static void main(String[] args) throws Exception {
        // The page's browser has a display; without one an Applet can only be built non-headless.
        System.setProperty("java.awt.headless", "false");
        String url = args[0];
        String admin = args.length > 1 ? args[1] : "admin";

        CmpApplet applet = new CmpApplet();
        applet.setStub(new Stub(url));
        applet.init();
        applet.start();

        // Оператор УЦ выдает администратору ключи и сертификаты вне CMP
        X509Certificate[] adminCerts = enrol(url, admin, "123456",
                new File(System.getProperty("java.io.tmpdir"), admin + System.currentTimeMillis() + ".bin").getPath(),
                "CN=Administrator,O=Example,C=KZ");
        System.out.println("Administrator enrolled: " + adminCerts[1].getSubjectX500Principal());

        // B1: сертификат сервера и СОС
        String serverCert = exchange(url, applet.x509objectRequest(admin, null, SERVER_CERTIFICATE),
                r -> applet.x509objectResponse(admin, r, SERVER_CERTIFICATE));
        System.out.println("Server certificate: " + certificate(serverCert).getSubjectX500Principal());
        String crl = exchange(url, applet.x509objectRequest(admin, serverCert, CRL),
                r -> applet.x509objectResponse(admin, r, CRL));
        System.out.println("CRL: " + ((X509CRL) CertificateFactory.getInstance("X.509")
                .generateCRL(new ByteArrayInputStream(Base64.decode(crl)))).getThisUpdate());
        print(applet, "Request for an object with no type", applet.x509objectRequest(admin, serverCert, ""));

        // B2: секреты пользователей и администратора
        for (String[] user : new String[][]{{"ivanov", "Ivan Ivanov"}, {"petrov", "Petr Petrov"}}) {
            print(applet, "Add user " + user[1], exchange(url,
                    applet.addSecretRequest(admin, serverCert, CmpApplet.USER, user[0], user[0] + "-pass", true,
                            user[1], "IT", "Example", "Almaty", "KZ", null, null, null),
                    r -> applet.addSecretResponse(admin, r, CmpApplet.USER)));
        }
        String ivanov = "CN=Ivan Ivanov;OU=IT;O=Example;L=Almaty;C=KZ;";
        print(applet, "Modify user", exchange(url,
                applet.modSecretRequest(admin, serverCert, CmpApplet.USER, ivanov, "ivanov", "new-pass", false,
                        null, null, null),
                r -> applet.modSecretResponse(admin, r, CmpApplet.USER)));
        print(applet, "User's own secret", applet.getSecretRequest(admin, serverCert, CmpApplet.USER, ivanov));
        print(applet, "User's record, as the administrator reads it", exchange(url,
                applet.getSecretRequest(admin, serverCert, CmpApplet.ADMINISTRATOR, ivanov),
                r -> applet.getSecretResponse(admin, r, CmpApplet.ADMINISTRATOR)));
        print(applet, "Delete user", exchange(url,
                applet.delSecretRequest(admin, serverCert, CmpApplet.USER, "CN=Petr Petrov;OU=IT;O=Example;L=Almaty;C=KZ;"),
                r -> applet.delSecretResponse(admin, r, CmpApplet.USER)));

        String operator = "E=operator@example.kz;CN=Operator;O=Example;C=KZ;";
        print(applet, "Add administrator", exchange(url,
                applet.addSecretRequest(admin, serverCert, CmpApplet.ADMINISTRATOR, "operator", "operator-pass", true,
                        "Operator", null, "Example", null, "KZ", "01.02.1980", "+77010000000", "operator@example.kz"),
                r -> applet.addSecretResponse(admin, r, CmpApplet.ADMINISTRATOR)));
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
        print(applet, "Billing for a malformed date", applet.billingRequest(admin, serverCert, "yesterday"));

        // B6: шифрование на сертификат обмена администратора и расшифрование его ключом
        byte[] envelope = new CMPEncrypt().Encrypt(new X509Certificate[]{adminCerts[0]},
                "Секретные данные".getBytes(StandardCharsets.UTF_8), true, LibraryWrapper.CALG_GOST);
        System.out.println("Encrypted: " + envelope.length + " bytes, decrypted: "
                + new String(new CMPEncrypt().Decrypt(admin, envelope), StandardCharsets.UTF_8));
    }

    /**
     * Оператор УЦ выдает владельцу профиля ключи обмена и подписи вне CMP: ключи создаются в
     * контейнере профиля, открытые ключи уходят на /enrol заглушки УЦ, а полученные сертификаты
     * и сертификат УЦ записываются к ключам.
     *
     * @return сертификаты обмена и подписи
     */
    public static X509Certificate[] enrol(String url, String profile, String password, String path, String dn) throws Exception {
        new GammaTechProvider(); // loads the CSP for the operator's own calls
        new ProfileCreator().createProfile(profile, "file", password, path);
        Number hProv = TumarCspFunctions.cpAcquireContext(profile, 0);
        X509Certificate[] certs = new X509Certificate[2];
        try {
            for (int spec = LibraryWrapper.AT_KEYEXCHANGE; spec <= LibraryWrapper.AT_SIGNATURE; spec++) {
                Number hKey = TumarCspFunctions.cpGenKey(hProv, spec == LibraryWrapper.AT_KEYEXCHANGE
                        ? LibraryWrapper.DEFAULT_ALG_EXCH : LibraryWrapper.DEFAULT_ALG_SIGN, LibraryWrapper.CRYPT_EXPORTABLE);
                byte[] publicKey = TumarCspFunctions.cpExportKeyData(hProv, hKey, 0, LibraryWrapper.PUBLICKEYBLOB_SUBJ_KEY, 0);
                byte[] chain = RequestSender.sendRequest(url + "enrol?spec=" + spec + "&dn="
                        + URLEncoder.encode(dn, StandardCharsets.UTF_8), publicKey);
                Object[] certificates = CertificateFactory.getInstance("X.509")
                        .generateCertificates(new ByteArrayInputStream(chain)).toArray();
                TumarCspFunctions.cpSetKeyParam(hProv, hKey, LibraryWrapper.KP_CERTIFICATE, ((X509Certificate) certificates[0]).getEncoded(), 0);
                TumarCspFunctions.cpSetKeyParam(hProv, hKey, LibraryWrapper.KP_CERTIFICATE_CA, ((X509Certificate) certificates[1]).getEncoded(), 0);
                TumarCspFunctions.cpDestroyKey(hProv, hKey);
                certs[spec - 1] = (X509Certificate) certificates[0];
            }
        } finally {
            TumarCspFunctions.cpReleaseContext(hProv, 0);
        }
        return certs;
    }

    /**
     * Как страница: отправляет запрос апплета (Base64) на сервер и передает ответ (Base64) методу
     * проверки ответа. Если запрос не создан или сервер не ответил, результат - null.
     */
    public static <T> T exchange(String url, String request, Function<String, T> response) {
        if (request == null) {
            return null;
        }
        byte[] reply = RequestSender.sendRequest(url, Base64.decode(request));
        return reply == null ? null : response.apply(new String(Base64.encode(reply)));
    }

    private static void print(CmpApplet applet, String job, Object result) {
        System.out.println(job + ": " + result + (applet.lastError.length() > 0 ? " (lastError: " + applet.lastError + ")" : ""));
    }

    private static X509Certificate certificate(String base64) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.decode(base64)));
    }

    /** Страница, на которой размещен апплет. */
    private static class Stub implements AppletStub {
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
                return new URL(url);
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }

        public String getParameter(String name) {
            return null;
        }

        public AppletContext getAppletContext() {
            return null;
        }

        public void appletResize(int width, int height) {
        }
    }
}
