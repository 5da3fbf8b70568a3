package kz.prilano.jce.provider;

import java.security.PublicKey;

/**
 * Открытый ключ в том виде, в котором его импортирует CSP, с OID его алгоритма.
 */
public class JCEECPublicKey implements PublicKey {
    private static final long serialVersionUID = 1L;

    private final byte[] data;
    private final String oid;

    public JCEECPublicKey(byte[] data, String oid) {
        this.data = data;
        this.oid = oid;
    }

    /**
     * @return OID алгоритма ключа
     */
    @Override
    public String getAlgorithm() {
        return oid;
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    @Override
    public byte[] getEncoded() {
        return data;
    }
}
