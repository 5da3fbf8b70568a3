/*
 * Builds and checks messages of a certificate-management protocol for a caller of the applet. Each
 * public method takes text arguments, turns the literal text "null" into a real null, decodes
 * base64 inputs and packs the values into a key-to-value map. It then hands that map to a new
 * request or response object. Request methods return the built message as base64. Response methods
 * call verifyResponse and turn the outcome into a boolean, a number or a separator-joined string.
 * Methods work in request/response pairs that must agree on profile, operation type and operation
 * OID, and some results (transaction ids, an OTP, certificates) are inputs to later calls. No
 * method lets an exception out: each failure is caught as Throwable, described in the inherited
 * lastError field, printed, and signalled by a null or false result.
 */
package kz.prilano.cmp.applet;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kz.prilano.cmp.AdminSecretInfo;
import kz.prilano.cmp.BillingInfo;
import kz.prilano.cmp.BillingRequest;
import kz.prilano.cmp.BillingResponse;
import kz.prilano.cmp.CertificateConfirmationRequest;
import kz.prilano.cmp.CertificateConfirmationResponse;
import kz.prilano.cmp.CertificationRequest;
import kz.prilano.cmp.CertificationResponse;
import kz.prilano.cmp.CmpInfo;
import kz.prilano.cmp.DepositionRequest;
import kz.prilano.cmp.DepositionResponse;
import kz.prilano.cmp.InitialRegistrationRequest;
import kz.prilano.cmp.InitialRegistrationResponse;
import kz.prilano.cmp.KeyUpdateRequest;
import kz.prilano.cmp.KeyUpdateResponse;
import kz.prilano.cmp.OCSPRequest;
import kz.prilano.cmp.OCSPResponse;
import kz.prilano.cmp.PollingRequest;
import kz.prilano.cmp.PollingResponse;
import kz.prilano.cmp.RevocationRequest;
import kz.prilano.cmp.RevocationResponse;
import kz.prilano.cmp.SecretRequest;
import kz.prilano.cmp.SecretResponse;
import kz.prilano.cmp.TransactionInfo;
import kz.prilano.cmp.TransactionListRequest;
import kz.prilano.cmp.TransactionListResponse;
import kz.prilano.cmp.UserSecretInfo;
import kz.prilano.cmp.X509ObjectRequest;
import kz.prilano.cmp.X509ObjectResponse;
import kz.prilano.tumarcsp.CommonApplet;
import kz.prilano.tumarcsp.LibraryWrapper;
import org.bouncycastle.util.encoders.Base64;

/**
 * Adds no instance fields of its own: lastError, checkProvider, the date formats sdfShort and
 * sdfFull and the separators COLUMN_SEPARATOR, ROW_SEPARATOR and IN_COLUMN_SEPARATOR are not
 * declared in this class, so they come through CommonApplet. Every call builds its request or
 * response object from scratch, so calls share no state here apart from lastError and whatever the
 * inherited members hold. Because lastError is reset at the start of each call, a caller must read
 * it right after the call that failed.
 */
public class CmpApplet extends CommonApplet {
    // Типы секрета
    public static final int USER = 0;
    /**
     * USER and ADMINISTRATOR are the values the secret methods accept for their type argument.
     * They choose between UserSecretInfo and AdminSecretInfo bodies and between operation OIDs. In
     * most secret methods any other value raises IllegalArgumentException and gives a null or
     * false result. delSecretRequest and delSecretResponse do not check the value.
     */
    public static final int ADMINISTRATOR = 1;
    
    /**
     * Runs super.init() before anything else so the inherited setup is complete before this class
     * logs. It then prints the title, version and vendor recorded for this class's package.
     */
    public void init() {
        super.init();
        System.out.println("CmpApplet loading...");
        try {
            // These attributes come from the jar manifest and print as the text null when they are
            // absent. If getPackage() itself yields null, the resulting exception drops to the
            // catch, which prints unknown for all three attributes. Any lines already printed
            // before the failure stay in the log.
            System.out.println("CmpApplet. Implementation-Title: " + 
                kz.prilano.cmp.applet.CmpApplet.class.getPackage().getImplementationTitle());
            System.out.println("CmpApplet. Implementation-Version: " + 
                kz.prilano.cmp.applet.CmpApplet.class.getPackage().getImplementationVersion());
            System.out.println("CmpApplet. Implementation-Vendor: " + 
                kz.prilano.cmp.applet.CmpApplet.class.getPackage().getImplementationVendor());
        } catch ( Throwable t ) {
            System.out.println("CmpApplet. Implementation-Title: unknown");
            System.out.println("CmpApplet. Implementation-Version: unknown");
            System.out.println("CmpApplet. Implementation-Vendor: unknown");
        }
        System.out.println("CmpApplet loaded");
    }
    
    /**
     * Logs first and calls super.destroy() last, so the inherited teardown runs only after this
     * class has finished its own output.
     */
    public void destroy() {
        System.out.println("CmpApplet unloading...");
        System.out.println("CmpApplet unloaded");
        super.destroy();
    }

    /**
     * Создает запрос для получения серверного сертификата и СОС.
     */
    public String x509objectRequest(String profile, String serverCert,
        String x509objectType) {
        
        // Decoding, the provider check and the request builder all sit inside one try, so any
        // Throwable, including decoding errors, becomes a null result with lastError set. No
        // exception reaches the caller.
        try {
            // 0. Предварительные шаги
            lastError = "";
            // Runs before any protocol object is created. If it throws, no request is built and
            // the catch reports the failure under this operation's message.
            checkProvider();
            // A caller may pass the four-letter text "null" for a missing value. It is mapped to a
            // real null here, so the null checks below leave out serverCertificate, and profile
            // and objectTypeOid are stored as null values.
            profile = "null".equals(profile) ? null : profile;
            serverCert = "null".equals(serverCert) ? null : serverCert;
            x509objectType = "null".equals(x509objectType) ? null : x509objectType;

            // 1. Получить сертификат сервера
            // 2. Получить СОС сервера
            X509ObjectRequest x509ObjectRequest = new X509ObjectRequest();

            // The keys are the names the request class reads. profile and objectTypeOid are put
            // even when null, while serverCertificate is put only when a certificate was given, so
            // the request class sees a missing key rather than a null value for it.
            Map<Object, Object> params = new HashMap<Object, Object>();
            params.put("profile", profile);
            if ( serverCert != null )
                params.put("serverCertificate", Base64.decode(serverCert));
            params.put("objectTypeOid", x509objectType);
            // CRYPT_SILENT is the context flag used by most calls in this class. The deposition,
            // revocation and initial-registration requests choose other flags depending on their
            // inputs.
            params.put("acquireContextFlag", LibraryWrapper.CRYPT_SILENT);
            
            // createRequest returns the encoded message, or null when it could not build one. The
            // null case is turned into an exception just below, so it follows the same error path
            // as a thrown failure and never returns base64 of nothing.
            byte[] request = x509ObjectRequest.createRequest(params);
            
            if ( request == null ) {
            	throw new Exception("Запрос объекта сервера не был создан");
            }
            
            // 3. Вернуть обратно запрос в апплет в base64
            return(new String(Base64.encode(request)));
        } 
        catch (Throwable e) {
        	// lastError combines the operation-specific text with the cause's message. If
        	// getMessage() returns null, the text null appears inside the parentheses. The stack
        	// trace goes to standard error for diagnosis.
        	lastError = "Не удалось сформировать запрос для получения "
        		+ "сертификата сервера, СОС (" + e.getMessage() + ")";
            e.printStackTrace();
            return(null);
        }
    }
    
    /**
     * Проверяет ответ на запрос для получения серверного сертификата.
     */
    public String x509objectResponse(String profile, String response, 
        String x509objectType) {
        
        // Mirrors x509objectRequest: the same profile and object type should be given, but the
        // base64 response replaces the server certificate.
        try {
            // 0. Предварительные шаги
            lastError = "";
            checkProvider();
            profile = "null".equals(profile) ? null : profile;
            response = "null".equals(response) ? null : response;
            x509objectType = "null".equals(x509objectType) ? null : x509objectType;

            // A fresh response object per call. After verifyResponse, its getters describe either
            // the payload or the failure details used in the message below.
            X509ObjectResponse x509ObjectResponse = new X509ObjectResponse();

            Map<Object, Object> params = new HashMap<Object, Object>();
            params.put("profile", profile);
            if ( response != null )
                params.put("response", Base64.decode(response));
            params.put("objectTypeOid", x509objectType);
            params.put("acquireContextFlag", LibraryWrapper.CRYPT_SILENT);

            // verifyResponse gets the decoded response bytes, the profile and the object type.
            // When it returns false, the response type, CMP status and fail info are read only to
            // build the exception text.
            boolean result = x509ObjectResponse.verifyResponse(params);
            
            if ( result == false ) {
                throw new Exception(
                    "Проверка ответа на запрос для получения объекта "
                    + "сервера завершилась неудачно.\n"
                    + "CMP response type: "
                    + x509ObjectResponse.getResponseType() + ".\n"
                    + "Error CMP status: " 
                    + x509ObjectResponse.getErrorCmpStatus() + ".\n"
                    + "Error CMP fail: " 
                    + x509ObjectResponse.getErrorCmpFail());
            }
            
            // A response can pass verification yet carry no payload. That case is treated as a
            // failure instead of returning an empty base64 string, so a non-null result always
            // holds data.
            if ( x509ObjectResponse.getUsefulData() == null ) {
                throw new Exception(
                    "Ответ на запрос получения объекта "
                        + "сервера не содержит необходимой информации");
            }
            
            // Вернуть обратно сертификат сервера и СОС
            return(new String(Base64.encode(x509ObjectResponse.getUsefulData())));
        }
        catch (Throwable e) {
        	// The same failure message is used whether decoding, verification or the payload check
        	// failed. The cause's message inside the parentheses tells them apart.
        	lastError = "Не удалось проверить ответ на запрос для получения "
        		+ "сертификата сервера, СОС (" + e.getMessage() + ")";
            e.printStackTrace();
            return(null);
        }
    }

    /**
     * Вызывает метод addSecretRequest(String, String, int, String, String, 
     * boolean, String, String, String, String, String, String, String, String,
     * String, String).
     * Все оставшиеся параметры заполнены значением null.
     */
    public String addSecretRequest(String profile, String serverCert, int type,
        String uid, String userPassword, boolean userState, String commonName,
        String organizationalUnit, String organization, String city,
        String country, String birthDate, String telephoneNumber, String mail) {

        // Both overloads share one implementation. This one passes null for displayName and
        // trustName, so those keys still go into the body map, with null values.
        return addSecretRequest(profile, serverCert, type, uid, userPassword, 
            userState, commonName, organizationalUnit, organization, city,
            country, birthDate, telephoneNumber, mail, null, null);
    }

