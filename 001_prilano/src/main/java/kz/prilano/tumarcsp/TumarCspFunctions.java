/*
 * Wraps the entry points of a native cryptographic provider, loaded through JNA, as static Java
 * methods for contexts, keys, hashes, signatures, encryption, profiles and provider parameters.
 * initialize must run first: it stores the library proxy in tumarCSPJNA and sets libraryBit, which
 * checkLibBit tests at the start of most wrappers. Native calls write handles into fresh 8-byte
 * arrays, getHandle reads them into Number values, and every later call wraps them back into JNA
 * Pointers. Output buffers are sized by a first null-buffer call or preallocated at fixed maxima,
 * then trimmed by getCuttedArray; failures become CSPException built from an ErrorResolver on the
 * provider handle.
 */
package kz.prilano.tumarcsp;

import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kz.prilano.core.UtilCM;
import kz.prilano.jce.exception.CSPException;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.tumarcsp.structure.CNT_CERT;
import kz.prilano.tumarcsp.structure.CNT_PRIVATE_KEY;
import kz.prilano.tumarcsp.structure.CONTINFOEX;
import kz.prilano.tumarcsp.structure.CSP_ALG_OBJECT;
import kz.prilano.tumarcsp.structure.KEYSTORAGE_INFO;
import kz.prilano.tumarcsp.structure.PROFILE_URL;
import kz.prilano.tumarcsp.structure.USERLICENCE;

public class TumarCspFunctions {
    /**
     * Native proxy assigned by initialize and used by every method here. It is null until
     * initialize runs; wrappers that begin with checkLibBit reject that state with a readable
     * message before touching this field.
     */
    public static TumarCSPJNA tumarCSPJNA;

    static final boolean IS_DEBUG = false;
    /**
     * Compared with the resolved error string in cpGetKeyParamData so that a missing
     * KP_CERTIFICATE or KP_CERTIFICATE_CA yields null instead of an exception.
     */
    private static final String NTE_NOT_FOUND = "80090011";
    /**
     * Zero until initialize finishes loading the library, then 64 or 32 from the JVM pointer size;
     * checkLibBit treats zero as "not initialized", and cpGetTumarCspBit returns it.
     */
    private static int libraryBit = 0;
    /**
     * Extra room given to the native encrypt call beyond the caller's buffer length; cpEncrypt
     * adds this plus one byte, so a requested 100 becomes 133.
     */
    private static int CIPHERTEXT_ADDING = 32;

    /**
     * Error code the ErrorResolver reports when an enumeration has run out; the enumerating
     * methods turn it into a null result rather than an exception.
     */
    public static final int ERROR_NO_MORE_ITEMS = 259;

    /**
     * Fixed output buffer for cpGetHashParamData; the native call reports how many of these bytes
     * it filled and the array is cut to that length.
     */
    private static final int TUMAR_MAX_HASH_SIZE_BYTES = 64;
    /**
     * Default signature buffer for the five-argument cpSignHashData; callers needing more pass
     * their own size to the six-argument overload.
     */
    private static final int TUMAR_MAX_SIGN_SIZE_BYTES = 512;

    /**
     * Parameter codes for CPGetProvParam and CPSetProvParam: URL to profile fields, profile fields
     * to URL, and registering a named profile. PP_VERSION here is the code cpGetTumarCspBuild
     * reads.
     */
    private static final int PP_URL_TO_PROF  = 0x40;
    public  static final int PP_PROF_TO_URL  = 0x41;
    private static final int PP_ADD_PROFILE  = 0x43;
    public  static final int PP_VERSION      = 0x05;

    /**
     * Acquire flag for a context with no container, used by importKeyBlobInMemory and
     * cpGetTumarCspBuild; as a Java int the literal has the sign bit set, and it is passed to the
     * native side unchanged.
     */
    public static final int CRYPT_VERIFYCONTEXT = 0xF0000000;

    /**
     * Counter behind the generated profile names of importKeyBlobInMemory, so successive imports
     * use name1, name2 and so on and do not collide in one process.
     */
    private static final AtomicLong nameIndex = new AtomicLong();

    /**
     * Builds a profile with a generated name and the given password, lets a verify context turn it
     * into a URL, then opens that URL. If the first plain open succeeds the container already
     * exists, so it is released and a RuntimeException is thrown; otherwise the container is
     * created with CRYPT_NEWKEYSETEX, the blob is imported into it and the context is released.
     * The returned URL is the value cpAcquireContextInMemory accepts later. The method is
     * synchronized on the class, so two imports never interleave their native calls.
     */
    public static synchronized String importKeyBlobInMemory( byte[] keyBlob, String pass ) {

        final int algExch = LibraryWrapper.DEFAULT_ALG_EXCH;
        final int algSign = LibraryWrapper.DEFAULT_ALG_SIGN;
        final String name = "name" + nameIndex.incrementAndGet();
        // cpAcquireContext throws if the verify context comes back as a zero handle, so hProv is
        // usable below.
        Number hProv = cpAcquireContext(null, CRYPT_VERIFYCONTEXT);
        CONTINFOEX continfoex = new CONTINFOEX( name, "memory", name, pass, "", "tok", algExch, algSign );
        // The verify context is used only to turn the profile fields into continfoex.url. It is
        // released before the URL is opened, whether or not that succeeds.
        try {
            if (!tumarCSPJNA.CPGetProvParam( new Pointer(hProv.longValue()), PP_PROF_TO_URL, continfoex, continfoex.getSize(), 0)) {
                throw new CSPException(new ErrorResolver(hProv), "Error CPGetProvParam " );
            }
        } finally {
            cpReleaseContext( hProv, 0 );
        }
        // Receives the container handle; a fresh zeroed array per use keeps a failed call from
        // leaving an older handle behind.
        byte[] phProv = getLongRefArray(); //hProv
        // The same URL string is used for both open attempts and is returned, so the caller
        // reopens exactly this value.
        String url = new String(continfoex.url);
        // The flagless open is a probe: success means a container under this URL already exists,
        // which is handled as an error in the else branch.
        if( !tumarCSPJNA.CPAcquireContext( phProv, url, 0, null )) {
            // Only reached when the probe failed; CRYPT_NEWKEYSETEX asks the provider to create
            // the container for this URL.
            if( !tumarCSPJNA.CPAcquireContext( phProv, new String(continfoex.url), LibraryWrapper.CRYPT_NEWKEYSETEX, null )) {
                // The handle is read even after a failed create so that ErrorResolver receives
                // whatever value the native call left, usually zero.
                hProv = getHandle( phProv );
                throw new CSPException(new ErrorResolver(hProv), "Error CPAcquireContext " );
            }
            byte[] phKey = getLongRefArray(); //hKey
            hProv = getHandle( phProv );
            // The profile password bytes are passed as the import-key data argument, and the flags
            // value 7 is passed through unchanged.
            if(!tumarCSPJNA.CPImportKey( new Pointer(hProv.longValue()), keyBlob, keyBlob.length, continfoex.pass, 7, phKey )) {
                // The exception, and with it the ErrorResolver, is built before the release, so
                // the reported error is the one from the failed import and not from the release
                // call.
                CSPException e = new CSPException(new ErrorResolver(hProv), "Error import key " );
                cpReleaseContext( hProv, 0);
                throw e;
            }
            cpReleaseContext( hProv, 0);
        } else {
            // The probe succeeded, so its handle must be released before throwing or it would stay
            // open.
            cpReleaseContext( getHandle( phProv ), 0);
            throw new RuntimeException( "Error import key - key already exist");
        }

        return url;
    }

