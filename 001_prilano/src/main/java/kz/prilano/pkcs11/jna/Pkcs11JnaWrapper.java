package kz.prilano.pkcs11.jna;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.NativeLongByReference;

/**
 * Static C_* calls into the PKCS#11 module. The module is the file named by the system property
 * kz.prilano.pkcs11.library (e.g. /usr/lib/softhsm/libsofthsm2.so); it is loaded with JNA and
 * initialized on the first call. The token is the one labelled by the system property
 * kz.prilano.pkcs11.token. Any return value other than CKR_OK throws Pkcs11Exception.
 */
public class Pkcs11JnaWrapper {
	public static final String LIBRARY_PROPERTY = "kz.prilano.pkcs11.library";
	public static final String TOKEN_PROPERTY = "kz.prilano.pkcs11.token";

	/**
	 * CK_ULONG is a C unsigned long, hence NativeLong. Templates are passed as the address of
	 * their first entry.
	 */
	interface Pkcs11Library extends Library {
		NativeLong C_Initialize(Pointer pInitArgs);
		NativeLong C_GetSlotList(byte tokenPresent, Pointer pSlotList, NativeLongByReference pulCount);
		NativeLong C_GetSlotInfo(NativeLong slotID, SlotInfo pInfo);
		NativeLong C_GetTokenInfo(NativeLong slotID, TokenInfo pInfo);
		NativeLong C_OpenSession(NativeLong slotID, NativeLong flags, Pointer pApplication, Pointer notify, NativeLongByReference phSession);
		NativeLong C_CloseSession(NativeLong hSession);
		NativeLong C_Login(NativeLong hSession, NativeLong userType, byte[] pPin, NativeLong ulPinLen);
		NativeLong C_Logout(NativeLong hSession);
		NativeLong C_CreateObject(NativeLong hSession, Pointer pTemplate, NativeLong ulCount, NativeLongByReference phObject);
		NativeLong C_GetAttributeValue(NativeLong hSession, NativeLong hObject, Pointer pTemplate, NativeLong ulCount);
		NativeLong C_FindObjectsInit(NativeLong hSession, Pointer pTemplate, NativeLong ulCount);
		NativeLong C_FindObjects(NativeLong hSession, Pointer phObject, NativeLong ulMaxObjectCount, NativeLongByReference pulObjectCount);
		NativeLong C_FindObjectsFinal(NativeLong hSession);
		NativeLong C_SignInit(NativeLong hSession, CK_MECHANISM pMechanism, NativeLong hKey);
		NativeLong C_Sign(NativeLong hSession, byte[] pData, NativeLong ulDataLen, byte[] pSignature, NativeLongByReference pulSignatureLen);
		NativeLong C_VerifyInit(NativeLong hSession, CK_MECHANISM pMechanism, NativeLong hKey);
		NativeLong C_Verify(NativeLong hSession, byte[] pData, NativeLong ulDataLen, byte[] pSignature, NativeLong ulSignatureLen);
		NativeLong C_DigestInit(NativeLong hSession, CK_MECHANISM pMechanism);
		NativeLong C_Digest(NativeLong hSession, byte[] pData, NativeLong ulDataLen, byte[] pDigest, NativeLongByReference pulDigestLen);
		NativeLong C_GenerateKeyPair(NativeLong hSession, CK_MECHANISM pMechanism, Pointer pPublicKeyTemplate, NativeLong ulPublicKeyAttributeCount,
				Pointer pPrivateKeyTemplate, NativeLong ulPrivateKeyAttributeCount, NativeLongByReference phPublicKey, NativeLongByReference phPrivateKey);
	}

	/**
	 * CK_MECHANISM without parameters.
	 */
	@Structure.FieldOrder({"mechanism", "pParameter", "ulParameterLen"})
	public static class CK_MECHANISM extends Structure {
		public NativeLong mechanism;
		public Pointer pParameter;
		public NativeLong ulParameterLen = new NativeLong(0);

		CK_MECHANISM(long mechanism) {
			this.mechanism = new NativeLong(mechanism);
		}
	}

