/*
 * Carries one key to the signer. The public-key constructor stores the encoded key and its
 * algorithm OID. The private-key constructor stores the key and, for a JCEECPrivateKey, its CSP
 * provider handle and key type. The digest algorithm id is set separately and is 0 until
 * sethashAlgID is called.
 */
package kz.prilano.crypto.params;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.CipherParameters;

import kz.prilano.jce.provider.JCEECPrivateKey;
import kz.prilano.jce.provider.JCEECPublicKey;

/**
 * Ключ подписи для ECGOST3410Signer: закрытый ключ (ключ CSP или токена) или открытый ключ в
 * виде, который импортирует CSP.
 */
public class GammaParameters implements CipherParameters {
    private PrivateKey privKey;
    /**
     * Stays 0 for public-key parameters and for a private key that is not a JCEECPrivateKey, such
     * as a token key.
     */
    private Number hProv = 0;
    private int keyType;
    private byte[] publicKey;
    private String publicKeyAlg;
    private int hashAlgID;

    public GammaParameters(PublicKey key) {
        publicKey = key.getEncoded();
        // A JCEECPublicKey already returns its OID from getAlgorithm. Any other key is decoded as
        // an X.509 SubjectPublicKeyInfo to read the OID.
        if (key instanceof JCEECPublicKey) {
            publicKeyAlg = key.getAlgorithm();
        } else {
            try {
                publicKeyAlg = SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(publicKey)).getAlgorithmId().getObjectId().getId();
            } catch (IOException e) {
                // Bytes that are not valid DER end up here as an unchecked exception that keeps
                // the IOException as its cause.
                throw new IllegalArgumentException("Bad public key", e);
            }
        }
    }

    public GammaParameters(PrivateKey key) {
        privKey = key;
        // Any other private key keeps a handle of 0 and a key type of 0.
        if (key instanceof JCEECPrivateKey) {
            hProv = ((JCEECPrivateKey) key).getHandleProv();
            keyType = ((JCEECPrivateKey) key).getAlgType();
        }
    }

    public void sethashAlgID(int hashAlgID) {
        this.hashAlgID = hashAlgID;
    }

    public int gethashAlgID() {
        return hashAlgID;
    }

    public PrivateKey getPrivKey() {
        return privKey;
    }

    public Number getCSPHandle() {
        return hProv;
    }

    public int getCSPkeyType() {
        return keyType;
    }

    /**
     * OID алгоритма открытого ключа.
     */
    public String getPublicKeyAlg() {
        return publicKeyAlg;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }
}
