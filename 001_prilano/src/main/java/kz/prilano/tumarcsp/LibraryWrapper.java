/*
 * Collects the integer and string constants that other code passes as parameter selectors, flag
 * masks, algorithm identifiers, blob formats, status codes and OIDs, together with one computed
 * value: the CPU byte order. The only logic runs once, during class initialization, when
 * SUN_CPU_ENDIAN is assigned from calculateEndian. That method reads two system properties in
 * turn, falls back to ByteOrder.nativeOrder, and maps the text through getEndianness to
 * SUN_CPU_ENDIAN_LITTLE or SUN_CPU_ENDIAN_BIG. The fields libraryBit and LIBRARY_NAME are the only
 * mutable state; each exists once per class loader and is seen by all readers.
 */
package kz.prilano.tumarcsp;

import java.nio.ByteOrder;
import java.util.Locale;

/**
 * Declares only static members. Reading a compile-time constant such as ZERO is inlined by javac
 * and does not initialize the class. Touching libraryBit, LIBRARY_NAME, PV_TABLE or SUN_CPU_ENDIAN
 * does initialize it, and that is the moment calculateEndian runs.
 */
public class LibraryWrapper
{
  /**
   * Neither final nor read anywhere in this class; starts at 0, and any subclass or same-package
   * class may reassign it.
   */
  static protected int libraryBit = 0;
  public static final int ENUM_KEYSTORAGE_FIELD_NAME = 0;
  public static final int ENUM_KEYSTORAGE_FIELD_ALT_NAME = 1;
  /**
   * The PP_ selectors in this class all differ from one another, but their values overlap with
   * other groups (PP_DEL_PROFILE and KP_CERTIFICATE_CA are both 0x44), so a value only has meaning
   * together with the call that takes it.
   */
  public static final int PP_LAST_ERROR = 0x37;
  public static final int PP_CNT_KEYS_COUNT = 0x2f;
  public static final int PP_ENUM_CNT_CA_CERTS = 0x49;
  public static final int PP_ENUMPROFILES = 0x39;
  public static final int PP_ENUM_KEYSTORAGE = 0x2c;
  public static final int PP_ENUM_SIGN_KEY_ALG = 0x34;
  public static final int PP_ENUM_EXCH_KEY_ALG = 0x33;
  public static final int PP_VERSION = 5;
  public static final int PP_ENUM_LICENSES = 0x42;
  public static final int PP_ENUM_CNT_PRIV_KEYS = 0x2d;
  /**
   * 0xf0000000 exceeds Integer.MAX_VALUE, so this int is negative (-268435456); bitwise tests with
   * & work as expected, but ordering comparisons such as < treat it as the smallest value.
   */
  public static final int CRYPT_VERIFYCONTEXT = 0xf0000000;
  public static final int KP_CERTIFICATE = 0x1a;
  public static final int HP_HASHVAL = 2;
  /**
   * The key-type values are 1 and 2, so 0 is free to mean neither.
   */
  public static final int AT_KEYEXCHANGE = 1;
  public static final int AT_SIGNATURE = 2;
  public static final int CRYPT_FIRST = 1;
  public static final int CRYPT_NEXT = 2;
  /**
   * The keyset flags combine by OR: CRYPT_NEWKEYSETEX 0x1000008 is CRYPT_NEWKEYSET 8 with bit
   * 0x1000000 added, and CRYPT_NEWKEYSET_OLD 0x2000008 is CRYPT_NEWKEYSET | CRYPT_OLD_TUM_KEYSET,
   * so (flags & CRYPT_NEWKEYSET) != 0 holds for all three.
   */
  public static final int CRYPT_OLD_TUM_KEYSET = 0x2000000;
  public static final int CRYPT_NEWKEYSET = 8;
  public static final int CRYPT_NEWKEYSETEX = 0x1000008;
  public static final int CRYPT_NEWKEYSET_OLD = 0x2000008;
  public static final int CRYPT_EXPORTABLE = 1;
  public static final int KP_USER_KEY = 0x43;
  public static final int PUBLICKEYBLOB = 0x6;
  /**
   * Public static but not final, so it can be reassigned at run time, and unlike the final String
   * constants it is not inlined; callers read whatever value it holds when they run.
   */
  public static String LIBRARY_NAME = "cptumar";
  public static final int PP_CHANGE_PASSWORD = 7;
  public static final int KP_CERTIFICATE_CA = 0x44;
  public static final int KP_CERTIFICATE_CHAIN = 0x45;
  public static final int ZERO = 0;
  public static final int CRYPT_DELETEKEYSET = 0x10;
  public static final int PP_ENUMALGS_EX = 0x16;
  public static final int PP_ENUMALGS = 1;
  public static final int PP_CNT_ENTER_BY_SN = 0x3e;
  public static final int CRYPT_SILENT = 0x40;
  public static final int KP_ALGID = 7;
  public static final int PP_CONTAINER = 6;
  /**
   * The ten URL_ constants take every value from 0 to 9 exactly once, although they are declared
   * out of numeric order (URL_PASS is 0 and URL_SN is 1).
   */
  public static final int URL_NAME = 2;
  public static final int URL_DEV = 3;
  public static final int URL_USER = 4;
  public static final int URL_PASS = 0;
  public static final int URL_PARAM = 5;
  public static final int URL_CONT = 6;
  public static final int URL_ALG_EXCH = 7;
  public static final int URL_ALG_SIGN = 8;
  public static final int URL_SN = 1;
  public static final int URL_SN_SIZE = 9;
  /**
   * Same value as KP_CERTIFICATE_CA; the two live in different selector groups.
   */
  public static final int PP_DEL_PROFILE = 0x44;
  public static final int KEY_STATE_ACTIVE = 0;
  public static final int KEY_STATE_NEW = 1;
  /**
   * Declared as Number, so the 0 is autoboxed to an Integer; it is not a compile-time constant, so
   * reading it initializes the class, and comparisons should use equals or intValue rather than
   * ==.
   */
  public static final Number PV_TABLE = 0;

