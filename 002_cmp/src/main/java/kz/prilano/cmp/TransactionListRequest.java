/*
 * Builds a CMP general message asking for the transaction list. A fresh CMP key object receives
 * the transaction-list OID and the user key's handle for signing, plus the server certificate as
 * recipient when one is set. The CSP export then produces the request bytes.
 */
package kz.prilano.cmp;

import java.util.Map;

import kz.prilano.core.UtilCM;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * Класс формирования запроса списка транзакций
 */
public class TransactionListRequest extends CmpRequest {

    /**
     * Формирование запроса
     * @param params параметры запроса
     * @return byte[]
     */
    @Override
    protected byte[] create(Map params) {
        handleKey1 = TumarCspFunctions.cpGetUserKey(handleProv, profileKeySpec);
        handleKey2 = TumarCspFunctions.cpGenKey(handleProv, LibraryWrapper.CALG_CMP_KEY, 0);

        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_GEN_OID, LibraryWrapper.CMP_GENERAL_TRANS_LIST.getBytes(), 0);
        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_EXP_KEY, UtilCM.addressToByte(handleKey1, LibraryWrapper.SUN_CPU_ENDIAN), 0);

        if (serverCertificate != null && serverCertificate.length > 0) {
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_RCP_SUBJ, serverCertificate, 0);
        }

        // The user key is given both here and as the export-key param above; the result is stored
        // in request and also returned.
        request = TumarCspFunctions.cpExportKeyData(handleProv, handleKey1, handleKey2, LibraryWrapper.PUBLICKEYBLOB_CMP, 0);

        return request;
    }
}
