/*
 * Builds CMP general-message requests that add, change, read or delete personal data identified by
 * an OID. create checks the body, the OID and the operation type from the params map, then
 * dispatches on the four constants. Add and modify encrypt the body under a fresh session key,
 * wrap it as PKCS#7 data keyed to the server certificate, and attach the result to a CMP key in
 * handleKey2. Get and delete send the body unchanged. Every path returns the exported request,
 * also stores it in the inherited request field, and leaves handleKey1 and handleKey2 set for
 * later use.
 */
package kz.prilano.cmp;

import java.util.Map;

import kz.prilano.core.UtilCM;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * Класс для формирования запроса персональной информации
 *
 */
public class SecretRequest extends CmpRequest {

    /**
     * SecretResponse switches on these same codes to decide whether a reply carries data to
     * decrypt.
     */
    public final static int ADD     = 0;
    public final static int MOD     = 1;
    public final static int GET     = 2;
    public final static int DEL     = 3;

    /**
     * Формирование запроса
     * @param params параметры передаваемые в запросе
     * @return byte[]
     */
    @Override
    protected byte[] create(Map params) {
        // All four operations require a body. Add and modify treat it as plaintext to encrypt,
        // while get and delete pass it as the general value unchanged.
        byte[] body = (byte[]) params.get("body");

        if (body == null) {
            throw new NullPointerException("parameter body is required");
        }

        String secretOperationOid = (String) params.get("secretOperationOid");

        if (secretOperationOid == null || secretOperationOid.trim().length() == 0) {
            throw new NullPointerException("parameter secretOperationOid is required");
        }

        Integer operationType = (Integer) params.get("operationType");

        if (operationType == null) {
            throw new IllegalArgumentException("Operation type must not be null");
        }

        switch (operationType) {
            case ADD:
                return addSecretRequest(body, secretOperationOid);
            case MOD:
                return modSecretRequest(body, secretOperationOid);
            case GET:
            	// A GET for CMP_GENERAL_PASS is refused before any provider call is made.
            	if (secretOperationOid.equals(LibraryWrapper.CMP_GENERAL_PASS)) {
            		throw new IllegalArgumentException("User cannot get own secret");
            	}

            	return getSecretRequest(body, secretOperationOid);
            case DEL:
                return delSecretRequest(body, secretOperationOid);
            default:
                throw new IllegalArgumentException("Unknown operation type: " + operationType);
        }
    }

    /**
     * Формирование запроса на добавление личной информации
     * @param body - тело сообщение из полей анкеты
     * @return byte[]
     */
    private byte[] addSecretRequest(byte[] body, String secretOperationOid) {
        // Starts at 0 so the finally block destroys only a server key that was actually imported.
        Number hSignKey = 0;
        try {
            // The profile key is fetched only so its handle address can be written into the CMP
            // key. It is destroyed and replaced by the session key further down.
            handleKey1 = TumarCspFunctions.cpGetUserKey(handleProv, profileKeySpec);
            handleKey2 = TumarCspFunctions.cpGenKey(handleProv, LibraryWrapper.CALG_CMP_KEY, 0);

            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_GEN_OID, secretOperationOid.getBytes(), 0);
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_EXP_KEY, UtilCM.addressToByte(handleKey1, LibraryWrapper.SUN_CPU_ENDIAN), 0);