  /**
   * The only two results calculateEndian can return; being compile-time constants, they are usable
   * while SUN_CPU_ENDIAN is still being initialized.
   */
  public static final int SUN_CPU_ENDIAN_LITTLE = 0;
  public static final int SUN_CPU_ENDIAN_BIG = 1;
  /**
   * Computed once during class initialization and then fixed at 0 or 1. If getEndianness throws,
   * initialization fails with ExceptionInInitializerError, and every later use of the class fails
   * with NoClassDefFoundError.
   */
  public static final int SUN_CPU_ENDIAN = calculateEndian();
  public static final int KEY_ALG_TYPE_DH_EC_RSA = 0;
  public static final int KEY_ALG_TYPE_DH = 1;
  public static final int KEY_ALG_TYPE_EC = 2;
  public static final int KEY_ALG_TYPE_RSA = 3;
  /**
   * The field selectors run 0 to 6; KEY_ALG_MAX_LEVEL is 7, one past KEY_ALG_TYPE, so it equals
   * the number of selectors above it.
   */
  public static final int KEY_ALG_CODE = 0;
  public static final int KEY_ALG_ID = 1;
  public static final int KEY_ALG_SEC_BITS = 2;
  public static final int KEY_ALG_PUB_BITS = 3;
  public static final int KEY_ALG_OID = 4;
  public static final int KEY_ALG_NAME = 5;
  public static final int KEY_ALG_TYPE = 6;
  public static final int KEY_ALG_MAX_LEVEL = 7;

  public static final int KEY_ALG_ZERO_LEVEL = 0;
  public static final int KEY_ALG_FIRST_LEVEL = 1;
  public static final int KEY_ALG_SECOND_LEVEL = 2;
  public static final int KEY_ALG_THIRD_LEVEL = 3;
  public static final int KEY_ALG_FOURTH_LEVEL = 4;
  public static final int DEFAULT_ALG_SIGN = 0xaa3a;
  public static final int DEFAULT_ALG_EXCH = 0xa045;
  public static final int ALG_RSA_1536_EXCH = 0xa051;
  /**
   * These selectors start at 1, not 0, and run to 8.
   */
  public static final int PK_CREATETIME = 1;
  public static final int PK_SZOID = 2;
  public static final int PK_SERIALNUM = 3;
  public static final int PK_PUBLICKEY = 4;
  public static final int PK_CERTIFICATE = 5;
  public static final int PK_KEYSTATE = 6;
  public static final int PK_KEY_EXP_STATE = 7;
  public static final int PK_KEY_ALGID = 8;
  public static final int LICENSE_USER = 0;
  public static final int LICENSE_NAME = 1;
  public static final int LICENSE_CREATED = 2;
  public static final int LICENSE_EXPIRES = 3;
  public static final int LICENSE_LEVEL = 4;
  public static final int CALG_CMP_KEY = 0xa05a;
  /**
   * These are the low parts of CALG_SHA_160 and CALG_SHA_256: 32772 is 0x8004, ALG_CLASS_HASH | 4,
   * and 32780 is 0x800C, ALG_CLASS_HASH | 0x0c.
   */
  public static final int ALG_SID_SHA_160 = 4;
  public static final int ALG_SID_SHA_256 = 0x0c;
  /**
   * Written in decimal, but 32773 is 0x8005 and 32811 is 0x802B, so both carry the 0x8000 bit that
   * ALG_CLASS_HASH sets.
   */
  public static final int CALG_MAC = 32773;
  public static final int CALG_SHA_160_HMAC = 32811;