    /**
     * Opens an existing container by URL with no flags, for example one created by
     * importKeyBlobInMemory. There is no checkLibBit here, and failure is reported as a plain
     * RuntimeException without resolving the native error code.
     */
    public static synchronized Number cpAcquireContextInMemory( String url ) {
        byte[] phProv = getLongRefArray();
        if(tumarCSPJNA.CPAcquireContext( phProv, url, 0, null )) {
            return getHandle(phProv);
        } else {
            throw new RuntimeException("Error CPAcquireContext. Key not found");
        }
    }

    /*
       ********************************************************************************
       Базовые функции для работы с TumarCSPJNA
       ********************************************************************************
    */
    public static Number cpAcquireContext( String pszContainer, int dwFlags ) {
        // A pVTable of 0 ends up as a null native pointer in the three-argument overload.
        return cpAcquireContext( pszContainer, dwFlags, 0);
    }

    /**
     * Success is judged by the returned handle, not by the native boolean result. A zero handle
     * raises CSPException, except with CRYPT_DELETEKEYSET, where the call removes a container and
     * a zero handle is the normal outcome and is returned as is.
     */
    public static Number cpAcquireContext( String pszContainer, int dwFlags, Number pVTable ) {
        checkLibBit();
        byte[] phProv = getLongRefArray();
        // A null pVTable is mapped to Pointer(0) so the native side receives a null pointer
        // instead of Java failing on unboxing.
        tumarCSPJNA.CPAcquireContext( phProv, pszContainer, dwFlags, new Pointer(pVTable == null ? 0 : pVTable.longValue()));
        Number hProv = getHandle(phProv);
        if(isZeroHandle(hProv) && dwFlags != LibraryWrapper.CRYPT_DELETEKEYSET){
            throw new CSPException(new ErrorResolver(hProv), "Error load profile ");
        }
        return hProv;
    }

    /**
     * Like the other void-style wrappers here, it returns 1 on success and throws CSPException on
     * failure, so the return value carries no further information.
     */
    public static int cpReleaseContext( Number hProv, int dwFlags ) {
        checkLibBit();
        checkHProv(hProv);
        boolean res = tumarCSPJNA.CPReleaseContext( new Pointer(hProv.longValue()), dwFlags );
        if( !res ) {
            throw new CSPException(new ErrorResolver(hProv), "Error release csp context " );
        }
        return 1;
    }

    /**
     * Unlike most wrappers, hProv is not checked for zero here; a zero handle goes to the native
     * call and its failure is reported through CSPException. pbData is replaced by the
     * DataConverter result before the call.
     */
    public static int cpSetProvParam( Number hProv, int dwParam, byte[] pbData, int dwFlags ) {
        checkLibBit();
        pbData = DataConverter.getNullTerminatedArray(pbData);
        boolean res = tumarCSPJNA.CPSetProvParam(new Pointer(hProv.longValue()), dwParam, pbData, dwFlags);
        if(!res){
            throw new CSPException(new ErrorResolver(hProv), "Error set provider param (" + dwParam + ") " );
        }
        return 1;
    }

    /**
     * The data conversion runs before the handle checks, so it also happens for calls that are
     * then rejected for a zero handle.
     */
    public static int cpSetKeyParam( Number hProv, Number hKey, int dwParam, byte[] pbData, int dwFlags ) {
        checkLibBit();
        pbData = DataConverter.getNullTerminatedArray(pbData);
        checkHProvHKey(hProv, hKey);
        boolean res = tumarCSPJNA.CPSetKeyParam( new Pointer(hProv.longValue()), new Pointer(hKey.longValue()), dwParam, pbData, dwFlags );
        if(!res){
            throw new CSPException(new ErrorResolver(hProv), "Error set key param (" + dwParam + ") " );
        }
        return 1;
    }

    /**
     * Uses the two-call pattern: a first call with a null buffer only reports the required length
     * into dataLen, then a buffer of that size is filled and cut to the length reported by the
     * second call. Numeric parameters are byte-reordered before returning. On failure, a not-found
     * error for KP_CERTIFICATE or KP_CERTIFICATE_CA returns null, so a key without a certificate
     * is not an exception; every other failure throws.
     */
    public static byte[] cpGetKeyParamData( Number hProv, Number hKey, int dwParam, int dwFlags ) {
        checkLibBit();
        checkHProvHKey(hProv, hKey);
        // A 4-byte in/out length, read back with StructUtil.byteToInt after each native call.
        byte[] dataLen = getIntRefArray();
        boolean res = tumarCSPJNA.CPGetKeyParam( new Pointer(hProv.longValue()), new Pointer(hKey.longValue()), dwParam, null, dataLen, dwFlags );
        if( res ) {
            byte[] localData = new byte[StructUtil.byteToInt(dataLen)];
            res = tumarCSPJNA.CPGetKeyParam( new Pointer(hProv.longValue()), new Pointer(hKey.longValue()), dwParam, localData, dataLen, dwFlags );
            if( res ) {
                byte[] ret;
                // The second call may report fewer bytes than the first asked for; trimming keeps
                // stale zero bytes out of the result.
                ret = getCuttedArray( localData, StructUtil.byteToInt(dataLen) );
                //Копируем данные если читаемые параметры являются бинарным массивом
                if( dwParam == LibraryWrapper.KP_ALGID || dwParam == LibraryWrapper.KP_OCSP_REP_CRT_STATUS || dwParam == LibraryWrapper.KP_CMP_TYPE || dwParam == LibraryWrapper.KP_CMP_STATUS || dwParam == LibraryWrapper.KP_CMP_FAIL || dwParam == LibraryWrapper.KP_CMP_CHECK_AFTER || dwParam == LibraryWrapper.KP_PKCS7_DATA_SIZE){
                    // Only the listed parameters hold integers; certificates and other byte blobs
                    // are returned exactly as the provider wrote them.
                    ret = UtilCM.copyByte(ret, 0, ret.length, LibraryWrapper.SUN_CPU_ENDIAN);
                }
                return ret;
            }
        }
        // Reached when either native call fails; the resolver reads the provider's last error for
        // this handle.
        CSPException e = new CSPException(new ErrorResolver(hProv), "Error get key param data (" + dwParam + ") " );
        if (e.errorRes.errorStr.equals(NTE_NOT_FOUND) && (dwParam == LibraryWrapper.KP_CERTIFICATE || dwParam == LibraryWrapper.KP_CERTIFICATE_CA)) return null;
        throw e;
    }

    /**
     * hKey must be nonzero; both handles are checked before the native call, and success always
     * returns 1.
     */
    public static int cpDestroyKey( Number hProv, Number hKey ) {
        checkLibBit();
        checkHProvHKey(hProv, hKey);
        boolean res = tumarCSPJNA.CPDestroyKey( new Pointer(hProv.longValue()), new Pointer(hKey.longValue()) );
        if( !res ) {
            throw new CSPException(new ErrorResolver(hProv), "Error destroy key " );
        }
        return 1;
    }