    /**
     * Создает запрос для добавления секрета ( для пользователя или
     * администратора, в зависимости от переданного типа (type),
     * с возможностью указания значением накладываемых ограничений 
     * displayName и trustName).
     */
    public String addSecretRequest(String profile, String serverCert, int type,
        String uid, String userPassword, boolean userState, String commonName,
        String organizationalUnit, String organization, String city,
        String country, String birthDate, String telephoneNumber, String mail,
        String displayName, String trustName) {
        
        // The body is built first and the envelope second. Both use one map, so the order of the
        // steps below matters.
        try {
            //0. Предварительные шаги
            lastError = "";
            checkProvider();
            // body stays null only if neither body builder runs, which cannot happen once type has
            // passed the check below.
            byte[] body = null;
            Map<Object, Object> params = new HashMap<Object, Object>();

            // All fifteen text arguments get the "null" text mapping, so every field below is
            // either real text or a true null.
            profile = "null".equals(profile) ? null : profile;
            serverCert = "null".equals(serverCert) ? null : serverCert;
            uid = "null".equals(uid) ? null : uid;
            userPassword = "null".equals(userPassword) ? null : userPassword;
            commonName = "null".equals(commonName) ? null : commonName;
            organizationalUnit = "null".equals(organizationalUnit) ? 
                null : organizationalUnit;
            organization = "null".equals(organization) ? null : organization;
            city = "null".equals(city) ? null : city;
            country = "null".equals(country) ? null : country;
            birthDate = "null".equals(birthDate) ? null : birthDate;
            telephoneNumber = "null".equals(telephoneNumber) ? null :
                telephoneNumber;
            mail = "null".equals(mail) ? null : mail;
            displayName = "null".equals(displayName) ? null : displayName;
            trustName = "null".equals(trustName) ? null : trustName;
            
            // This accepts only USER (0) and ADMINISTRATOR (1). Any other type is rejected before
            // a body is built, and the catch returns null with "Unknown type" in lastError.
            if ( type == USER || 
                type == ADMINISTRATOR ) {
                
                // 1. Сформировать тело запроса
                params.put("userState", new Boolean(userState));
                // uid, password and the organisational fields are stored even when null. The body
                // builder receives the keys and decides what a null value means.
                params.put("uid", uid);
                params.put("userPassword", userPassword);
                params.put("commonName", commonName);
                params.put("organizationalUnit", organizationalUnit);
                params.put("organization", organization);
                params.put("city", city);
                params.put("country", country);
                params.put("displayName", displayName);
                params.put("trustName", trustName);
            
                // UserSecretInfo receives only the shared fields. AdminSecretInfo also gets
                // birthDate, telephoneNumber and mail, so for a user those three arguments are
                // ignored.
                if ( type == USER ) {
                    UserSecretInfo si = new UserSecretInfo();
                    body = si.createAddBody(params);
                } else if ( type == ADMINISTRATOR ) {
                    // birthDate is parsed with the inherited sdfShort pattern, and only for
                    // administrators. Text that does not match the pattern makes the parse throw,
                    // and the call ends with a null result before any request is built.
                    if ( birthDate != null ) {
                        Date date = sdfShort.parse(birthDate);
                        params.put("birthDate", date);
                    }
                    params.put("telephoneNumber", telephoneNumber); 
                    params.put("mail", mail);
                    
                    // The administrator body is built from the same map, now holding the three
                    // extra keys added just above.
                    AdminSecretInfo si = new AdminSecretInfo();
                    body = si.createAddBody(params);
                }
            } else {
                throw new IllegalArgumentException("Unknown type: " + type);
            }
            
            // 2. Создать запрос на добавление секрета
            SecretRequest secretRequest = new SecretRequest();
            
            // The body is already encoded, so the map is cleared and reused for the envelope.
            // Without clear(), the personal fields and the password would also reach SecretRequest
            // as envelope parameters.
            params.clear();
            params.put("profile", profile);
            if ( serverCert != null )
                params.put("serverCertificate", Base64.decode(serverCert));
            params.put("body", body);
            // operationType 0 marks an add. addSecretResponse must be given the same type argument
            // so that it picks the same 0 and the same OID.
            params.put("operationType", 0);
                
            // Users share one operation OID across add, modify, get and delete, while
            // administrators get a different OID for each operation. type is known to be USER or
            // ADMINISTRATOR here, so exactly one branch runs.
            if ( type == USER ) {
                params.put("secretOperationOid", "1.3.6.1.5.5.7.4.12");
            } else if ( type == ADMINISTRATOR ) {
                params.put("secretOperationOid", "1.3.6.1.5.5.7.4.50.14");
            }
            params.put("acquireContextFlag", LibraryWrapper.CRYPT_SILENT);
            
            // The envelope carries the profile, the optional server certificate, the encoded body
            // and the OID pair. createRequest returns null when it cannot produce a message.
            byte[] request = secretRequest.createRequest(params);
            
            if ( request == null ) {
                throw new Exception("Запрос на добавление секрета не был создан");
            }

            // 3. Вернуть обратно запрос в апплет в base64
            return (new String(Base64.encode(request)));
        }
        catch (Throwable e) {
        	lastError = "Не удалось сформировать запрос для "
        		+ "добавления секрета (" + e.getMessage() + ")";
            e.printStackTrace();
            return(null);
        }        
    }
    
    /**
     * Проверяет ответ на запрос для добавления секрета ( для пользователя
     * или администратора, в зависимости от переданного типа (type) ).
     * Тип (type) определяет OID операции.
     */
    public boolean addSecretResponse(String profile, String response, int type) {
        
        // type chooses the OID here too. It must match the type used for addSecretRequest, or the
        // OID given to verification differs from the one sent.
        try {
            // 0. Предварительные шаги
            lastError = "";
            checkProvider();
            profile = "null".equals(profile) ? null : profile;
            response = "null".equals(response) ? null : response;

            SecretResponse secretResponse = new SecretResponse();

            Map<Object, Object> params = new HashMap<Object, Object>();
            params.put("profile", profile);
            if ( response != null )
                params.put("response", Base64.decode(response));
            // operationType 0 pairs this check with the add request.
            params.put("operationType", 0);
                
            // The type is checked while the OID is chosen, so an unknown type fails before
            // verifyResponse is called and the method returns false.
            if ( type == USER ) {
                params.put("secretOperationOid", "1.3.6.1.5.5.7.4.12");
            } else if ( type == ADMINISTRATOR ) {
                params.put("secretOperationOid", "1.3.6.1.5.5.7.4.50.14");
            } else {
                throw new IllegalArgumentException("Unknown type: " + type);
            }
            params.put("acquireContextFlag", LibraryWrapper.CRYPT_SILENT);
            
            // verifyResponse receives the decoded response, the profile and the operation pair. A
            // false result becomes an exception carrying the CMP response type, status and fail
            // info.
            boolean result = secretResponse.verifyResponse(params);
            
            if ( result == false ) {
                throw new Exception(
                    "Проверка ответа на запрос для добавления секрета "
                    + "завершилась неудачно.\n"
                    + "CMP response type: "
                    + secretResponse.getResponseType() + ".\n"
                    + "Error CMP status: " 
                    + secretResponse.getErrorCmpStatus() + ".\n"
                    + "Error CMP fail: " 
                    + secretResponse.getErrorCmpFail());
            }
            
            // result can only be true here, because false was already turned into an exception. A
            // false return therefore always means lastError has been set.
            return result;
        }
        catch (Throwable e) {
        	lastError = "Не удалось проверить ответ на запрос для "
        		+ "добавления секрета (" + e.getMessage() + ")";
            e.printStackTrace();
            return(false);
        }        
    }
    
    /**
     * Вызывает метод modSecretRequest(String, String, int, String, String, 
     * String, boolean, String, String, String, String, String).
     * Все оставшиеся параметры заполнены значением null.
     */
    public String modSecretRequest(String profile, String serverCert, int type,
        String userName, String uid, String userPassword, boolean userState,
        String birthDate, String telephoneNumber, String mail) {
            
        // Passes null for displayName and trustName. The birthDate, telephoneNumber and mail
        // arguments still matter only for administrators.
        return modSecretRequest(profile, serverCert, type, userName, uid, 
            userPassword, userState, birthDate, telephoneNumber, mail,
            null, null);
    }

    /**
     * Создает запрос для модификации секрета пользователя или 
     * администратора, в зависимости от переданного типа (type).
     * Поля birthDate, telephoneNumber и mail используются только 
     * для секрета администратора.
     */
    public String modSecretRequest(String profile, String serverCert, int type,
        String userName, String uid, String userPassword, boolean userState,
        String birthDate, String telephoneNumber, String mail, String displayName,
        String trustName) {
            
        // Same structure as addSecretRequest: body first, then the map is cleared and the envelope
        // is built.
        try {
            // 0. Предварительные шаги
            lastError = "";
            checkProvider();
            profile = "null".equals(profile) ? null : profile;
            serverCert = "null".equals(serverCert) ? null : serverCert;
            userName = "null".equals(userName) ? null : userName;
            uid = "null".equals(uid) ? null : uid;
            userPassword = "null".equals(userPassword) ? null : userPassword;
            birthDate = "null".equals(birthDate) ? null : birthDate;
            telephoneNumber = "null".equals(telephoneNumber) ? null :
                telephoneNumber;
            mail = "null".equals(mail) ? null : mail;
            displayName = "null".equals(displayName) ? null : displayName;
            trustName = "null".equals(trustName) ? null : trustName;

            byte[] body = null;
            Map<Object, Object> params = new HashMap<Object, Object>();

            // Checked before anything is built, so the body branches and the OID choice below can
            // rely on type being one of the two constants.
            if ( type != USER && 
                type != ADMINISTRATOR ) {
                
                throw new IllegalArgumentException("Unknown type: " + type);
            }
            
            // 1. Сформировать тело запроса
            params.put("uid", uid);
            // The modify body carries userName and has no organisational fields. userState is
            // boxed into a Boolean for the map.
            params.put("userName", userName);
            params.put("userPassword", userPassword);
            params.put("userState", new Boolean(userState));            
            params.put("displayName", displayName);
            params.put("trustName", trustName);

            // Exactly one branch runs because type was validated above. The administrator branch
            // adds the three extra fields first.
            if ( type == USER ) {
                UserSecretInfo si = new UserSecretInfo();
                body = si.createModBody(params);
            } else if ( type == ADMINISTRATOR ) {
                // The same sdfShort parsing as in the add request. For users, this birthDate text
                // is never parsed, so a malformed value passes unnoticed.
                if ( birthDate != null ) {
                    Date date = sdfShort.parse(birthDate);
                    params.put("birthDate", date);
                }
                params.put("telephoneNumber", telephoneNumber); 
                params.put("mail", mail);
                
                AdminSecretInfo si = new AdminSecretInfo();
                body = si.createModBody(params);
            }

            // 2. Создать запрос на модификацию секрета
            SecretRequest secretRequest = new SecretRequest();
            
            // Clearing drops the body fields, including the password, before the envelope keys are
            // put.
            params.clear();        
            params.put("profile", profile);
            if ( serverCert != null )
                params.put("serverCertificate", Base64.decode(serverCert));
            params.put("body", body);
            // operationType 1 marks a modify. The administrator OID here differs from the add, get
            // and delete OIDs, while the user OID is the shared one.
            params.put("operationType", 1);
                
            if ( type == USER ) {
                params.put("secretOperationOid", "1.3.6.1.5.5.7.4.12");
            } else if ( type == ADMINISTRATOR ) {
                params.put("secretOperationOid", "1.3.6.1.5.5.7.4.50.15");
            }
            params.put("acquireContextFlag", LibraryWrapper.CRYPT_SILENT);
            
            // A null return is turned into an exception below, so the caller sees the same
            // null-and-lastError result as for a thrown failure.
            byte[] request = secretRequest.createRequest(params);
            
            if ( request == null ) {
                throw new Exception(
                    "Запрос модификации секрета не был создан");
            }
            
            // 3. Вернуть обратно запрос в апплет в base64
            return (new String(Base64.encode(request)));
        }
        catch (Throwable e) {
        	lastError = "Не удалось сформировать запрос для "
        		+ "модификации секрета (" + e.getMessage() + ")";
            e.printStackTrace();
            return(null);
        }        
    }
    
    /**
     * Проверяет ответ на запрос для модификации секрета пользователя или 
     * администратора, в зависимости от переданного типа (type).
     * Тип (type) определяет OID операции.
     */
    public boolean modSecretResponse(String profile, String response, 
        int type) {
        
        // Verifies a modify response. type must match the one used for modSecretRequest so the
        // same OID is given to verification.
        try {
            // 0. Предварительные шаги
            lastError = "";
            checkProvider();
            profile = "null".equals(profile) ? null : profile;
            response = "null".equals(response) ? null : response;

            SecretResponse secretResponse = new SecretResponse();           

            Map<Object, Object> params = new HashMap<Object, Object>();
            params.put("profile", profile);
            if ( response != null )
                params.put("response", Base64.decode(response));
            // operationType 1 pairs this check with the modify request.
            params.put("operationType", 1);
                
            // An unknown type throws here, before verification, and the method returns false.
            if ( type == USER ) {
                params.put("secretOperationOid", "1.3.6.1.5.5.7.4.12");
            } else if ( type == ADMINISTRATOR ) {
                params.put("secretOperationOid", "1.3.6.1.5.5.7.4.50.15");
            } else {
                throw new IllegalArgumentException("Unknown type: " + type);
            }
            params.put("acquireContextFlag", LibraryWrapper.CRYPT_SILENT);
            
            boolean result = secretResponse.verifyResponse(params);
            
            if ( result == false ) {
                throw new Exception(
                    "Проверка ответа на запрос для модификации секрета "
                    + "завершилась неудачно.\n"
                    + "CMP response type: "
                    + secretResponse.getResponseType() + ".\n"
                    + "Error CMP status: " 
                    + secretResponse.getErrorCmpStatus() + ".\n"
                    + "Error CMP fail: " 
                    + secretResponse.getErrorCmpFail());
            }
        
            // Always true at this point, since a false result was already thrown.
            return result;
        }
        catch (Throwable e) {
        	lastError = "Не удалось проверить ответ на запрос для "
        		+ "модификации секрета (" + e.getMessage() + ")";
            e.printStackTrace();
            return(false);
        }        
    }
    