  /**
   * Identifiers are packed bit fields: the class sits at bit 13 and up, the type at bits 9 to 12,
   * and the sid in the low bits. The fields never overlap, so OR adds them. Worked values are
   * ALG_CLASS_DATA_ENCRYPT 0x6000, ALG_TYPE_BLOCK 0x600, ALG_TYPE_STREAM 0x800 and ALG_CLASS_HASH
   * 0x8000.
   */
  public static final int ALG_CLASS_DATA_ENCRYPT = (3 << 13);
  public static final int ALG_TYPE_BLOCK = (3 << 9);
  public static final int ALG_TYPE_STREAM = (4 << 9);
  public static final int ALG_CLASS_HASH = (4 << 13);
  public static final int ALG_TYPE_ANY = (0);
  public static final int ALG_SID_TGR3411 = 29;
  public static final int ALG_SID_T3DES = 3;
  public static final int ALG_SID_GOST = 32;
  public static final int ALG_SID_TG28147 = 31;
  /**
   * The decimal forms match the bit layout: 32797 is 0x801D, which is ALG_CLASS_HASH |
   * ALG_SID_TGR3411 (29).
   */
  public static final int CALG_SHA_160 = 32772;
  public static final int CALG_SHA_256 = 32780;
  public static final int CALG_TGR3411 = 32797;
  /**
   * 0x6000 | 0x600 | 3 gives 0x6603 (26115); the next line gives 0x6000 | 0x600 | 32 = 0x6620
   * (26144).
   */
  public static final int CALG_T3DES = (ALG_CLASS_DATA_ENCRYPT | ALG_TYPE_BLOCK | ALG_SID_T3DES);
  public static final int CALG_GOST = (ALG_CLASS_DATA_ENCRYPT | ALG_TYPE_BLOCK | ALG_SID_GOST);
  /**
   * The stream form is 0x6000 | 0x800 | 31 = 0x681F (26655). The hash form on the next line
   * carries no type bits: 0x8000 | 31 = 0x801F (32799).
   */
  public static final int CALG_TG28147 = (ALG_CLASS_DATA_ENCRYPT | ALG_TYPE_STREAM | ALG_SID_TG28147);
  public static final int CALG_TG28147_IMIT = (ALG_CLASS_HASH | ALG_SID_TG28147);

