/*
 * Shared driver for checking CMP responses from a CA. verifyResponse reads and checks the
 * parameter map, makes sure a named profile exists, opens the CSP context and works out the key
 * spec. It then imports the response into handleKey1 and reads its type. An error response fills
 * the status and failure texts and ends with false. Any other response has its transaction id and
 * signer certificate read, is checked against that certificate when no user password is given, and
 * is then passed to the subclass's verify, whose result is returned; the finally block frees every
 * handle.
 */
package kz.prilano.cmp;

import java.util.Map;

import kz.prilano.core.UtilCM;
import org.bouncycastle.crypto.RuntimeCryptoException;
import kz.prilano.tumarcsp.CSPUtil;
import kz.prilano.tumarcsp.KeyParams;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.ProfileParams;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * Основной класс для работы
 * с профайлом, полученным по заданному url
 * и для передачи распарсеных данных
 */
public abstract class CmpResponse extends CmpData {

    /**
     * Raw response bytes from the parameter map; the same data is imported into handleKey1.
     */
    protected byte[] response;

    /**
     * First byte of the KP_CMP_TYPE data, for example PKI_CMP_ERROR or a type the subclass checks.
     */
    protected int responseTypeCode;

    /**
     * The name CmpInfo gives for responseTypeCode.
     */
    protected String responseType;

    //error data
    protected String errorCmpStatus;
    /**
     * errorCmpStatus and this field are set only for error responses. This one also needs a
     * failure byte that can be read and is not 0xFF.
     */
    protected String errorCmpFail;

    /**
     * Certificate read from the response's KP_CERTIFICATE; used to check the response when no
     * password is given.
     */
    protected byte[] signerCertificate;

    //Useful data
    protected byte[] usefulData;

    protected CmpResponse() {
        super();
    }

    /**
     * Get the response
     * received from CA
     *
     * @return response or null
     */
    public byte[] getResponse() {
        return response;
    }

    /**
     * Get the response type
     *
     * @return responseTypeCode
     */
    public int getResponseTypeCode() {
        return responseTypeCode;
    }

    /**
     * Get the response type
     *
     * @return responseType or null
     */
    public String getResponseType() {
        return responseType;
    }

    /**
     * Get a message about error
     *
     * @return error or null
     */
    public String getErrorCmpStatus() {
        return errorCmpStatus;
    }

    /**
     * Get a message about failure
     *
     * @return failure or null
     */
    public String getErrorCmpFail() {
        return errorCmpFail;
    }

    /**
     * Get the signer Certificate
     *
     * @return signerCertificate or null
     */
    public byte[] getSignerCertificate() {
        return this.signerCertificate;
    }

    /**
     * Get the usefulData
     *
     * @return usefulData or null
     */
    public byte[] getUsefulData() {
        return this.usefulData;
    }

    protected void initFields() {
        super.initFields();

        this.response = null;
        this.responseTypeCode = 0;
        this.responseType = null;

        this.errorCmpStatus = null;
        this.errorCmpFail = null;

        this.signerCertificate = null;

        this.usefulData = null;

    }

