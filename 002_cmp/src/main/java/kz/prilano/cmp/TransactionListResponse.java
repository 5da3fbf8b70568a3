/*
 * Extracts the transaction list from a genp reply; any other reply type throws. The list OID is
 * set on the response key first, because the CSP returns the general value for the OID currently
 * selected.
 */
package kz.prilano.cmp;

import java.util.Map;

import org.bouncycastle.crypto.RuntimeCryptoException;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * Класс содержит список транзакций из ответа (разбирается TransactionInfo)
 */
public class TransactionListResponse extends CmpResponse {

    /**
     * Проверка на ответ
     * @param params параметры ответа
     * @return boolean
     */
    @Override
    protected boolean verify(Map params) {
        if (responseTypeCode != LibraryWrapper.PKI_CMP_GENP) {
            throw new RuntimeCryptoException("Unknown transaction list response type: " + responseTypeCode);
        }

        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, LibraryWrapper.KP_CMP_GEN_OID, LibraryWrapper.CMP_GENERAL_TRANS_LIST.getBytes(), 0);
        // The raw value is stored in usefulData without parsing.
        usefulData = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1, LibraryWrapper.KP_CMP_GEN_VAL, 0);

        return true;
    }
}
