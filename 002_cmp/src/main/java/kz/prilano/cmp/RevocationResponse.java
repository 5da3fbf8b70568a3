/*
 * Checks a revocation reply. Its type must be rp, otherwise it throws. The status read from the
 * CSP then decides the result: only accepted or granted-with-mods return true.
 */
package kz.prilano.cmp;

import java.util.Map;

import kz.prilano.core.UtilCM;
import org.bouncycastle.crypto.RuntimeCryptoException;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * Класс проверки ответа на запрос отзыва сертификата
 */
public class RevocationResponse extends CmpResponse {

    protected boolean verify(Map params) {
        if (responseTypeCode != LibraryWrapper.PKI_CMP_RP) {
            throw new RuntimeCryptoException("Unknown revocation response type: " + responseTypeCode);
        }
        byte[] statusBytes = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1, LibraryWrapper.KP_CMP_STATUS, 0);
        int status = UtilCM.byteToInt(statusBytes, 0, 1);
        // A refused revocation is reported through errorCmpStatus, as an error response is.
        if (status != LibraryWrapper.PKISTATUS_INFO_ACCEPTED && status != LibraryWrapper.PKISTATUS_INFO_GRANTED_WITH_MODS) {
            // For example, a status of 2 stores "rejection" here for the caller to report.
            this.errorCmpStatus = CmpInfo.codeToStatus(status);
            return false;
        }
        return true;
    }
}
