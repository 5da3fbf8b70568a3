/*
 * Numeric PKCS#11 return codes, attribute types, object classes, key type, flags, user type and
 * mechanisms. The JNA wrapper code passes these to the native module and compares them with what
 * it returns.
 */
package kz.prilano.pkcs11.jna;

/**
 * PKCS#11 constants. The CKR_ fields are read by Pkcs11CkrErrorInfo through reflection, so they
 * stay static, non-private and of type long.
 */
public class Pkcs11Constants {
	/**
	 * Return codes are compared with the CK_RV a module function returns; only CKR_OK, zero, means
	 * success.
	 */
	public static final long CKR_OK = 0x0L;
	public static final long CKR_CANCEL = 0x1L;
	public static final long CKR_HOST_MEMORY = 0x2L;
	public static final long CKR_SLOT_ID_INVALID = 0x3L;
	public static final long CKR_GENERAL_ERROR = 0x5L;
	public static final long CKR_FUNCTION_FAILED = 0x6L;
	public static final long CKR_ARGUMENTS_BAD = 0x7L;
	public static final long CKR_NO_EVENT = 0x8L;
	public static final long CKR_NEED_TO_CREATE_THREADS = 0x9L;
	public static final long CKR_CANT_LOCK = 0xAL;
	/**
	 * Attribute errors answer a template, for example CKR_ATTRIBUTE_SENSITIVE when a value such as
	 * a private key part may not be read out.
	 */
	public static final long CKR_ATTRIBUTE_READ_ONLY = 0x10L;
	public static final long CKR_ATTRIBUTE_SENSITIVE = 0x11L;
	public static final long CKR_ATTRIBUTE_TYPE_INVALID = 0x12L;
	public static final long CKR_ATTRIBUTE_VALUE_INVALID = 0x13L;
	public static final long CKR_ACTION_PROHIBITED = 0x1BL;
	public static final long CKR_DATA_INVALID = 0x20L;
	public static final long CKR_DATA_LEN_RANGE = 0x21L;
	public static final long CKR_DEVICE_ERROR = 0x30L;
	public static final long CKR_DEVICE_MEMORY = 0x31L;
	public static final long CKR_DEVICE_REMOVED = 0x32L;
	public static final long CKR_ENCRYPTED_DATA_INVALID = 0x40L;
	public static final long CKR_ENCRYPTED_DATA_LEN_RANGE = 0x41L;
	public static final long CKR_FUNCTION_CANCELED = 0x50L;
	public static final long CKR_FUNCTION_NOT_PARALLEL = 0x51L;
	public static final long CKR_FUNCTION_NOT_SUPPORTED = 0x54L;
	public static final long CKR_KEY_HANDLE_INVALID = 0x60L;
	public static final long CKR_KEY_SIZE_RANGE = 0x62L;
	public static final long CKR_KEY_TYPE_INCONSISTENT = 0x63L;
	public static final long CKR_KEY_NOT_NEEDED = 0x64L;
	public static final long CKR_KEY_CHANGED = 0x65L;
	public static final long CKR_KEY_NEEDED = 0x66L;
	public static final long CKR_KEY_INDIGESTIBLE = 0x67L;
	public static final long CKR_KEY_FUNCTION_NOT_PERMITTED = 0x68L;
	public static final long CKR_KEY_NOT_WRAPPABLE = 0x69L;
	public static final long CKR_KEY_UNEXTRACTABLE = 0x6AL;
	public static final long CKR_MECHANISM_INVALID = 0x70L;
	public static final long CKR_MECHANISM_PARAM_INVALID = 0x71L;
	public static final long CKR_OBJECT_HANDLE_INVALID = 0x82L;
	public static final long CKR_OPERATION_ACTIVE = 0x90L;
	public static final long CKR_OPERATION_NOT_INITIALIZED = 0x91L;
	/**
	 * PIN errors are what a login returns for a wrong, badly sized, expired or blocked PIN.
	 */
	public static final long CKR_PIN_INCORRECT = 0xA0L;
	public static final long CKR_PIN_INVALID = 0xA1L;
	public static final long CKR_PIN_LEN_RANGE = 0xA2L;
	public static final long CKR_PIN_EXPIRED = 0xA3L;
	public static final long CKR_PIN_LOCKED = 0xA4L;
	/**
	 * Session errors report a handle that is closed or not valid, or a kind of session the module
	 * refuses.
	 */
	public static final long CKR_SESSION_CLOSED = 0xB0L;
	public static final long CKR_SESSION_COUNT = 0xB1L;
	public static final long CKR_SESSION_HANDLE_INVALID = 0xB3L;
	public static final long CKR_SESSION_PARALLEL_NOT_SUPPORTED = 0xB4L;
	public static final long CKR_SESSION_READ_ONLY = 0xB5L;
	public static final long CKR_SESSION_EXISTS = 0xB6L;
	public static final long CKR_SESSION_READ_ONLY_EXISTS = 0xB7L;
	public static final long CKR_SESSION_READ_WRITE_SO_EXISTS = 0xB8L;
	public static final long CKR_SIGNATURE_INVALID = 0xC0L;
	public static final long CKR_SIGNATURE_LEN_RANGE = 0xC1L;
	public static final long CKR_TEMPLATE_INCOMPLETE = 0xD0L;
	public static final long CKR_TEMPLATE_INCONSISTENT = 0xD1L;
	public static final long CKR_TOKEN_NOT_PRESENT = 0xE0L;
	public static final long CKR_TOKEN_NOT_RECOGNIZED = 0xE1L;
	public static final long CKR_TOKEN_WRITE_PROTECTED = 0xE2L;
	public static final long CKR_UNWRAPPING_KEY_HANDLE_INVALID = 0xF0L;
	public static final long CKR_UNWRAPPING_KEY_SIZE_RANGE = 0xF1L;
	public static final long CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT = 0xF2L;
	/**
	 * Login state errors: a repeated login returns CKR_USER_ALREADY_LOGGED_IN, and reaching
	 * private objects without a login gives CKR_USER_NOT_LOGGED_IN.
	 */
	public static final long CKR_USER_ALREADY_LOGGED_IN = 0x100L;
	public static final long CKR_USER_NOT_LOGGED_IN = 0x101L;
	public static final long CKR_USER_PIN_NOT_INITIALIZED = 0x102L;
	public static final long CKR_USER_TYPE_INVALID = 0x103L;
	public static final long CKR_USER_ANOTHER_ALREADY_LOGGED_IN = 0x104L;
	public static final long CKR_USER_TOO_MANY_TYPES = 0x105L;
	public static final long CKR_WRAPPED_KEY_INVALID = 0x110L;
	public static final long CKR_WRAPPED_KEY_LEN_RANGE = 0x112L;
	public static final long CKR_WRAPPING_KEY_HANDLE_INVALID = 0x113L;
	public static final long CKR_WRAPPING_KEY_SIZE_RANGE = 0x114L;
	public static final long CKR_WRAPPING_KEY_TYPE_INCONSISTENT = 0x115L;
	public static final long CKR_RANDOM_SEED_NOT_SUPPORTED = 0x120L;
	public static final long CKR_RANDOM_NO_RNG = 0x121L;
	public static final long CKR_DOMAIN_PARAMS_INVALID = 0x130L;
	public static final long CKR_CURVE_NOT_SUPPORTED = 0x140L;
	/**
	 * CKR_BUFFER_TOO_SMALL means the output buffer must grow and the call be repeated.
	 */
	public static final long CKR_BUFFER_TOO_SMALL = 0x150L;
	public static final long CKR_SAVED_STATE_INVALID = 0x160L;
	public static final long CKR_INFORMATION_SENSITIVE = 0x170L;
	public static final long CKR_STATE_UNSAVEABLE = 0x180L;
	/**
	 * The library must be initialized once before any other call, and not initialized again.
	 */
	public static final long CKR_CRYPTOKI_NOT_INITIALIZED = 0x190L;
	public static final long CKR_CRYPTOKI_ALREADY_INITIALIZED = 0x191L;
	public static final long CKR_MUTEX_BAD = 0x1A0L;
	public static final long CKR_MUTEX_NOT_LOCKED = 0x1A1L;
	public static final long CKR_NEW_PIN_MODE = 0x1B0L;
	public static final long CKR_NEXT_OTP = 0x1B1L;
	public static final long CKR_EXCEEDED_MAX_ITERATIONS = 0x1B5L;
	public static final long CKR_FIPS_SELF_TEST_FAILED = 0x1B6L;
	public static final long CKR_LIBRARY_LOAD_FAILED = 0x1B7L;
	public static final long CKR_PIN_TOO_WEAK = 0x1B8L;
	public static final long CKR_PUBLIC_KEY_INVALID = 0x1B9L;
	public static final long CKR_FUNCTION_REJECTED = 0x200L;
	/**
	 * The lowest vendor code: any value from 0x80000000 up, such as 0x80000001, is defined by the
	 * module rather than by the standard.
	 */
	public static final long CKR_VENDOR_DEFINED = 0x80000000L;

