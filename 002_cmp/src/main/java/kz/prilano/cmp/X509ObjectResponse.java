package kz.prilano.cmp;

import java.util.Map;

import org.bouncycastle.crypto.RuntimeCryptoException;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * Класс содержит объект сервера (сертификат или СОС) из ответа на запрос объекта сервера
 */
public class X509ObjectResponse extends CmpResponse {

    /**
     * Проверка на ответ
     * @param params параметры ответа, objectTypeOid - OID запрошенного объекта
     * @return boolean
     */
    @Override
    protected boolean verify(Map params) {
        if (responseTypeCode != LibraryWrapper.PKI_CMP_GENP) {
            throw new RuntimeCryptoException("Unknown x509 object response type: " + responseTypeCode);
        }

        String objectTypeOid = (String) params.get("objectTypeOid");

        if (objectTypeOid == null || objectTypeOid.trim().length() == 0) {
            throw new NullPointerException("parameter objectTypeOid is required");
        }

        // The OID selects the value that param 91 gives, as in SecretResponse.
        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, LibraryWrapper.KP_CMP_GEN_OID, objectTypeOid.getBytes(), 0);
        usefulData = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1, LibraryWrapper.KP_CMP_GEN_VAL, 0);

        return true;
    }
}
