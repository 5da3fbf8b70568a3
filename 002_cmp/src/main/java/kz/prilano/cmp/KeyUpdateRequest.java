/*
 * Builds a CMP key update request that asks for new certificates valid until the notAfter date.
 * The certificates to renew come either as a list or as separate exchange and signing certificate
 * parameters. Each one is imported to a key handle attached to a CMP key object in the inherited
 * handleKey2 field. The current user key of profileKeySpec is attached too, and the imported
 * certificate keys are destroyed in the finally block after export.
 */
package kz.prilano.cmp;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kz.prilano.core.UtilCM;
import kz.prilano.core.utils.DateUtils;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class KeyUpdateRequest extends CmpRequest {

    @Override
    protected byte[] create(Map params) {
        List<Number> hNewKeyList = new LinkedList<Number>();
        try {
            Date notAfter = (Date)params.get("notAfter");
            if(notAfter == null)
                throw new NullPointerException("parameter notAfter is required");
            List <byte[]> userCertificates = (List<byte[]>)params.get("userCertificates");
            // A given list may hold at most two certificates; an empty list passes this check and
            // the request then carries no additional keys.
            if(userCertificates != null){
                if(userCertificates.size() > 2)
                    throw new IllegalArgumentException("Size of userCertificates must be from 1 to 2");
            }
            else{
                byte[] userExchCertificate = (byte[])params.get("userExchCertificate");
                byte[] userSignCertificate = (byte[])params.get("userSignCertificate");
                // Without the list at least one separate certificate is required; exchange is
                // added before sign, so with both present that is the list order.
                if(userExchCertificate == null && userSignCertificate == null)
                    throw new IllegalArgumentException("Parameter userExchCertificate or userSignCertificate is required");
                userCertificates = new ArrayList<byte[]>();
                if(userExchCertificate != null)
                    userCertificates.add(userExchCertificate);
                if(userSignCertificate != null)
                    userCertificates.add(userSignCertificate);
            }
            byte[] dateInBytes = null;
            try{
                // The pattern yields 14 digits plus a literal Z, 15 single-byte characters in
                // cp1251, which the copy below relies on.
                String stringDate = DateUtils.getInstance().dateToString(notAfter, "yyyyMMddHHmmss'Z'");
                dateInBytes = stringDate.getBytes("cp1251");
            }catch (Exception e){
                e.printStackTrace();
                throw new RuntimeException("Cannot format date to bytes");
            }

            handleKey1 = TumarCspFunctions.cpGetUserKey(handleProv, profileKeySpec);

            handleKey2 = TumarCspFunctions.cpGenKey(handleProv, LibraryWrapper.CALG_CMP_KEY, 1);
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_TYPE, UtilCM.intToByte(LibraryWrapper.PKI_CMP_KUR, LibraryWrapper.SUN_CPU_ENDIAN), 0);
            // A fixed 4-byte prefix followed by the 15 date bytes fills the 19-byte array exactly;
            // the copy needs at least 15 date bytes.
            byte[] dateType = {0x30,0x11,(byte)0x81,0x0F};
            byte[] newDate = new byte[19];
            System.arraycopy(dateType, 0, newDate, 0, 4);
            System.arraycopy(dateInBytes, 0, newDate, 4, 15);
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_OVALID, newDate, 0);
            // The current user key is handed to the CMP key as its handle address in
            // SUN_CPU_ENDIAN order, not as a key blob.
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_EXP_KEY, UtilCM.addressToByte(handleKey1, LibraryWrapper.SUN_CPU_ENDIAN), 0);

            //serverCert
            if(serverCertificate != null && serverCertificate.length > 0)
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_RCP_SUBJ, serverCertificate, 0);

            for(int i = 0; i < userCertificates.size(); i++){
                // Each certificate is imported as a public key; its handle address is attached as
                // an additional key and the handle is kept so finally can destroy it.
                Number hNewKey = TumarCspFunctions.cpImportKey(handleProv, userCertificates.get(i), userCertificates.get(i).length, 0, 0);
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_ADD_KEY, UtilCM.addressToByte(hNewKey, LibraryWrapper.SUN_CPU_ENDIAN), 0);
                hNewKeyList.add(i, hNewKey);
            }

            // Handle 0 is passed as the exported key because all keys travel as parameters of the
            // CMP key object.
            request = TumarCspFunctions.cpExportKeyData(handleProv, 0, handleKey2, LibraryWrapper.PUBLICKEYBLOB_CMP, 0);
            return request;
        }
        finally {
            if(hNewKeyList != null && hNewKeyList.size() > 0)
                for(Number key : hNewKeyList)
                    if(key.longValue() != 0)
                        TumarCspFunctions.cpDestroyKey(handleProv, key);
        }
    }
}
