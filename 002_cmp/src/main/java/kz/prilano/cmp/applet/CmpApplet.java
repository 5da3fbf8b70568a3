/*
 * Builds and checks CMP messages for a certificate service through public applet methods. Most of
 * them come in request/response pairs. A request method fills a parameter map (profile, optional
 * decoded server certificate, operation fields, usually acquireContextFlag), passes it to a
 * builder's createRequest and returns the bytes as Base64. The paired response method decodes the
 * server's Base64 reply into the same kind of map, calls verifyResponse, then reads the status,
 * transaction id or payload and joins multi-value results with the inherited COLUMN_SEPARATOR and
 * ROW_SEPARATOR. Each operation clears the inherited lastError on entry; on any Throwable it
 * stores a Russian message there, prints the stack trace and returns null or false, so a caller
 * checks the return value first and reads lastError only on failure.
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
import kz.prilano.util.encoders.Base64;

/**
 * Inherits lastError, checkProvider, sdfShort and the COLUMN_SEPARATOR, ROW_SEPARATOR and
 * IN_COLUMN_SEPARATOR separators from CommonApplet. Declares no fields of its own, so each call
 * works on fresh builder objects and local maps and shares only the inherited lastError between
 * calls.
 */
public class CmpApplet extends CommonApplet {

    /**
     * Selectors for the int type argument of the secret methods. The add, modify and get methods
     * throw IllegalArgumentException for any other value. The delete methods build the same body
     * whatever value is passed.
     */
    public static final int USER = 0;
    public static final int ADMINISTRATOR = 1;

    /**
     * Runs the parent's init first, then logs the package manifest attributes. Class.getPackage()
     * may return null, and the resulting NullPointerException is caught so that "unknown" is
     * printed instead. A package with no manifest entries prints the text null rather than
     * "unknown".
     */
    public void init() {
        super.init();
        System.out.println("CmpApplet loading...");
        try {
            System.out.println("CmpApplet. Implementation-Title: " + CmpApplet.class.getPackage().getImplementationTitle());
            System.out.println("CmpApplet. Implementation-Version: " + CmpApplet.class.getPackage().getImplementationVersion());
            System.out.println("CmpApplet. Implementation-Vendor: " + CmpApplet.class.getPackage().getImplementationVendor());
        } catch (Throwable th) {
            System.out.println("CmpApplet. Implementation-Title: unknown");
            System.out.println("CmpApplet. Implementation-Version: unknown");
            System.out.println("CmpApplet. Implementation-Vendor: unknown");
        }
        System.out.println("CmpApplet loaded");
    }

    /**
     * Logs before and after, and calls the parent's destroy last so that the parent tears down
     * only after this class's messages are printed.
     */
    public void destroy() {
        System.out.println("CmpApplet unloading...");
        System.out.println("CmpApplet unloaded");
        super.destroy();
    }

