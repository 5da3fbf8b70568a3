/*
 * Static helpers that drive a PKCS#11 token through the JNA wrapper. connect finds the slot whose
 * token label matches the configured one, opens a read-write session and optionally logs in. The
 * other methods take that session handle to find keys by class and label or by modulus, read
 * attributes, create a public key object and run single-part sign and verify. Ending the session
 * with logout and closeSession is left to the caller. Every label search reads the shared
 * useNullTerminate flag, so setHsmParams changes how later searches match labels.
 */
package kz.prilano.pkcs11.jna;

import kz.prilano.jce.exception.JCEException;

public class PKCS11Utils {	
	
	/**
	 * Process-wide, and only ever switched from true to false; passed into each CKA_LABEL search
	 * attribute.
	 */
	private static boolean useNullTerminate = true;
	
	/**
	 * Public and not final: createPublicKey reads it on each call, so reassigning it changes keys
	 * created afterwards.
	 */
	public static byte[] publicExponent = new byte[]{0x01, 0x00, 0x01};
	
	/**
	 * Nothing sets the flag back, so call this before the first label lookup.
	 */
	public static void setHsmParams() {
		useNullTerminate = false;
	}

	/**
	 * Whether labels are looked up with the terminating zero (true until setHsmParams).
	 */
	public static boolean isUseNullTerminate() {
		return useNullTerminate;
	}

	public static long openSession(long slot) {
		return Pkcs11JnaWrapper.C_OpenSession(slot, Pkcs11Constants.CKF_RW_SESSION | Pkcs11Constants.CKF_SERIAL_SESSION, null, null);
	}

	/**
	 * Best effort: a zero handle is skipped and any failure is swallowed, so cleanup paths can
	 * call it freely.
	 */
	public static void closeSession(long session) {
		try {
			if (session != 0)
				Pkcs11JnaWrapper.C_CloseSession(session);
		} catch (Exception e) {
		}
	}

	public static void login(long session, char[] password) {
		try {
			Pkcs11JnaWrapper.C_Login(session, Pkcs11Constants.CKU_USER, password);
		} catch (Pkcs11Exception e) {
			// A session already logged in as user is logged out and logged in again with the given
			// password; any other error code is rethrown unchanged.
			if (e.getErrorCode() != Pkcs11Constants.CKR_USER_ALREADY_LOGGED_IN) {
				throw e;
			} else {
				Pkcs11JnaWrapper.C_Logout(session);
				Pkcs11JnaWrapper.C_Login(session, Pkcs11Constants.CKU_USER, password);
			}
		}
	}

	public static void logout(long session) {
		try {
			Pkcs11JnaWrapper.C_Logout(session);
		} catch (Exception e) {
		}
	}	

