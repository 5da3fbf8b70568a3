package kz.prilano.cms;

import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;

import kz.prilano.asn1.cryptopro.GammaObjectIndentifiers;
import kz.prilano.asn1.cryptopro.KZObjectIndentifiers;
import org.bouncycastle.cms.CMSConfig;

/**
 * BouncyCastle's generator with the digests of the GAMMA provider. A GAMMA key names no algorithm
 * BouncyCastle knows (getAlgorithm() gives "ECGAMMAKEY"), so its signature algorithm is chosen by
 * the digest.
 */
public class CMSSignedDataGenerator extends org.bouncycastle.cms.CMSSignedDataGenerator {
    public static final String DIGEST_GOST3411G = GammaObjectIndentifiers.gost34311.getId();
    public static final String DIGEST_KZ_GOST_34_11_95 = KZObjectIndentifiers.GOST_34_11_95.getId();

    private static final Map<String, String> SIGNATURE_BY_DIGEST = new HashMap<String, String>();

    static {
        SIGNATURE_BY_DIGEST.put(DIGEST_GOST3411G, GammaObjectIndentifiers.gost34310.getId());
        SIGNATURE_BY_DIGEST.put(DIGEST_KZ_GOST_34_11_95, KZObjectIndentifiers.GOST_34_310_SIGNATURE.getId());
        SIGNATURE_BY_DIGEST.put(KZObjectIndentifiers.GOST_34_11_2015_512.getId(),
                KZObjectIndentifiers.GOSTR_34_10_2015_SIGNATURE_512.getId());
        SIGNATURE_BY_DIGEST.put(KZObjectIndentifiers.GOST_34_11_2015_256.getId(),
                KZObjectIndentifiers.GOSTR_34_10_2015_SIGNATURE_256.getId());
        SIGNATURE_BY_DIGEST.put(DIGEST_SHA1, ENCRYPTION_RSA);
        SIGNATURE_BY_DIGEST.put(DIGEST_SHA256, ENCRYPTION_RSA);

        // BouncyCastle asks the provider for "<digest name>with<signature name>" and names an OID it
        // does not know by the OID itself. These names give GAMMA's GOST3411withECGOST3410 and
        // GOST2012256withECGOST3410; the 2015-512 pair is found by GAMMA's alias of its two OIDs.
        CMSConfig.setSigningDigestAlgorithmMapping(DIGEST_GOST3411G, "GOST3411");
        CMSConfig.setSigningDigestAlgorithmMapping(DIGEST_KZ_GOST_34_11_95, "GOST3411");
        CMSConfig.setSigningDigestAlgorithmMapping(KZObjectIndentifiers.GOST_34_11_2015_256.getId(), "GOST2012256");
        CMSConfig.setSigningEncryptionAlgorithmMapping(GammaObjectIndentifiers.gost34310.getId(), "ECGOST3410");
        CMSConfig.setSigningEncryptionAlgorithmMapping(KZObjectIndentifiers.GOST_34_310_SIGNATURE.getId(), "ECGOST3410");
        CMSConfig.setSigningEncryptionAlgorithmMapping(KZObjectIndentifiers.GOSTR_34_10_2015_SIGNATURE_256.getId(),
                "ECGOST3410");
    }

    @Override
    protected String getEncOID(PrivateKey key, String digestOID) {
        String encOID = super.getEncOID(key, digestOID);
        return encOID != null ? encOID : SIGNATURE_BY_DIGEST.get(digestOID);
    }
}
