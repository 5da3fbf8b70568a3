/*
 * Answers three questions about the CSP: whether a profile name resolves, which key spec a
 * container holds, and one decoded field of a container URL. Where an absent item is expected, a
 * CSPException becomes the answer; elsewhere it propagates.
 */
package kz.prilano.tumarcsp.profile;

import kz.prilano.core.UtilCM;
import kz.prilano.jce.exception.CSPException;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.StructUtil;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * Сведения о профиле и URL контейнера. Каждый вызов открывает свой контекст и освобождает его.
 */
public class ProfileInfo {

    public Boolean isProfileExists(String name) {
        // Starts at 0 so the finally block skips the release when acquiring the context fails.
        Number hProv = 0;
        try {
            hProv = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT);
            TumarCspFunctions.cpGetDataFromUrl(hProv, name, LibraryWrapper.URL_NAME);
            return true;
        } catch (CSPException e) {
            // Any CSPException, including one from acquiring the context, is read as the profile
            // not existing.
            return false;
        } finally {
            if (hProv.longValue() != 0) {
                TumarCspFunctions.cpReleaseContext(hProv, 0);
            }
        }
    }

    /**
     * Назначение ключа контейнера: AT_SIGNATURE, если в нем есть ключ подписи, иначе AT_KEYEXCHANGE.
     */
    public int getKeySpec(String url, Integer acquireContextFlag) {
        // Acquired outside the try: if this fails, the exception propagates and there is nothing
        // to release.
        Number hProv = TumarCspFunctions.cpAcquireContext(url, acquireContextFlag);
        try {
            // The AT_SIGNATURE handle only proves that the key exists and is destroyed at once.
            TumarCspFunctions.cpDestroyKey(hProv, TumarCspFunctions.cpGetUserKey(hProv, LibraryWrapper.AT_SIGNATURE));
            return LibraryWrapper.AT_SIGNATURE;
        } catch (CSPException e) {
            // Any CSPException from the lookup, not only a missing key, yields AT_KEYEXCHANGE.
            return LibraryWrapper.AT_KEYEXCHANGE;
        } finally {
            TumarCspFunctions.cpReleaseContext(hProv, 0);
        }
    }

    /**
     * Поле URL (LibraryWrapper.URL_*) строкой: серийный номер - в hex, алгоритмы - десятичным числом.
     */
    public String getDataFromUrl(String url, Integer field) {
        Number hProv = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT);
        try {
            byte[] data = TumarCspFunctions.cpGetDataFromUrl(hProv, url, field);
            switch (field) {
                case LibraryWrapper.URL_SN:
                    byte[] size = TumarCspFunctions.cpGetDataFromUrl(hProv, url, LibraryWrapper.URL_SN_SIZE);
                    // The serial number's length is read as its own URL field and passed to
                    // array2hex together with the data.
                    return UtilCM.array2hex(data, UtilCM.byteToInt(size, 0, LibraryWrapper.SUN_CPU_ENDIAN_BIG));
                case LibraryWrapper.URL_ALG_EXCH:
                case LibraryWrapper.URL_ALG_SIGN:
                case LibraryWrapper.URL_SN_SIZE:
                    // These fields are numbers, decoded with the SUN_CPU_ENDIAN_BIG flag and
                    // returned in decimal.
                    return String.valueOf(UtilCM.byteToInt(data, 0, LibraryWrapper.SUN_CPU_ENDIAN_BIG));
                default:
                    // Any other field is text that ends at the first zero byte.
                    return StructUtil.getString(data);
            }
        } finally {
            TumarCspFunctions.cpReleaseContext(hProv, 0);
        }
    }
}