    /**
     * Создает запрос для получения секрета.
     * Указанный тип определяет тип запрашиваемого секрета.
     */
    public String getSecretRequest(String profile, String serverCert, 
        int type, String userName) {
        
        // Builds a get request. Only userName identifies the secret, and type chooses the body
        // class and the OID.
        try {
            // 0. Предварительные шаги
            lastError = "";
            checkProvider();
            profile = "null".equals(profile) ? null : profile;
            serverCert = "null".equals(serverCert) ? null : serverCert;
            userName = "null".equals(userName) ? null : userName;

            byte[] body = null;
            Map<Object, Object> params = new HashMap<Object, Object>();
            
            // 1. Сформировать тело запроса
            params.put("userName", userName);

            // The body carries only userName. An unknown type is rejected here, before any
            // envelope is made, giving a null result.
            if ( type == USER ) {
                UserSecretInfo si = new UserSecretInfo();
                body = si.createGetBody(params);
            } else if ( type == ADMINISTRATOR ) {
                AdminSecretInfo si = new AdminSecretInfo();
                body = si.createGetBody(params);
            } else {
                throw new IllegalArgumentException("Unknown type: " + type);
            }

            // 2. Создать запрос на получение секрета
            SecretRequest secretRequest = new SecretRequest();
            
            // The map held only userName, so clearing it removes nothing sensitive. It is reused
            // for the envelope.
            params.clear();
            params.put("profile", profile);
            if ( serverCert != null )
                params.put("serverCertificate", Base64.decode(serverCert));
            params.put("body", body);
            // operationType 2 marks a get. getSecretResponse must be given the same type to parse
            // the returned body correctly.
            params.put("operationType", 2);
                
            if ( type == USER ) {
                params.put("secretOperationOid", "1.3.6.1.5.5.7.4.12");
            } else if ( type == ADMINISTRATOR ) {
                params.put("secretOperationOid", "1.3.6.1.5.5.7.4.50.16");
            } 
            params.put("acquireContextFlag", LibraryWrapper.CRYPT_SILENT);
            
            // The request carries the profile, the optional server certificate, the body and the
            // get operation pair.
            byte[] request = secretRequest.createRequest(params);
            
            if ( request == null ) {
                throw new Exception(
                    "Запрос на получение секрета не был создан");
            }
            
            // 3. Вернуть обратно запрос в апплет в base64
            return (new String(Base64.encode(request)));
        }
        catch (Throwable e) {
        	lastError = "Не удалось сформировать запрос для "
        		+ "получения секрета (" + e.getMessage() + ")";
            e.printStackTrace();
            return(null);
        }        
    }
    
    /**
     * Проверяет ответ на запрос для получения секрета.
     */
    public String getSecretResponse(String profile, String response, 
        int type) {
        
        // Verifies a get response and flattens the returned secret into one row of columns. The
        // column set depends on type.
        try {
            // 0. Предварительные шаги
            lastError = "";
            checkProvider();
            profile = "null".equals(profile) ? null : profile;
            response = "null".equals(response) ? null : response;

            SecretResponse secretResponse = new SecretResponse();           
            
            Map<Object, Object> params = new HashMap<Object, Object>();
            params.put("profile", profile);
            if ( response != null )
                params.put("response", Base64.decode(response));
            // operationType 2 pairs this check with the get request.
            params.put("operationType", 2);
                
            // An unknown type throws here, before verification.
            if ( type == USER ) {
                params.put("secretOperationOid", "1.3.6.1.5.5.7.4.12");
            } else if ( type == ADMINISTRATOR ) {
                params.put("secretOperationOid", "1.3.6.1.5.5.7.4.50.16");
            } else {
                throw new IllegalArgumentException("Unknown type: " + type);
            }
            params.put("acquireContextFlag", LibraryWrapper.CRYPT_SILENT);
            
            // Verification uses the same operation pair as the request. Only after it succeeds is
            // the payload parsed.
            boolean result = secretResponse.verifyResponse(params);
            
            if ( result == false ) {
                throw new Exception(
                    "Проверка ответа на запрос для получения секрета "
                    + "завершилась неудачно.\n"
                    + "CMP response type: "
                    + secretResponse.getResponseType() + ".\n"
                    + "Error CMP status: " 
                    + secretResponse.getErrorCmpStatus() + ".\n"
                    + "Error CMP fail: " 
                    + secretResponse.getErrorCmpFail());
            }
            
            // A verified response without payload is a failure, so the parsing below never runs on
            // null.
            if ( secretResponse.getUsefulData() == null ) {
                throw new Exception(
                    "Ответ на запрос получения секрета не содержит "
                    + "необходимой информации");
            }

            // parseBody gives a map keyed like the request fields. Values are cast to Boolean,
            // String or Date, so a value of another type throws ClassCastException and ends in a
            // null result.
            Map<Object, Object> resultMap = null;
            
            // User rows have six columns: uid, userName, userPassword, state, displayName,
            // trustName. They are joined by COLUMN_SEPARATOR, with no trailing separator.
            if ( type == USER ) {
                UserSecretInfo si = new UserSecretInfo();
                resultMap = si.parseBody(secretResponse.getUsefulData());
                
                // userState is a three-way value: a missing entry gives Неизвестно, true gives
                // Валиден and false gives Заблокирован. The final else-if covers every non-null
                // case, so the string is never left null.
                Boolean userState = (Boolean) resultMap.get("userState");
                String userStateString = null;
                
                if ( userState == null ) {
                    userStateString = "Неизвестно";
                } else if ( userState.booleanValue() == true ) {
                    userStateString = "Валиден";
                } else if ( userState.booleanValue() == false ) {
                    userStateString = "Заблокирован";
                }
                
                // A null or whitespace-only displayName becomes Отсутствует so the column is never
                // blank. For example, "  " trims to length 0 and is replaced, while " a " is kept
                // untouched.
                String displayName = (String) resultMap.get("displayName");
                
                if ( displayName == null || displayName.trim().length() == 0 )
                    displayName = "Отсутствует";
                    
                // trustName gets the same blank-to-Отсутствует rule as displayName.
                String trustName = (String) resultMap.get("trustName");
                
                if ( trustName == null || trustName.trim().length() == 0 )
                    trustName = "Отсутствует";
                    
                // Values read straight from the map are concatenated as they are, so a missing
                // uid, userName or userPassword appears as the text null. With the separator
                // written as |, an example row is u1|ivan|pw|Валиден|Отсутствует|Отсутствует.
                return(resultMap.get("uid") + COLUMN_SEPARATOR +
                    resultMap.get("userName") + COLUMN_SEPARATOR +
                    resultMap.get("userPassword") + COLUMN_SEPARATOR +
                    userStateString + COLUMN_SEPARATOR + displayName +
                    COLUMN_SEPARATOR + trustName);
            } else if ( type == ADMINISTRATOR ) {
                // Administrator rows have nine columns: uid, userName, userPassword, state,
                // birthDate, telephoneNumber, mail, displayName, trustName.
                AdminSecretInfo si = new AdminSecretInfo();
                resultMap = si.parseBody(secretResponse.getUsefulData());
                
                // The same three-way state mapping as in the user branch.
                Boolean userState = (Boolean) resultMap.get("userState");
                String userStateString = null;
                
                if ( userState == null ) {
                    userStateString = "Неизвестно";
                } else if ( userState.booleanValue() == true ) {
                    userStateString = "Валиден";
                } else if ( userState.booleanValue() == false ) {
                    userStateString = "Заблокирован";
                }
                
                // birthDate is formatted with sdfShort, the pattern that parses it in the add and
                // modify requests, so a date reads back in the same text form it was entered in. A
                // missing date shows as Неизвестно.
                Date birthDate = (Date) resultMap.get("birthDate");
                String birthDateString = "Неизвестно";
                if ( birthDate != null )
                    birthDateString = sdfShort.format(birthDate);
                    
                // The same blank-to-Отсутствует rule for displayName in the administrator row.
                String displayName = (String) resultMap.get("displayName");
                
                if ( displayName == null || displayName.trim().length() == 0 )
                    displayName = "Отсутствует";
                    
                // trustName is treated the same way as displayName.
                String trustName = (String) resultMap.get("trustName");
                
                if ( trustName == null || trustName.trim().length() == 0 )
                    trustName = "Отсутствует";
                
                // telephoneNumber and mail are not defaulted, so missing values show as the text
                // null, unlike the date and the two name columns.
                return(resultMap.get("uid") + COLUMN_SEPARATOR +
                    resultMap.get("userName") + COLUMN_SEPARATOR +
                    resultMap.get("userPassword") + COLUMN_SEPARATOR +
                    userStateString + COLUMN_SEPARATOR + birthDateString +
                    COLUMN_SEPARATOR + resultMap.get("telephoneNumber") + 
                    COLUMN_SEPARATOR + resultMap.get("mail") +
                    COLUMN_SEPARATOR + displayName + COLUMN_SEPARATOR + 
                    trustName);
            } else {
                // Not reached in practice, because type was checked when the OID was chosen.
                // Without this branch, the method would have a path that neither returns nor
                // throws, which Java rejects.
                throw new IllegalArgumentException("Unknown type: " + type);
            }
        }
        catch (Throwable e) {
        	lastError = "Не удалось проверить ответ на запрос для получения "
        		+ "секрета (" + e.getMessage() + ")";
            e.printStackTrace();
            return(null);
        }        
    }

    /**
     * Вызывает метод delSecretRequest(String, String, int, String, String).
     * В качестве uid указан null.
     */
    public String delSecretRequest(String profile, String serverCert, int type,
        String userName) {
        
        // Passes null for uid, so the delete body names the secret only by userName.
        return delSecretRequest(profile, serverCert, type, userName, null);
    }
    
    /**
     * Создает запрос для удаления секрета пользователя или 
     * администратора, в зависимости от переданного типа (type).
     * Тело запроса содержит заданные userName и/или uid.
     */
    public String delSecretRequest(String profile, String serverCert, int type,
        String userName, String uid) {
            
        // Same two-step build as the other secret requests, but the body is made by UserSecretInfo
        // whatever the type.
        try {
            // 0. Предварительные шаги
            lastError = "";
            checkProvider();
            profile = "null".equals(profile) ? null : profile;
            serverCert = "null".equals(serverCert) ? null : serverCert;
            userName = "null".equals(userName) ? null : userName;
            uid = "null".equals(uid) ? null : uid;
            
            byte[] body = null;
            Map<Object, Object> params = new HashMap<Object, Object>();
            
            // 1. Сформировать тело запроса
            // Для обоих типов используется класс UserSecretInfo,
            // в тело попадают только заданные поля
            if ( userName != null )
                params.put("userName", userName);
            // Only non-null keys are put, so a delete can name a user by userName, by uid or by
            // both. With neither, the body is built from an empty map.
            if ( uid != null )
                params.put("uid", uid);
                
            // createDelBody is the same for both types. Only the OID chosen below tells the two
            // apart.
            UserSecretInfo si = new UserSecretInfo();
            body = si.createDelBody(params);

            // 2. Создать запрос на удаление секрета
            SecretRequest secretRequest = new SecretRequest();
            
            // Clears the body keys before the envelope keys are put.
            params.clear();
            params.put("profile", profile);
            if ( serverCert != null )
                params.put("serverCertificate", Base64.decode(serverCert));
            params.put("body", body);
            // operationType 3 marks a delete.
            params.put("operationType", 3);
                
            // With a type other than the two constants, no OID key is put and the request is still
            // built without one, since this method does not check the type.
            if ( type == USER ) {
                params.put("secretOperationOid", "1.3.6.1.5.5.7.4.12");
            } else if ( type == ADMINISTRATOR ) {
                params.put("secretOperationOid", "1.3.6.1.5.5.7.4.50.8");
            }
            params.put("acquireContextFlag", LibraryWrapper.CRYPT_SILENT);
            
            // The result is null-checked below, the same way as in the other request methods.
            byte[] request = secretRequest.createRequest(params);
            
            if ( request == null ) {
                throw new Exception(
                    "Запрос на удаление секрета не был создан");
            }
            
            // 3. Вернуть обратно запрос в апплет в base64
            return (new String(Base64.encode(request)));
        }
        catch (Throwable e) {
        	lastError = "Не удалось сформировать запрос для "
        		+ "удаления секрета (" + e.getMessage() + ")";
            e.printStackTrace();
            return(null);
        }        
    }
    
