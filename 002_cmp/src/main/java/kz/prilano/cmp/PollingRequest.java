/*
 * Builds a CMP polling request for a given transaction id, using the stored user key of
 * profileKeySpec. When both uid and userPassword are non-blank, the message carries the password
 * as shared secret and exports the user key directly. Otherwise the user key's handle address is
 * attached to the CMP key object, and handle 0 is exported with flag 0x100000.
 */
package kz.prilano.cmp;

import java.util.Map;

import kz.prilano.core.UtilCM;
import kz.prilano.tumarcsp.DataConverter;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class PollingRequest extends CmpRequest {

    @Override
    protected byte[] create(Map params) {
		
		String tId = (String)params.get("transactionId");
		if(tId == null || tId.trim().length() == 0)
            throw new NullPointerException("parameter transactionId is required");
		
		handleKey1 = TumarCspFunctions.cpGetUserKey(handleProv, profileKeySpec);
		handleKey2 = TumarCspFunctions.cpGenKey(handleProv, LibraryWrapper.CALG_CMP_KEY, 1);
		TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_TRANS_ID, tId.getBytes(), 0);   // tId
		TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_TYPE, UtilCM.intToByte(LibraryWrapper.PKI_CMP_PR, LibraryWrapper.SUN_CPU_ENDIAN), 0);   //PKI OID (type messages)
		
		String genOid = (String)params.get("genOid");
		// Only presence matters: any non-blank genOid sets the fixed CMP_GENERAL_DEL_KEY value,
		// and the passed string itself is not sent.
		if(genOid != null && genOid.trim().length() > 0)
			TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_GEN_OID, LibraryWrapper.CMP_GENERAL_DEL_KEY.getBytes(), 0);  // OID generation
		

        if(serverCertificate != null && serverCertificate.length > 0)
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_RCP_SUBJ, serverCertificate, 0);
		
		String uid = (String)params.get("uid");
        String userPassword = (String)params.get("userPassword");

		// Both must be non-blank for password protection; for example, a uid with an empty
		// password falls to the else branch.
		if(uid != null && uid.trim().length() > 0 && userPassword != null && userPassword.trim().length() > 0) {
			TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_HASH_ALG, UtilCM.intToByte(LibraryWrapper.CALG_SHA_160, LibraryWrapper.SUN_CPU_ENDIAN), 0);
			TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_MAC_ALG, UtilCM.intToByte(0x800b, LibraryWrapper.SUN_CPU_ENDIAN), 0);
			TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_SND_KID, uid.getBytes(), 0);
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_SECRET, DataConverter.stringToByteArray(userPassword), 0);
			// Here handleKey1 is exported as the blob's key alongside the password-based CMP
			// parameters.
			request = TumarCspFunctions.cpExportKeyData(handleProv, handleKey1, handleKey2, LibraryWrapper.PUBLICKEYBLOB_CMP, 0);
		}
		else {
			// Without a password the user key travels as a handle address on the CMP key, so the
			// export passes handle 0.
			TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_EXP_KEY, UtilCM.addressToByte(handleKey1, LibraryWrapper.SUN_CPU_ENDIAN), 0);
			request = TumarCspFunctions.cpExportKeyData(handleProv, 0, handleKey2, LibraryWrapper.PUBLICKEYBLOB_CMP, 0x100000);
		}

        return request;
    }
}
