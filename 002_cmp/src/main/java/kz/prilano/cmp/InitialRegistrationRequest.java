/*
 * Builds a password-protected CMP initial registration request through the CSP wrapper functions
 * and returns the exported bytes. New key pairs are generated in the provider context inherited
 * from CmpRequest. They come either one per OID in keyOidsList or, when that list is absent, as an
 * exchange key and a signing key whose algorithms are read from the profile URL. A CMP key object
 * in handleKey2 then collects the message type, hash and MAC algorithms, sender id, shared secret,
 * optional recipient certificate and optional subjectAltName extension, and is exported together
 * with the first new key. Generated keys and the temporary context are released in the finally
 * block.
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
import kz.prilano.tumarcsp.DataConverter;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.ProfileParams;
import kz.prilano.tumarcsp.TumarCspFunctions;
import kz.prilano.tumarcsp.profile.ProfileInfo;
import kz.prilano.util.DNVerifier;

public class InitialRegistrationRequest extends CmpRequest {

    @Override
    protected byte[] create(Map params) {
        // Holds generated key handles in generation order; index 0 is exported as the request's
        // main key and later entries are attached as additional keys, so the order matters.
        List<Number> hNewKeyList = new LinkedList<Number>();
        // Stays 0 unless the profile branch opens a context, so the finally block releases a
        // context only when one was acquired here.
        Number hProvLocal = 0;
        try {
            String uid = (String)params.get("uid");
            if(uid == null || uid.trim().length() == 0)
                throw new NullPointerException("parameter uid is required");

            String userPassword = (String)params.get("userPassword");
            if(userPassword == null || userPassword.trim().length() == 0)
                throw new NullPointerException("parameter userPassword is required");

            // Optional: null selects the profile-driven branch below, while a non-null list must
            // hold one or two OIDs.
            List<String> keyOidsList = (List<String>)params.get("keyOidsList");

            // Only a named profile is accepted; a URL-style key location is rejected before any
            // key is generated.
            boolean profileChecking = ProfileParams.isProfile(profile);
            if(!profileChecking)
                throw new IllegalArgumentException("You cannot use url in initial registration request");
            // For example, an empty list or a list of three OIDs fails here, before profile is
            // rewritten or any key exists.
            if(keyOidsList!= null && (keyOidsList.size() <= 0 || keyOidsList.size() > 2))
                throw new IllegalArgumentException("Size of keyOidsList must be from 1 to 2");

            profile = ProfileParams.getProfileName(profile, true);
            if(keyOidsList != null && keyOidsList.size() > 0 && keyOidsList.size() <= 2)
                for(int i = 0; i < keyOidsList.size(); i++){
                    // Each OID is mapped to a CSP algorithm id, and an exportable key is generated
                    // and stored at the same index as its OID.
                    Integer algId = GammaTechProvider.getAlgUtil().getAlgKey().get(keyOidsList.get(i));
                    Number hNewKey = TumarCspFunctions.cpGenKey(handleProv, algId, LibraryWrapper.CRYPT_EXPORTABLE);
                    hNewKeyList.add(i, hNewKey);
                }
            else
                if(profileChecking){
                    // A verify-only context is opened only to expand the profile into its URL
                    // form, which supplies the algorithm fields read below.
                    hProvLocal = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT, LibraryWrapper.PV_TABLE);
                    String url = TumarCspFunctions.cpUrlToNewUrl(profile, null, 1, hProvLocal);
                    ProfileInfo profileInfo = new ProfileInfo();
                    // URL fields 7 and 8 are read as the exchange and sign algorithms, then taken
                    // as algorithm ids.
                    Integer algCodeExch = Integer.valueOf(profileInfo.getDataFromUrl(url, LibraryWrapper.URL_ALG_EXCH));
                    Integer algCodeSign = Integer.valueOf(profileInfo.getDataFromUrl(url, LibraryWrapper.URL_ALG_SIGN));
                    // The profile keeps algorithm ids when the CSP has KZ OIDs, else codes
                    // (TumarCspFunctions.cpCreateProfile).
                    Integer algIdExch = GammaTechProvider.getAlgUtil().isCspContainsKzOids() ? algCodeExch
                            : GammaTechProvider.getAlgUtil().getAlgId(algCodeExch);
                    System.out.println("IR algorithm id for exchange: " + algIdExch);
                    Integer algIdSign = GammaTechProvider.getAlgUtil().isCspContainsKzOids() ? algCodeSign
                            : GammaTechProvider.getAlgUtil().getAlgId(algCodeSign);
                    System.out.println("IR algorithm id for sign: " + algIdSign);
                    // The exchange key takes index 0 and so becomes the exported key, while the
                    // signing key at index 1 is attached as an additional key.
                    Number hNewKeyExch = TumarCspFunctions.cpGenKey(handleProv, algIdExch, LibraryWrapper.CRYPT_EXPORTABLE);
                    hNewKeyList.add(0, hNewKeyExch);
                    Number hNewKeySign = TumarCspFunctions.cpGenKey(handleProv, algIdSign, LibraryWrapper.CRYPT_EXPORTABLE);
                    hNewKeyList.add(1, hNewKeySign);
                }
            // The CMP key lives in the inherited handleKey2 field, not in hNewKeyList, so this
            // method's finally block does not destroy it.
            handleKey2 = TumarCspFunctions.cpGenKey(handleProv, LibraryWrapper.CALG_CMP_KEY, 1);
            // Starts at 1 because the key at index 0 goes straight to the export call; with a
            // single OID no additional key is attached.
            for(int i = 1; i < hNewKeyList.size(); i++)
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_ADD_KEY, UtilCM.addressToByte(hNewKeyList.get(i), LibraryWrapper.SUN_CPU_ENDIAN), 0);
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_TYPE, UtilCM.intToByte(LibraryWrapper.PKI_CMP_IR, LibraryWrapper.SUN_CPU_ENDIAN), 0);
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_HASH_ALG, UtilCM.intToByte(LibraryWrapper.CALG_SHA_160, LibraryWrapper.SUN_CPU_ENDIAN), 0);
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_MAC_ALG, UtilCM.intToByte(0x800b, LibraryWrapper.SUN_CPU_ENDIAN), 0);
            // The uid bytes use the platform default charset, while the password is converted by
            // DataConverter.stringToByteArray before it becomes the shared secret.
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_SND_KID, uid.getBytes(), 0);
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_SECRET, DataConverter.stringToByteArray(userPassword), 0);
            //serverCert
            if(serverCertificate != null && serverCertificate.length > 0)
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_RCP_SUBJ, serverCertificate, 0);

            // Each distinguished-name string becomes one directoryName entry of a single
            // non-critical subjectAltName extension.
            List<String> subjectAltNameList = (List<String>)params.get("subjectAltNameList");
            if(subjectAltNameList != null && subjectAltNameList.size() > 0){
                DNVerifier dnVerifier = new DNVerifier();
                ASN1EncodableVector generalNamesVector = new ASN1EncodableVector();
                for (String subjectAltName : subjectAltNameList) {
                    // One name with a disallowed character aborts the whole request before the
                    // extension is set.
                    if(dnVerifier.isHaveIncorrectChar(subjectAltName)){
                        throw new RuntimeException("DN contain incorrect symbols. Please, delete this symbols before Initialization Request creating. List of incorrect symbols: " + new String(DNVerifier.INCORRECT_CHARS_IN_GEN));
                    }
                    GeneralName generalName = new GeneralName(GeneralName.directoryName, subjectAltName);
                    generalNamesVector.add(generalName);
                }
                GeneralNames subjectAltName = new GeneralNames(new DERSequence(generalNamesVector));
                X509Extension extension = new X509Extension(false, new DEROctetString(subjectAltName));
                Vector oids = new Vector();
                Vector<X509Extension> values = new Vector<X509Extension>();
                oids.add(X509Extensions.SubjectAlternativeName);
                values.add(extension);
                X509Extensions extensions = new X509Extensions(oids, values);
                // Element 0 is the only extension added here, the subjectAltName one, and its DER
                // encoding is what the CSP receives.
                DERSequence derSequence = (DERSequence)extensions.toASN1Object();
                byte cmpExt[] = null;
                try {
                    cmpExt = derSequence.getObjectAt(0).getDERObject().getEncoded();
                } catch (IOException e) {
                    throw new RuntimeException("Cannot get extension. Exception message: " + e.getMessage());
                }
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_EXT, cmpExt, 0);
            }

            // The result is also stored in the inherited request field before it is returned.
            request = TumarCspFunctions.cpExportKeyData(handleProv, hNewKeyList.get(0), handleKey2, LibraryWrapper.PUBLICKEYBLOB_CMP, 0);
            return request;
        }
        finally {
            // The temporary context is released first, then each non-zero generated key is
            // destroyed, including when export throws.
            if(hProvLocal.longValue() != 0)
                TumarCspFunctions.cpReleaseContext(hProvLocal, 0);
            if(hNewKeyList != null && hNewKeyList.size() > 0)
                for(Number key : hNewKeyList)
                    if(key.longValue() != 0)
                        TumarCspFunctions.cpDestroyKey(handleProv, key);
        }
    }

    public String getExchangeCertificateSerialNumber(){
        throw new RuntimeException("Method is not implemented");
    }

    public String getSignCertificateSerialNumber(){
        throw new RuntimeException("Method is not implemented");
    }
}