  /**
   * From here to KP_CMP_OTP the values form one unbroken run, 0x4b to 0x63, including the three
   * KP_CRT/KP_ENUM/KP_CUR entries inside it.
   */
  public static final int KP_CMP_FAIL = 0x4b;
  public static final int KP_CMP_CHECK_AFTER = 0x4c;
  public static final int KP_CMP_STATUS = 0x4d;
  public static final int KP_CMP_SERVER_WAIT = 0x4e;
  public static final int KP_CMP_ADD_KEY = 0x4f;
  public static final int KP_CMP_TYPE = 0x50;
  public static final int KP_CMP_TRANS_ID = 0x51;
  public static final int KP_CMP_SND_NONCE = 0x52;
  public static final int KP_CMP_RCP_NONCE = 0x53;
  public static final int KP_CMP_HASH_ALG = 0x54;
  public static final int KP_CMP_MAC_ALG = 0x55;
  public static final int KP_CMP_SND_KID = 0x56;
  public static final int KP_CMP_SECRET = 0x57;
  public static final int KP_CMP_EXP_KEY = 0x58;
  public static final int KP_CMP_RCP_SUBJ = 0x59;
  public static final int KP_CMP_GEN_OID = 0x5a;
  public static final int KP_CMP_GEN_VAL = 0x5b;
  public static final int KP_CMP_GEN_CNT = 0x5c;
  public static final int KP_CMP_SND_DN = 0x5d;
  public static final int KP_CMP_RCP_DN = 0x5e;
  public static final int KP_CMP_RR_REASON = 0x5f;
  public static final int KP_CUR_CRT_SECTION = 0x60;
  public static final int KP_CRT_COUNT = 0x61;
  public static final int KP_ENUM_CERT = 0x62;
  public static final int KP_CMP_OTP = 0x63;
  /**
   * A second block with gaps: 0x96 and 0x97, then 0x9a and 0x9b.
   */
  public static final int KP_CMP_CERTIFICATES = 0x96;
  public static final int KP_CMP_CERTIFICATES_CA = 0x97;
  public static final int KP_CMP_OVALID = 0x9a;
  public static final int KP_CMP_EXT = 0x9b;
  /**
   * Twenty-seven consecutive codes, 0x0 to 0x1A, with no gaps.
   */
  public static final int PKI_CMP_IR = 0x0;
  public static final int PKI_CMP_IP = 0x1;
  public static final int PKI_CMP_CR = 0x2;
  public static final int PKI_CMP_CP = 0x3;
  public static final int PKI_CMP_P10CR = 0x4;
  public static final int PKI_CMP_POPDECC = 0x5;
  public static final int PKI_CMP_POPDECR = 0x6;
  public static final int PKI_CMP_KUR = 0x7;
  public static final int PKI_CMP_KUP = 0x8;
  public static final int PKI_CMP_KRR = 0x9;
  public static final int PKI_CMP_KRP = 0xA;
  public static final int PKI_CMP_RR = 0xB;
  public static final int PKI_CMP_RP = 0xC;
  public static final int PKI_CMP_CCR = 0xD;
  public static final int PKI_CMP_CCP = 0xE;
  public static final int PKI_CMP_CKUANN = 0xF;
  public static final int PKI_CMP_CANN = 0x10;
  public static final int PKI_CMP_RANN = 0x11;
  public static final int PKI_CMP_CRLANN = 0x12;
  public static final int PKI_CMP_PKI_CONF = 0x13;
  public static final int PKI_CMP_NESTED = 0x14;
  public static final int PKI_CMP_GENM = 0x15;
  public static final int PKI_CMP_GENP = 0x16;
  public static final int PKI_CMP_ERROR = 0x17;
  public static final int PKI_CMP_CERT_CONF = 0x18;
  public static final int PKI_CMP_PR = 0x19;
  public static final int PKI_CMP_PP = 0x1A;
  public static final int PRIVATEKEYBLOB = 7;
  public static final int SIMPLEBLOB = 1;
  /**
   * Decimal 52 is 0x34, the same number as PP_ENUM_SIGN_KEY_ALG, HP_TSTAMP_NONCE and
   * PUBLICKEYBLOB_REQ_P10_PEM, which all sit in other groups.
   */
  public static final int KP_KEY_SN = 52;
  /**
   * Eight consecutive selectors, 0x78 to 0x7f.
   */
  public static final int KP_OCSP_REP_STATUS = 0x78;
  public static final int KP_OCSP_REP_TIME = 0x79;
  public static final int KP_OCSP_REP_CRT_SN = 0x7a;
  public static final int KP_OCSP_REP_CRT_STATUS = 0x7b;
  public static final int KP_OCSP_REP_REV_TIME = 0x7c;
  public static final int KP_OCSP_REP_REV_REASON = 0x7d;
  public static final int KP_OCSP_REP_THIS_UPD = 0x7e;
  public static final int KP_OCSP_REP_NEXT_UPD = 0x7f;
  /**
   * The HP_ selectors run 20 to 37, then 40 to 42, then 45 to 52; 38, 39, 43 and 44 are not
   * defined here.
   */
  public static final int HP_PKCS7_BODY = 20;
  public static final int HP_PKCS7_SIGN_COUNT = 21;
  public static final int HP_PKCS7_CUR_SIGN = 22;
  public static final int HP_PKCS9_CUR_OID = 23;
  public static final int HP_PKCS9A_SIZE = 24;
  public static final int HP_PKCS9A_DATA = 25;
  public static final int HP_PKCS9U_SIZE = 26;
  public static final int HP_PKCS9U_DATA = 27;
  public static final int HP_PKCS7_DATA_SIZE = 28;
  public static final int HP_PKCS7_DATA = 29;
  public static final int HP_PKCS7_HASH_AID = 30;
  public static final int HP_PKCS7_SI_HASH_AID = 31;
  public static final int HP_PKCS7_SI_SIGN_AID = 32;
  public static final int HP_PKCS7_SI_SN = 33;
  public static final int HP_PKCS7_SI_DN = 34;
  public static final int HP_PKCS7_CERTIFICATE = 35;
  public static final int HP_PKCS7_CRT_COUNT = 36;
  public static final int HP_PKCS7_ENUM_CERT = 37;
  public static final int HP_TIME_STAMP_OID = 40;
  public static final int HP_TIME_STAMP_CRT = 41;
  public static final int HP_TIME_STAMP_REQ = 42;
  public static final int HP_TSTAMP_BODY = 45;
  public static final int HP_TSTAMP_STSTUS = 46;
  public static final int HP_TSTAMP_HASH = 47;
  public static final int HP_TSTAMP_POLICIE = 48;
  public static final int HP_TSTAMP_TIME = 49;
  public static final int HP_TSTAMP_SN = 50;
  public static final int HP_TSTAMP_DN = 51;
  public static final int HP_TSTAMP_NONCE = 52;
  /**
   * CRYPT_SIGN_PKCS7 0x80000 and the PKCS7_ flags 0x40000, 0x20000 and 0x10000 are four adjacent
   * single bits, so any subset can be ORed together and each one tested with &.
   */
  public static final int CRYPT_X509_FORMAT = 0x80;
  public static final int CRYPT_NO_MATH_CACHE = 0x100000;
  public static final int CRYPT_ECDSA = 0x200000;
  public static final int CRYPT_SIGN_ASN1 = 0x400000;
  public static final int CRYPT_SIGN_PKCS7 = 0x80000;
  public static final int PKCS7_CRT_INCLUDE = 0x40000;
  public static final int PKCS7_PEM_ENCODING = 0x20000;
  public static final int PKCS7_BASE64_ENCODING = 0x10000;
  /**
   * Each CRYPT_OBJECT_ value is a single bit, from 0x800000 up to 0x20000000. CRYPT_OBJECT_CRL
   * shares 0x2000000 with CRYPT_OLD_TUM_KEYSET and CRYPT_DEFAULT_MODE.
   */
  public static final int CRYPT_OBJECT_CRT = 0x1000000;
  public static final int CRYPT_OBJECT_CRL = 0x2000000;
  public static final int CRYPT_OBJECT_P10 = 0x4000000;
  public static final int CRYPT_OBJECT_CMP = 0x8000000;
  public static final int CRYPT_OBJECT_REV = 0x800000;
  public static final int CRYPT_OBJECT_OCSP = 0x10000000;
  public static final int CRYPT_OBJECT_TSP = 0x20000000;
  /**
   * Seven consecutive selectors, 101 to 107.
   */
  public static final int KP_CRT_USAGE = 101;
  public static final int KP_CRT_PURPOSES = 102;
  public static final int KP_CRT_ENUM_POLICIES = 103;
  public static final int KP_CRT_VFROM = 104;
  public static final int KP_CRT_VTO = 105;
  public static final int KP_CRT_ISSU_DN = 106;
  public static final int KP_CRT_SUBJ_DN = 107;
  /**
   * Single-bit masks: the first eight fill the low byte with DIGSIGN as its top bit, while DECONLY
   * sits at 0x8000. Example: DIGSIGN | NONREPU = 0xC0, and (0xC0 & CRT_KEYUSAGE_KEYENCH) is 0.
   */
  public static final int CRT_KEYUSAGE_DIGSIGN = 0x80;
  public static final int CRT_KEYUSAGE_NONREPU = 0x40;
  public static final int CRT_KEYUSAGE_KEYENCH = 0x20;
  public static final int CRT_KEYUSAGE_DATAENC = 0x10;
  public static final int CRT_KEYUSAGE_KEYAGRM = 0x8;
  public static final int CRT_KEYUSAGE_CERTSIG = 0x4;
  public static final int CRT_KEYUSAGE_CRLSIGN = 0x2;
  public static final int CRT_KEYUSAGE_ENCONLY = 0x1;
  public static final int CRT_KEYUSAGE_DECONLY = 0x8000;
  /**
   * One bit each, 0x1 to 0x10, so several purposes fit in one int.
   */
  public static final int CRT_PURPOSE_CA = 0x1;
  public static final int CRT_PURPOSE_RA = 0x2;
  public static final int CRT_PURPOSE_OCSP = 0x4;
  public static final int CRT_PURPOSE_TSA = 0x8;
  public static final int CRT_PURPOSE_DVCS = 0x10;
  /**
   * KP_PKCS7_DATA_OID, declared at the end of the class as 112 (0x70), continues this pair.
   */
  public static final int KP_PKCS7_DATA_SIZE = 0x6e;
  public static final int KP_PKCS7_DATA = 0x6f;
  /**
   * 0x30 and 0x31 are 48 and 49, directly below PUBLICKEYBLOB_CERT at 50.
   */
  public static final int PRIVATEKEYBLOB_PKCS8 = 0x30;
  public static final int PRIVATEKEYBLOB_PKCS12 = 0x31;
  /**
   * Decimal 50 to 57 here, then hex 0x40 to 0x43 (64 to 67); 58 to 63 are not used in this group.
   */
  public static final int PUBLICKEYBLOB_CERT = 50;
  public static final int PUBLICKEYBLOB_REQ_P10 = 51;
  public static final int PUBLICKEYBLOB_REQ_P10_PEM = 52;
  public static final int PUBLICKEYBLOB_REQ_P7 = 53;
  public static final int PUBLICKEYBLOB_REQ_P7_PEM = 54;
  public static final int PUBLICKEYBLOB_SUBJ_KEY = 55;
  public static final int PUBLICKEYBLOB_SUBJ_KEY_PARAM = 56;
  public static final int PUBLICKEYBLOB_CMP = 57;
  public static final int PUBLICKEYBLOB_CMP_B64 = 0x40;
  public static final int PUBLICKEYBLOB_OCSP = 0x41;
  public static final int PUBLICKEYBLOB_OCSP_B64 = 0x42;
  public static final int PUBLICKEYBLOB_CRL = 0x43;
  /**
   * Decimal 80 is 0x50, so the two SIMPLEBLOB_P7 values are consecutive.
   */
  public static final int SIMPLEBLOB_P7 = 80;
  public static final int SIMPLEBLOB_P7_B64 = 0x51;
  /**
   * These export flags reuse bits from other groups: 0x200000 equals CRYPT_ECDSA, 0x400000 equals
   * CRYPT_SIGN_ASN1, and 0x2000000 equals CRYPT_OBJECT_CRL. Only the call that receives them tells
   * them apart.
   */
  public static final int CRYPT_P12_STD_EXPORT = 0x200000;
  public static final int CRYPT_P12_STD_EXPORT_S = 0x800000;
  public static final int CRYPT_CPRO_EXPORT = 0x400000;
  public static final int CRYPT_ECC_EXPORT = 0x1000000;
  public static final int CRYPT_DEFAULT_MODE = 0x2000000;
  public static final int CRYPT_KAZ_EXPORT = 0x4000000;
  /**
   * 0x100000 matches CRYPT_NO_MATH_CACHE, 0x10000 matches PKCS7_BASE64_ENCODING and 0x20000
   * matches PKCS7_PEM_ENCODING.
   */
  public static final int CRYPT_CMP_NO_IMP_CONF = 0x100000;
  public static final int CRYPT_USE_OCSP_LOCATOR = 0x10000;
  public static final int CRYPT_OLD_P10_FORMAT = 0x20000;
  /**
   * Every hash identifier here carries the 0x8000 class bit; EC_HASH_ALG_ID 0x801d is the same
   * number as CALG_TGR3411.
   */
  public static final int EC_HASH_ALG_ID = 0x801d;
  public static final int EC_CRYPTO_PRO_HASH_ALG_ID = 0x8015;
  public static final int TUMAR_HASH_ALG_ID = 0x801c;
  public static final int GOST_2012_512_HASH_ALG_ID = 0x8023;
  public static final int GOST_2012_256_HASH_ALG_ID = 0x8022;
  /**
   * CMP_GENERAL_IT is the dotted prefix of every other CMP_GENERAL_ string. The .50 sub-arc uses
   * 1, 2, 3, 5, 6, 7, 8, 10, 11 and 14 to 16.
   */
  public static final String CMP_GENERAL_IT = "1.3.6.1.5.5.7.4";
  public static final String CMP_GENERAL_CRT_EXCH = "1.3.6.1.5.5.7.4.1";
  public static final String CMP_GENERAL_CRL = "1.3.6.1.5.5.7.4.6";
  public static final String CMP_GENERAL_PASS = "1.3.6.1.5.5.7.4.12";
  public static final String CMP_GENERAL_IMPL_CONF = "1.3.6.1.5.5.7.4.13";
  public static final String CMP_GENERAL_SRV_WAIT = "1.3.6.1.5.5.7.4.14";
  public static final String CMP_GENERAL_DEP_KEY = "1.3.6.1.5.5.7.4.50.1";
  public static final String CMP_GENERAL_GET_KEY = "1.3.6.1.5.5.7.4.50.2";
  public static final String CMP_GENERAL_DEL_KEY = "1.3.6.1.5.5.7.4.50.3";
  public static final String CMP_GENERAL_ADD_SECRET = "1.3.6.1.5.5.7.4.50.5";
  public static final String CMP_GENERAL_MOD_SECRET = "1.3.6.1.5.5.7.4.50.6";
  public static final String CMP_GENERAL_GET_SECRET = "1.3.6.1.5.5.7.4.50.7";
  public static final String CMP_GENERAL_DEL_SECRET = "1.3.6.1.5.5.7.4.50.8";
  public static final String CMP_GENERAL_TRANS_LIST = "1.3.6.1.5.5.7.4.50.10";
  public static final String CMP_GENERAL_GET_OPER_CA = "1.3.6.1.5.5.7.4.50.11";
  public static final String CMP_GENERAL_ADD_USER_DETAILS = "1.3.6.1.5.5.7.4.50.14";
  public static final String CMP_GENERAL_MOD_USER_DETAILS = "1.3.6.1.5.5.7.4.50.15";
  public static final String CMP_GENERAL_GET_USER_DETAILS = "1.3.6.1.5.5.7.4.50.16";
  /**
   * Dotted-decimal strings; the three PKCS9 ones share the 1.2.840.113549.1.9 prefix.
   */
  public static final String OID_TRANSACTION_ID = "2.16.840.1.113733.1.9.7";
  public static final String OID_PKCS9_TIMESTAMPATTR = "1.2.840.113549.1.9.16.2.14";
  public static final String OID_PKCS9_LOCAL_KEY_ID = "1.2.840.113549.1.9.21";
  public static final String OID_PKCS9_SIGNINGTIME = "1.2.840.113549.1.9.5";

