/*
 * Turns numeric CMP codes from the CSP into readable names. Response types, statuses and failure
 * codes index straight into name arrays, and out-of-range codes, including negative ones, come
 * back as "unknown (n)". Transaction and operation types use switches over the wrapper's
 * constants. Key usage is decoded as a bit set.
 */
package kz.prilano.cmp;

import kz.prilano.tumarcsp.LibraryWrapper;

/**
 * Текстовые названия кодов CMP (LibraryWrapper.PKI_CMP_*, PKISTATUS_INFO_*, PKIFAILURE_INFO_*,
 * PKI_TRANS_TYPE_*, CRT_KEYUSAGE_*, ISSUING/REVOCATION/UPDATING) для сообщений и результатов
 * апплета.
 */
public class CmpInfo {

    // Body names of RFC 4210, indexed by PKI_CMP_* code
    private static final String[] RESPONSE_TYPES = {
            "ir", "ip", "cr", "cp", "p10cr", "popdecc", "popdecr", "kur", "kup", "krr", "krp",
            "rr", "rp", "ccr", "ccp", "ckuann", "cann", "rann", "crlann", "pkiconf", "nested",
            "genm", "genp", "error", "certConf", "pollReq", "pollRep"};

    // PKIStatus names, indexed by PKISTATUS_INFO_* code
    private static final String[] STATUSES = {
            "accepted", "grantedWithMods", "rejection", "waiting", "revocationWarning",
            "revocationNotification", "keyUpdateWarning"};

    // PKIFailureInfo names, indexed by PKIFAILURE_INFO_* bit
    private static final String[] FAILURES = {
            "badAlg", "badMessageCheck", "badRequest", "badTime", "badCertId", "badDataFormat",
            "wrongAuthority", "incorrectData", "missingTimeStamp", "badPOP", "certRevoked",
            "certConfirmed", "wrongIntegrity", "badRecipientNonce", "timeNotAvailable",
            "unacceptedPolicy", "unacceptedExtension", "addInfoNotAvailable", "badSenderNonce",
            "badCertTemplate", "signerNotTrusted", "transactionIdInUse", "unsupportedVersion",
            "notAuthorized", "systemUnavail", "systemFailure", "duplicateCertReq"};

    /**
     * Bit masks checked by keyUsageToString. Entry i pairs with KEY_USAGE_NAMES[i], so both arrays
     * must keep the same order and length.
     */
    private static final int[] KEY_USAGES = {
            LibraryWrapper.CRT_KEYUSAGE_DIGSIGN, LibraryWrapper.CRT_KEYUSAGE_NONREPU,
            LibraryWrapper.CRT_KEYUSAGE_KEYENCH, LibraryWrapper.CRT_KEYUSAGE_DATAENC,
            LibraryWrapper.CRT_KEYUSAGE_KEYAGRM, LibraryWrapper.CRT_KEYUSAGE_CERTSIG,
            LibraryWrapper.CRT_KEYUSAGE_CRLSIGN, LibraryWrapper.CRT_KEYUSAGE_ENCONLY,
            LibraryWrapper.CRT_KEYUSAGE_DECONLY};

    private static final String[] KEY_USAGE_NAMES = {
            "digitalSignature", "nonRepudiation", "keyEncipherment", "dataEncipherment",
            "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly"};

    /**
     * For example, code 22 gives "genp", while 27, one past the last entry, gives "unknown (27)".
     */
    public static String codeToResponseType(int code) {
        return byCode(RESPONSE_TYPES, code);
    }

    public static String codeToStatus(int code) {
        return byCode(STATUSES, code);
    }

    /**
     * The argument is an index, so a mask value such as 512 gives "unknown (512)" rather than
     * "badPOP", which sits at index 9.
     */
    public static String codeToFail(int code) {
        return byCode(FAILURES, code);
    }

    /**
     * Types not listed fall to the default and are shown with their number.
     */
    public static String transactionTypeToString(int type) {
        switch (type) {
            case LibraryWrapper.PKI_TRANS_TYPE_IR:
                return "IR";
            case LibraryWrapper.PKI_TRANS_TYPE_CR:
                return "CR";
            case LibraryWrapper.PKI_TRANS_TYPE_P10CR:
                return "P10CR";
            case LibraryWrapper.PKI_TRANS_TYPE_KUR:
                return "KUR";
            case LibraryWrapper.PKI_TRANS_TYPE_KRR:
                return "KRR";
            case LibraryWrapper.PKI_TRANS_TYPE_CCR:
                return "CCR";
            case LibraryWrapper.PKI_TRANS_TYPE_GENM:
                return "GENM";
            default:
                return "unknown (" + type + ")";
        }
    }

    /**
     * Названия установленных битов через запятую, например "digitalSignature, nonRepudiation".
     */
    public static String keyUsageToString(int keyUsage) {
        // Walks the masks in table order, so names always appear in that order. A value with the
        // DIGSIGN and KEYENCH bits gives "digitalSignature, keyEncipherment". A value of 0 gives
        // an empty string, and bits outside the table are ignored.
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < KEY_USAGES.length; i++) {
            if ((keyUsage & KEY_USAGES[i]) != 0) {
                if (names.length() > 0) {
                    names.append(", ");
                }
                names.append(KEY_USAGE_NAMES[i]);
            }
        }
        return names.toString();
    }

    public static String operTypeToString(int operType) {
        switch (operType) {
            case LibraryWrapper.ISSUING:
                return "issuing";
            case LibraryWrapper.REVOCATION:
                return "revocation";
            case LibraryWrapper.UPDATING:
                return "updating";
            default:
                return "unknown (" + operType + ")";
        }
    }

    /**
     * The check guards both ends, so a negative code never indexes the array.
     */
    private static String byCode(String[] names, int code) {
        return code >= 0 && code < names.length ? names[code] : "unknown (" + code + ")";
    }
}
