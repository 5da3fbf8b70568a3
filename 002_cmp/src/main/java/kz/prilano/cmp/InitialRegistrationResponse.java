/*
 * Verifies a CMP initial registration response with the user's password and, for an IP message,
 * reads and acts on the PKI status. A CMP key object holding the password as shared secret checks
 * the response bytes before anything is read from them. A waiting status stores the server's
 * suggested time. An accepted or granted-with-mods status sets the response as certificate data on
 * the stored user key for profileKeySpec.
 */
package kz.prilano.cmp;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kz.prilano.core.UtilCM;
import kz.prilano.core.utils.DateUtils;
import org.bouncycastle.crypto.RuntimeCryptoException;
import kz.prilano.tumarcsp.DataConverter;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class InitialRegistrationResponse extends CmpResponse {

    /**
     * Server-suggested time; set only for a waiting status and null when its bytes cannot be
     * parsed.
     */
    private Date time;
    /**
     * Status taken from the IP message; stays 0 until verify handles an IP.
     */
    private int status;

    @Override
    protected boolean verify(Map params) {
        String userPassword = (String)params.get("userPassword");
        if(userPassword == null || userPassword.trim().length() == 0)
            throw new NullPointerException("parameter userPassword is required");

        handleKey2 = TumarCspFunctions.cpGenKey(handleProv, LibraryWrapper.CALG_CMP_KEY, 1);


        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_SECRET, DataConverter.stringToByteArray(userPassword), 0);
        TumarCspFunctions.cpVerifySignature(handleProv, 0, response, response.length, handleKey2, "", LibraryWrapper.CRYPT_OBJECT_CMP);
        if(responseTypeCode == LibraryWrapper.PKI_CMP_IP){
            byte[] statusBytes = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1, LibraryWrapper.KP_CMP_STATUS, 0);
            status = UtilCM.byteToInt(statusBytes, 0, 1);
            // Waiting also returns true, so callers use getStatus to tell it apart from
            // acceptance; a time parse failure only leaves time null.
            if(status == LibraryWrapper.PKISTATUS_INFO_WAITING){
                try {
                    byte[] timeBytes = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1, LibraryWrapper.KP_CMP_SERVER_WAIT, 0);
                    DateUtils dateUtils = DateUtils.getInstance();
                    time = dateUtils.stringToDate(new String(timeBytes));
                    System.out.println("time: " + time);
                }catch (Exception e){
                    time = null;
                }
                return true;
            }
            if(status == LibraryWrapper.PKISTATUS_INFO_GRANTED_WITH_MODS || status == LibraryWrapper.PKISTATUS_INFO_ACCEPTED){
                // The old handle is destroyed before it is replaced by the stored user key, on
                // which the response is set as both user and CA certificate data.
                if(handleKey1.longValue() != 0)
                    TumarCspFunctions.cpDestroyKey(handleProv, handleKey1);
                handleKey1 = TumarCspFunctions.cpGetUserKey(handleProv, profileKeySpec);
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, LibraryWrapper.KP_CERTIFICATE, response, 0);
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, LibraryWrapper.KP_CERTIFICATE_CA, response, 0);
                return true;
            }
            // Any other status value returns false without touching the keys.
            return false;
        }
        else
            throw new RuntimeCryptoException("Unknown initial registration response type: " + responseTypeCode);
    }

    private Date getTime(){
        return time;
    }

    public int getStatus() {
        return status;
    }

    public void setResponse(byte[] response) {
        this.response = response;
    }

    /**
     * The IP body has the layout of the CP body that PollingResponse reads.
     */
    public List<byte[]> getCertificates() {
        // Parsing is delegated to a fresh PollingResponse given the same response bytes.
        PollingResponse pollingResponse = new PollingResponse();
        pollingResponse.setResponse(response);
        return pollingResponse.getCertificates();
    }

}