    /**
     * Builds a request for a server object whose type is given by x509objectType, an OID string.
     * Returns the Base64 request, or null with lastError set.
     */
    public String x509objectRequest(String profile, String serverCert, String x509objectType) {
        try {
            // Cleared first so that a value left over from an earlier failed call is never read
            // after this call succeeds.
            lastError = "";
            // Runs before any parsing or building, so anything it throws lands in the catch block
            // like every other failure.
            checkProvider();
            // The literal four-letter text "null" is treated the same as a Java null. Every method
            // in this class repeats this mapping for its string arguments.
            profile = (profile != null && profile.equals("null")) ? null : profile;
            x509objectType = (x509objectType != null && x509objectType.equals("null")) ? null : x509objectType;
            X509ObjectRequest x509ObjectRequest = new X509ObjectRequest();
            Map params = new HashMap();
            params.put("profile", profile);
            // The server certificate key is left out of the map entirely when absent, whereas
            // profile and objectTypeOid are put even when null. The builder therefore sees
            // containsKey false for the certificate but true for the others.
            if (serverCert != null && !serverCert.equals("null")) {
                params.put("serverCertificate", Base64.decode(serverCert));
            }
            params.put("objectTypeOid", x509objectType);
            // Zero here. depositionRequest, depositionResponse and the initial-registration
            // request pass other values, and the OCSP methods pass none at all.
            params.put("acquireContextFlag", 0);

            byte[] request = x509ObjectRequest.createRequest(params);
            // A null from the builder is turned into an exception so that the caller gets null
            // plus an explanatory lastError, rather than a Base64 encoding of nothing.
            if (request == null) {
                throw new Exception("Запрос объекта сервера не был создан");
            }
            // Base64 output is ASCII, so building the String with the platform default charset
            // gives the same text on any common platform.
            return new String(Base64.encode(request));
        } catch (Throwable e) {
            lastError = "Не удалось сформировать запрос для получения сертификата сервера, СОС (" + e.getMessage() + ")";
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Verifies the server's reply to x509objectRequest and returns its payload as Base64. The
     * profile and objectTypeOid must match those used for the request.
     */
    public String x509objectResponse(String profile, String response, String x509objectType) {
        try {
            lastError = "";
            checkProvider();
            profile = (profile != null && profile.equals("null")) ? null : profile;
            x509objectType = (x509objectType != null && x509objectType.equals("null")) ? null : x509objectType;
            X509ObjectResponse x509ObjectResponse = new X509ObjectResponse();
            Map params = new HashMap();
            params.put("profile", profile);
            // With no usable response text the key is simply absent, and verifyResponse decides
            // how to treat that.
            if (response != null && !response.equals("null")) {
                params.put("response", Base64.decode(response));
            }
            params.put("objectTypeOid", x509objectType);
            params.put("acquireContextFlag", 0);

            // A false result is turned into an exception whose message carries the response type,
            // CMP status and failure info, so lastError explains why the check failed.
            boolean result = x509ObjectResponse.verifyResponse(params);
            if (!result) {
                throw new Exception("Проверка ответа на запрос для получения объекта сервера завершилась неудачно.\n" +
                                    "CMP response type: " + x509ObjectResponse.getResponseType() + ".\n" +
                                    "Error CMP status: " + x509ObjectResponse.getErrorCmpStatus() + ".\n" +
                                    "Error CMP fail: " + x509ObjectResponse.getErrorCmpFail());
            }
            // A verified reply can still lack a payload, and returning Base64 of null would fail,
            // so the case is reported explicitly.
            if (x509ObjectResponse.getUsefulData() == null) {
                throw new Exception("Ответ на запрос получения объекта сервера не содержит необходимой информации");
            }
            return new String(Base64.encode(x509ObjectResponse.getUsefulData()));
        } catch (Throwable e) {
            lastError = "Не удалось проверить ответ на запрос для получения сертификата сервера, СОС (" + e.getMessage() + ")";
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Delegates with displayName and trustName set to null, so both are put into the body
     * parameters as null values.
     */
    public String addSecretRequest(String profile, String serverCert, int type,
                                   String uid, String userPassword, boolean userState, String commonName,
                                   String organizationalUnit, String organization, String city, String country,
                                   // только для администратора
                                   String birthDate, String telephoneNumber, String mail) {
        return addSecretRequest(profile, serverCert, type,
                                uid, userPassword, userState, commonName,
                                organizationalUnit, organization, city, country,
                                // только для администратора
                                birthDate, telephoneNumber, mail, null, null);
    }

    /**
     * Works in two stages. First it builds a secret body with UserSecretInfo or AdminSecretInfo
     * from the account fields. It then wraps that body in a SecretRequest envelope with operation
     * type 0 and a type-specific operation OID. Returns the Base64 envelope, or null with
     * lastError set.
     */
    public String addSecretRequest(String profile, String serverCert, int type,
                                   String uid, String userPassword, boolean userState, String commonName,
                                   String organizationalUnit, String organization, String city, String country,
                                   // только для администратора
                                   String birthDate, String telephoneNumber, String mail,
                                   String displayName, String trustName) {
        try {
            lastError = "";
            checkProvider();
            // Stays null only if neither type branch runs, which the type check below rules out.
            byte[] body = null;
            Map params = new HashMap();
            // birthDate is not mapped here because it is tested against "null" directly where it
            // is parsed in the administrator branch.
            profile = (profile != null && profile.equals("null")) ? null : profile;
            uid = (uid != null && uid.equals("null")) ? null : uid;
            userPassword = (userPassword != null && userPassword.equals("null")) ? null : userPassword;
            commonName = (commonName != null && commonName.equals("null")) ? null : commonName;
            organizationalUnit = (organizationalUnit != null && organizationalUnit.equals("null")) ? null : organizationalUnit;
            organization = (organization != null && organization.equals("null")) ? null : organization;
            city = (city != null && city.equals("null")) ? null : city;
            country = (country != null && country.equals("null")) ? null : country;
            telephoneNumber = (telephoneNumber != null && telephoneNumber.equals("null")) ? null : telephoneNumber;
            mail = (mail != null && mail.equals("null")) ? null : mail;
            displayName = (displayName != null && displayName.equals("null")) ? null : displayName;
            trustName = (trustName != null && trustName.equals("null")) ? null : trustName;
            // Checked before any body work, so an unknown type never reaches the builders or the
            // envelope.
            if (type != USER && type != ADMINISTRATOR) {
                throw new IllegalArgumentException("Unknown type: " + type);
            }
            // Autoboxed to Boolean. Unlike the strings it has no "null" form and is always present
            // in the map.
            params.put("userState", userState);
            params.put("uid", uid);
            params.put("userPassword", userPassword);
            params.put("commonName", commonName);
            params.put("organizationalUnit", organizationalUnit);
            params.put("organization", organization);
            params.put("city", city);
            params.put("country", country);
            params.put("displayName", displayName);
            params.put("trustName", trustName);
            // The user branch passes only the shared fields. birthDate, telephoneNumber and mail
            // are added to the map only in the administrator branch.
            if (type == USER) {
                UserSecretInfo si = new UserSecretInfo();
                body = si.createAddBody(params);
            } else if (type == ADMINISTRATOR) {
                if (birthDate != null && !birthDate.equals("null")) {
                    // A birthDate that sdfShort cannot parse throws ParseException, which ends the
                    // call with null and a lastError message. An absent birthDate leaves the key
                    // out of the map.
                    Date date = sdfShort.parse(birthDate);
                    params.put("birthDate", date);
                }
                params.put("telephoneNumber", telephoneNumber);
                params.put("mail", mail);
                AdminSecretInfo si = new AdminSecretInfo();
                body = si.createAddBody(params);
            }
            SecretRequest secretRequest = new SecretRequest();
            // The map is reused for the envelope. Clearing it means SecretRequest sees only
            // profile, certificate, body, operationType, OID and flag, and none of the account
            // fields such as the password.
            params.clear();
            params.put("profile", profile);
            if (serverCert != null && !serverCert.equals("null")) {
                params.put("serverCertificate", Base64.decode(serverCert));
            }
            params.put("body", body);
            // Operation type 0 means add in this class. The modify, get and delete methods use 1,
            // 2 and 3. addSecretResponse must repeat 0 and the same OID for the reply to verify.
            params.put("operationType", 0);
            // The OID depends on type. The user OID is the same for add, modify and get, while the
            // administrator OID differs for each of those operations.
            if (type == USER) {
                params.put("secretOperationOid", "1.3.6.1.5.5.7.4.12");
            } else if (type == ADMINISTRATOR) {
                params.put("secretOperationOid", "1.3.6.1.5.5.7.4.50.14");
            }
            params.put("acquireContextFlag", 0);

            byte[] request = secretRequest.createRequest(params);
            if (request == null) {
                throw new Exception("Запрос на добавление секрета не был создан");
            }
            return new String(Base64.encode(request));
        } catch (Throwable e) {
            lastError = "Не удалось сформировать запрос для добавления секрета (" + e.getMessage() + ")";
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Checks the reply to addSecretRequest using the same operation type 0 and the same OID
     * choice. Returns true on success. On any failure, including an unknown type, it returns false
     * and sets lastError.
     */
    public boolean addSecretResponse(String profile, String response, int type) {
        try {
            lastError = "";
            checkProvider();
            profile = (profile != null && profile.equals("null")) ? null : profile;
            SecretResponse secretResponse = new SecretResponse();
            Map params = new HashMap();
            params.put("profile", profile);
            if (response != null && !response.equals("null")) {
                params.put("response", Base64.decode(response));
            }
            params.put("operationType", 0);
            if (type == USER) {
                params.put("secretOperationOid", "1.3.6.1.5.5.7.4.12");
            } else if (type == ADMINISTRATOR) {
                params.put("secretOperationOid", "1.3.6.1.5.5.7.4.50.14");
            } else {
                throw new IllegalArgumentException("Unknown type: " + type);
            }
            params.put("acquireContextFlag", 0);

            boolean result = secretResponse.verifyResponse(params);
            if (!result) {
                throw new Exception("Проверка ответа на запрос для добавления секрета завершилась неудачно.\n" +
                                    "CMP response type: " + secretResponse.getResponseType() + ".\n" +
                                    "Error CMP status: " + secretResponse.getErrorCmpStatus() + ".\n" +
                                    "Error CMP fail: " + secretResponse.getErrorCmpFail());
            }
            // Always true at this point, because a false result has already thrown above.
            return result;
        } catch (Throwable e) {
            lastError = "Не удалось проверить ответ на запрос для добавления секрета (" + e.getMessage() + ")";
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Delegates with displayName and trustName set to null.
     */
    public String modSecretRequest(String profile, String serverCert, int type,
                                   String userName, String uid, String userPassword, boolean userState,
                                   // только для администратора
                                   String birthDate, String telephoneNumber, String mail) {
        return modSecretRequest(profile, serverCert, type,
                                userName, uid, userPassword, userState,
                                birthDate, telephoneNumber, mail, null, null);
    }

    /**
     * Same two-stage scheme as addSecretRequest, but uses createModBody and operation type 1. The
     * body carries userName alongside uid, the password and userState. birthDate, telephoneNumber
     * and mail are added only for administrators.
     */
    public String modSecretRequest(String profile, String serverCert, int type,
                                   String userName, String uid, String userPassword, boolean userState,
                                   // только для администратора
                                   String birthDate, String telephoneNumber, String mail,
                                   String displayName, String trustName) {
        try {
            lastError = "";
            checkProvider();
            profile = (profile != null && profile.equals("null")) ? null : profile;
            userName = (userName != null && userName.equals("null")) ? null : userName;
            uid = (uid != null && uid.equals("null")) ? null : uid;
            userPassword = (userPassword != null && userPassword.equals("null")) ? null : userPassword;
            telephoneNumber = (telephoneNumber != null && telephoneNumber.equals("null")) ? null : telephoneNumber;
            mail = (mail != null && mail.equals("null")) ? null : mail;
            displayName = (displayName != null && displayName.equals("null")) ? null : displayName;
            trustName = (trustName != null && trustName.equals("null")) ? null : trustName;
            byte[] body = null;
            Map params = new HashMap();
            // Rejected before the body is built, so an unknown type never reaches SecretRequest.
            if (type != USER && type != ADMINISTRATOR) {
                throw new IllegalArgumentException("Unknown type: " + type);
            }
            params.put("uid", uid);
            params.put("userName", userName);
            params.put("userPassword", userPassword);
            params.put("userState", userState);
            params.put("displayName", displayName);
            params.put("trustName", trustName);
            if (type == USER) {
                UserSecretInfo si = new UserSecretInfo();
                body = si.createModBody(params);
            } else if (type == ADMINISTRATOR) {
                // Parsed with the inherited sdfShort. A malformed date fails the whole call, and
                // an absent one leaves the key out.
                if (birthDate != null && !birthDate.equals("null")) {
                    Date date = sdfShort.parse(birthDate);
                    params.put("birthDate", date);
                }
                params.put("telephoneNumber", telephoneNumber);
                params.put("mail", mail);
                AdminSecretInfo si = new AdminSecretInfo();
                body = si.createModBody(params);
            }
            SecretRequest secretRequest = new SecretRequest();
            // The map is cleared before the envelope stage, so only envelope keys reach
            // SecretRequest.
            params.clear();
            params.put("profile", profile);
            if (serverCert != null && !serverCert.equals("null")) {
                params.put("serverCertificate", Base64.decode(serverCert));
            }
            params.put("body", body);
            // Operation type 1. The administrator OID differs from the one used for add and get,
            // and modSecretResponse must use the same pair.
            params.put("operationType", 1);
            if (type == USER) {
                params.put("secretOperationOid", "1.3.6.1.5.5.7.4.12");
            } else if (type == ADMINISTRATOR) {
                params.put("secretOperationOid", "1.3.6.1.5.5.7.4.50.15");
            }
            params.put("acquireContextFlag", 0);

            byte[] request = secretRequest.createRequest(params);
            if (request == null) {
                throw new Exception("Запрос модификации секрета не был создан");
            }
            return new String(Base64.encode(request));
        } catch (Throwable e) {
            lastError = "Не удалось сформировать запрос для модификации секрета (" + e.getMessage() + ")";
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Verifies the reply to modSecretRequest with operation type 1 and the matching OID. Returns
     * true on success, false with lastError on any failure.
     */
    public boolean modSecretResponse(String profile, String response, int type) {
        try {
            lastError = "";
            checkProvider();
            profile = (profile != null && profile.equals("null")) ? null : profile;
            SecretResponse secretResponse = new SecretResponse();
            Map params = new HashMap();
            params.put("profile", profile);
            if (response != null && !response.equals("null")) {
                params.put("response", Base64.decode(response));
            }
            params.put("operationType", 1);
            if (type == USER) {
                params.put("secretOperationOid", "1.3.6.1.5.5.7.4.12");
            } else if (type == ADMINISTRATOR) {
                params.put("secretOperationOid", "1.3.6.1.5.5.7.4.50.15");
            } else {
                throw new IllegalArgumentException("Unknown type: " + type);
            }
            params.put("acquireContextFlag", 0);

            boolean result = secretResponse.verifyResponse(params);
            if (!result) {
                throw new Exception("Проверка ответа на запрос для модификации секрета завершилась неудачно.\n" +
                                    "CMP response type: " + secretResponse.getResponseType() + ".\n" +
                                    "Error CMP status: " + secretResponse.getErrorCmpStatus() + ".\n" +
                                    "Error CMP fail: " + secretResponse.getErrorCmpFail());
            }
            return result;
        } catch (Throwable e) {
            lastError = "Не удалось проверить ответ на запрос для модификации секрета (" + e.getMessage() + ")";
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds a get-secret request whose body carries only userName. Returns Base64, or null with
     * lastError.
     */
    public String getSecretRequest(String profile, String serverCert, int type, String userName) {
        try {
            lastError = "";
            checkProvider();
            profile = (profile != null && profile.equals("null")) ? null : profile;
            userName = (userName != null && userName.equals("null")) ? null : userName;
            byte[] body = null;
            Map params = new HashMap();
            params.put("userName", userName);
            if (type == USER) {
                UserSecretInfo si = new UserSecretInfo();
                body = si.createGetBody(params);
            } else if (type == ADMINISTRATOR) {
                AdminSecretInfo si = new AdminSecretInfo();
                body = si.createGetBody(params);
            } else {
                throw new IllegalArgumentException("Unknown type: " + type);
            }
            SecretRequest secretRequest = new SecretRequest();
            // The map is cleared so that userName does not travel in the envelope parameters.
            params.clear();
            params.put("profile", profile);
            if (serverCert != null && !serverCert.equals("null")) {
                params.put("serverCertificate", Base64.decode(serverCert));
            }
            params.put("body", body);
            // Operation type 2 with the get OID. getSecretResponse repeats both when verifying.
            params.put("operationType", 2);
            if (type == USER) {
                params.put("secretOperationOid", "1.3.6.1.5.5.7.4.12");
            } else if (type == ADMINISTRATOR) {
                params.put("secretOperationOid", "1.3.6.1.5.5.7.4.50.16");
            }
            params.put("acquireContextFlag", 0);

            byte[] request = secretRequest.createRequest(params);
            if (request == null) {
                throw new Exception("Запрос на получение секрета не был создан");
            }
            return new String(Base64.encode(request));
        } catch (Throwable e) {
            lastError = "Не удалось сформировать запрос для получения секрета (" + e.getMessage() + ")";
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Verifies the reply to getSecretRequest, parses the payload with the body class matching type
     * and returns one row of COLUMN_SEPARATOR-joined fields. The user form has 6 columns and the
     * administrator form has 9.
     */
    public String getSecretResponse(String profile, String response, int type) {
        try {
            lastError = "";
            checkProvider();
            profile = (profile != null && profile.equals("null")) ? null : profile;
            SecretResponse secretResponse = new SecretResponse();
            Map params = new HashMap();
            params.put("profile", profile);
            if (response != null && !response.equals("null")) {
                params.put("response", Base64.decode(response));
            }
            params.put("operationType", 2);
            if (type == USER) {
                params.put("secretOperationOid", "1.3.6.1.5.5.7.4.12");
            } else if (type == ADMINISTRATOR) {
                params.put("secretOperationOid", "1.3.6.1.5.5.7.4.50.16");
            } else {
                throw new IllegalArgumentException("Unknown type: " + type);
            }
            params.put("acquireContextFlag", 0);

            boolean result = secretResponse.verifyResponse(params);
            if (!result) {
                throw new Exception("Проверка ответа на запрос для получения секрета завершилась неудачно.\n" +
                                    "CMP response type: " + secretResponse.getResponseType() + ".\n" +
                                    "Error CMP status: " + secretResponse.getErrorCmpStatus() + ".\n" +
                                    "Error CMP fail: " + secretResponse.getErrorCmpFail());
            }
            // Parsing needs a payload, so a verified reply without one is reported instead of
            // passed on.
            if (secretResponse.getUsefulData() == null) {
                throw new Exception("Ответ на запрос получения секрета не содержит необходимой информации");
            }
            Map resultMap = null;
            if (type == USER) {
                UserSecretInfo si = new UserSecretInfo();
                resultMap = si.parseBody(secretResponse.getUsefulData());
                // The cast fails with ClassCastException if the parser stores a non-Boolean value,
                // and the catch reports that. The three branches map null, true and false to three
                // distinct labels, so a missing state is shown as unknown rather than as blocked.
                Boolean userState = (Boolean) resultMap.get("userState");
                String userStateString = null;
                if (userState == null) {
                    userStateString = "Неизвестно";
                } else if (userState) {
                    userStateString = "Валиден";
                } else if (!userState) {
                    userStateString = "Заблокирован";
                }
                // Null or whitespace-only names are replaced by a placeholder label. For example,
                // displayName "  " trims to length 0 and becomes the placeholder.
                String displayName = (String) resultMap.get("displayName");
                if (displayName == null || displayName.trim().length() == 0) {
                    displayName = "Отсутствует";
                }
                String trustName = (String) resultMap.get("trustName");
                if (trustName == null || trustName.trim().length() == 0) {
                    trustName = "Отсутствует";
                }
                // String concatenation turns missing uid, userName or userPassword values into the
                // text "null". For example, uid "u1", userName "ivan", password "p", state true
                // and blank names give u1, ivan, p, the valid label and the placeholder twice,
                // joined by five separators.
                return resultMap.get("uid")             + COLUMN_SEPARATOR +
                       resultMap.get("userName")        + COLUMN_SEPARATOR +
                       resultMap.get("userPassword")    + COLUMN_SEPARATOR +
                       userStateString                  + COLUMN_SEPARATOR +
                       displayName                      + COLUMN_SEPARATOR +
                       trustName;
           } else if (type == ADMINISTRATOR) {
                AdminSecretInfo si = new AdminSecretInfo();
                resultMap = si.parseBody(secretResponse.getUsefulData());
                Boolean userState = (Boolean) resultMap.get("userState");
                String userStateString = null;
                if (userState == null) {
                    userStateString = "Неизвестно";
                } else if (userState) {
                    userStateString = "Валиден";
                } else if (!userState) {
                    userStateString = "Заблокирован";
                }
                // The date is formatted with the same sdfShort used to parse incoming birth dates,
                // so the column round-trips into modSecretRequest. An absent date shows the
                // unknown label.
                Date birthDate = (Date) resultMap.get("birthDate");
                String birthDateString = "Неизвестно";
                if (birthDate != null) {
                    birthDateString = sdfShort.format(birthDate);
                }
                String displayName = (String) resultMap.get("displayName");
                if (displayName == null || displayName.trim().length() == 0) {
                    displayName = "Отсутствует";
                }
                String trustName = (String) resultMap.get("trustName");
                if (trustName == null || trustName.trim().length() == 0) {
                    trustName = "Отсутствует";
                }
                // Administrator row order: uid, userName, password, state, birth date, telephone,
                // mail, displayName, trustName. telephoneNumber and mail print as "null" when
                // absent.
                return resultMap.get("uid")             + COLUMN_SEPARATOR +
                       resultMap.get("userName")        + COLUMN_SEPARATOR +
                       resultMap.get("userPassword")    + COLUMN_SEPARATOR +
                       userStateString                  + COLUMN_SEPARATOR +
                       birthDateString                  + COLUMN_SEPARATOR +
                       resultMap.get("telephoneNumber") + COLUMN_SEPARATOR +
                       resultMap.get("mail")            + COLUMN_SEPARATOR +
                       displayName                      + COLUMN_SEPARATOR +
                       trustName;
            }
            // Needed so that every path returns or throws. Both valid types return above, and
            // other types were already rejected before verification.
            throw new IllegalArgumentException("Unknown type: " + type);
        } catch (Throwable e) {
            lastError = "Не удалось проверить ответ на запрос для получения секрета (" + e.getMessage() + ")";
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Wraps a UserSecretInfo delete body for userName in a SecretRequest with operation type 3 and
     * a single fixed operation OID. Returns Base64, or null with lastError.
     */
    public String delSecretRequest(String profile, String serverCert, int type, String userName) {
        try {
            lastError = "";
            checkProvider();
            profile = (profile != null && profile.equals("null")) ? null : profile;
            userName = (userName != null && userName.equals("null")) ? null : userName;
            byte[] body = null;
            Map params = new HashMap();
            params.put("userName", userName);
            UserSecretInfo si = new UserSecretInfo();
            body = si.createDelBody(params);
            SecretRequest secretRequest = new SecretRequest();
            // Cleared so that the envelope receives only its own keys.
            params.clear();
            params.put("profile", profile);
            if (serverCert != null && !serverCert.equals("null")) {
                params.put("serverCertificate", Base64.decode(serverCert));
            }
            params.put("body", body);
            params.put("operationType", 3);
            params.put("secretOperationOid", "1.3.6.1.5.5.7.4.50.8");
            params.put("acquireContextFlag", 0);

            byte[] request = secretRequest.createRequest(params);
            if (request == null) {
                throw new Exception("Запрос на удаление секрета не был создан");
            }
            return new String(Base64.encode(request));
        } catch (Throwable e) {
            lastError = "Не удалось сформировать запрос для удаления секрета (" + e.getMessage() + ")";
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Verifies the reply to delSecretRequest using operation type 3 and the same fixed OID.
     * Returns true on success, false with lastError otherwise.
     */
    public boolean delSecretResponse(String profile, String response, int type) {
        try {
            lastError = "";
            checkProvider();
            profile = (profile != null && profile.equals("null")) ? null : profile;
            SecretResponse secretResponse = new SecretResponse();
            Map params = new HashMap();
            params.put("profile", profile);
            if (response != null && !response.equals("null")) {
                params.put("response", Base64.decode(response));
            }
            params.put("operationType", 3);
            params.put("secretOperationOid", "1.3.6.1.5.5.7.4.50.8");
            params.put("acquireContextFlag", 0);

            boolean result = secretResponse.verifyResponse(params);
            if (!result) {
                throw new Exception("Проверка ответа на запрос для удаления секрета завершилась неудачно.\n" +
                                    "CMP response type: " + secretResponse.getResponseType() + ".\n" +
                                    "Error CMP status: " + secretResponse.getErrorCmpStatus() + ".\n" +
                                    "Error CMP fail: " + secretResponse.getErrorCmpFail());
            }
            return result;
        } catch (Throwable e) {
            lastError = "Не удалось проверить ответ на запрос для удаления секрета (" + e.getMessage() + ")";
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds a transaction-list request from only the envelope fields: profile, optional server
     * certificate and a zero flag.
     */
    public String transactionListRequest(String profile, String serverCert) {
        try {
            lastError = "";
            checkProvider();
            profile = (profile != null && profile.equals("null")) ? null : profile;
            TransactionListRequest tlr = new TransactionListRequest();
            Map params = new HashMap();
            params.put("profile", profile);
            if (serverCert != null && !serverCert.equals("null")) {
                params.put("serverCertificate", Base64.decode(serverCert));
            }
            params.put("acquireContextFlag", 0);

            byte[] request = tlr.createRequest(params);
            if (request == null) {
                throw new Exception("Запрос получения списка транзакций не был создан");
            }
            return new String(Base64.encode(request));
        } catch (Throwable e) {
            lastError = "Не удалось сформировать запрос для получения списка транзакций (" + e.getMessage() + ")";
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Verifies the reply to transactionListRequest and returns its records as rows. Each row holds
     * six columns: transactionId, type, state, userName, notBefore and notAfter, with both dates
     * formatted by sdfShort.
     */
    public String transactionListResponse(String profile, String response) {
       try {
           lastError = "";
           checkProvider();
           profile = (profile != null && profile.equals("null")) ? null : profile;
           TransactionListResponse tlr = new TransactionListResponse();
           Map params = new HashMap();
           params.put("profile", profile);
           if (response != null && !response.equals("null")) {
               params.put("response", Base64.decode(response));
           }
           params.put("acquireContextFlag", 0);

           boolean result = tlr.verifyResponse(params);
           if (!result) {
               throw new Exception("Проверка ответа на запрос для получения списка транзакций завершилась неудачно.\n" +
                                   "CMP response type: " + tlr.getResponseType() + ".\n" +
                                   "Error CMP status: " + tlr.getErrorCmpStatus() + ".\n" +
                                   "Error CMP fail: " + tlr.getErrorCmpFail());
           }
           if (tlr.getUsefulData() == null) {
               throw new Exception("Ответ на запрос получения списка транзакций не содержит необходимой информации");
           }
           StringBuilder stringBuilder = new StringBuilder();
           TransactionInfo transactionInfo = new TransactionInfo();
           // Each list element is expected to be a Map. Any other element type fails the cast and
           // thus the whole call.
           List parsedBody = transactionInfo.parseBody(tlr.getUsefulData());
           for (Object transaction : parsedBody) {
               Map info = (Map) transaction;
               // Fields are appended through StringBuilder.append(Object), so a missing id, type,
               // state or userName appears as "null" in its column.
               stringBuilder.append(info.get("transactionId")).append(COLUMN_SEPARATOR).
                             append(info.get("type")).append(COLUMN_SEPARATOR).
                             append(info.get("state")).append(COLUMN_SEPARATOR).
                             append(info.get("userName")).append(COLUMN_SEPARATOR).
                             append(sdfShort.format(info.get("notBefore"))).append(COLUMN_SEPARATOR).
                             append(sdfShort.format(info.get("notAfter"))).append(ROW_SEPARATOR);
           }
           // Removes the trailing ROW_SEPARATOR. For records A and B the builder holds A, a row
           // separator, B, a row separator, and only the last one is cut. An empty list yields "",
           // not null, so an empty result still means success.
           if (stringBuilder.length() > 0) {
               stringBuilder.delete(stringBuilder.length() - ROW_SEPARATOR.length(), stringBuilder.length());
           }
           return stringBuilder.toString();
       } catch (Throwable e) {
           lastError = "Не удалось проверить ответ на запрос для получения списка транзакций (" + e.getMessage() + ")";
           e.printStackTrace();
           return null;
       }
    }

    /**
     * Delegates with genOid set to null.
     */
    public String pollingRequest(String profile, String serverCert, String transactionId,
                                 String uid, String userPassword) {
        return pollingRequest(profile, serverCert, transactionId, uid, userPassword, null);
	}

    /**
     * Builds a polling request for a transaction. The transactionId, uid, userPassword and genOid
     * keys are always put, with null values when absent. Returns Base64, or null with lastError.
     */
    public String pollingRequest(String profile, String serverCert, String transactionId,
                                 String uid, String userPassword,
                                 String genOid) {
        try {
            lastError = "";
            checkProvider();
            profile = (profile != null && profile.equals("null")) ? null : profile;
            transactionId = (transactionId != null && transactionId.equals("null")) ? null : transactionId;
            uid = (uid != null && uid.equals("null")) ? null : uid;
            userPassword = (userPassword != null && userPassword.equals("null")) ? null : userPassword;
            genOid = (genOid != null && genOid.equals("null")) ? null : genOid;
		    PollingRequest pollingRequest = new PollingRequest();
            Map params = new HashMap();
            params.put("profile", profile);
            if (serverCert != null && !serverCert.equals("null")) {
                params.put("serverCertificate", Base64.decode(serverCert));
            }
		    params.put("transactionId", transactionId);
            params.put("uid", uid);
            params.put("userPassword", userPassword);
            params.put("acquireContextFlag", 0);
            params.put("genOid", genOid);

            byte[] request = pollingRequest.createRequest(params);
            if (request == null) {
                throw new Exception("Запрос получения статуса транзакции не был создан");
		    }
		    return new String(Base64.encode(request));
        } catch (Throwable e) {
            lastError = "Не удалось сформировать запрос для опроса транзакции (" + e.getMessage() + ")";
            e.printStackTrace();
            return null;
        }
	}

    /**
     * Verifies the reply to pollingRequest. Returns the response type code when it equals 26;
     * otherwise it returns the status from the reply. Returns null on failure, so callers must
     * test for null before unboxing.
     */
    public Integer pollingResponse(String profile, String response, boolean processResponse, String userPassword) {
        try {
            lastError = "";
            checkProvider();
            profile = (profile != null && profile.equals("null")) ? null : profile;
            userPassword = (userPassword != null && userPassword.equals("null")) ? null : userPassword;
            PollingResponse pollingResponse = new PollingResponse();
            Map params = new HashMap();
            params.put("profile", profile);
            if (response != null && !response.equals("null")) {
                params.put("response", Base64.decode(response));
            }
            // Both processResponse and userPassword go to the verifier, so the same reply may be
            // checked with or without processing depending on the flag.
            params.put("processResponse", processResponse);
            params.put("userPassword", userPassword);
            params.put("acquireContextFlag", 0);

            boolean result = pollingResponse.verifyResponse(params);
            if (!result) {
                throw new Exception("Проверка ответа на запрос для опроса транзакции завершилась неудачно.\n" +
                                    "CMP response type: " + pollingResponse.getResponseType() + ".\n" +
                                    "Error CMP status: " + pollingResponse.getErrorCmpStatus() + ".\n" +
                                    "Error CMP fail: " + pollingResponse.getErrorCmpFail());
            }
            // The value 26 returned here is the one type that parsePollingResponse accepts, so a
            // caller can pass this result to it together with the same reply.
            if (pollingResponse.getResponseTypeCode() == 26) {
                return pollingResponse.getResponseTypeCode();
            }
            return pollingResponse.getStatus();
        } catch (Throwable e) {
            lastError = "Не удалось проверить ответ на запрос для опроса транзакции (" + e.getMessage() + ")";
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parses an already received polling reply without verifying it and without a profile. Only
     * type 26 is handled: it returns every certificate in the reply as Base64, joined by
     * COLUMN_SEPARATOR. Any other type fails with lastError naming the type.
     */
    public String parsePollingResponse(String response, int type) {
        try {
            lastError = "";
            checkProvider();
            PollingResponse pollingResponse = new PollingResponse();
            if (response != null && !response.equals("null")) {
                // The reply is given straight to the parser object. With no reply text nothing is
                // set before the certificates are read.
                pollingResponse.setResponse(Base64.decode(response));
            }
            switch (type) {
                case 26 : {
                    List<byte[]> userCertificates = pollingResponse.getCertificates();
                    StringBuilder stringBuilder = new StringBuilder();
                    for (byte[] cert : userCertificates) {
                        stringBuilder.append(new String(Base64.encode(cert))).append(COLUMN_SEPARATOR);
                    }
                    // Cuts the trailing COLUMN_SEPARATOR. Two certificates give "c1", the
                    // separator and "c2". No certificates give "".
                    if (stringBuilder.length() > 0) {
                        stringBuilder.delete(stringBuilder.length() - COLUMN_SEPARATOR.length(), stringBuilder.length());
                    }
                    return stringBuilder.toString();
                }
                default :
                    throw new IllegalArgumentException("type: " + type);
            }
        } catch (Throwable e) {
            lastError = "Не удалось произвести парсинг ответа на запрос для опроса транзакции (" + e.getMessage() + "). Тип: " + type;
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a confirmation request from a Base64 polling reply, decoded into the map when
     * present, and the confirm flag. Returns Base64, or null with lastError.
     */
    public String certificateConfirmationRequest(String profile, String serverCert, String pollingResponse, boolean confirm) {
        try {
            lastError = "";
            checkProvider();
            profile = (profile != null && profile.equals("null")) ? null : profile;
            CertificateConfirmationRequest ccr = new CertificateConfirmationRequest();
            Map params = new HashMap();
            params.put("profile", profile);
            if (serverCert != null && !serverCert.equals("null")) {
                params.put("serverCertificate", Base64.decode(serverCert));
            }
            if (pollingResponse != null && !pollingResponse.equals("null")) {
                params.put("pollingResponse", Base64.decode(pollingResponse));
            }
            // The confirm flag is always sent, so a false value is passed on explicitly rather
            // than being left out.
            params.put("confirm", confirm);
            params.put("acquireContextFlag", 0);

            byte[] request = ccr.createRequest(params);
            if (request == null) {
                throw new Exception("Запрос подтверждения/отклонения транзакции не был создан");
            }
            return new String(Base64.encode(request));
        } catch (Throwable e) {
            lastError = "Не удалось сформировать запрос для подтверждения/отклонения транзакции (" + e.getMessage() + ")";
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Verifies the reply to certificateConfirmationRequest. Returns true only after verification
     * passes, and false with lastError otherwise.
     */
    public boolean certificateConfirmationResponse(String profile, String response) {
        try {
            lastError = "";
            checkProvider();
            profile = (profile != null && profile.equals("null")) ? null : profile;
            CertificateConfirmationResponse ccr = new CertificateConfirmationResponse();
            Map params = new HashMap();
            params.put("profile", profile);
            if (response != null && !response.equals("null")) {
                params.put("response", Base64.decode(response));
            }
            params.put("acquireContextFlag", 0);

            boolean result = ccr.verifyResponse(params);
            if (!result) {
                throw new Exception("Проверка ответа на запрос для подтверждения/отклонения транзакции завершилась неудачно.\n" +
                                    "CMP response type: " + ccr.getResponseType() + ".\n" +
                                    "Error CMP status: " + ccr.getErrorCmpStatus() + ".\n" +
                                    "Error CMP fail: " + ccr.getErrorCmpFail());
            }
            return true;
        } catch (Throwable e) {
            lastError = "Не удалось проверить ответ на запрос для подтверждения/отклонения транзакции (" + e.getMessage() + ")";
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds a billing request for a date given as text in the sdfShort format. When no date is
     * given, the current moment is used. A malformed date fails with lastError.
     */
    public String billingRequest(String profile, String serverCert, String date) {
        try {
            lastError = "";
            checkProvider();
            profile = (profile != null && profile.equals("null")) ? null : profile;
            BillingRequest billingRequest = new BillingRequest();
            Map params = new HashMap();
            Date dateParam = null;
            // The date is resolved before the map is filled, so a parse error stops the call
            // before any builder work.
            if (date != null && !date.equals("null")) {
                dateParam = sdfShort.parse(date);
            } else {
                dateParam = new Date();
            }
            params.put("profile", profile);
            if (serverCert != null && !serverCert.equals("null")) {
                params.put("serverCertificate", Base64.decode(serverCert));
            }
            params.put("date", dateParam);
            params.put("acquireContextFlag", 0);

            byte[] request = billingRequest.createRequest(params);
            if (request == null) {
                throw new Exception("Запрос получения биллинга не был создан");
            }
            return new String(Base64.encode(request));
        } catch (Throwable e) {
            lastError = "Не удалось сформировать запрос для получения биллинга (" + e.getMessage() + ")";
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Verifies the reply to billingRequest and returns one row per billing record. A row has ten
     * COLUMN_SEPARATOR-joined columns: operation name, operation time, service, serial number,
     * subject, notBefore, notAfter, key usage, key OID and policy list, plus an eleventh reason
     * column for operation type 1. Rows are joined with ROW_SEPARATOR.
     */
    public String billingResponse(String profile, String response) {
        try {
            lastError = "";
            checkProvider();
            profile = (profile != null && profile.equals("null")) ? null : profile;
            BillingResponse billingResponse = new BillingResponse();
            Map params = new HashMap();
            params.put("profile", profile);
            if (response != null && !response.equals("null")) {
                params.put("response", Base64.decode(response));
            }
            params.put("acquireContextFlag", 0);

            boolean result = billingResponse.verifyResponse(params);
            if (!result) {
                throw new Exception("Проверка ответа на запрос для получения биллинга завершилась неудачно.\n" +
                                    "CMP response type: " + billingResponse.getResponseType() + ".\n" +
                                    "Error CMP status: " + billingResponse.getErrorCmpStatus() + ".\n" +
                                    "Error CMP fail: " + billingResponse.getErrorCmpFail());
            }
            if (billingResponse.getUsefulData() == null) {
                throw new Exception("Ответ на запрос получения биллинга не содержит необходимой информации");
            }
            result = billingResponse.verifyResponse(params);
            BillingInfo billingInfo = new BillingInfo();
            List parsedBody = billingInfo.parseBody(billingResponse.getUsefulData());
            StringBuilder stringBuilder = new StringBuilder();
            for (Object billing : parsedBody) {
                Map info = (Map) billing;
                // The operation type is read once and used twice: once converted to a name by
                // CmpInfo.operTypeToString, and once compared with 1 to decide whether the reason
                // column follows.
                Integer operType = (Integer) info.get("operType");
                stringBuilder.append(CmpInfo.operTypeToString(operType)).append(COLUMN_SEPARATOR).
                              append(sdfShort.format(info.get("operTime"))).append(COLUMN_SEPARATOR).
                              append(info.get("service")).append(COLUMN_SEPARATOR).
                              append(info.get("serialNumber")).append(COLUMN_SEPARATOR).
                              append(info.get("subject")).append(COLUMN_SEPARATOR).
                              append(sdfShort.format(info.get("notBefore"))).append(COLUMN_SEPARATOR).
                              append(sdfShort.format(info.get("notAfter"))).append(COLUMN_SEPARATOR).
                              append(info.get("keyUsage")).append(COLUMN_SEPARATOR).
                              append(info.get("keyOID")).append(COLUMN_SEPARATOR).
                              append(info.get("policyList"));
                // операция отзыва дополнительно содержит причину
                if (operType.equals(1)) {
                    // Each branch ends the row with ROW_SEPARATOR, so the trimming step after the
                    // loop always removes exactly one trailing separator.
                    stringBuilder.append(COLUMN_SEPARATOR).
                                  append(info.get("reason")).append(ROW_SEPARATOR);
                } else {
                    stringBuilder.append(ROW_SEPARATOR);
                }
            }
            // Drops the final ROW_SEPARATOR. An empty billing list gives "" rather than null.
            if (stringBuilder.length() > 0) {
                stringBuilder.delete(stringBuilder.length() - ROW_SEPARATOR.length(), stringBuilder.length());
            }
            return stringBuilder.toString();
        } catch (Throwable e) {
            lastError = "Не удалось проверить ответ на запрос для получения биллинга (" + e.getMessage() + ")";
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Delegates with no key OIDs.
     */
    public String certificationRequest(String profile, String serverCert) {
        return certificationRequest(profile, serverCert, null);
    }

    /**
     * Delegates with no subject alternative names.
     */
    public String certificationRequest(String profile, String serverCert, String keyOids) {
        return certificationRequest(profile, serverCert, keyOids, null);
    }

    /**
     * Builds a certification request. The optional keyOids and subjectAltName strings are each
     * split into lists. Returns Base64, or null with lastError.
     */
    public String certificationRequest(String profile, String serverCert, String keyOids, String subjectAltName) {
        try {
            lastError = "";
            checkProvider();
            profile = (profile != null && profile.equals("null")) ? null : profile;
            CertificationRequest certificationRequest = new CertificationRequest();
            Map params = new HashMap();
            // A null, "null", empty or whitespace-only value leaves the key out entirely, rather
            // than putting an empty list.
            if (keyOids != null && !keyOids.equals("null") && keyOids.trim().length() > 0) {
                // String.split treats IN_COLUMN_SEPARATOR as a regular expression and drops
                // trailing empty parts. Two OIDs joined by the separator therefore give a
                // two-element list. Arrays.asList wraps the array as a fixed-size list.
                String[] keyOidsArray = keyOids.split(IN_COLUMN_SEPARATOR);
                List<String> keyOidsList = Arrays.asList(keyOidsArray);
                params.put("keyOidsList", keyOidsList);
            }
            // Follows the same rules as keyOids: a blank value leaves the key out, and other
            // values are split on IN_COLUMN_SEPARATOR into a fixed-size list.
            if (subjectAltName != null && !subjectAltName.equals("null") && subjectAltName.trim().length() > 0) {
                String[] subjectAltNameArray = subjectAltName.split(IN_COLUMN_SEPARATOR);
                List<String> subjectAltNameList = Arrays.asList(subjectAltNameArray);
                params.put("subjectAltNameList", subjectAltNameList);
            }
            params.put("profile", profile);
            if (serverCert != null && !serverCert.equals("null")) {
                params.put("serverCertificate", Base64.decode(serverCert));
            }
            params.put("acquireContextFlag", 0);

            byte[] request = certificationRequest.createRequest(params);
            if (request == null) {
                throw new Exception("Запрос выпуска сертификатов (CR) не был создан");
            }
            return new String(Base64.encode(request));
        } catch (Throwable e) {
            lastError = "Не удалось сформировать запрос для выпуска сертификатов (CR) (" + e.getMessage() + ")";
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Verifies the reply to certificationRequest. On success it returns the status and the
     * transaction id joined by COLUMN_SEPARATOR.
     */
    public String certificationResponse(String profile, String response) {
        try {
            lastError = "";
            checkProvider();
            profile = (profile != null && profile.equals("null")) ? null : profile;
            CertificationResponse certificationResponse = new CertificationResponse();
            Map params = new HashMap();
            params.put("profile", profile);
            if (response != null && !response.equals("null")) {
                params.put("response", Base64.decode(response));
            }
            params.put("acquireContextFlag", 0);

            boolean result = certificationResponse.verifyResponse(params);
            if (!result) {
                // On failure the message depends on the reply type. An error reply gives the CMP
                // status and failure info. A reply of the expected type gives its status
                // translated by CmpInfo.codeToFail. Any other type gives just its code.
                if (certificationResponse.getResponseTypeCode() == LibraryWrapper.PKI_CMP_ERROR) {
                    throw new Exception("Проверка ответа на запрос для выпуска сертификатов (CR) завершилась неудачно.\n" +
                                        "CMP response type: " + certificationResponse.getResponseType() + ".\n" +
                                        "Error CMP status: " + certificationResponse.getErrorCmpStatus() + ".\n" +
                                        "Error CMP fail: " + certificationResponse.getErrorCmpFail());
                } else if (certificationResponse.getResponseTypeCode() == LibraryWrapper.PKI_CMP_CP) {
                    String cpStatus = CmpInfo.codeToFail(certificationResponse.getStatus());
                    throw new Exception("Проверка ответа на запрос для выпуска сертификатов (CR) завершилась неудачно.\n" +
                                        "PKI_CMP_CP status: " + cpStatus);
                } else {
                    throw new Exception("Проверка ответа на запрос для выпуска сертификатов (CR) завершилась неудачно.\n" +
                                        "Unkown response type code: " + certificationResponse.getResponseTypeCode());
                }
            }
            // A reply that verifies but has an unexpected type is also rejected, so the returned
            // string always comes from a reply of the expected type.
            if (certificationResponse.getResponseTypeCode() != LibraryWrapper.PKI_CMP_CP) {
                throw new Exception("Неизвестный ответ на запрос выпуска сертификатов (CR): " + certificationResponse.getResponseTypeCode());
            }

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(certificationResponse.getStatus()).append(COLUMN_SEPARATOR).append(
                                 certificationResponse.getTransactionId());
            return stringBuilder.toString();
        } catch (Throwable e) {
            lastError = "Не удалось проверить ответ на запрос для выпуска сертификатов (CR) (" + e.getMessage() + ")";
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a key-update request with the exchange and signature certificates passed separately,
     * each Base64-decoded only when present. notAfter is optional and is parsed with sdfShort.
     * Returns Base64, or null with lastError.
     */
    public String keyUpdateRequest(String profile, String serverCert, String notAfter, String userExchCertificate, String userSignCertificate) {
        try {
            lastError = "";
            checkProvider();
            profile = (profile != null && profile.equals("null")) ? null : profile;
            KeyUpdateRequest keyUpdateRequest = new KeyUpdateRequest();
            Map params = new HashMap();
            params.put("profile", profile);
            if (serverCert != null && !serverCert.equals("null")) {
                params.put("serverCertificate", Base64.decode(serverCert));
            }
            if (notAfter != null && !notAfter.equals("null")) {
                Date date = sdfShort.parse(notAfter);
                params.put("notAfter", date);
            }
            if (userExchCertificate != null && !userExchCertificate.equals("null")) {
                params.put("userExchCertificate", Base64.decode(userExchCertificate));
            }
            if (userSignCertificate != null && !userSignCertificate.equals("null")) {
                params.put("userSignCertificate", Base64.decode(userSignCertificate));
            }
            params.put("acquireContextFlag", 0);

            byte[] request = keyUpdateRequest.createRequest(params);
            if (request == null) {
                throw new Exception("Запрос для продления срока действия сертификатов (KUR) не был создан");
            }
            return new String(Base64.encode(request));
        } catch (Throwable e) {
            lastError = "Не удалось сформировать запрос  для продления срока действия сертификатов (KUR) (" + e.getMessage() + ")";
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same request as the five-argument overload, but all certificates arrive in one string split
     * on IN_COLUMN_SEPARATOR and decoded into a list under the userCertificatesList key. They are
     * not sent under the separate exchange and signature keys.
     */
    public String keyUpdateRequest(String profile, String serverCert, String notAfter, String userCertificates) {
        try {
            lastError = "";
            checkProvider();
            profile = (profile != null && profile.equals("null")) ? null : profile;
            KeyUpdateRequest keyUpdateRequest = new KeyUpdateRequest();
            Map params = new HashMap();
            // A blank value leaves the key out. Otherwise each part is decoded in order, so the
            // list keeps the order in which the caller joined the certificates.
            if (userCertificates != null && !userCertificates.equals("null") && userCertificates.trim().length() > 0) {
                String[] userCertificatesArray = userCertificates.split(IN_COLUMN_SEPARATOR);
                List<byte[]> userCertificatesList = new LinkedList<>();
                for (String userCertificate : userCertificatesArray) {
                    userCertificatesList.add(Base64.decode(userCertificate));
                }
                params.put("userCertificatesList", userCertificatesList);
            }
            params.put("profile", profile);
            if (serverCert != null && !serverCert.equals("null")) {
                params.put("serverCertificate", Base64.decode(serverCert));
            }
            // A malformed date throws from sdfShort.parse, and the whole call returns null with
            // lastError set.
            if (notAfter != null && !notAfter.equals("null")) {
                Date date = sdfShort.parse(notAfter);
                params.put("notAfter", date);
            }
            params.put("acquireContextFlag", 0);

            byte[] request = keyUpdateRequest.createRequest(params);
            if (request == null) {
                throw new Exception("Запрос для продления срока действия сертификатов (KUR) не был создан");
            }
            return new String(Base64.encode(request));
        } catch (Throwable e) {
            lastError = "Не удалось сформировать запрос  для продления срока действия сертификатов (KUR) (" + e.getMessage() + ")";
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Verifies the reply to either keyUpdateRequest overload and returns the status and the
     * transaction id joined by COLUMN_SEPARATOR. Failures are split by reply type, in the same way
     * as in certificationResponse.
     */
    public String keyUpdateResponse(String profile, String response) {
        try {
            lastError = "";
            checkProvider();
            profile = (profile != null && profile.equals("null")) ? null : profile;
            KeyUpdateResponse keyUpdateResponse = new KeyUpdateResponse();
            Map params = new HashMap();
            params.put("profile", profile);
            if (response != null && !response.equals("null")) {
                params.put("response", Base64.decode(response));
            }
            params.put("acquireContextFlag", 0);

            boolean result = keyUpdateResponse.verifyResponse(params);
            if (!result) {
                if (keyUpdateResponse.getResponseTypeCode() == LibraryWrapper.PKI_CMP_ERROR) {
                    throw new Exception("Проверка ответа на запрос для продления срока действия сертификата (KUR) завершилась неудачно.\n" +
                                        "CMP response type: " + keyUpdateResponse.getResponseType() + ".\n" +
                                        "Error CMP status: " + keyUpdateResponse.getErrorCmpStatus() + ".\n" +
                                        "Error CMP fail: " + keyUpdateResponse.getErrorCmpFail());
                } else if (keyUpdateResponse.getResponseTypeCode() == LibraryWrapper.PKI_CMP_KUP) {
                    String kupStatus = CmpInfo.codeToFail(keyUpdateResponse.getStatus());
                    throw new Exception("Проверка ответа на запрос для продления срока действия сертификата (KUR) завершилась неудачно.\n" +
                                        "PKI_CMP_KUP status: " + kupStatus);
                } else {
                    throw new Exception("Проверка ответа на запрос для продления срока действия сертификата (KUR) завершилась неудачно.\n" +
                                        "Unkown response type code: " + keyUpdateResponse.getResponseTypeCode());
                }
            }
            // Even a verified reply must have the expected update type before its status and
            // transaction id are used.
            if (keyUpdateResponse.getResponseTypeCode() != LibraryWrapper.PKI_CMP_KUP) {
                throw new Exception("Неизвестный ответ на запрос для продления срока действия сертификата (KUR): " + keyUpdateResponse.getResponseTypeCode());
            }

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(keyUpdateResponse.getStatus()).append(COLUMN_SEPARATOR).append(keyUpdateResponse.getTransactionId());
            return stringBuilder.toString();
        } catch (Throwable e) {
            lastError = "Не удалось проверить ответ на запрос для продления срока действия сертификата (KUR) (" + e.getMessage() + ")";
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a deposition request that works in two modes. With a transactionId, it sends that id
     * with the LibraryWrapper.CRYPT_VERIFYCONTEXT flag and returns only the Base64 request.
     * Without one, it uses flag 0 and returns the Base64 request followed by COLUMN_SEPARATOR and
     * the builder's getOtp value.
     */
    public String depositionRequest(String profile, String serverCert, String uid, String userPassword, String transactionId) {
        try {
            lastError = "";
            checkProvider();
            profile = (profile != null && profile.equals("null")) ? null : profile;
            uid = (uid != null && uid.equals("null")) ? null : uid;
            userPassword = (userPassword != null && userPassword.equals("null")) ? null : userPassword;
            DepositionRequest depositionRequest = new DepositionRequest();
            Map params = new HashMap();
            params.put("profile", profile);
            if (serverCert != null && !serverCert.equals("null")) {
                params.put("serverCertificate", Base64.decode(serverCert));
            }
            params.put("uid", uid);
            params.put("userPassword", userPassword);
            // The same test on transactionId chooses both the flag here and the shape of the
            // result below, so the two always agree.
            if (transactionId != null && !transactionId.equals("null")) {
                params.put("transactionId", transactionId);
                params.put("acquireContextFlag", LibraryWrapper.CRYPT_VERIFYCONTEXT);
            } else {
                params.put("acquireContextFlag", 0);
            }

            byte[] request = depositionRequest.createRequest(params);
            if (request == null) {
                throw new Exception("Запрос на сохранение/получение ключей не был создан");
            }
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(new String(Base64.encode(request)));
            if (transactionId == null || transactionId.equals("null")) {
                // getOtp is read only after createRequest has run on the same builder instance.
                stringBuilder.append(COLUMN_SEPARATOR).append(depositionRequest.getOtp());
            }
            return stringBuilder.toString();
        } catch (Throwable e) {
            lastError = "Не удалось сформировать запрос для сохранения/получения ключей (" + e.getMessage() + ")";
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Verifies the reply to depositionRequest. When an otp is given, it uses flag 72 and returns
     * "" on success. Otherwise it uses flag 0 and returns the transaction id from the reply. null
     * always means failure, so "" must not be read as an error.
     */
    public String depositionResponse(String profile, String response, String userPassword, String otp) {
        try {
            lastError = "";
            checkProvider();
            profile = (profile != null && profile.equals("null")) ? null : profile;
            userPassword = (userPassword != null && userPassword.equals("null")) ? null : userPassword;
            DepositionResponse depositionResponse = new DepositionResponse();
            Map params = new HashMap();
            params.put("profile", profile);
            if (response != null && !response.equals("null")) {
                params.put("response", Base64.decode(response));
            }
            params.put("userPassword", userPassword);
            // The otp is put into the map only when present, and the same presence test later
            // chooses the return value.
            if (otp != null && !otp.equals("null")) {
                params.put("otp", otp);
                params.put("acquireContextFlag", 72);
            } else {
                params.put("acquireContextFlag", 0);
            }

            boolean result = depositionResponse.verifyResponse(params);
            if (!result) {
                throw new Exception("Проверка ответа на запрос для сохранения/получения ключей завершилась неудачно.\n" +
                                    "CMP response type: " + depositionResponse.getResponseType() + ".\n" +
                                    "Error CMP status: " + depositionResponse.getErrorCmpStatus() + ".\n" +
                                    "Error CMP fail: " + depositionResponse.getErrorCmpFail());
            }
            if (otp != null && !otp.equals("null")) {
                return "";
            } else {
                return depositionResponse.getTransactionId();
            }
        } catch (Throwable e) {
            lastError = "Не удалось проверить ответ на запрос для сохранения/получения ключей (" + e.getMessage() + ")";
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Delegates with no key OIDs. Note that this overload takes serverCert before uid, while the
     * longer overloads take keyOids before serverCert.
     */
    public String initialRegistrationRequest(String profile, String serverCert, String uid, String userPassword) {
        return initialRegistrationRequest(profile, null, serverCert, uid, userPassword);
    }

    /**
     * Delegates with no subject alternative names. Unlike certificationRequest, keyOids comes
     * second here, before serverCert.
     */
    public String initialRegistrationRequest(String profile, String keyOids, String serverCert, String uid, String userPassword) {
	    return initialRegistrationRequest(profile, keyOids, serverCert, uid, userPassword, null);
	}

    /**
     * Builds an initial-registration request from uid and userPassword plus optional key OIDs and
     * subject alternative names. Both optional strings are split on IN_COLUMN_SEPARATOR as in
     * certificationRequest. Returns Base64, or null with lastError.
     */
    public String initialRegistrationRequest(String profile, String keyOids, String serverCert, String uid, String userPassword, String subjectAltName) {
        try {
            lastError = "";
            checkProvider();
            profile = (profile != null && profile.equals("null")) ? null : profile;
            uid = (uid != null && uid.equals("null")) ? null : uid;
            userPassword = (userPassword != null && userPassword.equals("null")) ? null : userPassword;
            InitialRegistrationRequest initialRegistrationRequest = new InitialRegistrationRequest();
            Map params = new HashMap();
            if (keyOids != null && !keyOids.equals("null") && keyOids.trim().length() > 0) {
                String[] keyOidsArray = keyOids.split(IN_COLUMN_SEPARATOR);
                List<String> keyOidsList = Arrays.asList(keyOidsArray);
                params.put("keyOidsList", keyOidsList);
            }
            if (subjectAltName != null && !subjectAltName.equals("null") && subjectAltName.trim().length() > 0) {
                String[] subjectAltNameArray = subjectAltName.split(IN_COLUMN_SEPARATOR);
                List<String> subjectAltNameList = Arrays.asList(subjectAltNameArray);
                params.put("subjectAltNameList", subjectAltNameList);
            }
            params.put("profile", profile);
            if (serverCert != null && !serverCert.equals("null")) {
                params.put("serverCertificate", Base64.decode(serverCert));
            }
            params.put("uid", uid);
            params.put("userPassword", userPassword);
            // This request always uses flag 72, whereas initialRegistrationResponse verifies its
            // reply with flag 0.
            params.put("acquireContextFlag", 72);

            byte[] request = initialRegistrationRequest.createRequest(params);
            if (request == null) {
                throw new Exception("Запрос выпуска сертификатов (IR) не был создан");
            }
            return new String(Base64.encode(request));
        } catch (Throwable e) {
            lastError = "Не удалось сформировать запрос для выпуска сертификатов (IR) (" + e.getMessage() + ")";
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Verifies the reply to initialRegistrationRequest, passing userPassword to the verifier.
     * Returns the status and the transaction id joined by COLUMN_SEPARATOR. Failures are reported
     * by reply type, as in certificationResponse.
     */
    public String initialRegistrationResponse(String profile, String response, String userPassword) {
        try {
            lastError = "";
            checkProvider();
            profile = (profile != null && profile.equals("null")) ? null : profile;
            userPassword = (userPassword != null && userPassword.equals("null")) ? null : userPassword;
            InitialRegistrationResponse initialRegistrationResponse = new InitialRegistrationResponse();
            Map params = new HashMap();
            params.put("profile", profile);
            if (response != null && !response.equals("null")) {
                params.put("response", Base64.decode(response));
            }
            params.put("userPassword", userPassword);
            params.put("acquireContextFlag", 0);

            boolean result = initialRegistrationResponse.verifyResponse(params);
            if (!result) {
                if (initialRegistrationResponse.getResponseTypeCode() == LibraryWrapper.PKI_CMP_ERROR) {
                    throw new Exception("Проверка ответа на запрос для выпуска сертификатов (IR) завершилась неудачно.\n" +
                                        "CMP response type: " + initialRegistrationResponse.getResponseType() + ".\n" +
                                        "Error CMP status: " + initialRegistrationResponse.getErrorCmpStatus() + ".\n" +
                                        "Error CMP fail: " + initialRegistrationResponse.getErrorCmpFail());
                } else if (initialRegistrationResponse.getResponseTypeCode() == LibraryWrapper.PKI_CMP_IP) {
                    String ipStatus = CmpInfo.codeToFail(initialRegistrationResponse.getStatus());
                    throw new Exception("Проверка ответа на запрос для выпуска сертификатов (IR) завершилась неудачно.\n" +
                                        "PKI_CMP_IP status: " + ipStatus);
                } else {
                    throw new Exception("Проверка ответа на запрос для выпуска сертификатов (IR) завершилась неудачно.\n" +
                                        "Unkown response type code: " + initialRegistrationResponse.getResponseTypeCode());
                }
            }
            // A verified reply of any type other than the expected registration reply type is
            // rejected before its fields are read.
            if (initialRegistrationResponse.getResponseTypeCode() != LibraryWrapper.PKI_CMP_IP) {
                throw new Exception("Неизвестный ответ на запрос выпуска сертификатов (IR): " + initialRegistrationResponse.getResponseTypeCode());
            }

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(initialRegistrationResponse.getStatus()).append(COLUMN_SEPARATOR).append(initialRegistrationResponse.getTransactionId());
            return stringBuilder.toString();
        } catch (Throwable e) {
            lastError = "Не удалось проверить ответ на запрос для выпуска сертификатов (IR) (" + e.getMessage() + ")";
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a certificate status request from the profile and the integer keySpec only. No server
     * certificate or acquireContextFlag is put into the map.
     */
    public String ocspRequest(String profile, int keySpec) {
        try {
            lastError = "";
            checkProvider();
            profile = (profile != null && profile.equals("null")) ? null : profile;
            OCSPRequest ocspRequest = new OCSPRequest();
            Map params = new HashMap();
            params.put("profile", profile);
            params.put("keySpec", keySpec);

            byte[] request = ocspRequest.createRequest(params);
            if (request == null) {
                throw new Exception("Запрос для проверки статуса сертификата не был создан");
            }
            return new String(Base64.encode(request));
        } catch (Throwable e) {
            // The error text adds a hint to check that the certificate is present in the key
            // container.
            lastError = "Не удалось сформировать запрос для проверки статуса сертификата (" + e.getMessage() +
                        "). Проверьте наличие сертификата в ключевом контейнере";
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Verifies the reply to ocspRequest and returns its status. Returns null on failure, whose
     * message carries no CMP details, so callers must null-check before unboxing.
     */
    public Integer ocspResponse(String profile, String response) {
        try {
            lastError = "";
            checkProvider();
            profile = (profile != null && profile.equals("null")) ? null : profile;
            OCSPResponse ocspResponse = new OCSPResponse();
            Map params = new HashMap();
            params.put("profile", profile);
            if (response != null && !response.equals("null")) {
                params.put("response", Base64.decode(response));
            }

            boolean result = ocspResponse.verifyResponse(params);
            if (!result) {
                throw new Exception("Проверка ответа на запрос для проверки статуса сертификата завершилась неудачно");
            }
            return ocspResponse.getStatus();
        } catch (Throwable e) {
            lastError = "Не удалось проверить ответ на запрос для проверки статуса сертификата (" + e.getMessage() + ")";
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a revocation request. The integer reason is passed unchanged to the builder. Returns
     * Base64, or null with lastError.
     */
    public String revocationRequest(String profile, String serverCert, int reason) {
        try {
            lastError = "";
            checkProvider();
            profile = (profile != null && profile.equals("null")) ? null : profile;
            RevocationRequest revocationRequest = new RevocationRequest();
            Map params = new HashMap();
            params.put("profile", profile);
            if (serverCert != null && !serverCert.equals("null")) {
                params.put("serverCertificate", Base64.decode(serverCert));
            }
            params.put("reason", reason);
            params.put("acquireContextFlag", 0);

            byte[] request = revocationRequest.createRequest(params);
            if (request == null) {
                throw new Exception("Запрос отзыва сертификата не был создан");
            }
            return new String(Base64.encode(request));
        } catch (Throwable e) {
            lastError = "Не удалось сформировать запрос для отзыва сертификата (" + e.getMessage() + ")";
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Verifies the reply to revocationRequest. Returns true only after verification passes, and
     * false with lastError otherwise.
     */
    public boolean revocationResponse(String profile, String response) {
        try {
            lastError = "";
            checkProvider();
            profile = (profile != null && profile.equals("null")) ? null : profile;
            RevocationResponse revocationResponse = new RevocationResponse();
            Map params = new HashMap();
            params.put("profile", profile);
            if (response != null && !response.equals("null")) {
                params.put("response", Base64.decode(response));
            }
            params.put("acquireContextFlag", 0);

            boolean result = revocationResponse.verifyResponse(params);
            if (!result) {
                throw new Exception("Проверка ответа на запрос для отзыва сертификата завершилась неудачно.\n" +
                                    "CMP response type: " + revocationResponse.getResponseType() + ".\n" +
                                    "Error CMP status: " + revocationResponse.getErrorCmpStatus() + ".\n" +
                                    "Error CMP fail: " + revocationResponse.getErrorCmpFail());
            }
            return true;
        } catch (Throwable e) {
            lastError = "Не удалось проверить ответ на запрос для отзыва сертификата (" + e.getMessage() + ")";
            e.printStackTrace();
            return false;
        }
    }
}
