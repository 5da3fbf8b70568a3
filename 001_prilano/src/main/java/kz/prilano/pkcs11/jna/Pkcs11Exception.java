/*
 * Unchecked exception carrying a raw PKCS#11 return code; the message is fixed once, at
 * construction.
 */
package kz.prilano.pkcs11.jna;

/**
 * Exception for wrapping PKCS#11 errors 
 */
public class Pkcs11Exception extends RuntimeException {
	protected long pkcs11ErrorCode;
	private String originalPkcs11Message;
	private String fullMessage;

	public Pkcs11Exception(long pkcs11ErrorCode) {
		this.pkcs11ErrorCode = pkcs11ErrorCode;
		try {
			originalPkcs11Message = Pkcs11CkrErrorInfo.getMessage(pkcs11ErrorCode);
		} catch (Exception any) {
		}

		// Uppercase hex without padding: code 10 gives "PKCS#11 err code: 0xA", with "; message: "
		// and the name added only when known.
		fullMessage = "PKCS#11 err code: 0x" + getHexErrorCode() + (originalPkcs11Message == null ? "" : "; message: " + originalPkcs11Message);
	}

	public long getErrorCode() {
		return pkcs11ErrorCode;
	}

	public String getHexErrorCode() {
		return Long.toHexString(pkcs11ErrorCode).toUpperCase();
	}

	@Override
	public String getMessage() {
		return fullMessage;
	}

	public String getOriginalPkcs11Message() {
		return originalPkcs11Message;
	}
}