    /**
     * Two-call export: the first call with a null buffer reports the blob size, the second fills a
     * buffer of that size, and the result is cut to the final reported length. hKey and hExpKey
     * are not checked, so 0 reaches the native side as a null pointer.
     */
    public static byte[] cpExportKeyData( Number hProv, Number hKey, Number hExpKey, int dwBlobType, int dwFlags ) {
        checkLibBit();
        checkHProv(hProv);
        byte[] dataLen = getIntRefArray();
        boolean res = tumarCSPJNA.CPExportKey( new Pointer(hProv.longValue()), new Pointer(hKey.longValue()), new Pointer(hExpKey.longValue()), dwBlobType, dwFlags, null, dataLen );
        if( !res ) {
            throw new CSPException(new ErrorResolver(hProv), "Error export key data " );
        }
        byte[] localData = new byte[StructUtil.byteToInt(dataLen)];
        res = tumarCSPJNA.CPExportKey( new Pointer(hProv.longValue()), new Pointer(hKey.longValue()), new Pointer(hExpKey.longValue()), dwBlobType, dwFlags, localData, dataLen );
        if( !res ) {
            throw new CSPException(new ErrorResolver(hProv), "Error export key data " );
        }
        return getCuttedArray( localData, StructUtil.byteToInt(dataLen) );
    }

    /**
     * Runs only the sizing call of the export and returns the length the provider reports; that
     * value can be handed to cpExportKeyDataEx as dwSizeBlob to do the export in two separate
     * steps.
     */
    public static int cpExportKeyDataSize( Number hProv, Number hKey, Number hExpKey, int dwBlobType, int dwFlags ) {
        checkLibBit();
        checkHProv(hProv);
        byte[] dataLen = StructUtil.intToByte(0);
        boolean res = tumarCSPJNA.CPExportKey( new Pointer(hProv.longValue()), new Pointer(hKey.longValue()), new Pointer(hExpKey.longValue()), dwBlobType, dwFlags, null, dataLen );
        if( !res ) {
            throw new CSPException(new ErrorResolver(hProv), "Error export key data " );
        }
        return StructUtil.byteToInt(dataLen);
    }

    /**
     * Export variant that takes the export key as raw bytes instead of a handle and uses a fixed
     * 8192-byte buffer with no sizing call. For PRIVATEKEYBLOB_PKCS12, a certificate must be
     * fetched first: if the CA-certificate length query reports zero, KP_CERTIFICATE is read,
     * otherwise KP_CERTIFICATE_CHAIN. Every other blob type, PKCS8 included, goes straight to
     * export.
     */
    public static byte[] cpExportKeyData( Number hProv, Number hKey, byte[] pubKeyData, int dwBlobType, int dwFlags ) {
        checkLibBit();
        checkHProv(hProv);
        pubKeyData = DataConverter.getNullTerminatedArray(pubKeyData);
        int size = 8192;
        byte[] localData = new byte[size];
        // Separate length for the CA probe, so that query does not alter dataLen before the
        // certificate fetch uses it.
        byte[] len = getIntRefArray();
        byte[] dataLen = StructUtil.intToByte(size);
        boolean retCode;
        switch ( dwBlobType )
        {
            case  LibraryWrapper.PRIVATEKEYBLOB_PKCS8:
                retCode  = true;
                break;
            case  LibraryWrapper.PRIVATEKEYBLOB_PKCS12:
                // запрос закрытого ключа в памяти TUMAR
                retCode  = tumarCSPJNA.CPGetKeyParam(new Pointer(hProv.longValue()), new Pointer(hKey.longValue()), LibraryWrapper.KP_CERTIFICATE_CA, null, len, 0);
                // The result of the CA-length query is overwritten in both branches, so only the
                // certificate fetch decides whether the export runs.
                if (StructUtil.byteToInt(len) == 0)
                    retCode  = tumarCSPJNA.CPGetKeyParam(new Pointer(hProv.longValue()), new Pointer(hKey.longValue()), LibraryWrapper.KP_CERTIFICATE, localData, dataLen, 0);
                else
                    retCode  = tumarCSPJNA.CPGetKeyParam(new Pointer(hProv.longValue()), new Pointer(hKey.longValue()), LibraryWrapper.KP_CERTIFICATE_CHAIN, localData, dataLen, 0);
                break;
            default:
                retCode  = true;
                break;
        }

        // Any failure before or during export ends in the same CSPException, so the caller cannot
        // tell the certificate step from the export step by the message.
        if( retCode ) {
            retCode  = tumarCSPJNA.CPExportKey( new Pointer(hProv.longValue()), new Pointer(hKey.longValue()), pubKeyData, dwBlobType, dwFlags, localData, dataLen );
        }
        if( retCode ) {
            return getCuttedArray( localData, StructUtil.byteToInt(dataLen) );
        } else {
            throw new CSPException(new ErrorResolver(hProv), "Error export key data " );
        }
    }

    /**
     * Export into a buffer of exactly dwSizeBlob bytes, usually taken from cpExportKeyDataSize;
     * the result is cut to the length the provider reports back.
     */
    public static byte[] cpExportKeyDataEx( Number hProv, Number hKey, Number hExpKey, int dwBlobType, int dwFlags, int dwSizeBlob ) {
        checkLibBit();
        checkHProv(hProv);
        byte[] dataLen = StructUtil.intToByte(dwSizeBlob);
        byte[] localData = new byte[dwSizeBlob];
        boolean res = tumarCSPJNA.CPExportKey( new Pointer(hProv.longValue()), new Pointer(hKey.longValue()), new Pointer(hExpKey.longValue()), dwBlobType, dwFlags, localData, dataLen );
        if( !res ) {
            throw new CSPException(new ErrorResolver(hProv), "Error export key data " );
        }
        return getCuttedArray( localData, StructUtil.byteToInt(dataLen) );
    }

    /**
     * Returns the handle of the container key selected by dwKeySpec; the native side writes it
     * into an 8-byte out array read by getHandle.
     */
    public static Number cpGetUserKey( Number hProv, int dwKeySpec ) {
        checkLibBit();
        checkHProv(hProv);
        byte[] phUserKey = getLongRefArray();
        boolean res = tumarCSPJNA.CPGetUserKey( new Pointer(hProv.longValue()), dwKeySpec, phUserKey );
        if( !res ) {
            throw new CSPException(new ErrorResolver(hProv), "Error get user key " );
        }
        return getHandle( phUserKey );
    }

    /**
     * Imports pbData using the key behind hPubKey; only dwDataLen bytes are declared to the native
     * side, so it may be shorter than the array. hPubKey 0 becomes a null pointer.
     */
    public static Number cpImportKey( Number hProv, byte[] pbData, int dwDataLen, Number hPubKey, int dwFlags ) {
        checkLibBit();
        checkHProv(hProv);
        byte[] phKey = getLongRefArray();
        boolean res = tumarCSPJNA.CPImportKey( new Pointer(hProv.longValue()), pbData, dwDataLen, new Pointer(hPubKey.longValue()), dwFlags, phKey );
        if( !res ) {
            throw new CSPException(new ErrorResolver(hProv), "Error import key " );
        }
        return getHandle( phKey );
    }

    /**
     * Same import, but the import key is given as bytes; they pass through DataConverter first,
     * while pbData is passed unchanged.
     */
    public static Number cpImportKey( Number hProv, byte[] pbData, int dwDataLen, byte[] impKeyData, int dwFlags ) {
        checkLibBit();
        checkHProv(hProv);
        impKeyData = DataConverter.getNullTerminatedArray(impKeyData);
        byte[] phKey = getLongRefArray();
        boolean res = tumarCSPJNA.CPImportKey( new Pointer(hProv.longValue()), pbData, dwDataLen, impKeyData, dwFlags, phKey );
        if( !res ) {
            throw new CSPException(new ErrorResolver(hProv), "Error import key " );
        }
        return getHandle( phKey );
    }

