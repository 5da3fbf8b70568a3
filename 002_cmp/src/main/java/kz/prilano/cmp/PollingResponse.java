/*
 * Reads the reply to a CMP status or polling request and keeps what it learns in fields for the
 * caller. verify first checks the response signature, using either a shared-secret CMP key built
 * from userPassword or a key imported from the server certificate held on handleKey1. It then
 * reads, by response type code, the status and server wait time, or the check-after value. When
 * the status is neither waiting nor rejection and the caller asks for it, verify also installs the
 * response as the user's certificate. getCertificates parses the raw response bytes with Bouncy
 * Castle on its own, and setResponse replaces those bytes for both it and verify.
 */
package kz.prilano.cmp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import kz.prilano.core.UtilCM;
import kz.prilano.core.utils.DateUtils;
import org.bouncycastle.crypto.RuntimeCryptoException;
import kz.prilano.tumarcsp.DataConverter;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * Класс содержит данные с ответа на запрос проверки запроса
 *
 */
public class PollingResponse extends CmpResponse {

    /**
     * Stays null unless a PKI_CMP_PP response was read, and is set back to null if reading the
     * value throws.
     */
    private Integer checkAfter;
    /**
     * Set only when the status is waiting, and null when the wait value cannot be read or parsed.
     */
    private Date time;
    /**
     * Remains 0 until verify handles an IP or CP response.
     */
    private int status;

    @Override
    protected boolean verify(Map params) {
        // A missing processResponse flag counts as false, so the issued certificate is written to
        // the user key only on explicit request.
        Boolean processResponse = (Boolean) params.get("processResponse");
        if (processResponse == null) {
            processResponse = false;
        }

        String userPassword = (String) params.get("userPassword");

        // A blank or whitespace-only password counts as absent, so verification falls back to the
        // server certificate path.
        if (userPassword != null && userPassword.trim().length() > 0) {
            handleKey2 = TumarCspFunctions.cpGenKey(handleProv, LibraryWrapper.CALG_CMP_KEY, 1);
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_SECRET, DataConverter.stringToByteArray(userPassword), 0);
            TumarCspFunctions.cpVerifySignature(handleProv, 0, response, response.length, handleKey2, "", LibraryWrapper.CRYPT_OBJECT_CMP);
        } else {
            // The server certificate is read from the parameters of handleKey1, so that key must
            // already be set when verify is called.
            byte[] serverCert = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1, LibraryWrapper.KP_CERTIFICATE, 0);
            handleKey2 = TumarCspFunctions.cpImportKey(handleProv, serverCert, serverCert.length, 0, 0);
            TumarCspFunctions.cpVerifySignature(handleProv, 0, response, response.length, handleKey2, "", LibraryWrapper.CRYPT_OBJECT_CMP);
        }

        // Only initialization and certification responses carry a status, so only these two types
        // read it.
        if (responseTypeCode == LibraryWrapper.PKI_CMP_IP || responseTypeCode == LibraryWrapper.PKI_CMP_CP) {
            byte [] statusBytes = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1,
                        LibraryWrapper.KP_CMP_STATUS, 0);
            status = UtilCM.byteToInt(statusBytes, 0, 1);
            if (status == LibraryWrapper.PKISTATUS_INFO_WAITING) {
                    try {
                    byte[] timeBytes = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1,
                            LibraryWrapper.KP_CMP_SERVER_WAIT, 0);
                    DateUtils dateUtils = DateUtils.getInstance();
                    // The wait time arrives as text in the platform default charset. Any failure
                    // leaves time null instead of aborting verify.
                    time = dateUtils.stringToDate(new String(timeBytes));
                    System.out.println("time: " + time);
                } catch (Exception ex) {
                    time = null;
                }
            } else if (status == LibraryWrapper.PKISTATUS_INFO_REJECTION){
                return true;
            } else {
                // Any other status installs the response when processResponse is set. The old
                // handleKey1 is released, replaced by the user's signature key, and given the
                // whole response as both its certificate and its CA certificate.
                if (processResponse && (responseTypeCode == LibraryWrapper.PKI_CMP_IP || responseTypeCode == LibraryWrapper.PKI_CMP_CP)) {
                    // A zero handle means no key is held, so the destroy call is skipped.
                    if (handleKey1.longValue() != 0L) {
                        TumarCspFunctions.cpDestroyKey(handleProv, handleKey1);
                    }
                    handleKey1 = TumarCspFunctions.cpGetUserKey(handleProv, LibraryWrapper.AT_SIGNATURE);
                    TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, LibraryWrapper.KP_CERTIFICATE, response, 0);
                    TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, LibraryWrapper.KP_CERTIFICATE_CA, response, 0);
                }
            }
        } else if (responseTypeCode == LibraryWrapper.PKI_CMP_PP) {
            try {
                byte[] checkAfterByte = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1,
                        LibraryWrapper.KP_CMP_CHECK_AFTER, 0);

                checkAfter = UtilCM.byteToInt(checkAfterByte, 0, 1);
            } catch (Exception ex) {
                checkAfter = null;
            }
        } else if (responseTypeCode != LibraryWrapper.PKI_CMP_GENP) {
            throw new RuntimeCryptoException("Unknown polling response type: " + responseTypeCode);
        }

        return true;
    }

    public Integer getCheckAfter() {
        return checkAfter;
    }

    public Date getTime() {
        return time;
    }

    public int getStatus() {
        return status;
    }

    public void setResponse(byte[] response) {
        this.response = response;
    }

    /**
     * Walks the response as a CMP message and takes its second element, the body. Only tags 1 and
     * 3 are searched, inside that body's second element, which lists certificate responses. From
     * each response, the object under the first tagged entry of its third element is collected in
     * DER form. Other tags give an empty list, and any cast or parse failure becomes
     * RuntimeCryptoException.
     */
    public List<byte[]> getCertificates() {
        ASN1InputStream in = null;
        DERSequence asnBody;
        List<byte[]> userCertificates = null;
        try {
            userCertificates = new ArrayList<byte[]>();
            in = new ASN1InputStream(response);
            asnBody = (DERSequence) in.readObject();

            Object element = asnBody.getObjectAt(1);

            if (element instanceof DERTaggedObject) {
            	DERTaggedObject taggedObject = (DERTaggedObject) element;

            	if (taggedObject.getTagNo() == 1 || taggedObject.getTagNo() == 3) {
                    DERSequence userCertificatesSequence = (DERSequence)((DERSequence) taggedObject.getObject()).getObjectAt(1);

                    for (final Enumeration userCertificatesEnum = userCertificatesSequence.getObjects();
                            userCertificatesEnum.hasMoreElements(); ) {
                        DERSequence certResponse = (DERSequence) userCertificatesEnum.nextElement();

                        DERSequence cert = (DERSequence)((DERTaggedObject)((DERSequence)certResponse.getObjectAt(2)).getObjectAt(0)).getObject();

                        userCertificates.add(cert.getDEREncoded());
                    }
                }
            }
        } catch (Exception ex) {
            throw new RuntimeCryptoException("Cannot get certificates from polling response");
        }
        finally {
            // A failure to close is only printed, so the collected list is still returned.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return userCertificates;
    }
}
