/*
 * Builds a CMP revocation request through the Tumar CSP. The key to revoke is imported from a
 * caller-supplied certificate or else taken from the profile's own key. A CMP key in handleKey2
 * receives the message type, the reason, sender authentication and an optional recipient.
 * Exporting the revoked key through that CMP key yields the request bytes, which are also stored
 * in the inherited request field.
 */
package kz.prilano.cmp;

import java.util.Map;

import kz.prilano.core.UtilCM;
import kz.prilano.tumarcsp.DataConverter;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * Класс для составления запроса на отзыв сертификатов
 *
 */
public class RevocationRequest extends CmpRequest {
    /**
     * Формирование запроса на отзыв сертификатов
     * @param params параметры передаваемые в запросе
     * @return byte[]
     */
	@Override
	protected byte[] create(Map params) {
	    // Starts at 0 so the finally block skips the destroy call when a failure comes before any
	    // key was obtained.
	    Number hRevKey = 0;
		try {
	        Integer reason = (Integer) params.get("reason");
	        if (reason == null) {
	            // An absent reason defaults to 10.
	            reason = 10;
	        }

	        // A given certificate is revoked under uid and userPassword, in a verify context.
	        byte[] userCertificate = (byte[]) params.get("userCertificate");
	        // With a supplied certificate the sender is authenticated by uid and password. Without
	        // one, the profile key's handle address is written into the CMP key.
	        if (userCertificate != null) {
	            hRevKey = TumarCspFunctions.cpImportKey(handleProv, userCertificate, userCertificate.length, 0, 0);
	        } else {
	            hRevKey = TumarCspFunctions.cpGetUserKey(handleProv, profileKeySpec);
	        }
	        handleKey2 = TumarCspFunctions.cpGenKey(handleProv, LibraryWrapper.CALG_CMP_KEY, 1);

	        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_TYPE, UtilCM.intToByte(LibraryWrapper.PKI_CMP_RR, LibraryWrapper.SUN_CPU_ENDIAN), 0);
	        TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_RR_REASON, UtilCM.intToByte(reason, LibraryWrapper.SUN_CPU_ENDIAN), 0);
	        if (userCertificate != null) {
	            // uid is required in this branch, and a missing one fails here with
	            // NullPointerException.
	            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_SND_KID, ((String) params.get("uid")).getBytes(), 0);
	            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_SECRET, DataConverter.stringToByteArray((String) params.get("userPassword")), 0);
	        } else {
	            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_EXP_KEY, UtilCM.addressToByte(hRevKey, LibraryWrapper.SUN_CPU_ENDIAN), 0);
	        }

	        // The recipient subject is added only for a non-empty server certificate.
	        if (serverCertificate != null && serverCertificate.length > 0) {
	        	TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_RCP_SUBJ, serverCertificate, 0);
	        }

	        request = TumarCspFunctions.cpExportKeyData(handleProv, hRevKey, handleKey2, LibraryWrapper.PUBLICKEYBLOB_CMP, 0);
	    } finally {
	    	// Only the key being revoked is released here, and handleKey2 stays set on the object.
	    	if (hRevKey.longValue() != 0L) {
	        	TumarCspFunctions.cpDestroyKey(handleProv, hRevKey);
	        }
	    }

        return request;
    }
}
