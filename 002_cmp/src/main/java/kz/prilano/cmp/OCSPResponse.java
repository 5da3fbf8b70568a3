/*
 * Reads the certificate status from an OCSP response and verifies the response signature with the
 * certificate carried inside it. The response is imported as a key object to read the status and
 * the embedded certificate. That object is then destroyed and replaced by the imported
 * certificate, which verifies the response. The status stays in a field for getStatus.
 */
package kz.prilano.cmp;

import java.util.Map;

import kz.prilano.core.UtilCM;
import org.bouncycastle.crypto.RuntimeCryptoException;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.ProfileParams;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class OCSPResponse {

    protected int status;

    /**
     * verification of response
     *
     * @param params input parameters:
     *             profile - profile of key name or path to key.
     *             response - ocsp response
     * @return true - if verification is successful, false - otherwise
     */
    public boolean verifyResponse(Map params){
        Number handleProv = 0;
        Number handleKey = 0;

        try{
            String profile = (String)params.get("profile");
            if(profile == null || profile.trim().length() == 0)
                throw new NullPointerException("parameter profile is required");
            byte[] response = (byte[])params.get("response");
            if(ProfileParams.isProfile(profile)){
                profile = ProfileParams.getProfileName(profile, true);
                // For a profile, a response of exactly 5 bytes is rejected as a bad type before
                // any context is opened.
                if(response.length == 5)
                    throw new RuntimeCryptoException("Bad response type");
                profile = ProfileParams.getProfileName(profile, true);
            }

            handleProv = TumarCspFunctions.cpAcquireContext(profile, 0, LibraryWrapper.PV_TABLE);

            handleKey = TumarCspFunctions.cpImportKey(handleProv, response, response.length, 0, 0);
            byte[] type = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey, LibraryWrapper.KP_OCSP_REP_CRT_STATUS, 0);

            status = UtilCM.byteToInt(type, 0, 1);

            byte[] cert = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey, LibraryWrapper.KP_CERTIFICATE, 0);

            // The first handle is destroyed here because handleKey is reused for the certificate;
            // finally then frees only the second one.
            if(handleKey.longValue() != 0)
                TumarCspFunctions.cpDestroyKey(handleProv, handleKey);

            handleKey = TumarCspFunctions.cpImportKey(handleProv, cert, cert.length, 0, 0);
            // The status is stored before this check, so getStatus reports the response's value
            // even if this call throws.
            TumarCspFunctions.cpVerifySignature(handleProv, 0, response, response.length, handleKey, "", LibraryWrapper.CRYPT_OBJECT_OCSP);

            // Only status 0 counts as success; for example, status 1 returns false while getStatus
            // still reports 1.
            return status == 0 ? true : false;
        }
        finally {
            if(handleKey.longValue() != 0)
                TumarCspFunctions.cpDestroyKey(handleProv, handleKey);
            if(handleProv.longValue() != 0)
                TumarCspFunctions.cpReleaseContext(handleProv, 0);
        }
    }

    public int getStatus(){
        return status;
    }
}