    /**
     * Проверяет ответ на запрос для удаления секрета пользователя или 
     * администратора. OID операции не зависит от переданного типа (type).
     */
    public boolean delSecretResponse(String profile, String response, int type) {
        
        // Verifies a delete response. type is accepted but not read in this method.
        try {
            // 0. Предварительные шаги
            lastError = "";
            checkProvider();
            profile = "null".equals(profile) ? null : profile;
            response = "null".equals(response) ? null : response;
            
            SecretResponse secretResponse = new SecretResponse();           

            Map<Object, Object> params = new HashMap<Object, Object>();
            params.put("profile", profile);
            if ( response != null )
                params.put("response", Base64.decode(response));
            // operationType 3 pairs this check with the delete request.
            params.put("operationType", 3);
            
            // The administrator delete OID is used whatever type is passed. A user delete request
            // carries the shared user OID, while this check is given the administrator one.
            params.put("secretOperationOid", "1.3.6.1.5.5.7.4.50.8");
                
            params.put("acquireContextFlag", LibraryWrapper.CRYPT_SILENT);
            
            // A false result becomes an exception with the CMP details, and the method then
            // returns false.
            boolean result = secretResponse.verifyResponse(params);
            
            if ( result == false ) {
                throw new Exception(
                    "Проверка ответа на запрос для удаления секрета "
                    + "завершилась неудачно.\n"
                    + "CMP response type: "
                    + secretResponse.getResponseType() + ".\n"
                    + "Error CMP status: " 
                    + secretResponse.getErrorCmpStatus() + ".\n"
                    + "Error CMP fail: " 
                    + secretResponse.getErrorCmpFail());
            }
            
            // Always true here, because failures were thrown above.
            return result;
            
        }
        catch (Throwable e) {
        	lastError = "Не удалось проверить ответ на запрос для "
        		+ "удаления секрета (" + e.getMessage() + ")";
            e.printStackTrace();
            return(false);
        } 
        
    }
    
    /**
     * Создает запрос для получения списка транзакций.
     */
    public String transactionListRequest(String profile, String serverCert) {
        // Builds a transaction-list request that carries no body, only the profile, the optional
        // server certificate and the context flag.
        try {
            // 0. Предварительные шаги
            lastError = "";
            checkProvider();
            profile = "null".equals(profile) ? null : profile;
            serverCert = "null".equals(serverCert) ? null : serverCert;

            TransactionListRequest tlr = new TransactionListRequest();

            Map<Object, Object> params = new HashMap<Object, Object>();
            params.put("profile", profile);
            if ( serverCert != null )
                params.put("serverCertificate", Base64.decode(serverCert));
            params.put("acquireContextFlag", LibraryWrapper.CRYPT_SILENT);
            
            // A null return is treated as failure below.
            byte[] request = tlr.createRequest(params);
            
            if ( request == null ) {
                throw new Exception("Запрос получения списка транзакций "
                    + "не был создан");
            }
            
            return (new String(Base64.encode(request)));
            
        }
        catch (Throwable e) {
        	lastError = "Не удалось сформировать запрос для "
        		+ "получения списка транзакций (" + e.getMessage() + ")";
            e.printStackTrace();
            return(null);
        }        
    }

    /**
     * Принимает ответ на запрос для получения списка транзакций.
     * Название столбцов в возвращаемой строке:
     * transactionId(идентификатор транзакции) type(тип транзакции),
     * state(состояние), userName(имя пользователя), начальная и 
     * конечная даты транзакции.
     */
    public String transactionListResponse(String profile, String response) {
        // Verifies a transaction-list response and turns the list into text rows.
        try {
            // 0. Предварительные шаги
            lastError = "";
            checkProvider();
            profile = "null".equals(profile) ? null : profile;
            response = "null".equals(response) ? null : response;

            TransactionListResponse tlr = new TransactionListResponse();

            Map<Object, Object> params = new HashMap<Object, Object>();
            params.put("profile", profile);
            if ( response != null )
                params.put("response", Base64.decode(response));
            params.put("acquireContextFlag", LibraryWrapper.CRYPT_SILENT);
            
            // verifyResponse gets the profile, the decoded response and the context flag. No
            // operation type is needed for this message.
            boolean result = tlr.verifyResponse(params);
            
            if ( result == false ) {
                throw new Exception("Проверка ответа на запрос для получения "
                    + "списка транзакций завершилась неудачно.\n"
                    + "CMP response type: "
                    + tlr.getResponseType() + ".\n"
                    + "Error CMP status: " 
                    + tlr.getErrorCmpStatus() + ".\n"
                    + "Error CMP fail: " 
                    + tlr.getErrorCmpFail());
            }
            
            // A verified response with no payload is an error, not an empty list.
            if ( tlr.getUsefulData() == null ) {
                throw new Exception("Ответ на запрос получения списка "
                    + "транзакций не содержит необходимой информации");
            }
            
            // Rows are appended here, and the last row separator is trimmed after the loop.
            StringBuilder stringBuilder = new StringBuilder();
            
            TransactionInfo transactionInfo = new TransactionInfo();
            // parseBody yields one map per transaction. Elements are cast to Map, so an element of
            // another type throws ClassCastException and ends in a null result.
            List parsedBody = transactionInfo.parseBody(tlr.getUsefulData());

            // The variables are declared once and overwritten on each pass. Nothing carries over
            // between transactions, because each is read fresh from the new map.
            Map info = null;
            Object transactionId, state, userName, type;
            Object notBefore, notAfter;
            
            // Each transaction becomes one row of six columns: transactionId, type, state,
            // userName, notBefore, notAfter. Each row ends with ROW_SEPARATOR.
            for ( Object transaction : parsedBody ) {
                info = (Map) transaction;
                
                transactionId = info.get("transactionId");
                type = info.get("type");
                state = info.get("state");
                    
                userName = info.get("userName");
                    
                notBefore = info.get("notBefore");
                notAfter = info.get("notAfter");
                    
                // The dates go through sdfShort.format. Any exception from formatting a missing or
                // non-date value drops to the catch and discards the whole list.
                stringBuilder.append(transactionId).append(COLUMN_SEPARATOR)
                    .append(type).append(COLUMN_SEPARATOR)
                    .append(state).append(COLUMN_SEPARATOR)
                    .append(userName).append(COLUMN_SEPARATOR)
                    .append(sdfShort.format(notBefore)).append(COLUMN_SEPARATOR)
                    .append(sdfShort.format(notAfter)).append(ROW_SEPARATOR);
            }
            
            // Removes the separator added after the last row. For rows A and B the builder holds
            // A+ROW+B+ROW, and deleting the last ROW_SEPARATOR.length() characters leaves A+ROW+B.
            // An empty list skips this and returns an empty string, not null.
            if ( stringBuilder.length() > 0 ) {
                stringBuilder.delete(stringBuilder.length() - 
                    ROW_SEPARATOR.length(), stringBuilder.length());
            }
            
            return stringBuilder.toString();
            
        }
        catch (Throwable e) {
        	lastError = "Не удалось проверить ответ на запрос для "
        		+ "получения списка транзакций (" + e.getMessage() + ")";
            e.printStackTrace();
            return(null);
        }
    }
    
    /**
     * Вызывает метод pollingRequest(String, String, String, String, String, String).
     */
    public String pollingRequest(String profile, String serverCert, 
        String transactionId, String uid, String userPassword) {
        
        // Passes null for genOid, which is still put into the map, as a null value.
        return pollingRequest(profile, serverCert, transactionId, uid, 
            userPassword, null);
    }

    /**
     * Создает запрос для опроса статуса транзакции.
     */
    public String pollingRequest(String profile, String serverCert, 
        String transactionId, String uid, String userPassword, String genOid) {
        
        // Builds a request asking for a transaction's status. The transactionId usually comes from
        // an earlier response.
        try {
            // 0. Предварительные шаги
            lastError = "";
            checkProvider();
            profile = "null".equals(profile) ? null : profile;
            serverCert = "null".equals(serverCert) ? null : serverCert;
            // Each text argument gets the "null" mapping, so the keys below hold real text or true
            // nulls.
            transactionId = "null".equals(transactionId) ? null : transactionId;
            uid = "null".equals(uid) ? null : uid;
            userPassword = "null".equals(userPassword) ? null : userPassword;
            genOid = "null".equals(genOid) ? null : genOid;

            PollingRequest pollingRequest = new PollingRequest();

            // transactionId, uid, userPassword and genOid are put even when null. Only
            // serverCertificate is added conditionally.
            Map<Object, Object> params = new HashMap<Object, Object>();
            params.put("profile", profile);
            
            if ( serverCert != null )
                params.put("serverCertificate", Base64.decode(serverCert));
            params.put("transactionId", transactionId);
            params.put("uid", uid);
            params.put("userPassword", userPassword);
            params.put("acquireContextFlag", LibraryWrapper.CRYPT_SILENT);
            params.put("genOid", genOid);

            // PollingRequest builds the message from the map. A null return is reported below.
            byte [] request = pollingRequest.createRequest(params);
            
            if ( request == null ) {
                throw new Exception("Запрос получения статуса транзакции "
                    + "не был создан");
            }
            
            return (new String(Base64.encode(request)));
            
        }
        catch (Throwable e) {
        	lastError = "Не удалось сформировать запрос для "
        		+ "опроса транзакции (" + e.getMessage() + ")";
            e.printStackTrace();
            return(null);
        }        
    }
    
    /**
     * Принимает ответ на запрос опрос транзакции.
     * Возвращает цифровое значение статуса транзакции или
     * код 26, информирующий о том, что получен пакет с сертификатами.
     * Такой пакет необходимо разобрать с помощью метода 
     * parsePollingResponse(...)
     */
    public Integer pollingResponse(String profile, String response, 
        boolean processResponse, String userPassword) {
        
        // The response arguments include the password and a processResponse switch, which are
        // handed unchanged to PollingResponse.
        try {
            // 0. Предварительные шаги
            lastError = "";
            checkProvider();
            profile = "null".equals(profile) ? null : profile;
            response = "null".equals(response) ? null : response;
            userPassword = "null".equals(userPassword) ? null : userPassword;

            PollingResponse pollingResponse = new PollingResponse();

            Map<Object, Object> params = new HashMap<Object, Object>();
            params.put("profile", profile);
            if ( response != null )
                params.put("response", Base64.decode(response));
            // processResponse is boxed into a Boolean. Its effect is decided inside
            // PollingResponse.verifyResponse.
            params.put("processResponse", new Boolean(processResponse));
            params.put("userPassword", userPassword);
            params.put("acquireContextFlag", LibraryWrapper.CRYPT_SILENT);

            // A false result raises an exception with the CMP response type, status and fail info,
            // so the method returns null.
            boolean result = pollingResponse.verifyResponse(params);
            
            if ( result == false ) {
                throw new Exception("Проверка ответа на запрос для опроса "
                    + "транзакции завершилась неудачно.\n"
                    + "CMP response type: "
                    + pollingResponse.getResponseType() + ".\n"
                    + "Error CMP status: " 
                    + pollingResponse.getErrorCmpStatus() + ".\n"
                    + "Error CMP fail: " 
                    + pollingResponse.getErrorCmpFail());
            }

            // One Integer carries two kinds of answers. If the response type code is 26, that code
            // itself is returned, and the caller then passes the same base64 text to
            // parsePollingResponse with type 26. Otherwise the transaction status from getStatus()
            // is returned. null means failure.
            if ( pollingResponse.getResponseTypeCode() == 26 ) {
                return pollingResponse.getResponseTypeCode();
            } else {
                return pollingResponse.getStatus();
            }
        }
        catch (Throwable e) {
        	lastError = "Не удалось проверить ответ на запрос для "
        		+ "опроса транзакции (" + e.getMessage() + ")";
            e.printStackTrace();
            return(null);
        }        
    }
    
