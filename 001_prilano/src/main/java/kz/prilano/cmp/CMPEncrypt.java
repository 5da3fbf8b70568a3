/*
 * Wraps data for a set of recipient certificates and unwraps it again through the CSP functions.
 * Encrypt imports each certificate as a key and encrypts the data under a freshly generated
 * symmetric key. It can attach the ciphertext and its length to that key as parameters, then
 * exports the key as a SIMPLEBLOB_P7 blob. Decrypt imports such a blob under a named profile,
 * reads the length and ciphertext back from the key parameters and decrypts them. In both methods
 * the finally block releases the key handles and the context, swallowing cleanup errors so an
 * exception from the main path is the one that propagates.
 */
package kz.prilano.cmp;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import kz.prilano.core.UtilCM;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class CMPEncrypt {
	public byte[] Encrypt(X509Certificate[] resp_certs, byte[] data, boolean include_enc_data, int sym_enc_alg_type_id) throws CertificateEncodingException {
		// Handles start at 0 so the finally block has a value to pass when an earlier step throws;
		// entries of hExpKeys that were never filled stay null.
		Number hProv = 0;
		Number hKey = 0;
		Number[] hExpKeys = new Number[resp_certs.length];
		byte[] res;

		try {
			// The context is opened with the verify-context flag and an empty profile, since only
			// the recipients' public certificates are used on this side.
			hProv = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT);
			for (int i = 0; i < resp_certs.length; i++) {
				byte[] certEncoded = resp_certs[i].getEncoded();
				hExpKeys[i] = TumarCspFunctions.cpImportKey(hProv, certEncoded, certEncoded.length, 0, 0);
			}
			hKey = TumarCspFunctions.cpGenKey(hProv, sym_enc_alg_type_id, LibraryWrapper.CRYPT_EXPORTABLE);
			// The ciphertext is kept in a local array; it reaches the exported blob only when
			// include_enc_data is true.
			byte[] enc_data = TumarCspFunctions.cpEncrypt(hProv, hKey, 0, 1, 0, data, data.length, data.length);
			if (include_enc_data) {
				// attach the encrypted data length and the encrypted data to the key
				byte[] sizeBytes = UtilCM.intToByte(enc_data.length, 0);
				TumarCspFunctions.cpSetKeyParam(hProv, hKey, LibraryWrapper.KP_PKCS7_DATA_SIZE, sizeBytes, 0);
				TumarCspFunctions.cpSetKeyParam(hProv, hKey, LibraryWrapper.KP_PKCS7_DATA, enc_data, 0);
			}
			TumarCspFunctions.cpSetKeyParam(hProv, hKey, LibraryWrapper.KP_PKCS7_DATA_OID, "1.2.840.113549.1.7.2".getBytes(), 0);

			int size = 0;
			for (int i = 0; i < resp_certs.length; i++) {
				// The export size is queried against each recipient key handle before the export
				// itself.
				size = TumarCspFunctions.cpExportKeyDataSize(hProv, hKey, hExpKeys[i], LibraryWrapper.SIMPLEBLOB_P7, 0x02000000);
			}
			// The caller receives this exported blob, not enc_data; the export passes 0 as the
			// exchange key argument and the size from the loop above.
			res = TumarCspFunctions.cpExportKeyDataEx(hProv, hKey, 0, LibraryWrapper.SIMPLEBLOB_P7, 0, size);
		} finally {
			try {
				TumarCspFunctions.cpDestroyKey(hProv, hKey);
			} catch (Exception e) {
			}
			for (Number hExpKey : hExpKeys) {
				try {
					TumarCspFunctions.cpDestroyKey(hProv, hExpKey);
				} catch (Exception e) {
				}
			}
			try {
				TumarCspFunctions.cpReleaseContext(hProv, 0);
			} catch (Exception e) {
			}
		}

		return res;
	}

	/**
	 * Returns null when the length read from the key is 0; otherwise returns the plaintext of the
	 * ciphertext attached to the key.
	 */
	public byte[] Decrypt(String profile, byte[] data) {
		byte[] res = null;
		Number hProv = 0;
		Number hKey = 0;

		try {
			// The context is opened on the caller's profile rather than as a verify context,
			// because the blob is imported into it.
			hProv = TumarCspFunctions.cpAcquireContext(profile, 0);

			hKey = TumarCspFunctions.cpImportKey(hProv, data, data.length, 0, 0);

			// read the encrypted data length attached to the key
			byte[] sizeBytes = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, LibraryWrapper.KP_PKCS7_DATA_SIZE, 0);
			int encDataLength = UtilCM.byteToInt(sizeBytes, 0, 1);
			if (encDataLength != 0) {
				byte[] inc_data = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, LibraryWrapper.KP_PKCS7_DATA, 0);

				res = TumarCspFunctions.cpDecrypt(hProv, hKey, 0, 1, 0, inc_data, encDataLength);
			}
		} finally {
			try {
				TumarCspFunctions.cpDestroyKey(hProv, hKey);
			} catch (Exception e) {
			}
			try {
				TumarCspFunctions.cpReleaseContext(hProv, 0);
			} catch (Exception e) {
			}
		}
		return res;
	}
}
