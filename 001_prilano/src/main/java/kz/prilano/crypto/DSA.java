package kz.prilano.crypto;

import org.bouncycastle.crypto.CipherParameters;

/**
 * Подпись значения хеша: подпись возвращается одним массивом байт.
 */
public interface DSA {

    void init(boolean forSigning, CipherParameters param);

    byte[] generateSignature(byte[] hash);

    boolean verifySignature(byte[] hash, byte[] signature);
}