    /**
     * Разбирает ответ на запрос статуса транзакции.
     * Для типа 26 возвращает сертификаты пользователя в base64.
     */
    public String parsePollingResponse(String response, int type) {
        // Reads the certificates out of a polling response. It takes no profile and does not
        // verify anything.
        try {
            // 0. Предварительные шаги
            lastError = "";
            // The provider is checked even though no request is built, so a missing provider still
            // fails here with this method's message.
            checkProvider();
            response = "null".equals(response) ? null : response;

            // The bytes are only loaded with setResponse and never verified. The call order that
            // checks the message is pollingResponse first, then this method on the same text.
            PollingResponse pollingResponse = new PollingResponse();
            if ( response != null )
                pollingResponse.setResponse(Base64.decode(response));

            // Only type 26 is handled. Any other type throws, and the catch appends the type to
            // lastError, for example "... Тип: 5".
            switch ( type ) {
                case 26:                    
                    // Each certificate is base64-encoded again and joined with COLUMN_SEPARATOR,
                    // in the order getCertificates returns them.
                    List<byte[]> userCertificates = pollingResponse.getCertificates();
                    StringBuilder stringBuilder = new StringBuilder();

                    for ( byte[] cert : userCertificates ) {
                        stringBuilder.append(new String(Base64.encode(cert)))
                            .append(COLUMN_SEPARATOR);
                    }

                    // Removes the trailing separator. Certificates C1 and C2 give C1+SEP+C2, and
                    // an empty list gives an empty string.
                    if ( stringBuilder.length() > 0 ) {
                        stringBuilder.delete(stringBuilder.length() - 
                            COLUMN_SEPARATOR.length(), stringBuilder.length());
                    }

                    return stringBuilder.toString();
                default:
                    throw new IllegalArgumentException("type: " + type);
            }
        }
        catch (Throwable e) {
        	lastError = "Не удалось произвести парсинг ответа на запрос для "
        		+ "опроса транзакции (" + e.getMessage() + "). Тип: " + type;
            e.printStackTrace();
            return(null);
        }
    }

    /**
     * Создает запрос для подтверждения/отклонения 
     * транзакции на подписание сертификата. 
     */
    public String certificateConfirmationRequest(String profile, 
        String serverCert, String pollingResponse, boolean confirm) {    
        
        // Builds a confirmation or rejection from the earlier polling response text and the
        // confirm switch.
        try {
            // 0. Предварительные шаги
            lastError = "";
            checkProvider();
            profile = "null".equals(profile) ? null : profile;
            serverCert = "null".equals(serverCert) ? null : serverCert;
            // The polling response is taken as the same base64 text the caller received, and it
            // goes through the usual "null" mapping.
            pollingResponse = "null".equals(pollingResponse) ? null : 
                pollingResponse;

            CertificateConfirmationRequest ccr =
                new CertificateConfirmationRequest();

            Map<Object, Object> params = new HashMap<Object, Object>();
            params.put("profile", profile);
            
            if ( serverCert != null )
                params.put("serverCertificate", Base64.decode(serverCert));
                
            // The polling response is decoded back to bytes so CertificateConfirmationRequest can
            // read it. When absent, the key is left out.
            if ( pollingResponse != null )
                params.put("pollingResponse", Base64.decode(pollingResponse));
            
            // confirm is autoboxed to Boolean: true confirms the transaction, false rejects it.
            params.put("confirm", confirm);
            params.put("acquireContextFlag", LibraryWrapper.CRYPT_SILENT);
            
            // The request carries the profile, the optional server certificate, the polling
            // response bytes, the confirm value and the context flag.
            byte[] request = ccr.createRequest(params);
            
            if ( request == null ) {
                throw new Exception("Запрос подтверждения/отклонения "
                    + "транзакции не был создан");
            }
            
            return (new String(Base64.encode(request)));
        } 
        catch (Throwable e) {
        	lastError = "Не удалось сформировать запрос для "
        		+ "подтверждения/отклонения транзакции ("+ e.getMessage() + ")";
            e.printStackTrace();
            return(null);
        }  
    }

    /**
     * Проверяет ответ на запрос для подтверждения/отклонения 
     * транзакции на подписание сертификата.
     */
    public boolean certificateConfirmationResponse(String profile, String response) {       
        // Verifies the answer to a confirmation request. Only success or failure is reported back.
        try {
            // 0. Предварительные шаги
            lastError = "";
            checkProvider();
            profile = "null".equals(profile) ? null : profile;
            response = "null".equals(response) ? null : response;

            CertificateConfirmationResponse ccr =
                new CertificateConfirmationResponse();

            Map<Object, Object> params = new HashMap<Object, Object>();
            params.put("profile", profile);
            if ( response != null )
                params.put("response", Base64.decode(response));
            params.put("acquireContextFlag", LibraryWrapper.CRYPT_SILENT);
            
            // A false result becomes an exception with the CMP response type, status and fail
            // info.
            boolean result = ccr.verifyResponse(params);
            
            if ( result == false ) {
                throw new Exception("Проверка ответа на запрос для "
                    + "подтверждения/отклонения транзакции завершилась неудачно.\n"
                    + "CMP response type: "
                    + ccr.getResponseType() + ".\n"
                    + "Error CMP status: " 
                    + ccr.getErrorCmpStatus() + ".\n"
                    + "Error CMP fail: " 
                    + ccr.getErrorCmpFail());
            }
        
            // true is returned only after verifyResponse has succeeded. Every failure returns
            // false from the catch.
            return true;
        }
        catch (Throwable e) {
        	lastError = "Не удалось проверить ответ на запрос для "
        		+ "подтверждения/отклонения транзакции (" + e.getMessage() + ")";  	
            e.printStackTrace();
            return(false);
        }        
    }
    
    /**
     * Создает запрос для получения списка операций
     * пользователя на дату "date" (по умолчанию - текущая дата).
     */
    public String billingRequest(String profile, String serverCert, String date) { 
        // Builds a billing request for one date, which defaults to the moment of the call.
        try {
            // 0. Предварительные шаги
            lastError = "";
            checkProvider();
            profile = "null".equals(profile) ? null : profile;
            serverCert = "null".equals(serverCert) ? null : serverCert;
            // The date text gets the "null" mapping before the choice below, so "null" also means
            // now.
            date = "null".equals(date) ? null : date;

            BillingRequest billingRequest =
                new BillingRequest();

            Map<Object, Object> params = new HashMap<Object, Object>();
            
            Date dateParam = null;
            // The date is parsed with sdfFull, a different inherited pattern from the sdfShort
            // used for birth and expiry dates. When it is absent, the current time is sent. Text
            // that does not parse ends in a null result.
            if ( date != null ) {
                dateParam = sdfFull.parse(date);
            } else {
                dateParam = new Date();
            }
            
            params.put("profile", profile);
            
            if ( serverCert != null )
                params.put("serverCertificate", Base64.decode(serverCert));
            // The date goes into the map as a Date object, not as text.
            params.put("date", dateParam);
            
            params.put("acquireContextFlag", LibraryWrapper.CRYPT_SILENT);
            
            // A null return is reported below, like every other build failure.
            byte[] request = billingRequest.createRequest(params);
            
            if ( request == null ) {
                throw new Exception("Запрос получения биллинга "
                    + "не был создан");
            }
            
            return (new String(Base64.encode(request)));
        } 
        catch (Throwable e) {
        	lastError = "Не удалось сформировать запрос для "
        		+ "получения биллинга (" + e.getMessage() + ")";
            e.printStackTrace();
            return(null);
        }  
    }
    
    /**
     * Проверяет ответ на запрос для получения списка операций
     * пользователя.
     */
    public String billingResponse(String profile, String response) {
        // Verifies a billing response and turns each listed operation into a text row.
        try {
            // 0. Предварительные шаги
            lastError = "";
            checkProvider();
            profile = "null".equals(profile) ? null : profile;
            response = "null".equals(response) ? null : response;
            
            BillingResponse billingResponse =
                new BillingResponse();

            Map<Object, Object> params = new HashMap<Object, Object>();
            params.put("profile", profile);
            if ( response != null )
                params.put("response", Base64.decode(response));
            params.put("acquireContextFlag", LibraryWrapper.CRYPT_SILENT);
            
            // The first verification decides success. A false result is reported with the CMP
            // details.
            boolean result = billingResponse.verifyResponse(params);
            
            if ( result == false ) {
                throw new Exception("Проверка ответа на запрос "
                    + "для получения биллинга завершилась неудачно.\n"
                    + "CMP response type: "
                    + billingResponse.getResponseType() + ".\n"
                    + "Error CMP status: " 
                    + billingResponse.getErrorCmpStatus() + ".\n"
                    + "Error CMP fail: " 
                    + billingResponse.getErrorCmpFail());
            }
            
            // A verified response with no payload is an error, not an empty list.
            if ( billingResponse.getUsefulData() == null ) {
                throw new Exception("Ответ на запрос получения биллинга "
                    + "не содержит необходимой информации"); 
            }

            // повторная проверка ответа
            result = billingResponse.verifyResponse(params);

            // parseBody yields one map per operation. Elements are cast to Map, so a non-map
            // element ends the call with null.
            BillingInfo billingInfo = new BillingInfo();
            List parsedBody = billingInfo.parseBody(billingResponse.getUsefulData());

            StringBuilder stringBuilder = new StringBuilder();
            Map info = null;

            // Each operation becomes a row of ten columns: operation text, operation time,
            // service, serialNumber, subject, notBefore, notAfter, keyUsage, keyOID, policyList.
            // The three dates use sdfShort.
            for ( Object billing : parsedBody ) {
                info = (Map) billing;

                // operType is cast to Integer and unboxed. A missing value throws
                // NullPointerException, and the whole list is lost with a null result.
                Integer operType = (Integer)info.get("operType");
                // CmpInfo.operTypeToString turns the numeric code into display text for the first
                // column.
                stringBuilder.append(CmpInfo.operTypeToString(operType.intValue()))
                    .append(COLUMN_SEPARATOR)
                    .append(sdfShort.format(info.get("operTime")))
                    .append(COLUMN_SEPARATOR)
                    .append(info.get("service"))
                    .append(COLUMN_SEPARATOR)
                    .append(info.get("serialNumber"))
                    .append(COLUMN_SEPARATOR)
                    .append(info.get("subject"))
                    .append(COLUMN_SEPARATOR)
                    .append(sdfShort.format(info.get("notBefore")))
                    .append(COLUMN_SEPARATOR)
                    .append(sdfShort.format(info.get("notAfter")))
                    .append(COLUMN_SEPARATOR)
                    .append(info.get("keyUsage"))
                    .append(COLUMN_SEPARATOR)
                    .append(info.get("keyOID"))
                    .append(COLUMN_SEPARATOR)
                    .append(info.get("policyList"));

                // Для операции отзыва добавляется причина
                if(operType.equals(1)){
                    // For operType 1 an eleventh column, reason, comes before the row separator,
                    // so rows can differ in column count. A reader must not assume every row has
                    // the same width.
                    stringBuilder.append(COLUMN_SEPARATOR)
                        .append(info.get("reason"))
                        .append(ROW_SEPARATOR);
                }else{
                    // Every other operation ends after policyList.
                    stringBuilder.append(ROW_SEPARATOR);
                }
            }

            // Trims the final ROW_SEPARATOR the same way as the transaction list. An empty list
            // gives an empty string.
            if ( stringBuilder.length() > 0 ) {
                stringBuilder.delete(stringBuilder.length() - 
                    ROW_SEPARATOR.length(), stringBuilder.length());
            }

            return stringBuilder.toString();
        }
        catch (Throwable e) {
        	lastError = "Не удалось проверить ответ на запрос для "
        		+ "получения биллинга (" + e.getMessage() + ")";
            e.printStackTrace();
            return(null);
        } 
    }
    
