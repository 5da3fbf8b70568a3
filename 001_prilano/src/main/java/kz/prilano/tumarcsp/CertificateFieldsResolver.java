package kz.prilano.tumarcsp;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

/**
 * Поля сертификата в виде, нужном вызывающему.
 */
public class CertificateFieldsResolver {

    /**
     * @param type 0 - строка для показа (hex, прописные буквы), 1 - байты для DERInteger
     */
    public Object getSerialNumber(BigInteger serialNumber, int type) {
        switch (type) {
            case 0:
                return serialNumber.toString(16).toUpperCase();
            case 1:
                return serialNumber.toByteArray();
            default:
                throw new IllegalArgumentException("Unknown serial number type: " + type);
        }
    }

    public Object getSerialNumber(X509Certificate certificate, int type) {
        return getSerialNumber(certificate.getSerialNumber(), type);
    }
}