	public static long connect(char[] password) {
		String tokenLabel = Pkcs11JnaWrapper.getTokenLabel();
		
		Long slot = null; // stays null when no token with the label is present
		try {			
			long[] slotList = Pkcs11JnaWrapper.C_GetSlotList(true);
			
			for (long localSlot : slotList) {
				SlotInfo ckSlotInfo = Pkcs11JnaWrapper.C_GetSlotInfo(localSlot);
				if ((ckSlotInfo.isTokenPresent())) {
					TokenInfo tokenInfo = Pkcs11JnaWrapper.C_GetTokenInfo(localSlot);
					// PKCS#11 token labels are blank-padded, so the label is trimmed before the
					// exact comparison; the first matching slot wins.
					if (tokenLabel.equals(tokenInfo.getLabel().trim())){
						slot = localSlot;
						break;
					}
				}
			}
		} catch (Pkcs11Exception e) {
			e.printStackTrace();
		}

		if (slot == null)
			throw new JCEException("Token isn't present");

		long session = 0;

		try {
			session = openSession(slot);
			if (password != null) {
				login(session, password);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (session != 0) {
				closeSession(session);
			}
			throw new JCEException(e.getMessage());
		}

		return session;
	}

	public static byte[] getPublicKeyValue(long session, long hPublicKey) {
		try {
			CK_ATTRIBUTE[] attributes = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE.ByReference().toArray(1);
			attributes[0].setAttr(0x120L); // CKA_MODULUS
			Pkcs11JnaWrapper.C_GetAttributeValue(session, hPublicKey, attributes);
			return attributes[0].getByteArray();
		} catch (Exception e) {
			throw new JCEException("getPublicKeyValue error", e);
		}
	}
	
	public static byte[] getGostPublicKeyValue(long session, long hPublicKey) {
		try {
			CK_ATTRIBUTE[] attributes = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE.ByReference().toArray(1);
			attributes[0].setAttr(0x11L); // CKA_VALUE
			Pkcs11JnaWrapper.C_GetAttributeValue(session, hPublicKey, attributes);
			return attributes[0].getByteArray();
		} catch (Exception e) {
			throw new JCEException("getGostPublicKeyValue error", e);
		}
	}	

	public static int getKeyAlg(long session, long hPublicKey) {
		try {
			CK_ATTRIBUTE[] attributes = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE.ByReference().toArray(1);
			attributes[0].setAttr(0x8E000011L); // vendor-defined key algorithm attribute
			Pkcs11JnaWrapper.C_GetAttributeValue(session, hPublicKey, attributes);
			return (int) attributes[0].getInt();
		} catch (Exception e) {
			throw new JCEException("getKeyAlg error", e);
		}
	}	
	
	/**
	 * A blank or null alias gives false without touching the token. Like the lookups below, the
	 * label takes the form in force (useNullTerminate).
	 */
	public static boolean isEntryExists(long session, String alias, long objectType) {
		if (alias == null || alias.trim().equals("")) {			
			return false;
		}
		try {			
			CK_ATTRIBUTE[] attributes = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE.ByReference().toArray(2);
			attributes[0].setAttr(Pkcs11Constants.CKA_CLASS, objectType);
			attributes[1].setAttr(Pkcs11Constants.CKA_LABEL, alias, useNullTerminate);

			Pkcs11JnaWrapper.C_FindObjectsInit(session, attributes);
			long[] objects = Pkcs11JnaWrapper.C_FindObjects(session, 1);
			// Ends the search; PKCS#11 allows one active search per session, so a later
			// C_FindObjectsInit needs this first.
			Pkcs11JnaWrapper.C_FindObjectsFinal(session);

			if (objects == null || objects.length <= 0) {				
				return false;
			}
			
			return true;
		} catch (Exception e) {
			throw new JCEException("engine error: " + e.getMessage(), e);
		}
	}
	
	public static long getPrivateKeyId(long session, String alias) {			
		// Checked before the try, so a blank alias reaches the caller as IllegalArgumentException,
		// unwrapped.
		if (alias == null || alias.trim().equals("")) {		
			throw new IllegalArgumentException("wrong alias: " + alias);
		}
		try {			
			CK_ATTRIBUTE[] attributes = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE.ByReference().toArray(2);
			attributes[0].setAttr(Pkcs11Constants.CKA_CLASS, Pkcs11Constants.CKO_PRIVATE_KEY);					
			attributes[1].setAttr(Pkcs11Constants.CKA_LABEL, alias, useNullTerminate);

			Pkcs11JnaWrapper.C_FindObjectsInit(session, attributes);
			long[] objects = Pkcs11JnaWrapper.C_FindObjects(session, 1);
			Pkcs11JnaWrapper.C_FindObjectsFinal(session);

			if (objects == null || objects.length <= 0) {
				throw new JCEException("private key was not found: " + alias);
			}						

			return objects[0];
		} catch (Exception e) {
			throw new JCEException("engine error: " + e.getMessage(), e);
		}		
	}	
	
	/**
	 * Returns bytes: CKA_MODULUS_BITS divided by 8 with integer division, e.g. 2048 bits give 256.
	 */
	public static int getPublicKeyLength(long session, String alias) {			
		if (alias == null || alias.trim().equals("")) {		
			throw new IllegalArgumentException("wrong alias: " + alias);
		}
		try {			
			CK_ATTRIBUTE[] attributes = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE.ByReference().toArray(2);
			attributes[0].setAttr(Pkcs11Constants.CKA_CLASS, Pkcs11Constants.CKO_PUBLIC_KEY);		
			attributes[1].setAttr(Pkcs11Constants.CKA_LABEL, alias, useNullTerminate);

			Pkcs11JnaWrapper.C_FindObjectsInit(session, attributes);
			long[] objects = Pkcs11JnaWrapper.C_FindObjects(session, 1);
			Pkcs11JnaWrapper.C_FindObjectsFinal(session);

			if (objects == null || objects.length <= 0) {
				throw new JCEException("public key was not found: " + alias);
			}

			CK_ATTRIBUTE[] modulusBits = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE.ByReference().toArray(1);
			modulusBits[0].setAttr(Pkcs11Constants.CKA_MODULUS_BITS);
			Pkcs11JnaWrapper.C_GetAttributeValue(session, objects[0], modulusBits);
			
			// A plain Exception here is wrapped by the second catch as JCEException with the
			// "engine error: " prefix.
			if (modulusBits[0].pValue == null) {
				throw new Exception("CKA_MODULUS_BITS was not found");				
			}

			return (int) modulusBits[0].getInt()/8;
		} catch (Pkcs11Exception e){
			throw e;
		} catch (Exception e) {
			throw new JCEException("engine error: " + e.getMessage(), e);
		}		
	}	
	
	/**
	 * A zero result means no match; wrapper errors propagate as Pkcs11Exception.
	 */
	public static long getPublicKey(long session, byte[] publicKeyValue) throws Pkcs11Exception {
		CK_ATTRIBUTE[] attributes = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE.ByReference().toArray(2);
		attributes[0].setAttr(Pkcs11Constants.CKA_CLASS, Pkcs11Constants.CKO_PUBLIC_KEY);		
		attributes[1].setAttr(0x120L, publicKeyValue); // CKA_MODULUS

		Pkcs11JnaWrapper.C_FindObjectsInit(session, attributes);
		long[] objects = Pkcs11JnaWrapper.C_FindObjects(session, 1);
		Pkcs11JnaWrapper.C_FindObjectsFinal(session);

		if (objects != null && objects.length > 0) {
			return objects[0];
		} else {
			return 0;
		}
	}

	public static long getPublicKey(long session, String keyLabel) throws Pkcs11Exception {
		CK_ATTRIBUTE[] attributes = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE.ByReference().toArray(2);
		attributes[0].setAttr(Pkcs11Constants.CKA_CLASS, Pkcs11Constants.CKO_PUBLIC_KEY);		
		attributes[1].setAttr(Pkcs11Constants.CKA_LABEL, keyLabel, useNullTerminate);
		

		Pkcs11JnaWrapper.C_FindObjectsInit(session, attributes);
		long[] objects = Pkcs11JnaWrapper.C_FindObjects(session, 1);
		Pkcs11JnaWrapper.C_FindObjectsFinal(session);

		if (objects != null && objects.length > 0) {
			return objects[0];
		} else {
			return 0;
		}
	}
	
	/**
	 * Creates an RSA public key labelled "temp" with CKA_TOKEN true, so it persists on the token
	 * after the session. It can wrap but not encrypt; returns the new handle.
	 */
	public static long createPublicKey(long session, byte[] publicKeyValue) throws Pkcs11Exception {
		CK_ATTRIBUTE[] publicKeyTemplates = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE.ByReference().toArray(8);

		publicKeyTemplates[0].setAttr(Pkcs11Constants.CKA_CLASS, Pkcs11Constants.CKO_PUBLIC_KEY);		
		publicKeyTemplates[1].setAttr(Pkcs11Constants.CKA_LABEL, "temp");
		publicKeyTemplates[2].setAttr(0x120L, publicKeyValue); // CKA_MODULUS
		publicKeyTemplates[3].setAttr(Pkcs11Constants.CKA_TOKEN, true);
		publicKeyTemplates[4].setAttr(0x104L, false); // CKA_ENCRYPT
		publicKeyTemplates[5].setAttr(Pkcs11Constants.CKA_PUBLIC_EXPONENT, publicExponent);
		publicKeyTemplates[6].setAttr(Pkcs11Constants.CKA_KEY_TYPE, Pkcs11Constants.CKK_RSA);
		publicKeyTemplates[7].setAttr(0x106L, true); // CKA_WRAP

		return Pkcs11JnaWrapper.C_CreateObject(session, publicKeyTemplates);
	}	
	
	/**
	 * PKCS#11 requires C_SignInit on the session before C_Sign.
	 */
	public static byte[] sign(long session, long privateKeyId, byte[] data, long mechanismId, int publicKeyLen) throws Exception {
		Pkcs11JnaWrapper.C_SignInit(session, mechanismId, privateKeyId);
		return Pkcs11JnaWrapper.C_Sign(session, data, publicKeyLen);
	}
	
	public static boolean verify(long session, long publicKeyId, byte[] data, long mechanismId, byte[] sign) throws Exception {
		Pkcs11JnaWrapper.C_VerifyInit(session, mechanismId, publicKeyId);
		return Pkcs11JnaWrapper.C_Verify(session, data, sign);
	}	
	
	

}