  public static final int ALG_SID_RSA_1024 = 0x50;

  public static final int CRYPT_MODE_CBC = 1;
  public static final int KP_MODE = 0x4;
  public static final int PKCS5_PADDING = 1;
  public static final int KP_PADDING = 0x3;

  /**
   * Twenty-seven consecutive codes, 0 to 26.
   */
  public static final int PKIFAILURE_INFO_BAD_ALG = 0;
  public static final int PKIFAILURE_INFO_BAD_MESSAGE_CHECK = 1;   // digital signature failure
  public static final int PKIFAILURE_INFO_BAD_REQUEST = 2;
  public static final int PKIFAILURE_INFO_BAD_TIME = 3;
  public static final int PKIFAILURE_INFO_BAD_CERT_ID = 4;
  public static final int PKIFAILURE_INFO_BAD_DATA_FORMAT = 5;
  public static final int PKIFAILURE_INFO_WRONG_AUTHORITY = 6;
  public static final int PKIFAILURE_INFO_INCORRECT_DATA = 7;
  public static final int PKIFAILURE_INFO_MISSING_TIME_STAMP = 8;
  public static final int PKIFAILURE_INFO_BAD_POP = 9;
  public static final int PKIFAILURE_INFO_CERT_REVOKED = 10;
  public static final int PKIFAILURE_INFO_CERT_CONFIRMED = 11;
  public static final int PKIFAILURE_INFO_WRONG_INTEGRITY = 12;
  public static final int PKIFAILURE_INFO_BAD_RECIPIENT_NONCE = 13;
  public static final int PKIFAILURE_INFO_TIME_NOT_AVAILABLE = 14;
  public static final int PKIFAILURE_INFO_UNACCEPTED_POLICY = 15;
  public static final int PKIFAILURE_INFO_UNACCEPTED_EXTENSION = 16;
  public static final int PKIFAILURE_INFO_ADD_INFO_NOT_AVAILABLE = 17;
  public static final int PKIFAILURE_INFO_BAD_SENDER_NONCE = 18;
  public static final int PKIFAILURE_INFO_BAD_CERT_TEMPLATE = 19;
  public static final int PKIFAILURE_INFO_SIGNER_NOT_TRUSTED = 20;
  public static final int PKIFAILURE_INFO_TRANSACTION_ID_IN_USE = 21;
  public static final int PKIFAILURE_INFO_UNSUPPORTED_VERSION = 22;
  public static final int PKIFAILURE_INFO_NOT_AUTHORISED = 23;
  public static final int PKIFAILURE_INFO_SYSTEM_UNAVAIL = 24;
  public static final int PKIFAILURE_INFO_SYSTEM_FAILURE = 25;
  public static final int PKIFAILURE_INFO_DUPLICATE_CERT_REQ = 26;