    /**
     * Вызывает метод certificationRequest(String, String, String).
     * В запросе keyOids равен null.
     */
    public String certificationRequest(String profile, String serverCert) {
        // Passes null for keyOids. The next overload then passes null for subjectAltName.
        return certificationRequest(profile, serverCert, null);
    }
    
    /**
     * Вызывает метод certificationRequest(String, String, String, String).
     * В запросе subjectAltName равен null.
     */
    public String certificationRequest(String profile, String serverCert, 
        String keyOids) {
            
        // Passes null for subjectAltName, so only keyOids, if given, affects the request.
        return certificationRequest(profile, serverCert, keyOids, null);
    }
    
    /**
     * Создает запрос на выпуск сертификатов.
     * В keyOids передается список OID для каждого 
     * создаваемого ключа, разделенных IN_COLUMN_SEPARATOR.
     */
    public String certificationRequest(String profile, String serverCert, 
        String keyOids, String subjectAltName) {
        
        // Builds a certification request. Lists passed as joined text are split into Java lists
        // before they go into the map.
        try {
            // 0. Предварительные шаги
            lastError = "";
            checkProvider();
            profile = "null".equals(profile) ? null : profile;
            serverCert = "null".equals(serverCert) ? null : serverCert;
            keyOids = "null".equals(keyOids) ? null : keyOids;
            subjectAltName = "null".equals(subjectAltName) ? null : subjectAltName;

            CertificationRequest certificationRequest = new CertificationRequest();
            
            List<String> keyOidsList = null;
            List<String> subjectAltNameList = null;
            Map<Object, Object> params = new HashMap<Object, Object>();
            
            // keyOids is split on IN_COLUMN_SEPARATOR, which String.split reads as a regular
            // expression. A blank string leaves the key out. For example, with separator ; the
            // text "A;B" gives [A, B], and "A;;" gives [A], because split drops trailing empty
            // items.
            if ( keyOids != null && keyOids.trim().length() > 0 ) {
                String [] keyOidsArray = keyOids.split(IN_COLUMN_SEPARATOR);
                // Arrays.asList returns a fixed-size list backed by the array, so code that
                // receives it cannot add or remove entries.
                keyOidsList = Arrays.asList(keyOidsArray);
                
                params.put("keyOidsList", keyOidsList);
            }
            
            // subjectAltName follows the same split and blank-skip rules as keyOids.
            if ( subjectAltName != null && subjectAltName.trim().length() > 0 ) {
                String [] subjectAltNameArray = subjectAltName
                    .split(IN_COLUMN_SEPARATOR);
                subjectAltNameList = Arrays.asList(subjectAltNameArray);
                
                params.put("subjectAltNameList", subjectAltNameList);
            }
             
            // profile is put even when null. The server certificate is put only when given.
            params.put("profile", profile);
            if ( serverCert != null )
                params.put("serverCertificate", Base64.decode(serverCert));
            params.put("acquireContextFlag", LibraryWrapper.CRYPT_SILENT);
            
            // A null return is turned into an exception below.
            byte [] request = certificationRequest.createRequest(params);
            
            if ( request == null ) {
                throw new Exception("Запрос выпуска сертификатов (CR) "
                    + "не был создан");
            }
            
            return (new String(Base64.encode(request)));
        }
        catch (Throwable e) {
        	lastError = "Не удалось сформировать запрос для "
        		+ "выпуска сертификатов (CR) (" + e.getMessage() + ")";
            e.printStackTrace();
            return(null);
        }
    }
    
    /**
     * Проверяет ответ на запрос для выпуска сертификатов (CR).
     * Возвращает статус транзакции и id транзакции.
     */
    public String certificationResponse(String profile, String response) {
        // Verifies a certification response and returns its status and transaction id.
        try {
            // 0. Предварительные шаги
            lastError = "";
            checkProvider();
            profile = "null".equals(profile) ? null : profile;
            response = "null".equals(response) ? null : response;
            
            CertificationResponse certificationResponse = 
                new CertificationResponse();            
            
            Map<Object, Object> params = new HashMap<Object, Object>();
            params.put("profile", profile);
            if ( response != null )
                params.put("response", Base64.decode(response));
            params.put("acquireContextFlag", LibraryWrapper.CRYPT_SILENT);
            
            // Success requires both a true verification and a CP response type, checked below.
            boolean result = certificationResponse.verifyResponse(params);
            
            // On failure, the response type code picks the message. A CMP error reports its status
            // and fail info, a CP message has its status turned to text by CmpInfo.codeToFail, and
            // any other code is reported as unknown.
            if ( result == false ) {
                if ( certificationResponse.getResponseTypeCode() == LibraryWrapper.PKI_CMP_ERROR ) {
                        
                    throw new Exception("Проверка ответа на запрос для выпуска "
                        + "сертификатов (CR) завершилась неудачно.\n"
                        + "CMP response type: "
                        + certificationResponse.getResponseType() + ".\n"
                        + "Error CMP status: " 
                        + certificationResponse.getErrorCmpStatus() + ".\n"
                        + "Error CMP fail: "
                        + certificationResponse.getErrorCmpFail());
                } else if ( certificationResponse.getResponseTypeCode() == LibraryWrapper.PKI_CMP_CP ) {  
                    // codeToFail turns the numeric status into readable text for lastError.
                    String cpStatus = CmpInfo.codeToFail(certificationResponse.getStatus());
                    throw new Exception("Проверка ответа на запрос для выпуска "
                        + "сертификатов (CR) завершилась неудачно.\n"
                        + "PKI_CMP_CP status: " + cpStatus);
                } else {
                    throw new Exception("Проверка ответа на запрос для выпуска "
                        + "сертификатов (CR) завершилась неудачно.\n"
                        + "Unkown response type code: "
                        + certificationResponse.getResponseTypeCode());
                }
            }
            
            // Even after successful verification, only a CP message is accepted. The result is the
            // status and transactionId joined by COLUMN_SEPARATOR: status 3 and id T1 give
            // 3+SEP+T1.
            if ( certificationResponse.getResponseTypeCode() == LibraryWrapper.PKI_CMP_CP ) {    
                    
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(certificationResponse.getStatus())
                    .append(COLUMN_SEPARATOR)
                    .append(certificationResponse.getTransactionId());
                    
                return stringBuilder.toString();
            } else {
                // A verified message of another type still fails, and its type code goes into
                // lastError.
                throw new Exception("Неизвестный ответ на запрос "
                    + "выпуска сертификатов (CR): " 
                    + certificationResponse.getResponseTypeCode());
            }
        }
        catch (Throwable e) {
        	lastError = "Не удалось проверить ответ на запрос для "
        		+ "выпуска сертификатов (CR) (" + e.getMessage() + ")";
            e.printStackTrace();
            return(null);
        }
    }
    
    /**
     * Создает запрос для продления срока действия сертификатов (KUR).
     * В userCertificates передаются сертификаты пользователя в base64,
     * разделенные IN_COLUMN_SEPARATOR.
     */
    public String keyUpdateRequest(String profile, String serverCert, 
        String notAfter, String userCertificates) {
        
        // Certificates arrive as one string of base64 items joined by IN_COLUMN_SEPARATOR.
        try {
            // 0. Предварительные шаги
            lastError = "";
            checkProvider();
            profile = "null".equals(profile) ? null : profile;
            serverCert = "null".equals(serverCert) ? null : serverCert;
            notAfter = "null".equals(notAfter) ? null : notAfter;
            userCertificates = "null".equals(userCertificates) ? null : 
                userCertificates;

            KeyUpdateRequest keyUpdateRequest = new KeyUpdateRequest();
            
            Map<Object, Object> params = new HashMap<Object, Object>();

            // Each item is decoded in order into a LinkedList, and the split follows the
            // regular-expression rules of String.split. A blank string leaves userCertificates out
            // of the map. An exception from decoding any item fails the whole call.
            if ( userCertificates != null && userCertificates.trim().length() > 0 ) {  
                String [] userCertificatesArray = userCertificates.split(IN_COLUMN_SEPARATOR);
                List<byte[]> userCertificatesList = new LinkedList<byte[]>();

                for ( String userCertificate : userCertificatesArray ) {
                    userCertificatesList.add(Base64.decode(userCertificate));
                }

                params.put("userCertificates", userCertificatesList);
            }
            
            params.put("profile", profile);
            if ( serverCert != null )
                params.put("serverCertificate", Base64.decode(serverCert));
            
            // notAfter is parsed with sdfShort and sent as a Date. When absent, the key is left
            // out.
            if ( notAfter != null ) {
                Date date = sdfShort.parse(notAfter);
                params.put("notAfter", date);
            }

            params.put("acquireContextFlag", LibraryWrapper.CRYPT_SILENT);
            
            // The request carries the profile, the optional server certificate, the certificate
            // list, the optional date and the context flag.
            byte [] request = keyUpdateRequest.createRequest(params);
            
            if ( request == null ) {
                throw new Exception("Запрос для продления срока действия "
                    + "сертификатов (KUR) не был создан");
            }
            
            return (new String(Base64.encode(request)));
        }
        catch (Throwable e) {
        	lastError = "Не удалось сформировать запрос  "
        		+ "для продления срока действия сертификатов "
        		+ "(KUR) (" + e.getMessage() + ")";
            e.printStackTrace();
            return(null);
        }
    }

    /**
     * Создает запрос для продления срока действия сертификатов (KUR)
     * по сертификатам обмена и подписи пользователя в base64.
     */
    public String keyUpdateRequest(String profile, String serverCert, 
        String notAfter, String userExchCertificate, String userSignCertificate) {
        
        // Has one more text argument than the four-argument form. It sends the two certificates
        // under separate keys instead of a list.
        try {
            // 0. Предварительные шаги
            lastError = "";
            checkProvider();
            profile = "null".equals(profile) ? null : profile;
            serverCert = "null".equals(serverCert) ? null : serverCert;
            notAfter = "null".equals(notAfter) ? null : notAfter;
            userExchCertificate = "null".equals(userExchCertificate) ? null : 
                userExchCertificate;
            userSignCertificate = "null".equals(userSignCertificate) ? null : 
                userSignCertificate;

            KeyUpdateRequest keyUpdateRequest = new KeyUpdateRequest();
            
            Map<Object, Object> params = new HashMap<Object, Object>();

            params.put("profile", profile);
            if ( serverCert != null )
                params.put("serverCertificate", Base64.decode(serverCert));
            
            // The same sdfShort parsing of notAfter as in the other overload.
            if ( notAfter != null ) {
                Date date = sdfShort.parse(notAfter);
                params.put("notAfter", date);
            }
            
            // Each certificate is decoded and put only when given, so either one or both may be
            // sent.
            if ( userExchCertificate != null ) {
                params.put("userExchCertificate", 
                    Base64.decode(userExchCertificate));
            }
            
            if ( userSignCertificate != null ) {
                params.put("userSignCertificate", 
                    Base64.decode(userSignCertificate));
            }
            
            params.put("acquireContextFlag", LibraryWrapper.CRYPT_SILENT);
            
            // A null return is reported below.
            byte [] request = keyUpdateRequest.createRequest(params);
            
            if ( request == null ) {
                throw new Exception("Запрос для продления срока действия "
                    + "сертификатов (KUR) не был создан");
            }
            
            return (new String(Base64.encode(request)));
        }
        catch (Throwable e) {
        	lastError = "Не удалось сформировать запрос  "
        		+ "для продления срока действия сертификатов "
        		+ "(KUR) (" + e.getMessage() + ")";
            e.printStackTrace();
            return(null);
        }
    }
    
