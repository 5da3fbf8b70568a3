/*
 * Declares the JNA binding to the CSP's SPI entry points, one Java method per native function,
 * with overloads where a value can go either as a handle Pointer or as raw bytes or a Structure.
 * Every function reports success only through its boolean result, so callers must check it and
 * then read the CSP's last error. Handles come back in byte[] out-parameters and are passed back
 * in as Pointer, so callers convert between the two forms.
 */
package kz.prilano.tumarcsp;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * Функции CSP SPI библиотеки cptumar. Дескрипторы передаются указателями, а возвращаются
 * в 8-байтовых массивах; длины (pdwDataLen) - 4-байтовые массивы в порядке байт платформы.
 */
public interface TumarCSPJNA extends Library {

    /**
     * phProv receives the new context handle; pVTable is passed through unchanged.
     */
    boolean CPAcquireContext(byte[] phProv, String pszContainer, int dwFlags, Pointer pVTable);

    boolean CPReleaseContext(Pointer hProv, int dwFlags);

    /**
     * pdwDataLen is in and out: on entry it holds the size of pbData, on return the length of the
     * data written.
     */
    boolean CPGetProvParam(Pointer hProv, int dwParam, byte[] pbData, byte[] pdwDataLen, int dwFlags);

    /**
     * With a Structure argument JNA writes the structure to native memory before the call and
     * reads it back afterwards; its size goes by value.
     */
    boolean CPGetProvParam(Pointer hProv, int dwParam, Structure pbData, int dwDataLen, int dwFlags);

    boolean CPSetProvParam(Pointer hProv, int dwParam, byte[] pbData, int dwFlags);

    boolean CPSetProvParam(Pointer hProv, int dwParam, Structure pbData, int dwFlags);

    boolean CPSetKeyParam(Pointer hProv, Pointer hKey, int dwParam, byte[] pbData, int dwFlags);

    boolean CPGetKeyParam(Pointer hProv, Pointer hKey, int dwParam, byte[] pbData, byte[] pdwDataLen, int dwFlags);

    boolean CPDestroyKey(Pointer hProv, Pointer hKey);

    boolean CPExportKey(Pointer hProv, Pointer hKey, Pointer hPubKey, int dwBlobType, int dwFlags, byte[] pbData, byte[] pdwDataLen);

    /**
     * Same export, with the public key given as raw bytes instead of a key handle.
     */
    boolean CPExportKey(Pointer hProv, Pointer hKey, byte[] pbPubKeyData, int dwBlobType, int dwFlags, byte[] pbData, byte[] pdwDataLen);

    boolean CPGetUserKey(Pointer hProv, int dwKeySpec, byte[] phUserKey);

    boolean CPImportKey(Pointer hProv, byte[] pbData, int dwDataLen, Pointer hPubKey, int dwFlags, byte[] phKey);

    /**
     * Same import, with the public key given as raw bytes instead of a key handle.
     */
    boolean CPImportKey(Pointer hProv, byte[] pbData, int dwDataLen, byte[] pbPubKeyData, int dwFlags, byte[] phKey);

    boolean CPCreateHash(Pointer hProv, int algId, Pointer hKey, int dwFlags, byte[] phHash);

    boolean CPDestroyHash(Pointer hProv, Pointer hHash);

    boolean CPGetHashParam(Pointer hProv, Pointer hHash, int dwParam, byte[] pbData, byte[] pdwDataLen, int dwFlags);

    boolean CPSetHashParam(Pointer hProv, Pointer hHash, int dwParam, byte[] pbData, int dwFlags);

    boolean CPHashData(Pointer hProv, Pointer hHash, byte[] pbData, int dwDataLen, int dwFlags);

    boolean CPHashSessionKey(Pointer hProv, Pointer hHash, Pointer hKey, int dwFlags);

    /**
     * sDescription is converted by JNA into a native string; pdwSigLen is in and out like
     * pdwDataLen.
     */
    boolean CPSignHash(Pointer hProv, Pointer hHash, int dwKeySpec, String sDescription, int dwFlags, byte[] pbSignature, byte[] pdwSigLen);

    boolean CPVerifySignature(Pointer hProv, Pointer hHash, byte[] pbSignature, int dwSigLen, Pointer hPubKey, String sDescription, int dwFlags);

    boolean CPDeriveKey(Pointer hProv, int algId, Pointer hHash, int dwFlags, byte[] phKey);

    boolean CPDuplicateKey(Pointer hProv, Pointer hKey, Pointer pdwReserved, int dwFlags, byte[] phKey);

    boolean CPDuplicateHash(Pointer hProv, Pointer hHash, Pointer pdwReserved, int dwFlags, byte[] phHash);

    boolean CPGenRandom(Pointer hProv, int dwLen, byte[] pbBuffer);

    boolean CPGenKey(Pointer hProv, int algId, int dwFlags, byte[] phKey);

    /**
     * Decryption works in place: pbData holds the ciphertext on entry and the plaintext on return,
     * and pdwDataLen is updated to its length.
     */
    boolean CPDecrypt(Pointer hProv, Pointer hKey, Pointer hHash, boolean bFinal, int dwFlags, byte[] pbData, byte[] pdwDataLen);

    /**
     * Encryption also works in place; dwBufLen gives the full capacity of pbData, because the
     * output may be longer than the input length in pdwDataLen.
     */
    boolean CPEncrypt(Pointer hProv, Pointer hKey, Pointer hHash, boolean bFinal, int dwFlags, byte[] pbData, byte[] pdwDataLen, int dwBufLen);
}