	private static Pkcs11Library library;

	/**
	 * Loads and initializes the module once per process. CK_C_INITIALIZE_ARGS holds four mutex
	 * callbacks, the flags and a reserved pointer; only CKF_OS_LOCKING_OK is set, so sessions may
	 * be used from several threads.
	 */
	private static synchronized Pkcs11Library lib() {
		if (library == null) {
			String path = System.getProperty(LIBRARY_PROPERTY);
			if (path == null)
				throw new IllegalStateException("PKCS#11 module is not set: " + LIBRARY_PROPERTY);
			Pkcs11Library loaded = Native.load(path, Pkcs11Library.class);
			Memory initArgs = new Memory(5L * Native.POINTER_SIZE + NativeLong.SIZE);
			initArgs.clear();
			initArgs.setNativeLong(4L * Native.POINTER_SIZE, new NativeLong(Pkcs11Constants.CKF_OS_LOCKING_OK));
			check(loaded.C_Initialize(initArgs));
			library = loaded;
		}
		return library;
	}

	private static void check(NativeLong rv) {
		if (rv.longValue() != Pkcs11Constants.CKR_OK)
			throw new Pkcs11Exception(rv.longValue());
	}

	private static NativeLong ul(long value) {
		return new NativeLong(value);
	}

	/**
	 * Writes the template entries to their common block and returns its address.
	 */
	private static Pointer write(CK_ATTRIBUTE[] template) {
		if (template == null || template.length == 0)
			return null;
		for (CK_ATTRIBUTE attribute : template)
			attribute.write();
		return template[0].getPointer();
	}

	/**
	 * Reads count CK_ULONG values from a block that holds at least one.
	 */
	private static long[] toLongs(Memory values, NativeLongByReference count) {
		long[] result = new long[count.getValue().intValue()];
		for (int i = 0; i < result.length; i++)
			result[i] = values.getNativeLong((long) i * NativeLong.SIZE).longValue();
		return result;
	}

	public static String getTokenLabel() {
		return System.getProperty(TOKEN_PROPERTY);
	}

	public static long[] C_GetSlotList(boolean tokenPresent) {
		byte present = (byte) (tokenPresent ? 1 : 0);
		NativeLongByReference count = new NativeLongByReference();
		check(lib().C_GetSlotList(present, null, count));
		Memory slots = new Memory(Math.max(count.getValue().longValue(), 1) * NativeLong.SIZE);
		check(lib().C_GetSlotList(present, slots, count));
		return toLongs(slots, count);
	}

	public static SlotInfo C_GetSlotInfo(long slot) {
		SlotInfo info = new SlotInfo();
		check(lib().C_GetSlotInfo(ul(slot), info));
		return info;
	}

	public static TokenInfo C_GetTokenInfo(long slot) {
		TokenInfo info = new TokenInfo();
		check(lib().C_GetTokenInfo(ul(slot), info));
		return info;
	}

	public static long C_OpenSession(long slot, long flags, Pointer application, Pointer notify) {
		NativeLongByReference session = new NativeLongByReference();
		check(lib().C_OpenSession(ul(slot), ul(flags), application, notify, session));
		return session.getValue().longValue();
	}

	public static void C_CloseSession(long session) {
		check(lib().C_CloseSession(ul(session)));
	}

	public static void C_Login(long session, long userType, char[] pin) {
		byte[] bytes = new String(pin).getBytes(StandardCharsets.UTF_8);
		check(lib().C_Login(ul(session), ul(userType), bytes, ul(bytes.length)));
	}

	public static void C_Logout(long session) {
		check(lib().C_Logout(ul(session)));
	}

	public static long C_CreateObject(long session, CK_ATTRIBUTE[] template) {
		NativeLongByReference object = new NativeLongByReference();
		check(lib().C_CreateObject(ul(session), write(template), ul(template.length), object));
		return object.getValue().longValue();
	}

