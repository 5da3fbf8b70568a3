package kz.prilano.cmp;

import java.util.Map;

import kz.prilano.core.UtilCM;
import org.bouncycastle.crypto.RuntimeCryptoException;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * Checks a key update response (KUP) and, for status 0 or 1, writes the returned data into the
 * profile's user key, as CertificationResponse does for CP.
 */
public class KeyUpdateResponse extends CmpResponse {

    private int status;

    protected boolean verify(Map params) {
        if (responseTypeCode != LibraryWrapper.PKI_CMP_KUP) {
            throw new RuntimeCryptoException("Unknown key update response type: " + responseTypeCode);
        }
        byte[] statusBytes = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1, LibraryWrapper.KP_CMP_STATUS, 0);
        this.status = UtilCM.byteToInt(statusBytes, 0, 1);

        // Status 3 (waiting) is accepted as is; the certificates come later by polling.
        if (status == LibraryWrapper.PKISTATUS_INFO_ACCEPTED || status == LibraryWrapper.PKISTATUS_INFO_GRANTED_WITH_MODS) {
            if (handleKey1.longValue() != 0) {
                TumarCspFunctions.cpDestroyKey(handleProv, handleKey1);
            }
            handleKey1 = TumarCspFunctions.cpGetUserKey(handleProv, profileKeySpec);
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, LibraryWrapper.KP_CERTIFICATE, response, 0);
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, LibraryWrapper.KP_CERTIFICATE_CA, response, 0);
        } else if (status != LibraryWrapper.PKISTATUS_INFO_WAITING) {
            return false;
        }
        return true;
    }

    public int getStatus() {
        return status;
    }
}