    /**
     * Проверяет ответ на запрос для продления срока
     * действия сертификатов (KUR).
     * Возвращает статус транзакции и id транзакции.
     */
    public String keyUpdateResponse(String profile, String response) {
        // Verifies a key-update response and returns its status and transaction id.
        try {
            // 0. Предварительные шаги
            lastError = "";
            checkProvider();
            profile = "null".equals(profile) ? null : profile;
            response = "null".equals(response) ? null : response;

            KeyUpdateResponse keyUpdateResponse = new KeyUpdateResponse();
            
            Map<Object, Object> params = new HashMap<Object, Object>();
            params.put("profile", profile);
            if ( response != null )
                params.put("response", Base64.decode(response));
            params.put("acquireContextFlag", LibraryWrapper.CRYPT_SILENT);
            
            // Success requires a true verification followed by a KUP response type.
            boolean result = keyUpdateResponse.verifyResponse(params);
            
            if ( result == false ) {
                // On failure, the type code picks the message: CMP error details, a KUP status
                // turned to text by CmpInfo.codeToFail, or an unknown code.
                if ( keyUpdateResponse.getResponseTypeCode() == LibraryWrapper.PKI_CMP_ERROR ) {
                        
                    throw new Exception("Проверка ответа на запрос для продления "
                        + "срока действия сертификата (KUR) завершилась неудачно.\n"
                        + "CMP response type: "
                        + keyUpdateResponse.getResponseType() + ".\n"
                        + "Error CMP status: " 
                        + keyUpdateResponse.getErrorCmpStatus() + ".\n"
                        + "Error CMP fail: "
                        + keyUpdateResponse.getErrorCmpFail());
                } else if ( keyUpdateResponse.getResponseTypeCode() == LibraryWrapper.PKI_CMP_KUP ) {
                        
                    String kupStatus = 
                        CmpInfo.codeToFail(keyUpdateResponse.getStatus());
                        
                    throw new Exception("Проверка ответа на запрос для продления "
                        + "срока действия сертификата (KUR) завершилась неудачно.\n"
                        + "PKI_CMP_KUP status: " 
                        + kupStatus);
                } else {
                    throw new Exception("Проверка ответа на запрос для продления "
                        + "срока действия сертификата (KUR) завершилась неудачно.\n"
                        + "Unkown response type code: "
                        + keyUpdateResponse.getResponseTypeCode());
                }
            }
            
            // Only a KUP message is accepted. It yields the status and transactionId joined by
            // COLUMN_SEPARATOR, the same shape as the certification and initial-registration
            // results.
            if ( keyUpdateResponse.getResponseTypeCode() == LibraryWrapper.PKI_CMP_KUP ) {    
                
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(keyUpdateResponse.getStatus())
                    .append(COLUMN_SEPARATOR)
                    .append(keyUpdateResponse.getTransactionId());
                    
                return stringBuilder.toString();
            } else {
                throw new Exception("Неизвестный ответ на запрос для "
                    + "продления срока действия сертификата (KUR): " 
                    + keyUpdateResponse.getResponseTypeCode());
            }
        }
        catch (Throwable e) {
        	lastError = "Не удалось проверить ответ на запрос для "
        		+ "продления срока действия сертификата (KUR) ("
        		+ e.getMessage() + ")";
            e.printStackTrace();
            return(null);
        }
    }
    
    /**
     * Создает запрос на сохранение/получение ключей обмена и подписи.
     * Если параметр transactionId указан (не равен null),
     * запрос формируется для получения ключей в рамках этой транзакции.
     * Если параметр transactionId не указан (равен null), к запросу
     * добавляется разовый пароль OTP, необходимый для сохранения ключей.
     */
    public String depositionRequest(String profile, String serverCert, 
        String uid, String userPassword, String transactionId) {
        
        // Builds a request whose shape depends on whether a transactionId is given.
        try {
            // 0. Предварительные шаги
            lastError = "";
            checkProvider();
            profile = "null".equals(profile) ? null : profile;
            serverCert = "null".equals(serverCert) ? null : serverCert;
            uid = "null".equals(uid) ? null : uid;
            userPassword = "null".equals(userPassword) ? null : userPassword;
            transactionId = "null".equals(transactionId) ? null :
                transactionId;

            DepositionRequest depositionRequest = new DepositionRequest();
            
            Map<Object, Object> params = new HashMap<Object, Object>();

            params.put("profile", profile);
            if ( serverCert != null )
                params.put("serverCertificate", Base64.decode(serverCert));
            // uid and userPassword are put even when null, in both modes.
            params.put("uid", uid);
            params.put("userPassword", userPassword);
            
            // Without transactionId, the context flag is CRYPT_SILENT. With it, the id is added
            // and the flag switches to CRYPT_VERIFYCONTEXT.
            if ( transactionId == null ) {
                params.put("acquireContextFlag", LibraryWrapper.CRYPT_SILENT);
            } else {
                params.put("transactionId", transactionId);
                params.put("acquireContextFlag", LibraryWrapper.CRYPT_VERIFYCONTEXT);
            }
            
            // The OTP read below is taken from the same request object after createRequest has
            // run, so the two steps must stay in this order.
            byte [] request = depositionRequest.createRequest(params);
            
            if ( request == null ) {
                throw new Exception("Запрос на сохранение/получение ключей "
                    + "не был создан");
            }
            
            // In the mode without transactionId, the OTP from the request object is appended after
            // COLUMN_SEPARATOR, giving base64+SEP+otp. With a transactionId, only the base64
            // request is returned.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(new String(Base64.encode(request)));
            
            if ( transactionId == null ) {
                stringBuilder.append(COLUMN_SEPARATOR)
                    .append(depositionRequest.getOtp());
            }
            
            return stringBuilder.toString();
        }
        catch (Throwable e) {
        	lastError = "Не удалось сформировать запрос для сохранения/"
        		+ "получения ключей (" + e.getMessage() + ")";
            e.printStackTrace();
            return(null);
        }
    }
    
    /**
     * Проверяет ответ на запрос для сохранения/получения
     * ключей обмена и подписи.
     */
    public String depositionResponse(String profile, String response, 
        String userPassword, String otp) {
        
        // Verifies a deposition response. The otp argument switches both the context flag and the
        // shape of the result.
        try {
            // 0. Предварительные шаги
            lastError = "";
            checkProvider();
            profile = "null".equals(profile) ? null : profile;
            response = "null".equals(response) ? null : response;
            userPassword = "null".equals(userPassword) ? null : userPassword;
            otp = "null".equals(otp) ? null : otp;

            DepositionResponse depositionResponse = new DepositionResponse();
            
            Map<Object, Object> params = new HashMap<Object, Object>();

            params.put("profile", profile);
            if ( response != null )
                params.put("response", Base64.decode(response));
            params.put("userPassword", userPassword);
            
            // Without an otp the usual CRYPT_SILENT flag is used. With one, the otp is added to
            // the map and the flag is the raw number 72, the same value the initial-registration
            // request uses.
            if ( otp == null ) {
                params.put("acquireContextFlag", LibraryWrapper.CRYPT_SILENT);
            } else {
                params.put("otp", otp);
                params.put("acquireContextFlag", 72);
            }
            
            // A false result raises an exception with the CMP response type, status and fail info.
            boolean result = depositionResponse.verifyResponse(params);
            
            if ( result == false ) {
                throw new Exception("Проверка ответа на запрос для сохранения/"
                    + "получения ключей завершилась неудачно.\n"
                    + "CMP response type: "
                    + depositionResponse.getResponseType() + ".\n"
                    + "Error CMP status: " 
                    + depositionResponse.getErrorCmpStatus() + ".\n"
                    + "Error CMP fail: " 
                    + depositionResponse.getErrorCmpFail());
            }

            // With an otp, success is an empty string. Without one, it is the transaction id from
            // the response. null alone means failure, so an empty string must not be treated as an
            // error.
            if ( otp != null ) {
                return "";
            } else {
                return depositionResponse.getTransactionId();
            }
        }
        catch (Throwable e) {
        	lastError = "Не удалось проверить ответ на запрос для сохранения/"
        		+ "получения ключей (" + e.getMessage() + ")";
            e.printStackTrace();
            return(null);
        }
    }
    
    /**
     * Вызывает метод initialRegistrationRequest(String, String, String, String, String).
     * В запросе keyOids равен null.
     */
    public String initialRegistrationRequest(String profile, String serverCert, 
        String uid, String userPassword) {
        
        // Argument order differs between overloads: this one takes serverCert second, while the
        // one it calls takes keyOids second. serverCert therefore moves to third place and keyOids
        // is passed as null.
        return initialRegistrationRequest(profile, null, serverCert, uid, 
            userPassword);
    }

    /**
     * Passes null for subjectAltName. It keeps the six-argument order, with keyOids before
     * serverCert.
     */
    public String initialRegistrationRequest(String profile, String keyOids, 
        String serverCert, String uid, String userPassword) {
        
        return initialRegistrationRequest(profile, keyOids, serverCert, uid, 
            userPassword, null);
    }
    
    /**
     * Создает запрос на выпуск сертификатов (IR).
     */
    public String initialRegistrationRequest(String profile, String keyOids, 
        String serverCert, String uid, String userPassword, 
        String subjectAltName) {
        
        // Builds an initial-registration request with credentials, optional key OIDs and optional
        // alternative names.
        try {
            // 0. Предварительные шаги
            lastError = "";
            checkProvider();
            profile = "null".equals(profile) ? null : profile;
            keyOids = "null".equals(keyOids) ? null : keyOids;
            serverCert = "null".equals(serverCert) ? null : serverCert;
            uid = "null".equals(uid) ? null : uid;
            userPassword = "null".equals(userPassword) ? null : userPassword;
            subjectAltName = "null".equals(subjectAltName) ? null : subjectAltName;

            InitialRegistrationRequest initialRegistrationRequest = 
                new InitialRegistrationRequest();
            
            List<String> keyOidsList = null;
            List<String> subjectAltNameList = null;
            Map<Object, Object> params = new HashMap<Object, Object>();

            // keyOids and subjectAltName use the same regular-expression split and blank-skip
            // rules as certificationRequest.
            if ( keyOids != null && keyOids.trim().length() > 0 ) {
                String [] keyOidsArray = keyOids.split(IN_COLUMN_SEPARATOR);
                keyOidsList = Arrays.asList(keyOidsArray);
                
                params.put("keyOidsList", keyOidsList);
            }
            
            if ( subjectAltName != null && subjectAltName.trim().length() > 0 ) {
                String [] subjectAltNameArray = subjectAltName
                    .split(IN_COLUMN_SEPARATOR);
                subjectAltNameList = Arrays.asList(subjectAltNameArray);
                
                params.put("subjectAltNameList", subjectAltNameList);
            }
            
            params.put("profile", profile);
            if ( serverCert != null )
                params.put("serverCertificate", Base64.decode(serverCert));
            // uid and userPassword are put even when null.
            params.put("uid", uid);
            params.put("userPassword", userPassword);
            // This request uses the raw flag 72, not a named constant.
            params.put("acquireContextFlag", 72);
            
            // A null return is turned into an exception below.
            byte [] request = initialRegistrationRequest.createRequest(params);
            
            if ( request == null ) {
                throw new Exception("Запрос выпуска сертификатов (IR) "
                    + "не был создан");
            }
            
            return (new String(Base64.encode(request)));
        }
        catch (Throwable e) {
        	lastError = "Не удалось сформировать запрос для "
        		+ "выпуска сертификатов (IR) (" + e.getMessage() + ")";
            e.printStackTrace();
            return(null);
        }
    }
    
