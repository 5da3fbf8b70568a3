/*
 * Checks the reply to a SecretRequest and, for a GET, extracts the requested data. Only general
 * responses are accepted, and the params must carry the same operation type and OID as the
 * request. For a GET, verify reads the general value for the OID from handleKey1 and imports it as
 * a key. It then reads the PKCS#7 data and its size and decrypts them into usefulData. Add, modify
 * and delete are only confirmed.
 */
package kz.prilano.cmp;

import java.util.Map;

import kz.prilano.core.UtilCM;
import org.bouncycastle.crypto.RuntimeCryptoException;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * Класс содержит данные с ответа на запрос персональной информации
 *
 */
public class SecretResponse extends CmpResponse {
    /**
     * Проверка на ответ
     * @param params параметры ответа
     * @return boolean
     */
    @Override
    protected boolean verify(Map params) {
        // Any type other than a general response is rejected before the params are read.
        if (responseTypeCode != LibraryWrapper.PKI_CMP_GENP) {
            throw new RuntimeCryptoException("Unknown secret response type: " + responseTypeCode);
        }

        String secretOperationOid = (String) params.get("secretOperationOid");
        Integer operationType = (Integer) params.get("operationType");

        if (operationType == null) {
            throw new IllegalArgumentException("Operation type must not be null");
        }

        switch (operationType) {
            case SecretRequest.GET:
            	if (secretOperationOid == null || secretOperationOid.trim().length() == 0) {
                    throw new NullPointerException("parameter secretOperationOid is required");
                }

                // The OID must be set on handleKey1 before the general value is read, since it
                // selects which value comes back.
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, LibraryWrapper.KP_CMP_GEN_OID, secretOperationOid.getBytes(), 0);
                usefulData = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1, LibraryWrapper.KP_CMP_GEN_VAL, 0);
                if (handleKey1.longValue() != 0L) {
                	TumarCspFunctions.cpDestroyKey(handleProv, handleKey1);
                }
                // handleKey1 is replaced by the imported key, so the size read, the data read and
                // the decryption that follow all use it.
                handleKey1 = TumarCspFunctions.cpImportKey(handleProv, usefulData, usefulData.length, 0, 0);
                byte[] pkcs7len = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1, LibraryWrapper.KP_PKCS7_DATA_SIZE, 0);
                int pkcs7lenInt = UtilCM.byteToInt(pkcs7len, 0, 1);
                // A zero size is treated as an error instead of trying to decrypt empty data.
                if (pkcs7lenInt == 0) {
                    throw new RuntimeCryptoException("CMP_GENERAL_GET_USER_DETAILS. EnvelopedData size is 0");
                }
                byte[] pkcs7 = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1, LibraryWrapper.KP_PKCS7_DATA, 0);
                usefulData = TumarCspFunctions.cpDecrypt(handleProv, handleKey1, 0, 1, 0, pkcs7, pkcs7lenInt);
                break;
            // These operations carry no reply data, so usefulData is left unchanged.
            case SecretRequest.ADD:
            case SecretRequest.MOD:
            case SecretRequest.DEL:
                break;
            default:
                throw new IllegalArgumentException("Unknown operation type: " + operationType);
        }

        return true;
    }
}