  /**
   * ACCEPTED and GRANTED are both 0, so a switch cannot use both as case labels; javac rejects the
   * duplicate.
   */
  public static final int PKISTATUS_INFO_ACCEPTED = 0;
  public static final int PKISTATUS_INFO_GRANTED = 0;
  public static final int PKISTATUS_INFO_GRANTED_WITH_MODS = 1;
  public static final int PKISTATUS_INFO_REJECTION = 2;
  public static final int PKISTATUS_INFO_WAITING = 3;
  public static final int PKISTATUS_INFO_REVOCATION_WARNING = 4;
  public static final int PKISTATUS_INFO_REVOCATION_NOTIFICATION = 5;
  public static final int PKISTATUS_INFO_KEY_UPDATE_WARNING = 6;

  /**
   * Each transaction type equals the matching PKI_CMP_ code: IR 0, CR 2, P10CR 4, KUR 7, KRR 9,
   * CCR 13 (0xD), GENM 21 (0x15).
   */
  public static final int PKI_TRANS_TYPE_IR = 0;
  public static final int PKI_TRANS_TYPE_CR = 2;
  public static final int PKI_TRANS_TYPE_P10CR = 4;
  public static final int PKI_TRANS_TYPE_KUR = 7;
  public static final int PKI_TRANS_TYPE_KRR = 9;
  public static final int PKI_TRANS_TYPE_CCR = 13;
  public static final int PKI_TRANS_TYPE_GENM = 21;

