/*
 * Builds a CMP certification request inside the CSP, using the provider context that
 * CmpRequest.createRequest has already opened in handleProv. create first gathers new key pairs:
 * either one per algorithm OID in keyOidsList, or an exchange key and a sign key whose algorithms
 * come from the profile URL. It then generates a CMP key in handleKey2 and loads it with the extra
 * new keys, the owner's key from handleKey1, the optional server certificate and an optional
 * subjectAltName extension. The first new key is exported through handleKey2, and the exported
 * bytes become this.request. The new key pairs are destroyed here; handleKey1 and handleKey2 are
 * left for createRequest to destroy.
 */
package kz.prilano.cmp;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import kz.prilano.core.UtilCM;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.ProfileParams;
import kz.prilano.tumarcsp.TumarCspFunctions;
import kz.prilano.tumarcsp.profile.ProfileInfo;
import kz.prilano.util.DNVerifier;

/**
 * Класс формсирования запроса на сертификацию
 */
public class CertificationRequest extends CmpRequest {

    /**
     * Construct a request for certification
     *
     * @param params
     */
    protected byte[] create(Map params) {
        // New key record handle
        List<Number> hNewKeyList = new LinkedList();

        // Stays 0 unless the profile branch acquires a verify context, and the finally block reads
        // 0 as nothing to release.
        Number hProvLocal = 0;

        try {
            // Получим параметры из map params
            List<String> keyOidsList = (List<String>) params.get("keyOidsList");

            // A null list is allowed and sends control to the profile branch. An empty list, or
            // one with three or more OIDs, is rejected here, so the else branch below is reached
            // only when the list is null.
            if (keyOidsList != null && (keyOidsList.size() <= 0 || keyOidsList.size() > 2)) {
                throw new IllegalArgumentException("Size of keyOidsList must be from 1 to 2");
            }
            // Names recognised as profiles are normalised with getProfileName(..., true), the same
            // form createRequest used when it opened handleProv.
            boolean profileChecking = ProfileParams.isProfile(profile);
            if (profileChecking) {
                profile = ProfileParams.getProfileName(profile, true);
            }

            // Get the record for the current owner account
            // Получим закрытый ключ, в дальнейшем он будет добавлен в запрос
            handleKey1 = TumarCspFunctions.cpGetUserKey(handleProv, profileKeySpec);

            // Генерим открытый и закрытый ключи
            if (keyOidsList != null && keyOidsList.size() > 0 && keyOidsList.size() <= 2) {
                // Each OID maps through the provider's algorithm table to a CSP algorithm id. Each
                // generated exportable key is stored at the same index as its OID, so a two-OID
                // list yields [key for OID 0, key for OID 1].
                for (int i = 0; i < keyOidsList.size(); i++) {
                    Integer algId = GammaTechProvider.getAlgUtil().getAlgKey().get(keyOidsList.get(i));
                    // Generate the new key pair
                    // Параметрами являются: алгоритм для данного провайдера, флаг экспортируемости
                    Number hNewKey = TumarCspFunctions.cpGenKey(handleProv, algId, LibraryWrapper.CRYPT_EXPORTABLE);
                    hNewKeyList.add(i, hNewKey);
                }
            } else {
                // Without keyOidsList the algorithms can only come from a profile, so a plain
                // non-profile name fails here.
                if (!profileChecking) {
                    throw new IllegalArgumentException("Set profile or keyOidsList. Max size of keyOidsList is 2");
                }
                // This temporary verify-only context serves only to resolve the profile into its
                // URL; it is released in the finally block.
                hProvLocal = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT, LibraryWrapper.PV_TABLE);
                String url = TumarCspFunctions.cpUrlToNewUrl(profile, null, 1, hProvLocal);
                ProfileInfo profileInfo = new ProfileInfo();
                // Entries 7 and 8 of the profile URL hold the algorithms for the exchange key and the
                // sign key.
                Integer algCodeExch = Integer.valueOf(profileInfo.getDataFromUrl(url, LibraryWrapper.URL_ALG_EXCH));
                Integer algCodeSign = Integer.valueOf(profileInfo.getDataFromUrl(url, LibraryWrapper.URL_ALG_SIGN));

                // The profile keeps algorithm ids when the CSP has KZ OIDs, else codes
                // (TumarCspFunctions.cpCreateProfile).
                Integer algIdExch = GammaTechProvider.getAlgUtil().isCspContainsKzOids() ? algCodeExch
                        : GammaTechProvider.getAlgUtil().getAlgId(algCodeExch);
                System.out.println("CR algorithm id for exchange: " + algIdExch);
                Integer algIdSign = GammaTechProvider.getAlgUtil().isCspContainsKzOids() ? algCodeSign
                        : GammaTechProvider.getAlgUtil().getAlgId(algCodeSign);
                System.out.println("CR algorithm id for sign: " + algIdSign);

                // The exchange key goes to index 0 and the sign key to index 1, so the exchange
                // key becomes the exported request key and the sign key is attached as an
                // additional key.
                Number hNewKeyExch = TumarCspFunctions.cpGenKey(handleProv, algIdExch, LibraryWrapper.CRYPT_EXPORTABLE);
                hNewKeyList.add(0, hNewKeyExch);

                Number hNewKeySign = TumarCspFunctions.cpGenKey(handleProv, algIdSign, LibraryWrapper.CRYPT_EXPORTABLE);
                hNewKeyList.add(1, hNewKeySign);
            }

            // Сгенерим ключ шифрования
            handleKey2 = TumarCspFunctions.cpGenKey(handleProv, LibraryWrapper.CALG_CMP_KEY, 0x00000001);

            //Установим в ключ шифрования наш открытый ключ
            for (int i = 1; i < hNewKeyList.size(); i++) {
                // Keys from index 1 onward are attached to the CMP key as extra keys. Index 0 is
                // not attached here because it is the key exported at the end. With one OID the
                // loop does not run; in the profile branch it attaches only the sign key.
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_ADD_KEY, UtilCM.addressToByte(hNewKeyList.get(i), LibraryWrapper.SUN_CPU_ENDIAN), 0);
            }

