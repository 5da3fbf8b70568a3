/*
 * Checks a CA's certification response after CmpResponse.verifyResponse has imported it into
 * handleKey1. verify reads the signer certificate carried in the response, imports it into
 * handleKey2 and verifies the response signature with it. It then accepts only the PKI_CMP_CP
 * type. Depending on the status byte, it records a server wait time, stores the response as
 * certificate data on the owner's key, or reports failure.
 */
package kz.prilano.cmp;

import java.util.Date;
import java.util.Map;

import kz.prilano.core.UtilCM;
import kz.prilano.core.utils.DateUtils;
import org.bouncycastle.crypto.RuntimeCryptoException;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class CertificationResponse extends CmpResponse {

    /**
     * Set only when the status is waiting; stays null if the wait time cannot be read or parsed.
     */
    private Date time;
    /**
     * Assigned only for a CP response, from the first byte of KP_CMP_STATUS.
     */
    private int status;

    protected boolean verify(Map params) {
        // Fetch the signer's certificate
        byte[] serverCert = TumarCspFunctions.cpGetKeyParamData(handleProv,
                handleKey1,
                LibraryWrapper.KP_CERTIFICATE,
                0);

        // Create a key record for import of a signer's certificate
        handleKey2 = TumarCspFunctions.cpImportKey(handleProv,
                serverCert,
                serverCert.length,
                0,
                0);

        // Verify signature of a message certificate request
        TumarCspFunctions.cpVerifySignature(handleProv, 0, response, response.length,
                handleKey2, "",
                LibraryWrapper.CRYPT_OBJECT_CMP);

        // Проверка типа ответа
        if (responseTypeCode == LibraryWrapper.PKI_CMP_CP) {
            byte[] statusBytes = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1, LibraryWrapper.KP_CMP_STATUS, 0);
            // Only the first byte of the status data is used.
            this.status = UtilCM.byteToInt(statusBytes, 0, 1);

            if (this.status == LibraryWrapper.PKISTATUS_INFO_WAITING) {
                try {
                    byte[] timeBytes = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1, LibraryWrapper.KP_CMP_SERVER_WAIT, 0);
                    DateUtils dateUtils = DateUtils.getInstance();
                    time = dateUtils.stringToDate(new String(timeBytes));
                } catch (Exception e) {
                    // Any failure to fetch or parse the wait time leaves time null instead of
                    // failing verification.
                    time = null;
                }
            } else if (status == LibraryWrapper.PKISTATUS_INFO_ACCEPTED || status == LibraryWrapper.PKISTATUS_INFO_GRANTED_WITH_MODS) {
                // Запишем полученные данные в регистр профиля в файл
                // Get the record for the current owner account
                if (handleKey1.longValue() != 0) {
                    // The handle to the imported response is destroyed, and handleKey1 is reused
                    // for the owner's key. verifyResponse's cleanup therefore destroys that key
                    // handle instead.
                    TumarCspFunctions.cpDestroyKey(handleProv, handleKey1);
                }
                handleKey1 = TumarCspFunctions.cpGetUserKey(handleProv,
                        profileKeySpec);
                //запись в handleKey1
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, LibraryWrapper.KP_CERTIFICATE, response, 0);
                //запись в handleKey1, в качестве закрытого ключа
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, LibraryWrapper.KP_CERTIFICATE_CA, response, 0);
            } else {
                // Other statuses make verifyResponse return false without an exception.
                return false;
            }
        } else {
            // Any type other than CP is reported as an exception, not as a false result.
            throw new RuntimeCryptoException("Unknown certification response type: " + responseTypeCode);
        }

        return true;
    }

    private Date getTime() {
        return time;
    }

    public int getStatus() {
        return status;
    }

}