  /**
   * Five states, 0 to 4.
   */
  public static final int PKI_TRANS_STATE_ACCEPT = 0;
  public static final int PKI_TRANS_STATE_WAIT_USER = 1;
  public static final int PKI_TRANS_STATE_WAIT_ADMIN = 2;
  public static final int PKI_TRANS_STATE_WAIT_TIME = 3;
  public static final int PKI_TRANS_STATE_ERROR = 4;

  public static final int ISSUING = 0;
  public static final int REVOCATION = 1;
  public static final int UPDATING = 2;

  /**
   * Algorithm names as plain strings; the KZ_OID_ ones hold names, not dotted OIDs.
   */
  public static final String CRYPTO_PRO_GOST = "GOST3411WITHGOST3410-2001";
  public static final String ECGOST34310 = "ECGOST34310";
  public static final String ECGOST3410 = "ECGOST3410";
  public static final String ECGAMMAKEY = "ECGAMMAKEY";
  public static final String SHA1WITHRSA = "SHA1WITHRSA";
  public static final String KZ_OID_GOST = "KZWITHGOST34310";
  public static final String KZ_OID_GOST2015_512 = "KZWITHGOST3410-2015-512";
  public static final String KZ_OID_GOST2015_256 = "KZWITHGOST3410-2015-256";
  public static final String GOSTR3410_2012_512 = "GOST2012512WITHECGOST3410";
  public static final String GOSTR3410_2012_256 = "GOST2012256WITHECGOST3410";