            // Установим simple certificate CA
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_EXP_KEY, UtilCM.addressToByte(handleKey1, LibraryWrapper.SUN_CPU_ENDIAN), 0);


            // A null or empty server certificate leaves KP_CMP_RCP_SUBJ unset.
            if (this.serverCertificate != null && this.serverCertificate.length > 0) {
                // serverCertificate
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_RCP_SUBJ, serverCertificate, 0);
            }
            List<String> subjectAltNameList = (List<String>) params.get("subjectAltNameList");
            // An absent or empty list adds no extension at all.
            if (subjectAltNameList != null && subjectAltNameList.size() > 0) {
                // verifyDN
                DNVerifier dnVerifier = new DNVerifier();
                ASN1EncodableVector generalNamesVector = new ASN1EncodableVector();
                for (String subjectAltName : subjectAltNameList) {
                    // The first name with a forbidden character aborts the whole request before
                    // any extension is set.
                    if (dnVerifier.isHaveIncorrectChar(subjectAltName)) {
                        throw new RuntimeException("DN contain incorrect symbols. Please, delete this symbols before Certification Request creating. List of incorrect symbols: " + new String(DNVerifier.INCORRECT_CHARS_IN_GEN));
                    }

                    // Add directory names
                    GeneralName generalName = new GeneralName(GeneralName.directoryName, subjectAltName);
                    // Each string becomes a directoryName entry, which BouncyCastle parses as an
                    // X.500 name.
                    generalNamesVector.add(generalName);
                }
                // All names go into one GeneralNames sequence. It is then DER-encoded into an
                // octet string and wrapped as a non-critical extension.
                GeneralNames subjectAltName = new GeneralNames(new DERSequence(generalNamesVector));

                //add
                X509Extension extension = new X509Extension(false, new DEROctetString(subjectAltName));

                //create
                Vector oids = new Vector();
                Vector values = new Vector();

                oids.add(X509Extensions.SubjectAlternativeName);
                values.add(extension);

                // Only one OID and one value are added, so the resulting Extensions sequence holds
                // a single entry.
                X509Extensions extensions = new X509Extensions(oids, values);
                DERSequence derSequence = (DERSequence) extensions.toASN1Object();
                byte[] cmpExt = null;
                try {
                    // Element 0 is that single SubjectAlternativeName entry, so only the extension
                    // itself, not the outer Extensions sequence, is passed as KP_CMP_EXT.
                    cmpExt = derSequence.getObjectAt(0).getDERObject().getEncoded();
                } catch (IOException e) {
                    throw new RuntimeException("Cannot get extension. Exception message: " + e.getMessage());
                }
                // Устанавливаем параметр KP_CMP_EXT
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_EXT, cmpExt, 0);
            }

            // Производим экспорт данных созданного ключа в буфер.
            request = TumarCspFunctions.cpExportKeyData(handleProv, hNewKeyList.get(0), handleKey2, LibraryWrapper.PUBLICKEYBLOB_CMP, 0);

        } finally {
            // Очищаем профайл контекст, если был создан
            if (hProvLocal.longValue() != 0) {
                // Runs whether or not the export succeeded; the verify context is released before
                // the new keys are destroyed.
                TumarCspFunctions.cpReleaseContext(hProvLocal, 0);
            }
            // Уничтожаем сгенеренные ключи
            if (hNewKeyList != null && hNewKeyList.size() > 0) {
                // Every non-zero new key handle is destroyed, after export or on failure.
                // handleKey1 and handleKey2 are not touched here and remain for createRequest's
                // cleanup.
                for (Number hNewKey : hNewKeyList)
                if (hNewKey.longValue() != 0) {
                    TumarCspFunctions.cpDestroyKey(handleProv, hNewKey);
                }
            }
        }
        // The same array that createRequest will next import to read the transaction id.
        return this.request;
    }


    /**
     * Get the (new) certificate serial number
     * <p/>
     *
     * @return Certificate serial number
     */
    public String getExchangeCertificateSerialNumber() {
        throw new RuntimeException("Method is not implemented");
    }

    /**
     * Get the (new) certificate serial number
     * <p/>
     *
     * @return Certificate serial number
     */
    public String getSignCertificateSerialNumber() {
        throw new RuntimeException("Method is not implemented");
    }

}
