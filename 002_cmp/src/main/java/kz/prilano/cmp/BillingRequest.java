/*
 * Builds a CMP general message asking for the operations of one date. The CSP does all the
 * encoding. A fresh CMP key object receives the operation OID, the user key used for signing, the
 * date and, optionally, the recipient. The export call then produces the request bytes, which are
 * also kept in request.
 */
package kz.prilano.cmp;

import java.util.Date;
import java.util.Map;

import org.bouncycastle.asn1.DERGeneralizedTime;
import kz.prilano.core.UtilCM;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * Класс формирования запроса списка операций (биллинга) на дату
 */
public class BillingRequest extends CmpRequest {

    /**
     * Формирование запроса
     * @param params параметры запроса, date - дата операций
     * @return byte[]
     */
    @Override
    protected byte[] create(Map params) {
        Date date = (Date) params.get("date");

        // A missing date fails before any key handle is obtained, so a bad call creates no CSP key
        // objects.
        if (date == null) {
            throw new NullPointerException("parameter date is required");
        }

        handleKey1 = TumarCspFunctions.cpGetUserKey(handleProv, profileKeySpec);
        handleKey2 = TumarCspFunctions.cpGenKey(handleProv, LibraryWrapper.CALG_CMP_KEY, 0);

        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_GEN_OID, LibraryWrapper.CMP_GENERAL_GET_OPER_CA.getBytes(), 0);
        // The signing key is passed by its handle value, as bytes in the order that SUN_CPU_ENDIAN
        // selects.
        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_EXP_KEY, UtilCM.addressToByte(handleKey1, LibraryWrapper.SUN_CPU_ENDIAN), 0);
        // The date travels as a DER GeneralizedTime.
        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_GEN_VAL, new DERGeneralizedTime(date).getDEREncoded(), 0);

        // Without a server certificate, no recipient subject is set.
        if (serverCertificate != null && serverCertificate.length > 0) {
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_RCP_SUBJ, serverCertificate, 0);
        }

        request = TumarCspFunctions.cpExportKeyData(handleProv, handleKey1, handleKey2, LibraryWrapper.PUBLICKEYBLOB_CMP, 0);

        return request;
    }
}
