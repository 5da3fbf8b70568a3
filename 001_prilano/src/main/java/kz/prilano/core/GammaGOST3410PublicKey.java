/*
 * Relabels a public key for the CSP. The DER SubjectPublicKeyInfo is parsed and its key bits are
 * kept, while its algorithm identifier is replaced by the OID of the ProviderAlgs entry whose alg
 * equals the requested id.
 */
package kz.prilano.core;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import kz.prilano.jce.provider.ProviderAlgs;

public class GammaGOST3410PublicKey {

    /**
     * Переводит SubjectPublicKeyInfo другого поставщика в ключ CSP: значение ключа остается, а
     * алгоритм заменяется OID алгоритма CSP с идентификатором algId.
     */
    public static byte[] convertToGammaPublicKey(byte[] publicKey, int algId) throws IOException {
        SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(publicKey));
        for (ProviderAlgs alg : ProviderAlgs.values()) {
            // The first entry with a matching alg wins. The new AlgorithmIdentifier carries only
            // the OID, so any parameters of the input key are dropped.
            if (alg.alg == algId) {
                return new SubjectPublicKeyInfo(new AlgorithmIdentifier(new DERObjectIdentifier(alg.oid)),
                        info.getPublicKeyData().getBytes()).getEncoded();
            }
        }
        // Reached only when no entry has this id. The input has already been parsed, so malformed
        // bytes fail earlier with IOException.
        throw new IllegalArgumentException("Unknown algorithm id: " + algId);
    }
}
