/*
 * Checks a CA's general response (PKI_CMP_GENP) after CmpResponse.verifyResponse has imported it
 * into handleKey1. verify picks a path by the otp parameter. Without an OTP, it reads the server
 * wait time and checks the response with a key built from the user password. With an OTP, it sets
 * the CMP_GENERAL_GET_KEY target, checks the response the same way, feeds the password and OTP
 * into the response key and imports the PKCS#8 content that key yields. Both paths throw
 * RuntimeCryptoException for any other response type and otherwise return true.
 */
package kz.prilano.cmp;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import kz.prilano.core.utils.DateUtils;
import org.bouncycastle.crypto.RuntimeCryptoException;
import kz.prilano.tumarcsp.DataConverter;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * Класс проверки ответа на запрос деактивация сертификата
 */
public class DepositionResponse extends CmpResponse {

    /**
     * Set only on the path without an OTP; null if the wait time does not parse.
     */
    private Date time;

    protected boolean verify(Map params) {

        // The same bytes verifyResponse stored from the map.
        this.response = (byte[]) params.get("response");

        String userPassword = (String) params.get("userPassword");

        // В Out response не должно быть otp
        String otp = (String) params.get("otp");

        // A blank or whitespace-only OTP counts as absent.
        if (otp != null && otp.trim().length() != 0) {
            return this.verifyInResponse(userPassword, otp, this.response);
        } else {
            return this.verifyOutResponse(userPassword, this.response);
        }
    }


    private boolean verifyOutResponse(String userPassword, byte[] response) {
        // Проверка типа ответа
        if (responseTypeCode == LibraryWrapper.PKI_CMP_GENP) {

            byte[] timeAsBytes = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1, LibraryWrapper.KP_CMP_SERVER_WAIT, 0);
            try {
                // Only a ParseException yields a null time; other errors propagate.
                this.time = DateUtils.getInstance().stringToDate(new String(timeAsBytes));
            } catch (ParseException e) {
                this.time = null;
            }

            // Создаем ключ шифрования с паролем пользователя
            this.handleKey2 = TumarCspFunctions.cpGenKey(this.handleProv, LibraryWrapper.CALG_CMP_KEY, 0);
            // The password becomes the KP_CMP_SECRET of a fresh CMP key, which then checks the
            // response. When a password is given, verifyResponse has skipped the
            // signer-certificate check, so this key is what checks the response.
            TumarCspFunctions.cpSetKeyParam(this.handleProv, this.handleKey2, LibraryWrapper.KP_CMP_SECRET, DataConverter.stringToByteArray(userPassword), 0);
            // Verify signature of a message certificate request
            TumarCspFunctions.cpVerifySignature(this.handleProv, 0,
                    response, response.length,
                    this.handleKey2, "",
                    LibraryWrapper.CRYPT_OBJECT_CMP);

            return true;
        } else {
            throw new RuntimeCryptoException("Unknown (out) deposition response type: " + this.responseTypeCode);
        }

    }

    private Boolean verifyInResponse(String userPassword, String otp, byte[] response) {
        // Проверка типа ответа
        if (responseTypeCode == LibraryWrapper.PKI_CMP_GENP) {

            // Задаем метод деактивация сертификата
            byte[] target = DataConverter.stringToByteArray(LibraryWrapper.CMP_GENERAL_GET_KEY);
            // The target OID is set on the response key before the password check and before the
            // content is fetched.
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, LibraryWrapper.KP_CMP_GEN_OID, target, 0);

            // создаем ключ шифрования для аутентификации в профайле
            if (this.handleKey2.longValue() != 0L)
                TumarCspFunctions.cpDestroyKey(this.handleProv, this.handleKey2);
            // Any handle left from verifyResponse's signer check was destroyed just above, so it
            // is not lost when the field is replaced.
            this.handleKey2 = TumarCspFunctions.cpGenKey(this.handleProv, LibraryWrapper.CALG_CMP_KEY, 0);
            TumarCspFunctions.cpSetKeyParam(this.handleProv, this.handleKey2, LibraryWrapper.KP_CMP_SECRET, DataConverter.stringToByteArray(userPassword), 0);

            TumarCspFunctions.cpVerifySignature(this.handleProv, 0,
                    response, response.length,
                    this.handleKey2, "",
                    LibraryWrapper.CRYPT_OBJECT_CMP);


            // Запишем полученные данные в регистр профиля
            TumarCspFunctions.cpSetKeyParam(this.handleProv, this.handleKey1, LibraryWrapper.KP_CMP_SECRET, DataConverter.stringToByteArray(userPassword), 0);
            // The password and OTP go onto the response key itself, and KP_CMP_GEN_CNT is then
            // read from that same key.
            TumarCspFunctions.cpSetKeyParam(this.handleProv, this.handleKey1, LibraryWrapper.KP_CMP_OTP, DataConverter.stringToByteArray(otp), 0);
            //Вытаскиваем privateKeyInfo

            byte[] pkcs8 = TumarCspFunctions.cpGetKeyParamData(this.handleProv, this.handleKey1, LibraryWrapper.KP_CMP_GEN_CNT, 0);

            //импортируем pkcs 8
            TumarCspFunctions.cpImportKey(handleProv, pkcs8, pkcs8.length, 0, 1);


            // The handle returned by the PKCS#8 import is not stored in any field.
            return true;
        } else {
            throw new RuntimeCryptoException("Unknown (in) deposition response type: " + this.responseTypeCode);
        }

    }

    public Date getTime() {
        // Null until the path without an OTP parses a wait time.
        return time;
    }
}
