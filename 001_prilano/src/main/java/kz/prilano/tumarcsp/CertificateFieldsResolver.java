package kz.prilano.tumarcsp;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

import kz.prilano.core.UtilCM;

public class CertificateFieldsResolver {

    /**
     * Серийный номер сертификата.
     *
     * @param type 0 - строка для показа (hex), 1 - байты для DERInteger
     */
    public Object getSerialNumber(BigInteger serialNumber, int type) {
        byte[] data = serialNumber.toByteArray();
        return type == 0 ? UtilCM.array2hex(data) : data;
    }

    public Object getSerialNumber(X509Certificate certificate, int type) {
        return getSerialNumber(certificate.getSerialNumber(), type);
    }
}
