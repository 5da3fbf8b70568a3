/*
 * Turns a DER billing-statistics reply into a List of Maps, one Map per record. The reply is a
 * SEQUENCE of BillingRecord SEQUENCEs. Fields are read strictly by position 0–9, with an optional
 * revocation reason at position 10. A wrong type at any position throws ClassCastException. Date
 * fields that fail to parse are printed and left out of the record, while the remaining fields are
 * still filled.
 */
package kz.prilano.cmp;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.x509.X509Name;
import kz.prilano.tumarcsp.CertificateFieldsResolver;
import kz.prilano.tumarcsp.LibraryWrapper;

/**
 * Управление биллингом: разбор ответа со статистикой <br><br>
 * <i>
 * Используемые классы: <br>
 * DERSequence, DERInteger, DERUTCTime
 * </i>
 *
 */
public class BillingInfo {

    public List parseBody(byte[] body) throws IOException {
        ASN1InputStream in = null;
        try {
            in = new ASN1InputStream(body);
            // The reply must be one DER SEQUENCE. An empty SEQUENCE yields an empty list.
            DERSequence ds = (DERSequence) in.readObject();

            Enumeration objects = ds.getObjects();
            List billingList = new ArrayList();
            while (objects.hasMoreElements()) {
                DERSequence billingItemAsn = (DERSequence) objects.nextElement();
                // BillingRecord

                Map billingItem = new HashMap();

                // operType INTEGER
                DERInteger operType = (DERInteger) billingItemAsn.getObjectAt(0);
                // operType and reason are narrowed with intValue, so values beyond int range are
                // truncated.
                billingItem.put("operType", operType.getValue().intValue());

                // operTime UTCTime
                DERUTCTime operTime = (DERUTCTime) billingItemAsn.getObjectAt(1);
                try {
                    // A parse failure prints the stack trace and skips operTime. The record is
                    // still added without it, and likewise for notBefore and notAfter.
                    billingItem.put("operTime", operTime.getDate());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // serviceOID
                DERObjectIdentifier service = (DERObjectIdentifier) billingItemAsn.getObjectAt(2);
                billingItem.put("service", service.getId());

                // serialNumber OCTET STRING
                DEROctetString serialNumber = (DEROctetString) billingItemAsn.getObjectAt(3);
                CertificateFieldsResolver cfr = new CertificateFieldsResolver();
                // The octets are read as a signed big-endian BigInteger. A leading byte of 0x80 or
                // above therefore gives a negative number before CertificateFieldsResolver formats
                // it.
                String serNum = (String) cfr.getSerialNumber(new BigInteger(serialNumber.getOctets()), 0);
                billingItem.put("serialNumber", serNum);

                // subject
                X509Name subject = X509Name.getInstance(billingItemAsn.getObjectAt(4));
                billingItem.put("subject", subject.toString());

                // notBefore
                DERUTCTime notBefore = (DERUTCTime) billingItemAsn.getObjectAt(5);
                try {
                    billingItem.put("notBefore", notBefore.getDate());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // notAfter
                DERUTCTime notAfter = (DERUTCTime) billingItemAsn.getObjectAt(6);
                try {
                    billingItem.put("notAfter", notAfter.getDate());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // keyUsage INTEGER
                DERInteger keyUsage = (DERInteger) billingItemAsn.getObjectAt(7);
                // The usage integer is taken as unsigned via getPositiveValue before CmpInfo
                // converts it to text.
                billingItem.put("keyUsage", CmpInfo.keyUsageToString(keyUsage.getPositiveValue().intValue()));


                // keyOID
                DERObjectIdentifier keyOID = (DERObjectIdentifier) billingItemAsn.getObjectAt(8);
                billingItem.put("keyOID", keyOID.getId());

                // certPolicyList SEQUENCE
                DERSequence policyList = (DERSequence) billingItemAsn.getObjectAt(9);
                Enumeration enumPolicy = policyList.getObjects();
                StringBuffer policies = new StringBuffer();
                while (enumPolicy.hasMoreElements()) {
                    DERObjectIdentifier policy = (DERObjectIdentifier) enumPolicy.nextElement();
                    // Each policy OID is followed by ", ", and the last separator is cut off
                    // afterwards. Two OIDs "1.2.3" and "1.2.4" become "1.2.3, 1.2.4".
                    policies.append(policy.getId()).append(", ");
                }
                if (policies.length() > 0)
                    policies = policies.delete(policies.length() - 2, policies.length());
                // The value stored is the StringBuffer itself, not a String. An empty policy list
                // gives an empty buffer.
                billingItem.put("policyList", policies);

                // reason
                if (operType.getValue().equals(BigInteger.valueOf(LibraryWrapper.REVOCATION))
                        && billingItemAsn.size() > 10
                        && billingItemAsn.getObjectAt(10) instanceof DERInteger) { // for revocation
                    // The reason is read only when operType equals REVOCATION and an INTEGER is
                    // present at index 10. Other records have no "reason" key.
                    DERInteger reason = (DERInteger) billingItemAsn.getObjectAt(10);
                    billingItem.put("reason", reason.getValue().intValue());
                }
                billingList.add(billingItem);
            }
            return billingList;

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
