/*
 * Builds an OCSP request for the certificate of a key located either by profile name or by a
 * URL-style key location. The certificate stored on the user key is imported as a public key and
 * exported together with that user key as an OCSP blob. The provider context and both key handles
 * are local and are freed in the finally block in reverse order of creation.
 */
package kz.prilano.cmp;

import java.util.Map;

import org.bouncycastle.crypto.RuntimeCryptoException;
import kz.prilano.tumarcsp.CSPUtil;
import kz.prilano.tumarcsp.KeyParams;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.ProfileParams;
import kz.prilano.tumarcsp.TumarCspFunctions;
import kz.prilano.tumarcsp.profile.ProfileInfo;

public class OCSPRequest {

    public byte[] createRequest(Map params){
        Number handleProv = 0;
        Number handleExpKey = 0;
        Number handleKey = 0;

        try{
            String profile = (String)params.get("profile");
            if(profile == null || profile.trim().length() == 0)
                throw new NullPointerException("parameter profile is required");

            Integer keySpec = null;
            boolean profileChecking = ProfileParams.isProfile(profile);
            // For a profile, keySpec comes from the params and defaults to AT_SIGNATURE when
            // absent.
            if(profileChecking){
                keySpec = (Integer) params.get("keySpec");
                if(keySpec == null)
                    keySpec = Integer.valueOf(LibraryWrapper.AT_SIGNATURE);
                profile = ProfileParams.getProfileName(profile, true);
            }
            handleProv = TumarCspFunctions.cpAcquireContext(profile, 0, LibraryWrapper.PV_TABLE);
            // For a URL the key spec is derived instead: the URL's serial number selects an entry
            // in the context's key algorithm list, whose algorithm id gives the key type.
            if(!profileChecking){
                ProfileInfo profileInfo = new ProfileInfo();
                String serialNumber = profileInfo.getDataFromUrl(profile, LibraryWrapper.URL_SN);
                try{
                    KeyParams keyParams = new KeyParams(handleProv);
                    Object[] algID = keyParams.getKeyAlgIDList();
                    CSPUtil cspUtil = new CSPUtil();
                    keySpec = cspUtil.getTypeKey((Integer)algID[keyParams.getIndexSN(serialNumber).intValue()]);
                }
                catch(Exception e){
                    throw new RuntimeCryptoException("Cannot obtain key usage for key with serial number: " + serialNumber);
                }
            }
            handleExpKey = TumarCspFunctions.cpGetUserKey(handleProv, keySpec);
            byte[] cert = TumarCspFunctions.cpGetKeyParamData(handleProv, handleExpKey, LibraryWrapper.KP_CERTIFICATE, 0);
            handleKey = TumarCspFunctions.cpImportKey(handleProv, cert, cert.length, 0, 0);
            return TumarCspFunctions.cpExportKeyData(handleProv, handleKey, handleExpKey, LibraryWrapper.PUBLICKEYBLOB_OCSP, 0);
        }
        finally {
            if(handleKey.longValue() != 0)
                TumarCspFunctions.cpDestroyKey(handleProv, handleKey);
            if(handleExpKey.longValue() != 0)
                TumarCspFunctions.cpDestroyKey(handleProv, handleExpKey);
            if(handleProv.longValue() != 0)
                TumarCspFunctions.cpReleaseContext(handleProv, 0);
        }
    }
}