    /**
     * Проверяет ответ на запрос для выпуска сертификатов (IR).
     * Возвращает статус транзакции и id транзакции.
     */
    public String initialRegistrationResponse(String profile, 
        String response, 
        String userPassword) {
            
        // Verifies an initial-registration response. The password goes to verification along with
        // the response.
        try {
            // 0. Предварительные шаги
            lastError = "";
            checkProvider();
            profile = "null".equals(profile) ? null : profile;
            response = "null".equals(response) ? null : response;
            userPassword = "null".equals(userPassword) ? null : userPassword;
            
            InitialRegistrationResponse initialRegistrationResponse = 
                new InitialRegistrationResponse();            
            
            Map<Object, Object> params = new HashMap<Object, Object>();
            params.put("profile", profile);
            if ( response != null )
                params.put("response", Base64.decode(response));
            params.put("userPassword", userPassword);
            params.put("acquireContextFlag", LibraryWrapper.CRYPT_SILENT);

            // Success requires a true verification and an IP response type.
            boolean result = initialRegistrationResponse.verifyResponse(params);
            
            if ( result == false ) {
                // On failure, the type code picks the message: CMP error details, an IP status
                // turned to text by CmpInfo.codeToFail, or an unknown code.
                if ( initialRegistrationResponse.getResponseTypeCode() == LibraryWrapper.PKI_CMP_ERROR ) {
                        
                    throw new Exception("Проверка ответа на запрос для выпуска "
                        + "сертификатов (IR) завершилась неудачно.\n"
                        + "CMP response type: "
                        + initialRegistrationResponse.getResponseType() + ".\n"
                        + "Error CMP status: " 
                        + initialRegistrationResponse.getErrorCmpStatus() + ".\n"
                        + "Error CMP fail: " 
                        + initialRegistrationResponse.getErrorCmpFail());
                } else if ( initialRegistrationResponse.getResponseTypeCode() == LibraryWrapper.PKI_CMP_IP ) { 
                        
                    String ipStatus = 
                        CmpInfo.codeToFail(initialRegistrationResponse.getStatus());
                        
                    throw new Exception("Проверка ответа на запрос для выпуска "
                        + "сертификатов (IR) завершилась неудачно.\n"
                        + "PKI_CMP_IP status: " + ipStatus);
                } else {
                    throw new Exception("Проверка ответа на запрос для выпуска "
                        + "сертификатов (IR) завершилась неудачно.\n"
                        + "Unkown response type code: "
                        + initialRegistrationResponse.getResponseTypeCode());
                }
            }
            
            // Only an IP message is accepted, giving the status and transactionId joined by
            // COLUMN_SEPARATOR.
            if ( initialRegistrationResponse.getResponseTypeCode() == LibraryWrapper.PKI_CMP_IP ) {    
                
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(initialRegistrationResponse.getStatus())
                    .append(COLUMN_SEPARATOR)
                    .append(initialRegistrationResponse.getTransactionId());
                    
                return stringBuilder.toString();
            } else {
                throw new Exception("Неизвестный ответ на запрос "
                    + "выпуска сертификатов (IR): " 
                    + initialRegistrationResponse.getResponseTypeCode());
            }
        }
        catch (Throwable e) {
        	lastError = "Не удалось проверить ответ на запрос для "
        		+ "выпуска сертификатов (IR) (" + e.getMessage() + ")";
            e.printStackTrace();
            return(null);
        }
    }

    /**
     * Разбирает ответ на запрос на выпуск сертификатов.
     * Для типа 26 возвращает сертификаты пользователя в base64.
     */
    public String parseInitialRegistrationResponse(String response, int type) {
        // Reads certificates out of an initial-registration response without verifying it or using
        // any profile.
        try {
            // 0. Предварительные шаги
            lastError = "";
            checkProvider();
            response = "null".equals(response) ? null : response;
            
            // The bytes are only loaded with setResponse, the same way parsePollingResponse treats
            // a polling response.
            InitialRegistrationResponse initialRegistrationResponse =
                new InitialRegistrationResponse();    
            if ( response != null )
                initialRegistrationResponse.setResponse(Base64.decode(response));

            // Only type 26 is handled. Other values throw, and the catch appends the type to
            // lastError.
            switch ( type ) {
                case 26:                    
                    // Certificates are base64-encoded again and joined with COLUMN_SEPARATOR, in
                    // the order getCertificates returns them.
                    List<byte[]> userCertificates = initialRegistrationResponse.getCertificates();
                    StringBuilder stringBuilder = new StringBuilder();

                    for ( byte[] cert : userCertificates ) {
                        stringBuilder.append(new String(Base64.encode(cert)))
                            .append(COLUMN_SEPARATOR);
                    }

                    // Removes the trailing separator. An empty list gives an empty string.
                    if ( stringBuilder.length() > 0 ) {
                        stringBuilder.delete(stringBuilder.length() - 
                            COLUMN_SEPARATOR.length(), stringBuilder.length());
                    }

                    return stringBuilder.toString();
                default:
                    throw new IllegalArgumentException("type: " + type);
            }
        }
        catch (Throwable e) {
        	lastError = "Не удалось произвести парсинг ответа на запрос "
        		+ "для выпуска сертификатов (IR) (" + e.getMessage() + 
        		"). Тип: " + type;
            e.printStackTrace();
            return(null);
        }
    }
    
    /**
     * Создает запрос для проверки статуса сертификата.
     */
    public String ocspRequest(String profile, int keySpec) {
        // Builds a certificate status request from the profile and keySpec only, with no server
        // certificate.
        try {
            // 0. Предварительные шаги
            lastError = "";
            checkProvider();
            profile = "null".equals(profile) ? null : profile;
            
            OCSPRequest ocspRequest = new OCSPRequest();
            
            Map<Object, Object> params = new HashMap<Object, Object>();
            params.put("profile", profile);
            // keySpec is boxed into an Integer. No acquireContextFlag is put, unlike in the other
            // requests.
            params.put("keySpec", new Integer(keySpec));
            
            byte[] request = ocspRequest.createRequest(params);
            
            if ( request == null ) {
                throw new Exception("Запрос для проверки статуса сертификата не "
                    + "был создан");
            }
            
            return (new String(Base64.encode(request)));
        }
        catch (Throwable e) {
        	// The failure text adds a hint to check that the certificate is in the key container.
        	lastError = "Не удалось сформировать запрос "
        		+ "для проверки статуса сертификата (" + e.getMessage() + 
        		"). Проверьте наличие сертификата в ключевом контейнере";
            e.printStackTrace();
            return(null);
        }
    }
    
    /**
     * Проверяет ответ на запрос для проверки статуса 
     * сертификата и возвращает число, соответствующее статусу.
     */
    public Integer ocspResponse(String profile, String response) {
        // Verifies a status response and returns its numeric status.
        try {
            // 0. Предварительные шаги
            lastError = "";
            checkProvider();
            profile = "null".equals(profile) ? null : profile;
            response = "null".equals(response) ? null : response;

            OCSPResponse ocspResponse = new OCSPResponse();
            
            Map<Object, Object> params = new HashMap<Object, Object>();
            params.put("profile", profile);
            if ( response != null )
                params.put("response", Base64.decode(response));
            
            // Only the profile and response are given. A false result produces a message without
            // CMP details.
            boolean result = ocspResponse.verifyResponse(params);
            
            if ( result == false ) {
                throw new Exception("Проверка ответа на запрос для проверки "
                    + "статуса сертификата завершилась неудачно");
            }
            
            // Returns the status from the response. The method returns null on failure, so a
            // caller must tell null apart from any status value.
            return ocspResponse.getStatus();
        }
        catch (Throwable e) {
        	lastError = "Не удалось проверить ответ на запрос "
        		+ "для проверки статуса сертификата (" + e.getMessage() + ")";
            e.printStackTrace();
            return(null);
        }
    }
    
    /**
     * Создает запрос для отзыва сертификата с указанной причиной.
     */
    public String revocationRequest(String profile, String serverCert, 
        int reason) {
        
        // Builds a revocation request from the profile, the optional server certificate and the
        // reason.
        try {
            // 0. Предварительные шаги
            lastError = "";
            checkProvider();
            profile = "null".equals(profile) ? null : profile;
            serverCert = "null".equals(serverCert) ? null : serverCert;

            RevocationRequest revocationRequest = new RevocationRequest();
            
            Map<Object, Object> params = new HashMap<Object, Object>();

            params.put("profile", profile);
            if ( serverCert != null )
                params.put("serverCertificate", Base64.decode(serverCert));
                
            // reason is autoboxed to Integer. No certificate, uid or password is sent in this
            // form.
            params.put("reason", reason);
            
            params.put("acquireContextFlag", LibraryWrapper.CRYPT_SILENT);
            
            // A null return is turned into an exception below.
            byte[] request = revocationRequest.createRequest(params);
            
            if ( request == null ) {
                throw new Exception("Запрос отзыва сертификата не был создан");
            }
            
            return (new String(Base64.encode(request)));
        }
        catch (Throwable e) {
        	lastError = "Не удалось сформировать запрос для отзыва "
        		+ "сертификата (" + e.getMessage() + ")";
            e.printStackTrace();
            return(null);
        }
    }
    
    /**
     * Создает запрос для отзыва сертификата с указанной причиной (reason).
     * Если указан userCertificate, запрос формируется для этого сертификата.
     */
    public String revocationRequest(String profile, String serverCert, 
        int reason, String userCertificate, String uid, String userPassword) {
            
        // Builds a revocation request that can name a certificate and carry credentials.
        try {
            // 0. Предварительные шаги
            lastError = "";
            checkProvider();
            profile = "null".equals(profile) ? null : profile;
            serverCert = "null".equals(serverCert) ? null : serverCert;
            userCertificate = "null".equals(userCertificate) ? null : 
                userCertificate;
            uid = "null".equals(uid) ? null : uid;
            userPassword = "null".equals(userPassword) ? null : userPassword;

            RevocationRequest revocationRequest = new RevocationRequest();
            
            Map<Object, Object> params = new HashMap<Object, Object>();

            params.put("profile", profile);
            if ( serverCert != null )
                params.put("serverCertificate", Base64.decode(serverCert));
                
            // Giving userCertificate adds the decoded certificate and switches the flag to
            // CRYPT_VERIFYCONTEXT. Without it, CRYPT_SILENT is used, as in the three-argument
            // form.
            if ( userCertificate != null ) {
                params.put("userCertificate", Base64.decode(userCertificate));     
                params.put("acquireContextFlag", LibraryWrapper.CRYPT_VERIFYCONTEXT);
            }else{
                params.put("acquireContextFlag", LibraryWrapper.CRYPT_SILENT);
            }
            
            // reason, uid and userPassword are put in both cases, and uid and userPassword are put
            // even when null.
            params.put("reason", reason);
            params.put("uid", uid);
            params.put("userPassword", userPassword);
            
            // A null return is reported below.
            byte[] request = revocationRequest.createRequest(params);
            
            if ( request == null ) {
                throw new Exception("Запрос отзыва сертификата не был создан");
            }
            
            return (new String(Base64.encode(request)));
        }
        catch (Throwable e) {
        	lastError = "Не удалось сформировать запрос для отзыва "
        		+ "сертификата (" + e.getMessage() + ")";
            e.printStackTrace();
            return(null);
        }
    }
    
    /**
     * Проверяет ответ на запрос для отзыва сертификата.
     */
    public boolean revocationResponse(String profile, String response) {
        
        // Verifies the answer to either revocation request form.
        try {
            // 0. Предварительные шаги
            lastError = "";
            checkProvider();
            profile = "null".equals(profile) ? null : profile;
            response = "null".equals(response) ? null : response;
            
            RevocationResponse revocationResponse = new RevocationResponse();
            
            Map<Object, Object> params = new HashMap<Object, Object>();
            params.put("profile", profile);
            if ( response != null )
                params.put("response", Base64.decode(response));
            params.put("acquireContextFlag", LibraryWrapper.CRYPT_SILENT);
            
            // A false result raises an exception with the CMP response type, status and fail info.
            boolean result = revocationResponse.verifyResponse(params);
            
            if ( result == false ) {
                throw new Exception("Проверка ответа на запрос для отзыва "
                    + "сертификата завершилась неудачно.\n"
                    + "CMP response type: "
                    + revocationResponse.getResponseType() + ".\n"
                    + "Error CMP status: " 
                    + revocationResponse.getErrorCmpStatus() + ".\n"
                    + "Error CMP fail: " 
                    + revocationResponse.getErrorCmpFail());
            }
            
            // true only after verification has succeeded. Every failure returns false from the
            // catch.
            return true;
        }
        catch (Throwable e) {
        	lastError = "Не удалось проверить ответ на запрос для "
        		+ "отзыва сертификата (" + e.getMessage() + ")";
            e.printStackTrace();
            return(false);
        }
    }
}