    /**
     * hKey is not checked, so a value of 0 reaches the native call as a null pointer for a hash
     * without a key.
     */
    public static Number cpCreateHash( Number hProv, int algId, Number hKey, int dwFlags ) {
        checkLibBit();
        checkHProv(hProv);
        byte[] phHash = getLongRefArray();
        boolean res = tumarCSPJNA.CPCreateHash( new Pointer(hProv.longValue()), algId, new Pointer(hKey.longValue()), dwFlags, phHash );
        if( !res ) {
            throw new CSPException(new ErrorResolver(hProv), "Error create hash. Algoritm (" + algId + ")" );
        }
        return getHandle( phHash );
    }

    public static int cpDestroyHash( Number hProv, Number hHash ) {
        checkLibBit();
        checkHProv(hProv);
        checkHHash(hHash);
        boolean res = tumarCSPJNA.CPDestroyHash( new Pointer(hProv.longValue()), new Pointer(hHash.longValue()) );
        if( !res ) {
            throw new CSPException(new ErrorResolver(hProv), "Error destroy hash " );
        }
        return 1;
    }

    /**
     * No sizing call: the provider writes into a 64-byte buffer and reports the used length, so a
     * 32-byte digest comes back as a 32-byte array.
     */
    public static byte[] cpGetHashParamData( Number hProv, Number hHash, int dwParam, int dwFlags ) {
        checkLibBit();
        checkHProv(hProv);
        checkHHash(hHash);
        byte[] localData = new byte[TUMAR_MAX_HASH_SIZE_BYTES];
        byte[] sizeArray = StructUtil.intToByte(localData.length);
        boolean res = tumarCSPJNA.CPGetHashParam( new Pointer(hProv.longValue()), new Pointer(hHash.longValue()), dwParam, localData, sizeArray, dwFlags );
        if( !res ) {
            throw new CSPException(new ErrorResolver(hProv), "Error get hash param data (" + dwParam + ") " );
        }
        return getCuttedArray( localData, StructUtil.byteToInt(sizeArray) );
    }

    /**
     * Only dwDataLen bytes of pbData are declared, so a prefix of the array can be hashed;
     * repeated calls feed the same hash handle.
     */
    public static int cpHashData( Number hProv, Number hHash, byte[] pbData, int dwDataLen, int dwFlags ) {
        checkLibBit();
        checkHProv(hProv);
        checkHHash(hHash);
        boolean res = tumarCSPJNA.CPHashData( new Pointer(hProv.longValue()), new Pointer(hHash.longValue()), pbData, dwDataLen, dwFlags );
        if( !res ) {
            throw new CSPException(new ErrorResolver(hProv), "Error hash data " );
        }
        return 1;
    }

    public static byte[] cpSignHashData( Number hProv, Number hHash, int dwKeySpec, String sDescription, int dwFlags ) {
        return cpSignHashData(hProv, hHash, dwKeySpec, sDescription, dwFlags, TUMAR_MAX_SIGN_SIZE_BYTES);
    }

    /**
     * The caller's size is both the buffer length and the initial in/out length; the provider
     * overwrites dataLen with the signature length, and the array is cut to it.
     */
    public static byte[] cpSignHashData( Number hProv, Number hHash, int dwKeySpec, String sDescription, int dwFlags, int size ) {
        checkLibBit();
        checkHProv(hProv);
        checkHHash(hHash);
        byte[] localData = new byte[size];
        byte[] dataLen = StructUtil.intToByte(size);
        boolean res = tumarCSPJNA.CPSignHash( new Pointer(hProv.longValue()), new Pointer(hHash.longValue()), dwKeySpec, null, dwFlags, localData, dataLen );
        if( !res ) {
            throw new CSPException(new ErrorResolver(hProv), "Error create sign " );
        }
        return getCuttedArray( localData, StructUtil.byteToInt(dataLen) );
    }

    /**
     * If verification fails, it is tried once more with the signature bytes in reverse order, so
     * the same byte sequence is accepted in either byte order; for example [1,2,3] is retried as
     * [3,2,1]. Only when both attempts fail is CSPException thrown. hHash is not checked here.
     */
    public static int cpVerifySignature( Number hProv, Number hHash, byte[] pbSignature, int dwSigLen, Number hPubKey, String sDescription, int dwFlags ) {
        checkLibBit();
        checkHProv(hProv);
        boolean res = tumarCSPJNA.CPVerifySignature( new Pointer(hProv.longValue()), new Pointer(hHash.longValue()), pbSignature, dwSigLen, new Pointer(hPubKey.longValue()), null, dwFlags );
        if( !res ) {
            byte[] pbSignatureBackward = UtilCM.inverseCopyByte(pbSignature, 0, pbSignature.length);
            res = tumarCSPJNA.CPVerifySignature( new Pointer(hProv.longValue()), new Pointer(hHash.longValue()), pbSignatureBackward, dwSigLen, new Pointer(hPubKey.longValue()), null, dwFlags );
        }
        if( !res ) {
            throw new CSPException(new ErrorResolver(hProv), "Error verify signature " );
        }
        return 1;
    }

    public static Number cpDeriveKey( Number hProv, int algId, Number hHash, int dwFlags ) {
        checkLibBit();
        checkHProv(hProv);
        checkHHash(hHash);
        byte[] phKey = getLongRefArray();
        boolean res = tumarCSPJNA.CPDeriveKey( new Pointer(hProv.longValue()), algId, new Pointer(hHash.longValue()), dwFlags, phKey );
        if( !res ) {
            throw new CSPException(new ErrorResolver(hProv), "Error derive key. Algorithm(" + algId + ") " );
        }
        return getHandle( phKey );
    }

    public static Number cpDuplicateKey( Number hProv, Number hKey, int dwFlags ) {
        checkLibBit();
        checkHProv(hProv);
        checkHKey(hKey);
        byte[] phKey = getLongRefArray();
        boolean res = tumarCSPJNA.CPDuplicateKey( new Pointer(hProv.longValue()), new Pointer(hKey.longValue()), null, dwFlags, phKey );
        if( !res ) {
            throw new CSPException(new ErrorResolver(hProv), "Error duplicate key " );
        }
        return getHandle( phKey );
    }

    /**
     * The provider fills a new array of exactly dwLen bytes in place; nothing is trimmed.
     */
    public static byte[] cpGenRandom( Number hProv, int dwLen ) {
        checkLibBit();
        checkHProv(hProv);
        byte[] ret = new byte[dwLen];
        boolean res = tumarCSPJNA.CPGenRandom( new Pointer(hProv.longValue()), dwLen, ret );
        if( !res ) {
            throw new CSPException(new ErrorResolver(hProv), "Error generate random bytes " );
        }
        return ret;
    }

    public static Number cpGenKey( Number hProv, int algId, int dwFlags ) {
        checkLibBit();
        checkHProv(hProv);
        byte[] phKey = getLongRefArray();
        boolean res = tumarCSPJNA.CPGenKey( new Pointer(hProv.longValue()), algId, dwFlags, phKey );
        if( !res ) {
            throw new CSPException(new ErrorResolver(hProv), "Error generate key. Algorithm(" + algId + ") " );
        }
        return getHandle( phKey );
    }

