/*
 * JNA structure for one CA certificate entry; getCertificate copies the blob's bytes, or returns
 * null when the blob is empty.
 */
package kz.prilano.tumarcsp.structure;

import com.sun.jna.Structure.FieldOrder;

/**
 * Элемент перечисления сертификатов УЦ контейнера (PP_ENUM_CNT_CA_CERTS).
 */
@FieldOrder({"certificate"})
public class CNT_CERT extends TumarStructure {
    public CRYPT_BLOB certificate = new CRYPT_BLOB();

    public byte[] getCertificate() {
        return certificate.getData();
    }
}
