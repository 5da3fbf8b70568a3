/*
 * Accepts the server's reply to a certificate confirmation only when its type is pkiconf. Any
 * other type throws instead of returning false, and no body data is read.
 */
package kz.prilano.cmp;

import java.util.Map;

import org.bouncycastle.crypto.RuntimeCryptoException;
import kz.prilano.tumarcsp.LibraryWrapper;

/**
 * CMP certificate confirmation response: the server answers certConf with pkiconf.
 */
public class CertificateConfirmationResponse extends CmpResponse {

    @Override
    protected boolean verify(Map params) {
        if (responseTypeCode != LibraryWrapper.PKI_CMP_PKI_CONF) {
            throw new RuntimeCryptoException("Unknown certificate confirmation response type: " + responseTypeCode);
        }
        return true;
    }
}