    /**
     * Decrypts a copy of pbData, so the caller's array is left untouched. pdwDataLen is the
     * ciphertext length going in and the plaintext length coming out; a result of 0 is returned as
     * null. bFinal is true for any nonzero value, and hHash is not checked, so 0 becomes a null
     * pointer.
     */
    public static byte[] cpDecrypt( Number hProv, Number hKey, Number hHash, int bFinal, int dwFlags, byte[] pbData, int pdwDataLen ) {
        checkLibBit();
        checkHProv(hProv);
        checkHKey(hKey);
        byte[] dataLen = StructUtil.intToByte(pdwDataLen);
        byte[] dataLocal = pbData.clone();
        boolean res = tumarCSPJNA.CPDecrypt( new Pointer(hProv.longValue()), new Pointer(hKey.longValue()), new Pointer(hHash.longValue()), bFinal != 0, dwFlags, dataLocal, dataLen );
        if( !res ) {
            throw new CSPException(new ErrorResolver(hProv), "Error Decrypt data " );
        }
        int resLen = StructUtil.byteToInt(dataLen);
        if(resLen == 0){
            return null;
        } else {
            return getCuttedArray( dataLocal, resLen );
        }
    }

    /**
     * Copies the first pdwDataLen bytes into a larger buffer because the ciphertext may be longer
     * than the plaintext. The enlarged size is what the native side is told is available: with
     * dwBufLen 64 the buffer has 97 bytes. dataLen starts at the plaintext length and returns the
     * ciphertext length; the buffer is cut to it, and a length of 0 gives null.
     */
    public static byte[] cpEncrypt( Number hProv, Number hKey, Number hHash, int bFinal, int dwFlags, byte[] pbData, int pdwDataLen, int dwBufLen ) {
        checkLibBit();
        checkHProv(hProv);
        checkHKey(hKey);
        dwBufLen = dwBufLen + CIPHERTEXT_ADDING + 1;
        byte[] dataLen = StructUtil.intToByte(pdwDataLen);
        byte[] buf = new byte[dwBufLen];
        System.arraycopy( pbData, 0, buf, 0, pdwDataLen );
        boolean res = tumarCSPJNA.CPEncrypt( new Pointer(hProv.longValue()), new Pointer(hKey.longValue()), new Pointer(hHash.longValue()), bFinal != 0, dwFlags, buf, dataLen, dwBufLen );
        if( !res ) {
            throw new CSPException(new ErrorResolver(hProv), "Error Encrypt data " );
        }
        int resLen = StructUtil.byteToInt(dataLen);
        if(resLen == 0){
            return null;
        } else {
            return getCuttedArray(buf, resLen);
        }
    }

    /**
     * Returns a new hash handle in the state of hHash at the time of the call, so both can then be
     * continued separately.
     */
    public static Number cpDuplicateHash( Number hProv, Number hHash, int dwFlags ) {
        checkLibBit();
        checkHProv(hProv);
        checkHHash(hHash);
        byte[] phHash = getLongRefArray();
        boolean res = tumarCSPJNA.CPDuplicateHash( new Pointer(hProv.longValue()), new Pointer(hHash.longValue()), null, dwFlags, phHash );
        if( !res ) {
            throw new CSPException(new ErrorResolver(hProv), "Error Duplicate Hash " );
        }
        return getHandle( phHash );
    }

    /**
     * All three handles must be nonzero; the session key behind hKey is fed into the hash behind
     * hHash.
     */
    public static int cpHashSessionKey( Number hProv, Number hHash, Number hKey, int dwFlags ) {
        checkLibBit();
        checkHProv(hProv);
        checkHKey(hKey);
        checkHHash(hHash);
        boolean res = tumarCSPJNA.CPHashSessionKey( new Pointer(hProv.longValue()), new Pointer(hHash.longValue()), new Pointer(hKey.longValue()), dwFlags );
        if( !res ) {
            throw new CSPException(new ErrorResolver(hProv), "Error hash session key " );
        }
        return 1;
    }

    /**
     * pbData goes through DataConverter before the native call, as in the other set-parameter
     * wrappers.
     */
    public static int cpSetHashParam( Number hProv, Number hHash, int dwParam, byte[] pbData, int dwFlags ) {
        checkLibBit();
        checkHProv(hProv);
        checkHHash(hHash);
        pbData = DataConverter.getNullTerminatedArray(pbData);
        boolean res = tumarCSPJNA.CPSetHashParam( new Pointer(hProv.longValue()), new Pointer(hHash.longValue()), dwParam, pbData, dwFlags );
        if( !res ) {
            throw new CSPException(new ErrorResolver(hProv), "Error set hash param(" + dwParam + ") " );
        }
        return 1;
    }

    /**
     * Builds a URL from the profile fields and registers it under name with PP_ADD_PROFILE,
     * returning the URL only if both native calls succeed. Algorithm values are passed unchanged
     * when the provider's algorithm utility reports isCspContainsKzOids, otherwise they are first
     * translated with getAlgCode. The algorithm lookup runs before the zero-handle check.
     */
    public static String cpCreateProfile( String name, String dev, String user, String pass, String param, String cont, int alg_exch, int alg_sign, Number hProv ) {
        checkLibBit();
        String result = null;
        Integer algCodeExch;
        Integer algCodeSign;
        if(GammaTechProvider.getAlgUtil().isCspContainsKzOids()){
            algCodeExch = alg_exch;
            algCodeSign = alg_sign;
        } else {
            algCodeExch = GammaTechProvider.getAlgUtil().getAlgCode(alg_exch);
            algCodeSign = GammaTechProvider.getAlgUtil().getAlgCode(alg_sign);
        }
        if( isZeroHandle(hProv) ){
            throw new IllegalArgumentException("Provider not loaded");
        }
        CONTINFOEX continfoex = new CONTINFOEX( name, dev, user, pass, param, cont, algCodeExch, algCodeSign );
        boolean res = tumarCSPJNA.CPGetProvParam( new Pointer(hProv.longValue()), PP_PROF_TO_URL, continfoex, continfoex.getSize(), 0 );
        if( res ) {
            // The URL is read from the struct the native call just filled; PROFILE_URL then pairs
            // it with the profile name.
            String url = StructUtil.getString( continfoex.url );
            PROFILE_URL profileUrl = new PROFILE_URL( name, url );
            if( tumarCSPJNA.CPSetProvParam( new Pointer(hProv.longValue()), PP_ADD_PROFILE, profileUrl, 0 ) ){
                result = url;
            }
        }
        // A single null check covers both a failed URL conversion and a failed registration, and
        // the resolver reads whichever of the two failed last.
        if( result == null ) {
            throw new CSPException(new ErrorResolver(hProv), "Error create profile " );
        }
        return result;
    }

    /**
     * Registers an existing URL under a name without building it from fields; it returns normally
     * on success and throws CSPException otherwise.
     */
    public static void addProfile( String name, String profUrl, Number hProv ){
        checkLibBit();
        if( isZeroHandle(hProv) ){
            throw new IllegalArgumentException("Provider not loaded");
        }
        PROFILE_URL profileUrl = new PROFILE_URL( name, profUrl );
        if( tumarCSPJNA.CPSetProvParam( new Pointer(hProv.longValue()), PP_ADD_PROFILE, profileUrl, 0 ) ){
            return;
        }
        throw new CSPException(new ErrorResolver(hProv), "Error create profile " );
    }