    public boolean verifyResponse(Map params) {
        boolean result = false;
        Number hCaKey = null;
        try {
            // Must run first because the handle fields are null until initFields, and the finally
            // block calls longValue on them.
            initFields();
            //mandatory
            this.profile = (String) params.get("profile");
            if (this.profile == null || this.profile.trim().length() == 0) {
                throw new NullPointerException("parameter profile is required");
            }
            //mandatory
            this.response = (byte[]) params.get("response");
            // Only null is rejected; an empty array goes on to the CSP import.
            if (this.response == null) {
                throw new NullPointerException("parameter response is required");
            }
            //mandatory
            this.acquireContextFlag = (Integer) params.get("acquireContextFlag");
            if (this.acquireContextFlag == null) {
                throw new NullPointerException("parameter acquireContextFlag is required");
            }

            boolean profileChecking = ProfileParams.isProfile(this.profile);
            if (profileChecking) {
                try {
                    Boolean profileExists = this.profileInfo.isProfileExists(this.profile);
                    // Same auto-create rule as createRequest, except that the name reaches
                    // createProfile without first being normalised by getProfileName(..., false).
                    if ((profileExists == null || !profileExists.booleanValue())
                            && this.acquireContextFlag.intValue() != LibraryWrapper.CRYPT_VERIFYCONTEXT) {
                        System.out.println("Profile \"" + this.profile + "\" is not exists. Try to create");
                        this.profileCreator.createProfile(this.profile,
                                "file",
                                this.profile, "",
                                this.fileHelper.getDefaultKeysPath(),
                                "bin",
                                LibraryWrapper.ALG_RSA_1536_EXCH,
                                LibraryWrapper.DEFAULT_ALG_SIGN);
                        System.out.println("Profile \"" + this.profile + "\" created");
                    }
                } catch (Exception e) {
                    System.err.println("Cannot create profile: " + this.profile);
                    e.printStackTrace();
                }
                this.profile = ProfileParams.getProfileName(this.profile, true);
            }
            this.handleProv = TumarCspFunctions.cpAcquireContext(this.profile, this.acquireContextFlag, LibraryWrapper.PV_TABLE);

            if (!profileChecking) {
                // For a non-profile name, the key spec comes from the key whose serial number is
                // in the URL. getIndexSN finds that key's position in the provider's key list, and
                // the algorithm id at that position is mapped to a key type. Any failure,
                // including an unknown serial, becomes a RuntimeCryptoException naming the serial.
                String serialNumber = this.profileInfo.getDataFromUrl(this.profile, LibraryWrapper.URL_SN);
                try {
                    KeyParams keyParams = new KeyParams(this.handleProv);
                    Object[] algID = keyParams.getKeyAlgIDList();
                    CSPUtil cspUtil = new CSPUtil();
                    this.profileKeySpec = cspUtil.getTypeKey((Integer) algID[keyParams.getIndexSN(serialNumber).intValue()]);
                } catch (Exception e) {
                    throw new RuntimeCryptoException("Cannot obtain key usage for key with serial number: " + serialNumber);
                }
            }

            // Получим дескриптор ключа на основном шаге
            this.handleKey1 = TumarCspFunctions.cpImportKey(this.handleProv, response, response.length, 0, 0);

            // Получим тип ответа на основном шаге
            byte[] type = TumarCspFunctions.cpGetKeyParamData(this.handleProv, this.handleKey1, LibraryWrapper.KP_CMP_TYPE, 0);
            // Only the first byte decides the type.
            this.responseTypeCode = UtilCM.byteToInt(type, 0, 1);
            this.responseType = CmpInfo.codeToResponseType(this.responseTypeCode);

            //Проверка ошибок
            if (this.responseTypeCode == LibraryWrapper.PKI_CMP_ERROR) {
                // Распарсим ошибки
                byte[] status = TumarCspFunctions.cpGetKeyParamData(this.handleProv, this.handleKey1, LibraryWrapper.KP_CMP_STATUS, 0);
                // The status is the first byte, turned into text by CmpInfo.
                int statusInt = UtilCM.byteToInt(status, 0, 1);
                this.errorCmpStatus = CmpInfo.codeToStatus(statusInt);

                try {
                    byte[] fail = TumarCspFunctions.cpGetKeyParamData(this.handleProv, this.handleKey1, LibraryWrapper.KP_CMP_FAIL, 0);
                    int failInt = UtilCM.byteToInt(fail, 0, 1);
                    // A failure byte of 0xFF leaves errorCmpFail null, as does any failure to read
                    // it.
                    if (failInt != 0xFF) {
                        this.errorCmpFail = CmpInfo.codeToFail(failInt);
                    }
                } catch (Exception e) {
                    this.errorCmpFail = null;
                }
                // Returns false without calling the subclass; the finally block still frees the
                // handles.
                return result;
            }

            // Получим transId - transaction-id in hex
            byte[] transId = TumarCspFunctions.cpGetKeyParamData(this.handleProv, this.handleKey1, LibraryWrapper.KP_CMP_TRANS_ID, 0);
            // Transaction id bytes are decoded with the platform default charset.
            this.transactionId = new String(transId);

            //get signer certificate
            this.signerCertificate = TumarCspFunctions.cpGetKeyParamData(this.handleProv, this.handleKey1, LibraryWrapper.KP_CERTIFICATE, 0);

            //get ca certificate
            String userPassword = (String) params.get("userPassword");
            // The signer checks run only when a signer certificate is present and no non-blank
            // password is given. With a password the response is left to the subclass;
            // DepositionResponse then checks it with a password-based key.
            if (this.signerCertificate != null
                    && (userPassword == null || userPassword.trim().length() == 0)) {
                try {
                    try {
                        // If no CA key is present, caCertificate stays null; the certificate
                        // structure check below runs all the same.
                        hCaKey = TumarCspFunctions.cpGetUserKey(this.handleProv, LibraryWrapper.AT_SIGNATURE);
                        // The CA certificate is read from the owner's AT_SIGNATURE key. Any
                        // exception is swallowed and leaves it null.
                        this.caCertificate = TumarCspFunctions.cpGetKeyParamData(this.handleProv, hCaKey, LibraryWrapper.KP_CERTIFICATE_CA, 0);
                    } catch (Exception e) {
                        this.caCertificate = null;
                    }
                    // Проверим сертификат
                    // Verify the certificate structure against the CA certificates the CSP holds
                    TumarCspFunctions.cpVerifySignature(this.handleProv, 0,
                            this.signerCertificate,
                            this.signerCertificate.length,
                            0,
                            null,
                            LibraryWrapper.CRYPT_OBJECT_CRT);
                } finally {
                    // hCaKey is a local handle that the outer cleanup does not see, so it is
                    // destroyed here even when the certificate check throws.
                    if (hCaKey != null && hCaKey.longValue() != 0L) {
                        TumarCspFunctions.cpDestroyKey(this.handleProv, hCaKey);
                    }
                }
                // Create a key record for import of a signer's certificate
                this.handleKey2 = TumarCspFunctions.cpImportKey(this.handleProv,
                        signerCertificate,
                        signerCertificate.length,
                        0,
                        0);
                // Verify signature of a message certificate request
                TumarCspFunctions.cpVerifySignature(this.handleProv, 0,
                        this.response, this.response.length,
                        this.handleKey2, "",
                        LibraryWrapper.CRYPT_OBJECT_CMP);
            }

            // By now handleProv, handleKey1 (the imported response), responseTypeCode and
            // transactionId are set for the subclass.
            result = this.verify(params);
        } finally {
            // Destroy keys
            if (this.handleKey1.longValue() != 0L) {
                // Subclasses may have replaced handleKey1 or handleKey2; whatever the fields hold
                // at this point is destroyed.
                TumarCspFunctions.cpDestroyKey(this.handleProv, this.handleKey1);
            }
            if (this.handleKey2.longValue() != 0L) {
                TumarCspFunctions.cpDestroyKey(this.handleProv, this.handleKey2);
            }
            if (this.handleProv.longValue() != 0L) {
                TumarCspFunctions.cpReleaseContext(this.handleProv, 0);
            }
        }
        return result;
    }

    /**
     * Returns true for an accepted response. CertificationResponse returns false for other
     * statuses, and both CertificationResponse and DepositionResponse throw on unexpected response
     * types.
     */
    protected abstract boolean verify(Map params);

}
