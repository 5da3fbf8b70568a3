/*
 * Builds a CMP general message asking the server for the object named by the caller's OID. The OID
 * goes into the request unchanged as the general-message OID, so any OID passed is sent. The user
 * key signs, and the server certificate, if present, names the recipient.
 */
package kz.prilano.cmp;

import java.util.Map;

import kz.prilano.core.UtilCM;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * Класс формирования запроса объекта сервера: сертификата сервера (OID 1.3.6.1.5.5.7.4.1)
 * или СОС (OID 1.3.6.1.5.5.7.4.6)
 */
public class X509ObjectRequest extends CmpRequest {

    /**
     * Формирование запроса
     * @param params параметры запроса, objectTypeOid - OID запрашиваемого объекта
     * @return byte[]
     */
    @Override
    protected byte[] create(Map params) {
        String objectTypeOid = (String) params.get("objectTypeOid");

        // A missing or blank OID fails before any key handle is taken, so a bad call creates no
        // CSP key objects.
        if (objectTypeOid == null || objectTypeOid.trim().length() == 0) {
            throw new NullPointerException("parameter objectTypeOid is required");
        }

        // Same steps as SecretRequest.delSecretRequest, without a body.
        handleKey1 = TumarCspFunctions.cpGetUserKey(handleProv, profileKeySpec);
        handleKey2 = TumarCspFunctions.cpGenKey(handleProv, LibraryWrapper.CALG_CMP_KEY, 0);

        // getBytes uses the platform charset; a dotted OID string is plain ASCII digits and dots.
        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_GEN_OID, objectTypeOid.getBytes(), 0);
        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_EXP_KEY, UtilCM.addressToByte(handleKey1, LibraryWrapper.SUN_CPU_ENDIAN), 0);

        if (serverCertificate != null && serverCertificate.length > 0) {
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_RCP_SUBJ, serverCertificate, 0);
        }

        request = TumarCspFunctions.cpExportKeyData(handleProv, handleKey1, handleKey2, LibraryWrapper.PUBLICKEYBLOB_CMP, 0);

        return request;
    }
}
