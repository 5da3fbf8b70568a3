/*
 * Helpers for the CSP: a key handle's algorithm ID is read and classified as an exchange or
 * signature key, and certificate bytes are parsed into X509Certificate through the GAMMA provider.
 */
package kz.prilano.tumarcsp;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import kz.prilano.core.UtilCM;
import kz.prilano.jce.provider.GammaTechProvider;

public class CSPUtil {

    /**
     * Назначение ключа по его алгоритму.
     */
    public int getTypeKey(Number hProv, Number hKey) {
        byte[] algId = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, LibraryWrapper.KP_ALGID, 0);
        // The KP_ALGID bytes are turned into an int by UtilCM.byteToInt with the
        // SUN_CPU_ENDIAN_BIG flag, then classified by the overload below.
        return getTypeKey(UtilCM.byteToInt(algId, 0, LibraryWrapper.SUN_CPU_ENDIAN_BIG));
    }

    /**
     * Алгоритмы обмена ключами имеют идентификаторы 0xA0xx, остальные - алгоритмы подписи.
     *
     * @return AT_KEYEXCHANGE (1) или AT_SIGNATURE (2)
     */
    public int getTypeKey(Integer algId) {
        // Only bits 8 to 15 decide: 0xA042 & 0xFF00 is 0xA000, an exchange key, while 0x2042 gives
        // 0x2000, a signature key; a null algId throws on unboxing.
        return (algId & 0xFF00) == 0xA000 ? LibraryWrapper.AT_KEYEXCHANGE : LibraryWrapper.AT_SIGNATURE;
    }

    public static X509Certificate getCertFromByteArray(byte[] data) throws CertificateException {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509", GammaTechProvider.PROVIDER_NAME);
            return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(data));
        } catch (CertificateException e) {
            // Certificate errors pass unchanged; other security errors, such as the GAMMA provider
            // not being registered, are wrapped so callers handle one checked type.
            throw e;
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
    }
}