            // Add requires the server certificate, since the body is encrypted for its key. A
            // missing one throws after handleKey1 and handleKey2 are already allocated.
            if (serverCertificate == null || serverCertificate.length <= 0) {
                throw new NullPointerException("Сертификат сервера не может быть null");
            }

            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_RCP_SUBJ, serverCertificate, 0);

            hSignKey = TumarCspFunctions.cpImportKey(handleProv, serverCertificate, serverCertificate.length, 0, 0);
            byte[] algId = TumarCspFunctions.cpGetKeyParamData(handleProv, hSignKey, LibraryWrapper.KP_ALGID, 0);
            int algIdInt = UtilCM.byteToInt(algId, 0, 1);

            // Only the low nine bits of the server key's algorithm id are compared. For example, a
            // value of 90 selects CALG_T3DES and a value of 30 selects CALG_GOST.
            if ((algIdInt & 0x1ff) >= 80) {
                algIdInt = LibraryWrapper.CALG_T3DES;
            } else {
                algIdInt = LibraryWrapper.CALG_GOST;
            }

            // The profile key is released only after its address has been written into handleKey2.
            if (handleKey1.longValue() != 0L) {
                TumarCspFunctions.cpDestroyKey(handleProv, handleKey1);
            }

            // The session key must be exportable so the next steps can export it wrapped together
            // with the encrypted body.
            handleKey1 = TumarCspFunctions.cpGenKey(handleProv, algIdInt, LibraryWrapper.CRYPT_EXPORTABLE);

            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, LibraryWrapper.KP_MODE, UtilCM.intToByte(LibraryWrapper.CRYPT_MODE_CBC, LibraryWrapper.SUN_CPU_ENDIAN), 0);
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, LibraryWrapper.KP_PADDING, UtilCM.intToByte(LibraryWrapper.PKCS5_PADDING, LibraryWrapper.SUN_CPU_ENDIAN), 0);

            // Encrypts with CBC mode and PKCS5 padding. The ciphertext and its length are then
            // stored on the session key so that the export packs them together.
            byte[] encryptedData = TumarCspFunctions.cpEncrypt(handleProv, handleKey1, 0, 1, 0, body, body.length, body.length);

            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, LibraryWrapper.KP_PKCS7_DATA_SIZE, UtilCM.intToByte(encryptedData.length, LibraryWrapper.SUN_CPU_ENDIAN), 0);
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, LibraryWrapper.KP_PKCS7_DATA, encryptedData, 0);

            // The size is queried against the server key first and then used to size the actual
            // export buffer.
            int sz = TumarCspFunctions.cpExportKeyDataSize(handleProv, handleKey1, hSignKey, LibraryWrapper.SIMPLEBLOB_P7, 33554432);

            byte[] data = TumarCspFunctions.cpExportKeyDataEx(handleProv, handleKey1, 0, LibraryWrapper.SIMPLEBLOB_P7, 33554432, sz);

            // The exported blob becomes the CMP general value sent for the OID.
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_GEN_VAL, data, 0);

            // Exports the session key through the CMP key to produce the final request bytes.
            request = TumarCspFunctions.cpExportKeyData(handleProv, handleKey1, handleKey2, LibraryWrapper.PUBLICKEYBLOB_CMP, 0);
        } finally {
            // Only the imported server key is released, and handleKey1 and handleKey2 stay on the
            // object.
            if (hSignKey.longValue() != 0L) {
            	TumarCspFunctions.cpDestroyKey(handleProv, hSignKey);
            }
        }

        return request;
    }

    /**
     * Формирование запроса на изменение личной информации
     * @param body тело сообщение из полей анкеты
     * @return CMP ответ
     */
    private byte[] modSecretRequest(byte[] body, String secretOperationOid) {
        // Makes the same provider calls in the same order as addSecretRequest, so a change to one
        // should be mirrored in the other.
        Number hSignKey = 0;
        try {
            handleKey1 = TumarCspFunctions.cpGetUserKey(handleProv, profileKeySpec);
            handleKey2 = TumarCspFunctions.cpGenKey(handleProv, LibraryWrapper.CALG_CMP_KEY, 0);

            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_GEN_OID, secretOperationOid.getBytes(), 0);
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_EXP_KEY, UtilCM.addressToByte(handleKey1, LibraryWrapper.SUN_CPU_ENDIAN), 0);

            if (serverCertificate == null || serverCertificate.length <= 0) {
                throw new NullPointerException("Сертификат сервера не может быть null");
            }

            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_RCP_SUBJ, serverCertificate, 0);

            hSignKey = TumarCspFunctions.cpImportKey(handleProv, serverCertificate, serverCertificate.length, 0, 0);
            byte[] algId = TumarCspFunctions.cpGetKeyParamData(handleProv, hSignKey, LibraryWrapper.KP_ALGID, 0);
            int algIdInt = UtilCM.byteToInt(algId, 0, 1);

            if ((algIdInt & 0x1ff) >= 80) {
                algIdInt = LibraryWrapper.CALG_T3DES;
            } else {
                algIdInt = LibraryWrapper.CALG_GOST;
            }

            if (handleKey1.longValue() != 0L) {
                TumarCspFunctions.cpDestroyKey(handleProv, handleKey1);
            }

            handleKey1 = TumarCspFunctions.cpGenKey(handleProv, algIdInt, LibraryWrapper.CRYPT_EXPORTABLE);

            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, LibraryWrapper.KP_MODE, UtilCM.intToByte(LibraryWrapper.CRYPT_MODE_CBC, LibraryWrapper.SUN_CPU_ENDIAN), 0);
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, LibraryWrapper.KP_PADDING, UtilCM.intToByte(LibraryWrapper.PKCS5_PADDING, LibraryWrapper.SUN_CPU_ENDIAN), 0);

            byte[] encryptedData = TumarCspFunctions.cpEncrypt(handleProv, handleKey1, 0, 1, 0, body, body.length, body.length);

            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, LibraryWrapper.KP_PKCS7_DATA_SIZE, UtilCM.intToByte(encryptedData.length, LibraryWrapper.SUN_CPU_ENDIAN), 0);
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, LibraryWrapper.KP_PKCS7_DATA, encryptedData, 0);

            int sz = TumarCspFunctions.cpExportKeyDataSize(handleProv, handleKey1, hSignKey, LibraryWrapper.SIMPLEBLOB_P7, 33554432);

            byte[] data = TumarCspFunctions.cpExportKeyDataEx(handleProv, handleKey1, 0, LibraryWrapper.SIMPLEBLOB_P7, 33554432, sz);

            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_GEN_VAL, data, 0);

            request = TumarCspFunctions.cpExportKeyData(handleProv, handleKey1, handleKey2, LibraryWrapper.PUBLICKEYBLOB_CMP, 0);
        } finally {
            if (hSignKey.longValue() != 0L) {
            	TumarCspFunctions.cpDestroyKey(handleProv, hSignKey);
            }
        }

        return request;
    }

    /**
     * Формирование запроса на получение личной информации
     * @param body тело сообщение из раннее полученных polling reponse
     * @return CMP ответ
     */
    private byte[] getSecretRequest(byte[] body, String secretOperationOid) {
        // Starts at 0 so the finally block destroys only a key-exchange key that was actually
        // obtained.
        Number hSignKey = 0;
        try {
            handleKey1 = TumarCspFunctions.cpGetUserKey(handleProv, profileKeySpec);
            handleKey2 = TumarCspFunctions.cpGenKey(handleProv, LibraryWrapper.CALG_CMP_KEY, 0);

            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_GEN_OID, secretOperationOid.getBytes(), 0);
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_EXP_KEY, UtilCM.addressToByte(handleKey1, LibraryWrapper.SUN_CPU_ENDIAN), 0);
            // The body goes in unencrypted as the general value.
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_GEN_VAL, body, 0);

            // Unlike add and modify, get treats the server certificate as optional.
            if (serverCertificate != null && serverCertificate.length > 0) {
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_RCP_SUBJ, serverCertificate, 0);
            }

            // hSignKey holds the user's own key-exchange key here, used to attach the client's
            // exchange certificate to the CMP key. SecretResponse later decrypts the PKCS#7 data
            // returned for a GET.
            hSignKey = TumarCspFunctions.cpGetUserKey(handleProv, LibraryWrapper.AT_KEYEXCHANGE);
            byte[] clientExchCert = TumarCspFunctions.cpGetKeyParamData(handleProv, hSignKey, LibraryWrapper.KP_CERTIFICATE, 0);
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CERTIFICATE, clientExchCert, 0);

            request = TumarCspFunctions.cpExportKeyData(handleProv, handleKey1, handleKey2, LibraryWrapper.PUBLICKEYBLOB_CMP, 0);
        } finally {
            if (hSignKey.longValue() != 0L) {
            	TumarCspFunctions.cpDestroyKey(handleProv, hSignKey);
            }
        }

        return request;
    }

    /**
     * Формирование запроса на удаление личной информации
     * @param body тело сообщение из раннее полученных polling reponse
     * @return CMP ответ
     */
    private byte[] delSecretRequest(byte[] body, String secretOperationOid) {
        // No temporary key is opened here, so no finally block is needed, and both handles remain
        // in the fields.
        handleKey1 = TumarCspFunctions.cpGetUserKey(handleProv, profileKeySpec);
        handleKey2 = TumarCspFunctions.cpGenKey(handleProv, LibraryWrapper.CALG_CMP_KEY, 0);

        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_GEN_OID, secretOperationOid.getBytes(), 0);
        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_EXP_KEY, UtilCM.addressToByte(handleKey1, LibraryWrapper.SUN_CPU_ENDIAN), 0);
        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_GEN_VAL, body, 0);

        if (serverCertificate != null && serverCertificate.length > 0) {
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_RCP_SUBJ, serverCertificate, 0);
        }

        request = TumarCspFunctions.cpExportKeyData(handleProv, handleKey1, handleKey2, LibraryWrapper.PUBLICKEYBLOB_CMP, 0);

        return request;
    }
}
