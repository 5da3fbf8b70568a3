/*
 * Generates key pairs through the CSP. Each generateKeyPair builds a profile URL for a new
 * in-memory container with a unique name, creates the key set, generates a key of algId and
 * exports the public key. Each subclass fixes the algorithm name and the ProviderAlgs name prefix.
 * initialize may replace algId with the first matching ProviderAlgs entry.
 */
package kz.prilano.jce.provider;

import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

import kz.prilano.tumarcsp.CSPUtil;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;
import kz.prilano.tumarcsp.profile.ProfileCreator;

/**
 * Генерирует пару ключей подписи в CSP: каждая пара получает свой контейнер в памяти, которым
 * владеет закрытый ключ.
 */
public abstract class JDKKeyPairGenerator extends KeyPairGenerator {
    /**
     * Shared by every generator in the process, and incremented atomically, so container names do
     * not repeat across threads.
     */
    private static final AtomicLong containerIndex = new AtomicLong();

    private final String algNamePrefix;
    private int algId;

    protected JDKKeyPairGenerator(String algorithm, String algNamePrefix, int algId) {
        super(algorithm);
        this.algNamePrefix = algNamePrefix;
        this.algId = algId;
    }

    /**
     * Выбирает первый алгоритм подписи ProviderAlgs с таким размером закрытого ключа.
     */
    @Override
    public void initialize(int strength, SecureRandom random) {
        // An entry must match the name prefix, have sizeSecBits equal to strength and be a CSP
        // signature key. The random argument is ignored.
        for (ProviderAlgs alg : ProviderAlgs.values()) {
            if (alg.name.startsWith(algNamePrefix) && alg.sizeSecBits == strength
                    && new CSPUtil().getTypeKey(alg.alg) == LibraryWrapper.AT_SIGNATURE) {
                algId = alg.alg;
                return;
            }
        }
        // When nothing matches, the exception leaves the earlier algId in place.
        throw new InvalidParameterException("Unknown key size: " + strength);
    }

    @Override
    public KeyPair generateKeyPair() {
        // For example, the third call in the process names its container keypair3 and uses the
        // same name for the profile.
        String name = "keypair" + containerIndex.incrementAndGet();
        String url = new ProfileCreator().createUrl(name, "memory", name, "", "", "bin",
                LibraryWrapper.DEFAULT_ALG_EXCH, LibraryWrapper.DEFAULT_ALG_SIGN);
        // CRYPT_NEWKEYSET creates the container. Its handle is handed to the private key together
        // with the URL and the key handle.
        Number hProv = TumarCspFunctions.cpAcquireContext(url, LibraryWrapper.CRYPT_NEWKEYSET);
        Number hKey = TumarCspFunctions.cpGenKey(hProv, algId, LibraryWrapper.CRYPT_EXPORTABLE);
        byte[] publicKey = TumarCspFunctions.cpExportKeyData(hProv, hKey, 0, LibraryWrapper.PUBLICKEYBLOB_SUBJ_KEY, 0);
        try {
            // If parsing the exported public key fails, the exception is wrapped as
            // ProviderException, and the created container is not released here.
            return new KeyPair(JDKKeyFactory.createPublicKeyFromDERStream(publicKey), new JCEECPrivateKey(url, hProv, hKey));
        } catch (Exception e) {
            throw new ProviderException("Cannot read public key", e);
        }
    }

    public static class ECGOST34310 extends JDKKeyPairGenerator {
        public ECGOST34310() {
            super("ECGOST34310", "EC ", LibraryWrapper.DEFAULT_ALG_SIGN);
        }
    }

    public static class RSA extends JDKKeyPairGenerator {
        public RSA() {
            super("RSA", "RSA ", ProviderAlgs.RSA_2048.alg);
        }
    }
}
