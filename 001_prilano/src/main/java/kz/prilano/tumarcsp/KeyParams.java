/*
 * Walks the private keys of the container behind hProv once, in the constructor, and records for
 * each key six values in parallel lists that share one index. The getters return arrays at that
 * same index, and getIndexSN turns a serial number into it. The private key objects keep the
 * per-key context and key handles, so the lists must stay aligned for a position to describe one
 * key.
 */
package kz.prilano.tumarcsp;

import java.security.cert.CertificateException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.TimeZone;

import kz.prilano.core.UtilCM;
import kz.prilano.jce.provider.JCEECPrivateKey;
import kz.prilano.tumarcsp.structure.CNT_PRIVATE_KEY;

/**
 * Закрытые ключи контейнера и их сертификаты. Псевдоним ключа - его серийный номер (hex). Каждый
 * закрытый ключ открывается в своем контексте по URL контейнера с серийным номером ключа, поэтому
 * закрытие одного ключа не затрагивает другие.
 */
public class KeyParams {
    /**
     * Index i of every list describes the same key; a failing entry aborts the constructor, so no
     * half-filled object is returned.
     */
    private final List<String> serialNumbers = new ArrayList<>();
    private final List<Object> privateKeys = new ArrayList<>();
    private final List<Object> certificates = new ArrayList<>();
    private final List<Object> caCertificates = new ArrayList<>();
    private final List<Object> createTimes = new ArrayList<>();
    private final List<Object> keyAlgIDs = new ArrayList<>();

    public KeyParams(Number hProv) {
        // The container URL is read once and reused both to build each key's URL and inside each
        // private key object.
        String url = StructUtil.getString(TumarCspFunctions.cpGetProvParamByte(hProv, LibraryWrapper.PP_CONTAINER, 0, 0));
        CSPUtil cspUtil = new CSPUtil();
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // CRYPT_FIRST starts the walk and every later call passes CRYPT_NEXT; a null result ends
        // it, so an empty container leaves all lists empty.
        int dwFlags = LibraryWrapper.CRYPT_FIRST;
        CNT_PRIVATE_KEY pKey;
        while ((pKey = TumarCspFunctions.cpGetCntPrivateKey(hProv, dwFlags)) != null) {
            dwFlags = LibraryWrapper.CRYPT_NEXT;
            // This hex string is the key's alias and what getIndexSN searches for.
            String serialNumber = UtilCM.array2hex(pKey.serialNum.getData());
            // cpUrlToNewUrl combines the container URL with the key's serial number, giving each
            // key a context of its own, acquired with CRYPT_SILENT.
            Number hKeyProv = TumarCspFunctions.cpAcquireContext(
                    TumarCspFunctions.cpUrlToNewUrl(url, serialNumber, 1, hProv), LibraryWrapper.CRYPT_SILENT);
            // The key spec is derived from the algorithm ID, so an ID of the form 0xA0xx asks for
            // AT_KEYEXCHANGE and any other for AT_SIGNATURE.
            Number hKey = TumarCspFunctions.cpGetUserKey(hKeyProv, cspUtil.getTypeKey(pKey.algID));
            serialNumbers.add(serialNumber);
            // The private key object takes hKeyProv and hKey, which is why neither handle is
            // released here.
            privateKeys.add(new JCEECPrivateKey(url, hKeyProv, hKey));
            byte[] caCertificate = TumarCspFunctions.cpGetKeyParamData(hKeyProv, hKey, LibraryWrapper.KP_CERTIFICATE_CA, 0);
            try {
                byte[] certificate = pKey.certificate.getData();
                // A missing key or CA certificate is stored as null instead of being parsed,
                // keeping the list positions aligned.
                certificates.add(certificate == null ? null : CSPUtil.getCertFromByteArray(certificate));
                caCertificates.add(caCertificate == null ? null : CSPUtil.getCertFromByteArray(caCertificate));
                // The creation time must be 14 digits, year down to seconds, and is read as UTC;
                // any other text raises ParseException.
                createTimes.add(timeFormat.parse(StructUtil.getString(pKey.createTime)));
            } catch (CertificateException | ParseException e) {
                // Parse failures become unchecked and abort the whole enumeration rather than
                // skipping the key.
                throw new RuntimeException("Bad key entry " + serialNumber, e);
            }
            keyAlgIDs.add(pKey.algID);
        }
    }

    public Object[] getPrivateKeyList() {
        return privateKeys.toArray();
    }

    public Object[] getCertificateList() {
        return certificates.toArray();
    }

    public Object[] getCaCertificateList() {
        return caCertificates.toArray();
    }

    public Object[] getCreateTimeList() {
        return createTimes.toArray();
    }

    public Object[] getKeyAlgIDList() {
        return keyAlgIDs.toArray();
    }

    /**
     * Индекс ключа по серийному номеру или null.
     */
    public Integer getIndexSN(String serialNumber) {
        // The argument is upper-cased before the lookup; a serial number present twice resolves to
        // its first position.
        int index = serialNumbers.indexOf(serialNumber == null ? null : serialNumber.toUpperCase());
        return index < 0 ? null : index;
    }

    public Enumeration<String> getObjectParam() {
        // Serial numbers come back in the order the CSP returned the keys.
        return Collections.enumeration(serialNumbers);
    }

    public int getLength() {
        return serialNumbers.size();
    }
}
