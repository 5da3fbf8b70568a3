package kz.prilano.cmp;

import java.util.Map;

import org.bouncycastle.crypto.RuntimeCryptoException;

/**
 * CMP certificate confirmation response: the server answers certConf with pkiconf.
 */
public class CertificateConfirmationResponse extends CmpResponse {

    @Override
    protected boolean verify(Map params) {
        if (responseTypeCode != 0x00000013) {
            throw new RuntimeCryptoException("Unknown certificate confirmation response type: " + responseTypeCode);
        }
        return true;
    }
}