	/**
	 * Reads the values of attributes set with CK_ATTRIBUTE.setAttr(type): the first call gets
	 * their lengths, the second fills the memory given to them. A value of length 0 leaves
	 * pValue null.
	 */
	public static void C_GetAttributeValue(long session, long object, CK_ATTRIBUTE[] template) {
		check(lib().C_GetAttributeValue(ul(session), ul(object), write(template), ul(template.length)));
		for (CK_ATTRIBUTE attribute : template) {
			attribute.read();
			if (attribute.ulValueLen.longValue() > 0)
				attribute.pValue = new Memory(attribute.ulValueLen.longValue());
		}
		check(lib().C_GetAttributeValue(ul(session), ul(object), write(template), ul(template.length)));
		for (CK_ATTRIBUTE attribute : template)
			attribute.read();
	}

	public static void C_FindObjectsInit(long session, CK_ATTRIBUTE[] template) {
		check(lib().C_FindObjectsInit(ul(session), write(template), ul(template == null ? 0 : template.length)));
	}

	public static long[] C_FindObjects(long session, int maxCount) {
		Memory objects = new Memory((long) Math.max(maxCount, 1) * NativeLong.SIZE);
		NativeLongByReference count = new NativeLongByReference();
		check(lib().C_FindObjects(ul(session), objects, ul(maxCount), count));
		return toLongs(objects, count);
	}

	public static void C_FindObjectsFinal(long session) {
		check(lib().C_FindObjectsFinal(ul(session)));
	}

	public static void C_SignInit(long session, long mechanism, long key) {
		check(lib().C_SignInit(ul(session), new CK_MECHANISM(mechanism), ul(key)));
	}

	/**
	 * maxLength is the size of the signature buffer; the result is cut to the length the module
	 * returns.
	 */
	public static byte[] C_Sign(long session, byte[] data, int maxLength) {
		byte[] signature = new byte[maxLength];
		NativeLongByReference length = new NativeLongByReference(ul(maxLength));
		check(lib().C_Sign(ul(session), data, ul(data.length), signature, length));
		return Arrays.copyOf(signature, length.getValue().intValue());
	}

	public static void C_VerifyInit(long session, long mechanism, long key) {
		check(lib().C_VerifyInit(ul(session), new CK_MECHANISM(mechanism), ul(key)));
	}

	/**
	 * False when the module rejects the signature (CKR_SIGNATURE_INVALID or
	 * CKR_SIGNATURE_LEN_RANGE); other errors throw.
	 */
	public static boolean C_Verify(long session, byte[] data, byte[] signature) {
		NativeLong rv = lib().C_Verify(ul(session), data, ul(data.length), signature, ul(signature.length));
		if (rv.longValue() == Pkcs11Constants.CKR_SIGNATURE_INVALID || rv.longValue() == Pkcs11Constants.CKR_SIGNATURE_LEN_RANGE)
			return false;
		check(rv);
		return true;
	}

	public static void C_DigestInit(long session, long mechanism) {
		check(lib().C_DigestInit(ul(session), new CK_MECHANISM(mechanism)));
	}

	/**
	 * The first call gets the digest length, the second the digest.
	 */
	public static byte[] C_Digest(long session, byte[] data) {
		NativeLongByReference length = new NativeLongByReference();
		check(lib().C_Digest(ul(session), data, ul(data.length), null, length));
		byte[] digest = new byte[length.getValue().intValue()];
		check(lib().C_Digest(ul(session), data, ul(data.length), digest, length));
		return digest;
	}

	/**
	 * Returns the handles of the public and the private key.
	 */
	public static long[] C_GenerateKeyPair(long session, long mechanism, CK_ATTRIBUTE[] publicKeyTemplate, CK_ATTRIBUTE[] privateKeyTemplate) {
		NativeLongByReference publicKey = new NativeLongByReference();
		NativeLongByReference privateKey = new NativeLongByReference();
		check(lib().C_GenerateKeyPair(ul(session), new CK_MECHANISM(mechanism), write(publicKeyTemplate), ul(publicKeyTemplate.length),
				write(privateKeyTemplate), ul(privateKeyTemplate.length), publicKey, privateKey));
		return new long[]{publicKey.getValue().longValue(), privateKey.getValue().longValue()};
	}
}