    /**
     * Same field-to-URL conversion and algorithm handling as cpCreateProfile, but the URL is only
     * returned and never registered as a profile.
     */
    public static String cpCreateUrl( String name, String dev, String user, String pass, String param, String cont, int alg_exch, int alg_sign, Number hProv ) {
        checkLibBit();
        if( isZeroHandle(hProv) ){
            throw new IllegalArgumentException("Provider not loaded");
        }
        String ret = null;
        Integer algCodeOrAlgIdExch;
        Integer algCodeOrAlgIdSign;

        if(GammaTechProvider.getAlgUtil().isCspContainsKzOids()){
            algCodeOrAlgIdExch = alg_exch;
            algCodeOrAlgIdSign = alg_sign;
        } else {
            algCodeOrAlgIdExch = GammaTechProvider.getAlgUtil().getAlgCode(alg_exch);
            algCodeOrAlgIdSign = GammaTechProvider.getAlgUtil().getAlgCode(alg_sign);
        }

        CONTINFOEX continfoex = new CONTINFOEX( name, dev, user, pass, param, cont, algCodeOrAlgIdExch, algCodeOrAlgIdSign );
        boolean res = tumarCSPJNA.CPGetProvParam( new Pointer(hProv.longValue()), PP_PROF_TO_URL, continfoex, continfoex.getSize(), 0 );
        if( res ) {
            ret = StructUtil.getString( continfoex.url );
        }
        if( ret == null ) {
            throw new CSPException(new ErrorResolver(hProv), "Error create url " );
        }
        return ret;
    }

    public static String cpUrlToNewUrl( String url, String param, int type, Number hProv ) { // type:0 смена пин-кода, 1 смена серийного номера ключа на который шифруется хранилище
        checkLibBit();
        checkHProv(hProv);
        // The struct starts from the URL; the first native call splits it into profile fields and
        // the second rebuilds a URL from the edited fields, so both calls share this one struct.
        CONTINFOEX continfoex = new CONTINFOEX(url);
        boolean res = tumarCSPJNA.CPGetProvParam( new Pointer(hProv.longValue()), PP_URL_TO_PROF, continfoex, continfoex.getSize(), 0 );
        if( res ) {
            switch (type){
                case 0 : continfoex.setPass(StructUtil.getByteArray(param)); break;
                // The serial number must be a hex string; null clears it.
                case 1 : continfoex.setSn(param == null ? null : UtilCM.hex2array(param)); break;
            }
            // Any other type leaves the fields unchanged, so the URL is just rebuilt from its own
            // fields.
            res = tumarCSPJNA.CPGetProvParam( new Pointer(hProv.longValue()), PP_PROF_TO_URL, continfoex, continfoex.getSize(), 0 );
        }
        if( !res ) {
            throw new CSPException(new ErrorResolver(hProv), "Error convert url to new url (" + url + ")" );
        }
        return StructUtil.getString( continfoex.url );
    }