  /**
   * Numbered from 1, not 0.
   */
  public static final int CPD = 1;
  public static final int VSD = 2;
  public static final int VPKC = 3;
  public static final int CCPD = 4;
  public static final int KP_PKCS7_DATA_OID = 112;

  /**
   * Tries sources in a fixed order and stops at the first that yields text: sun.cpu.endian, then
   * com.ibm.cpu.endian, then ByteOrder.nativeOrder. On a JVM with neither property set, two
   * messages go to standard output during class initialization.
   */
  private static int calculateEndian()
  {
    String result = System.getProperty("sun.cpu.endian");
    if (result == null)
    {
      // Printed from inside static initialization, so it appears on the first use of the class.
      System.out.println("Cannot get endianness over \"sun.cpu.endian\" property");
      result = System.getProperty("com.ibm.cpu.endian");
      if (result == null)
      {
        System.out.println("Cannot get endianness over \"com.ibm.cpu.endian\" property");
        // This fallback can only produce LITTLE or BIG, so getEndianness never throws on this
        // path.
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN))
          result = "LITTLE";
        else
          result = "BIG";
        return getEndianness(result);
      }
      else
        return getEndianness(result);
    }
    else{
      // A property value that is set but is neither LITTLE nor BIG makes getEndianness throw here,
      // which fails class initialization.
      return getEndianness(result);
    }

  }

  /**
   * Maps the text, ignoring case and surrounding blanks, to the two endian codes. For example, "
   * little " trims and upper-cases to LITTLE and returns 0; anything else, such as "unknown",
   * throws.
   */
  private static int getEndianness(String result)
  {
    // Locale.ROOT matters: under a Turkish default locale, "little".toUpperCase() yields a dotted
    // capital I, would not equal LITTLE, and would end in the exception.
    if (result.trim().toUpperCase(Locale.ROOT).equals("LITTLE"))
    {
      return SUN_CPU_ENDIAN_LITTLE; /* Little endian */

    }
    else
    if (result.trim().toUpperCase(Locale.ROOT).equals("BIG"))
    {
      return SUN_CPU_ENDIAN_BIG; /* Big endian */
    }

    /* Something is wrong with the native configuration */

    throw new RuntimeException("Unknown endianness");
  }
}
