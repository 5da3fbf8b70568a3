/*
 * Buffers all input and hashes it with SHA-256 in a PKCS#11 module in a single call when the
 * digest is taken. It opens and closes a session just for that call.
 */
package kz.prilano.jce.provider;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import kz.prilano.pkcs11.jna.PKCS11Utils;
import kz.prilano.pkcs11.jna.Pkcs11Constants;
import kz.prilano.pkcs11.jna.Pkcs11JnaWrapper;

/**
 * Хэш SHA-256, вычисляемый модулем PKCS#11 (механизм CKM_SHA256) в сессии без входа на токене
 * из настроек Pkcs11JnaWrapper. Данные накапливаются до вызова digest().
 */
public class PKCS11MessageDigest extends MessageDigest {
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	public PKCS11MessageDigest() {
		super("PKCS11");
	}

	@Override
	protected void engineUpdate(byte input) {
		data.write(input);
	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int len) {
		data.write(input, offset, len);
	}

	@Override
	protected byte[] engineDigest() {
		// A new session for each digest, so instances share no session.
		long session = PKCS11Utils.connect(null);
		try {
			Pkcs11JnaWrapper.C_DigestInit(session, Pkcs11Constants.CKM_SHA256);
			return Pkcs11JnaWrapper.C_Digest(session, data.toByteArray());
		} finally {
			PKCS11Utils.closeSession(session);
			// Cleared in finally, so a failed digest also leaves the next one starting empty.
			data.reset();
		}
	}

	@Override
	protected void engineReset() {
		data.reset();
	}
}