    /**
     * Reads one provider parameter and returns one field of it as bytes. dwParam selects the
     * structure or buffer and dwField selects the field; an unknown dwField leaves the result
     * null. A null result throws for PP_LAST_ERROR, and for other parameters throws unless the
     * resolved error is 0 or ERROR_NO_MORE_ITEMS, in which case null is returned. Numeric results
     * are byte-reordered at the end.
     */
    public static byte[] cpGetProvParamByte( Number hProv, int dwParam, int dwFlags, int dwField ) {
        checkLibBit();
        // PP_LAST_ERROR is the only parameter allowed with a zero handle, since it is used to read
        // an error when no context exists.
        if( isZeroHandle(hProv) && dwParam != LibraryWrapper.PP_LAST_ERROR ){
            throw new IllegalArgumentException("Provider not loaded");
        }
        byte[] resData = null;
        if(dwParam == LibraryWrapper.PP_LAST_ERROR){
            // The buffer is the native int size, and the same value is the initial in/out length.
            int size = Native.getNativeSize(Integer.class);
            byte[] dataLen = StructUtil.intToByte(size);
            byte[] code = new byte[size];
            boolean res = tumarCSPJNA.CPGetProvParam( new Pointer(hProv.longValue()), dwParam, code, dataLen, 0 );
            if( !res ) {
                // If the handle-bound query fails it is repeated with a null handle, which also
                // covers a zero or already released hProv.
                res = tumarCSPJNA.CPGetProvParam( new Pointer(0), dwParam, code, dataLen, 0 );
            }
            // A reported length of 0 counts as no data, which leads to the exception below.
            if( res && StructUtil.byteToInt(dataLen) > 0) {
                resData = code;
            }
        } else if(dwParam == LibraryWrapper.PP_ENUM_KEYSTORAGE){
            KEYSTORAGE_INFO keystorageInfo = new KEYSTORAGE_INFO();
            boolean res = tumarCSPJNA.CPGetProvParam( new Pointer(hProv.longValue()), dwParam, keystorageInfo, keystorageInfo.getSize(), dwFlags);
            if( !res ) {
                ErrorResolver errorResolver = new ErrorResolver(hProv);
                // Running out of key storages returns null at once, without the common null
                // handling at the end; any other error throws.
                if (errorResolver.error == ERROR_NO_MORE_ITEMS) {
                    //Нет хранилищ ключей
                    return null;
                } else {
                    throw new CSPException(errorResolver, "Error CPGetProvParam with PP_ENUM_KEYSTORAGE param");
                }
            } else {
                switch (dwField){
                    case LibraryWrapper.ENUM_KEYSTORAGE_FIELD_NAME : resData = StructUtil.getByteArray(keystorageInfo.name); break;
                    case LibraryWrapper.ENUM_KEYSTORAGE_FIELD_ALT_NAME : resData = StructUtil.getByteArray(keystorageInfo.altName); break;
                }
            }
        } else if(dwParam == LibraryWrapper.PP_ENUM_SIGN_KEY_ALG || dwParam == LibraryWrapper.PP_ENUM_EXCH_KEY_ALG){
            CSP_ALG_OBJECT cspAlgObject = new CSP_ALG_OBJECT();
            boolean res = tumarCSPJNA.CPGetProvParam( new Pointer(hProv.longValue()), dwParam, cspAlgObject, cspAlgObject.getSize(), dwFlags);
            if( res ) {
                switch (dwField){
                    case LibraryWrapper.KEY_ALG_CODE : resData = StructUtil.intToByte(cspAlgObject.code); break;
                    case LibraryWrapper.KEY_ALG_ID : resData = StructUtil.intToByte(cspAlgObject.ai);   break;
                    case LibraryWrapper.KEY_ALG_SEC_BITS : resData = StructUtil.intToByte(cspAlgObject.sec_bits); break;
                    case LibraryWrapper.KEY_ALG_PUB_BITS : resData = StructUtil.intToByte(cspAlgObject.pub_bits); break;
                    case LibraryWrapper.KEY_ALG_OID : resData = StructUtil.getByteArray(cspAlgObject.oid);   break;
                    case LibraryWrapper.KEY_ALG_NAME : resData = StructUtil.getByteArray(cspAlgObject.name);  break;
                    case LibraryWrapper.KEY_ALG_TYPE : resData = StructUtil.intToByte(cspAlgObject.obj_alg_type); break;
                    case LibraryWrapper.KEY_ALG_MAX_LEVEL : resData = StructUtil.intToByte(cspAlgObject.max_level);    break;
                }
            }
        } else if(dwParam == 0x42){
            USERLICENCE licence = new USERLICENCE();
            if( tumarCSPJNA.CPGetProvParam( new Pointer(hProv.longValue()), dwParam, licence, licence.getSize(), dwFlags ) ) {
                switch (dwField){
                    case 0 : resData = StructUtil.getByteArray(licence.User); break;
                    case 1 : resData = StructUtil.getByteArray(licence.Name); break;
                    case 2 : resData = StructUtil.getByteArray(licence.Created); break;
                    case 3 : resData = StructUtil.getByteArray(licence.Expires); break;
                    case 4 : resData = StructUtil.getByteArray(licence.Level);   break;
                }
            }
        } else if(dwParam == LibraryWrapper.PP_ENUM_CNT_PRIV_KEYS){
            CNT_PRIVATE_KEY pKey = new CNT_PRIVATE_KEY();
            if( tumarCSPJNA.CPGetProvParam( new Pointer(hProv.longValue()), dwParam, pKey, pKey.getSize(), dwFlags ) ) {
                switch (dwField){
                    // Text fields are taken only when present and blob fields only when their
                    // length is positive, so an empty field yields null and falls through to the
                    // common null handling.
                    case LibraryWrapper.PK_CREATETIME : if(pKey.createTime != null){ resData = StructUtil.getByteArray(pKey.createTime); } break;
                    case LibraryWrapper.PK_SZOID : if(pKey.szOID != null){ resData = StructUtil.getByteArray(pKey.szOID); } break;
                    case LibraryWrapper.PK_SERIALNUM : if(pKey.serialNum.cbData > 0){ resData = pKey.serialNum.pbData.getByteArray(0, pKey.serialNum.cbData); } break;
                    case LibraryWrapper.PK_PUBLICKEY : if(pKey.publicKey.cbData > 0){ resData = pKey.publicKey.pbData.getByteArray(0, pKey.publicKey.cbData); }  break;
                    case LibraryWrapper.PK_CERTIFICATE : if(pKey.certificate.cbData > 0){ resData = pKey.certificate.pbData.getByteArray(0, pKey.certificate.cbData); }  break;
                    case LibraryWrapper.PK_KEYSTATE : resData = StructUtil.intToByte(pKey.state); break;
                    case LibraryWrapper.PK_KEY_EXP_STATE : resData = StructUtil.intToByte(pKey.exp); break;
                    case LibraryWrapper.PK_KEY_ALGID : resData = StructUtil.intToByte(pKey.algID); break;
                }
            }
        } else {
            // For all remaining parameters a 256-byte buffer is filled and cut to the reported
            // length.
            byte[] dataLen = StructUtil.intToByte(256);
            byte[] pbData = new byte[256];
            if( tumarCSPJNA.CPGetProvParam( new Pointer(hProv.longValue()), dwParam, pbData, dataLen, dwFlags ) ) {
                resData = getCuttedArray( pbData, StructUtil.byteToInt(dataLen) );
            }
        }

        if( resData == null ) {
            if (dwParam == LibraryWrapper.PP_LAST_ERROR){
                throw new CSPException(new RuntimeException( "Error get provider param data (" + dwParam + ") " ));
            } else {
                CSPException e = new CSPException(new ErrorResolver(hProv), "Error get provider param data (" + dwParam + ") " );
                // An error of 0 or ERROR_NO_MORE_ITEMS is not thrown, so the method returns null
                // for an ended enumeration and also for an unknown field value.
                if (e.errorRes.error != ERROR_NO_MORE_ITEMS && e.errorRes.error != 0) {
                    throw e;
                }
            }
        } else {
            //Копируем данные если читаемые параметры являются бинарным массивом
            if(dwParam == LibraryWrapper.PP_LAST_ERROR){
                resData = UtilCM.copyByte(resData, 0, resData.length, LibraryWrapper.SUN_CPU_ENDIAN);
            }
            // Only the integer fields of the algorithm structure are reordered; OID and name
            // strings stay as read.
            if( (dwParam == LibraryWrapper.PP_ENUM_SIGN_KEY_ALG || dwParam == LibraryWrapper.PP_ENUM_EXCH_KEY_ALG) && (dwField == LibraryWrapper.KEY_ALG_CODE || dwField == LibraryWrapper.KEY_ALG_ID || dwField == LibraryWrapper.KEY_ALG_SEC_BITS || dwField == LibraryWrapper.KEY_ALG_PUB_BITS || dwField == LibraryWrapper.KEY_ALG_TYPE || dwField == LibraryWrapper.KEY_ALG_MAX_LEVEL)){
                resData = UtilCM.copyByte(resData, 0, resData.length, LibraryWrapper.SUN_CPU_ENDIAN);
            }
            if(dwParam == LibraryWrapper.PP_ENUM_CNT_PRIV_KEYS && (dwField == LibraryWrapper.PK_KEYSTATE || dwField == LibraryWrapper.PK_KEY_EXP_STATE || dwField == LibraryWrapper.PK_KEY_ALGID)){
                resData = UtilCM.copyByte(resData, 0, resData.length, LibraryWrapper.SUN_CPU_ENDIAN);
            }
            if(dwParam == LibraryWrapper.PP_ENUMALGS || dwParam == LibraryWrapper.PP_ENUMALGS_EX || dwParam == LibraryWrapper.PP_VERSION || dwParam == LibraryWrapper.PP_CNT_KEYS_COUNT){
                resData = UtilCM.copyByte(resData, 0, resData.length, LibraryWrapper.SUN_CPU_ENDIAN);
            }
        }
        return resData;
    }

    /**
     * Collects the container's CA certificates: the first call starts the enumeration and every
     * later one continues it, reusing one CNT_CERT. The loop ends on the first false result,
     * whether it means the end or an error, and returns the certificates gathered so far. Entries
     * without certificate bytes are skipped. There is no checkLibBit or handle check here; parse
     * errors surface as CertificateException.
     */
    public static List<X509Certificate> getCaCerts(Number hProv) throws CertificateException {
        int dwParam = LibraryWrapper.PP_ENUM_CNT_CA_CERTS;
        CNT_CERT cert = new CNT_CERT();
        List<X509Certificate> list = new ArrayList<>();
        // первый вызов с флагом 1, последующие с флагом 2
        int dwFlags = LibraryWrapper.CRYPT_FIRST;
        while(tumarCSPJNA.CPGetProvParam( new Pointer(hProv.longValue()), dwParam, cert, cert.getSize(), dwFlags )) {
            if(cert.getCertificate() != null) {
                list.add(CSPUtil.getCertFromByteArray(cert.getCertificate()));
            }
            dwFlags = LibraryWrapper.CRYPT_NEXT;
        }
        return list;
    }

    /**
     * Returns the whole private-key structure for one enumeration step, with dwFlags choosing
     * first or next as the caller supplies. At the end of the enumeration, or when the resolved
     * error is 0, it returns null; every other error throws.
     */
    public static CNT_PRIVATE_KEY cpGetCntPrivateKey( Number hProv, int dwFlags ) {
        checkLibBit();
        if( isZeroHandle(hProv) ){
            throw new IllegalArgumentException("Provider not loaded");
        }
        CNT_PRIVATE_KEY  pKey = new CNT_PRIVATE_KEY();
        int dwParam = LibraryWrapper.PP_ENUM_CNT_PRIV_KEYS;
        if( tumarCSPJNA.CPGetProvParam( new Pointer(hProv.longValue()), dwParam, pKey, pKey.getSize(), dwFlags) ) {
            return pKey;
        } else {
            CSPException e = new CSPException(new ErrorResolver(hProv), "Error get provider param data (" + dwParam + ") " );
            if ((e.errorRes.error == ERROR_NO_MORE_ITEMS || e.errorRes.error == 0)) return null;
            throw e;
        }
    }

