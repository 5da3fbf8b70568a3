package kz.prilano.cmp;

import java.util.Map;

import kz.prilano.core.UtilCM;
import kz.prilano.tumarcsp.DataConverter;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * Класс формирования запроса на сохранение ключа профайла на сервере (с разовым паролем OTP)
 * или на его получение по идентификатору транзакции сохранения.
 * Запрос защищается паролем пользователя.
 */
public class DepositionRequest extends CmpRequest {

    private String otp;

    protected void initFields() {
        super.initFields();
        this.otp = null;
    }

    @Override
    protected byte[] create(Map params) {
        String uid = (String) params.get("uid");
        if (uid == null || uid.trim().length() == 0)
            throw new NullPointerException("parameter uid is required");

        String userPassword = (String) params.get("userPassword");
        if (userPassword == null || userPassword.trim().length() == 0)
            throw new NullPointerException("parameter userPassword is required");

        String tId = (String) params.get("transactionId");

        // Password protection, as in InitialRegistrationRequest.
        handleKey2 = TumarCspFunctions.cpGenKey(handleProv, LibraryWrapper.CALG_CMP_KEY, 1);
        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_HASH_ALG, UtilCM.intToByte(LibraryWrapper.CALG_SHA_160, LibraryWrapper.SUN_CPU_ENDIAN), 0);
        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_MAC_ALG, UtilCM.intToByte(0x800b, LibraryWrapper.SUN_CPU_ENDIAN), 0);
        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_SND_KID, uid.getBytes(), 0);
        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_SECRET, DataConverter.stringToByteArray(userPassword), 0);

        if (serverCertificate != null && serverCertificate.length > 0)
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_RCP_SUBJ, serverCertificate, 0);

        if (tId == null || tId.trim().length() == 0) {
            // The key goes out under userPassword and a one-time password; the user keeps the OTP
            // to get the key back.
            byte[] random = TumarCspFunctions.cpGenRandom(handleProv, 4);
            otp = String.format("%08d", (UtilCM.byteToInt(random, 0, 1) & 0x7FFFFFFF) % 100000000);

            handleKey1 = TumarCspFunctions.cpGetUserKey(handleProv, profileKeySpec);
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_GEN_OID, LibraryWrapper.CMP_GENERAL_DEP_KEY.getBytes(), 0);
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_OTP, DataConverter.stringToByteArray(otp), 0);
            request = TumarCspFunctions.cpExportKeyData(handleProv, handleKey1, handleKey2, LibraryWrapper.PUBLICKEYBLOB_CMP, 0);
        } else {
            // Runs in a verify context: no user key, only the transaction of the deposition.
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_GEN_OID, LibraryWrapper.CMP_GENERAL_GET_KEY.getBytes(), 0);
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_TRANS_ID, tId.getBytes(), 0);
            request = TumarCspFunctions.cpExportKeyData(handleProv, 0, handleKey2, LibraryWrapper.PUBLICKEYBLOB_CMP, 0);
        }
        return request;
    }

    /**
     * Get the one-time password of the last deposition request
     *
     * @return otp or null
     */
    public String getOtp() {
        return otp;
    }
}
