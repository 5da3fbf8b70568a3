/*
 * Builds a CMP certificate-confirmation message from a server polling response, using the Tumar
 * CSP through handles inherited from CmpRequest. The response is imported as a key, and its
 * transaction id is read from it. The id is copied into a newly generated CMP key that is marked
 * as a certConf and tied to the user's key. Exporting that key, with or without the response key,
 * produces the request bytes. The bytes are stored in the inherited request field and returned.
 */
package kz.prilano.cmp;

import java.util.Map;

import kz.prilano.core.UtilCM;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * CMP Certificate confirmation request
 */
public class CertificateConfirmationRequest extends CmpRequest {

    @Override
    protected byte[] create(Map params) {

        // The handle starts at 0 so the finally block destroys a user key only if cpGetUserKey
        // actually returned one. An early failure, such as a missing pollingResponse, skips the
        // destroy.
        Number handleUserKey = 0;
        try {

            byte pollingResponse[] = (byte[]) params.get("pollingResponse");

            if (pollingResponse == null)
                throw new NullPointerException("parameter pollingResponse is required");

            Boolean confirm = (Boolean) params.get("confirm");

            // Omitting "confirm" means confirming. Only an explicit false sends the rejecting
            // form.
            if (confirm == null)
                confirm = true;

            handleUserKey = TumarCspFunctions.cpGetUserKey(handleProv, profileKeySpec);
            // The polling response bytes are imported whole into handleKey1, which later gives
            // both the transaction id and the key to confirm.
            handleKey1 = TumarCspFunctions.cpImportKey(handleProv, pollingResponse,
                    pollingResponse.length, 0, 0);

            // CMP requires a certConf to carry the same transactionID as the exchange it confirms,
            // so the id is taken from the imported response.
            byte transId[] = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1,
                    LibraryWrapper.KP_CMP_TRANS_ID, 0);

            // handleKey2 is the outgoing message. Its type, transaction id, user key and optional
            // recipient are set on it before export.
            handleKey2 = TumarCspFunctions.cpGenKey(handleProv, LibraryWrapper.CALG_CMP_KEY, 1);

            int messageType = LibraryWrapper.PKI_CMP_CERT_CONF;

            // messageType is written as int bytes in SUN_CPU_ENDIAN order.
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_TYPE,
                    UtilCM.intToByte(messageType, LibraryWrapper.SUN_CPU_ENDIAN), 0);

            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_TRANS_ID, transId, 0);
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_EXP_KEY,
                    UtilCM.addressToByte(handleUserKey, LibraryWrapper.SUN_CPU_ENDIAN), 0);

            // The recipient subject is set only when a non-empty server certificate is available.
            // Otherwise that parameter is left unset.
            if(serverCertificate != null&&serverCertificate.length>0) {
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_RCP_SUBJ,
                        serverCertificate, 0);
            }

            // Without the imported response key the certificate is not confirmed
            if (confirm) {
                request = TumarCspFunctions.cpExportKeyData(handleProv, handleKey1, handleKey2,
                        LibraryWrapper.PUBLICKEYBLOB_CMP, 0);
            } else {
                request = TumarCspFunctions.cpExportKeyData(handleProv, 0, handleKey2,
                        LibraryWrapper.PUBLICKEYBLOB_CMP, 0);
            }

            return request;
        } finally {
            // Only the user key handle is released here, even when export throws.
            if (handleUserKey.longValue() != 0L) {
                TumarCspFunctions.cpDestroyKey(handleProv, handleUserKey);
            }
        }
    }

}