    /**
     * Opens its own verify context, reads the 4-byte PP_VERSION value and releases the context
     * before checking the result, so the context is released on both outcomes. The version is
     * printed as three 4-bit parts: 0x123 becomes "1.2.3", bits above the lowest twelve are
     * ignored, and each part is 0 to 15. Returns null if the parameter cannot be read.
     */
    public static byte[] cpGetTumarCspBuild(){
        checkLibBit();
        byte[] ret = null;
        byte[] ver = StructUtil.intToByte(0);
        byte[] dw = StructUtil.intToByte(4);

        byte[] phProv = getLongRefArray();
        // The native result is ignored here; as in cpAcquireContext, success is judged by a
        // nonzero handle below.
        tumarCSPJNA.CPAcquireContext( phProv, null, CRYPT_VERIFYCONTEXT, new Pointer(0) );

        Number hProv = getHandle(phProv);
        if(isZeroHandle(hProv)){
            throw new CSPException(new ErrorResolver(hProv), "Error load profile ");
        }

        boolean res = tumarCSPJNA.CPGetProvParam(new Pointer(hProv.longValue()), PP_VERSION, ver, dw, 0);
        cpReleaseContext(hProv, 0);
        if(res) {
            int version = StructUtil.byteToInt(ver);
            String result = String.format("%d.%d.%d", (version >> 8) & 0xf, (version >> 4) & 0xf, version & 0xf);
            ret = StructUtil.getByteArray(result);
        }
        return ret;
    }

    /**
     * After checkLibBit this is always 32 or 64.
     */
    public static int cpGetTumarCspBit(){
        checkLibBit();
        return getLibraryBit();
    }

    /**
     * Splits the URL into profile fields and returns the one chosen by type; a null URL returns
     * null before any native call. A failed split, an unknown type or an empty field throws
     * CSPException. hProv is not checked for zero.
     */
    public static byte[] cpGetDataFromUrl( Number hProv, String url, int type ) { // type:0 пароль, 1 серийник
        checkLibBit();
        if( url == null )
            return null;
        CONTINFOEX continfoex = new CONTINFOEX( url );
        boolean res = tumarCSPJNA.CPGetProvParam( new Pointer(hProv.longValue()), PP_URL_TO_PROF, continfoex, continfoex.getSize(), 0 );
        byte[] resData = null;
        if( res ) {
            switch (type){
                case LibraryWrapper.URL_PASS : resData = continfoex.pass; break;
                case LibraryWrapper.URL_SN : resData = continfoex.sn; break;
                case LibraryWrapper.URL_NAME : resData = continfoex.name; break;
                case LibraryWrapper.URL_DEV : resData = continfoex.dev; break;
                case LibraryWrapper.URL_USER : resData = continfoex.user; break;
                case LibraryWrapper.URL_PARAM : resData = continfoex.param; break;
                case LibraryWrapper.URL_CONT : resData = continfoex.cont; break;
                case LibraryWrapper.URL_ALG_EXCH : resData = StructUtil.intToByte(continfoex.alg_exch); break;
                case LibraryWrapper.URL_ALG_SIGN : resData = StructUtil.intToByte(continfoex.alg_sign); break;
                case LibraryWrapper.URL_SN_SIZE : resData = StructUtil.intToByte(continfoex.sn_size); break;
            }
        }
        if( resData == null ) {
            throw new CSPException(new ErrorResolver(hProv), "Error convert url to new url (" + url + ")" );
        }
        // Only the three integer fields are reordered; the text and serial fields are returned as
        // the struct holds them.
        if(type==LibraryWrapper.URL_ALG_EXCH||type==LibraryWrapper.URL_ALG_SIGN||type==LibraryWrapper.URL_SN_SIZE) {
            resData = UtilCM.copyByte(resData, 0, resData.length, LibraryWrapper.SUN_CPU_ENDIAN);
        }
        return resData;
    }
    /*
       ********************************************************************************
       Вспомогательные функции для генерации
       ********************************************************************************
    */

    public static void initialize(String name) {
        // Получаем путь к native файлу криптпровайдера
        String libName = LibPathGetter.getLibPath(name);
        // The open-flags option is 0 on Windows and 1 elsewhere, passed to Native.load as given.
        Map options = new HashMap();
        int flag = Platform.isWindows() ? 0 : 1;
        options.put("open-flags", flag);
        // libraryBit is set only after the load succeeds, so if loading throws, checkLibBit keeps
        // rejecting calls.
        tumarCSPJNA = Native.load(libName, TumarCSPJNA.class, options);
        // This reflects the pointer size of the running JVM, which is also the size the loaded
        // library must match.
        if(Native.POINTER_SIZE == 8){
            libraryBit = 64;
        } else {
            libraryBit = 32;
        }
    }

    /**
     * Reads the 8-byte out array filled by a native call as a long handle; a null array gives 0.
     * Since getLongRefArray arrays start zeroed, bytes the native side does not write read as 0.
     */
    public static Number getHandle( byte[] handle ) {
        if ( handle == null )
            return 0;
        return UtilCM.byteToLong(handle, 0, LibraryWrapper.SUN_CPU_ENDIAN_LITTLE);
    }

    /**
     * Shared by the check helpers and the acquire paths; any Number whose long value is 0 counts
     * as unset.
     */
    private static boolean isZeroHandle( Number handle ) {
        return handle.longValue() == 0;
    }

    /**
     * Tests libraryBit rather than tumarCSPJNA, and both are set by initialize.
     */
    public static void checkLibBit() throws RuntimeException {
        if(libraryBit == 0) {
            throw new RuntimeException("CSP library not initialized. Please initialize CSP library (new GammaTechProvider())");
        }
    }

    private static void checkHProv( Number hProv ) throws IllegalArgumentException {
        if( isZeroHandle(hProv) ){
            throw new IllegalArgumentException("Provider not loaded");
        }
    }

    private static void checkHKey( Number hKey ) throws IllegalArgumentException {
        if( isZeroHandle(hKey) ){
            throw new IllegalArgumentException("Key not loaded");
        }
    }

    private static void checkHHash( Number hHash ) throws IllegalArgumentException {
        if( isZeroHandle(hHash) ){
            throw new IllegalArgumentException("Hash not create");
        }
    }

    private static void checkHProvHKey( Number hProv, Number hKey ) throws IllegalArgumentException {
        checkHProv(hProv);
        checkHKey(hKey);
    }

    // Все функции возвращают массив данны, перезаписываемый непосредственно в DLL
    // Данная функция обрезает полученный массив данных до реального объема
    public static byte[] getCuttedArray( byte[] bigArray, int normalSize ) {
        if ( bigArray.length == normalSize ) {
            return bigArray;
        }
        return Arrays.copyOf(bigArray, normalSize);
    }

    public static int getLibraryBit() {
        return libraryBit;
    }

    private static byte[] getIntRefArray() {
        // A zeroed 4-byte in/out length for native calls, read back with StructUtil.byteToInt.
        return new byte[4];
    }

    // Размер указателя
    public static byte[] getLongRefArray() {
        // Always 8 bytes, even when libraryBit is 32, so a handle of either width fits and
        // getHandle can read a full long.
        return new byte[8];
    }

}