	/**
	 * Attribute types, which go in the type field of a CK_ATTRIBUTE.
	 */
	public static final long CKA_CLASS = 0x0L;
	/**
	 * CKA_TOKEN set to true makes an object persist on the token after its session closes.
	 */
	public static final long CKA_TOKEN = 0x1L;
	/**
	 * CKA_PRIVATE set to true hides the object until the user logs in.
	 */
	public static final long CKA_PRIVATE = 0x2L;
	/**
	 * CKA_LABEL holds the name that the key store uses as an alias.
	 */
	public static final long CKA_LABEL = 0x3L;
	public static final long CKA_KEY_TYPE = 0x100L;
	public static final long CKA_SIGN = 0x108L;
	public static final long CKA_VERIFY = 0x10AL;
	/**
	 * CKA_MODULUS_BITS is a CK_ULONG, so it is set with the long overload; 2048 bits gives a
	 * 256-byte modulus.
	 */
	public static final long CKA_MODULUS_BITS = 0x121L;
	/**
	 * CKA_PUBLIC_EXPONENT is a big-endian byte string.
	 */
	public static final long CKA_PUBLIC_EXPONENT = 0x122L;

	/**
	 * Object classes are the CK_ULONG value of CKA_CLASS. They share numbers with attribute types,
	 * since each set is numbered on its own.
	 */
	public static final long CKO_PUBLIC_KEY = 0x2L;
	public static final long CKO_PRIVATE_KEY = 0x3L;

	public static final long CKK_RSA = 0x0L;

	/**
	 * Flags are bit masks combined with OR; for example, CKF_RW_SESSION | CKF_SERIAL_SESSION gives
	 * 0x6 for a read-write session. CKF_OS_LOCKING_OK also equals 0x2 because it belongs to a
	 * different flags field.
	 */
	public static final long CKF_TOKEN_PRESENT = 0x1L;
	public static final long CKF_RW_SESSION = 0x2L;
	public static final long CKF_SERIAL_SESSION = 0x4L;
	/**
	 * Flag of CK_C_INITIALIZE_ARGS: the module may lock with the operating system's primitives.
	 */
	public static final long CKF_OS_LOCKING_OK = 0x2L;

	/**
	 * CKU_USER logs in as the normal user rather than the security officer.
	 */
	public static final long CKU_USER = 0x1L;

	/**
	 * Mechanisms: RSA key pair generation, RSA PKCS#1 v1.5 signing with SHA-256 hashing done
	 * inside the module, and plain SHA-256.
	 */
	public static final long CKM_RSA_PKCS_KEY_PAIR_GEN = 0x0L;
	public static final long CKM_SHA256_RSA_PKCS = 0x40L;
	public static final long CKM_SHA256 = 0x250L;
}
