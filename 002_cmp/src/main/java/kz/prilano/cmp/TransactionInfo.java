/*
 * Decodes a DER sequence of transactions into a list of maps, one map per transaction in input
 * order. Each element of an inner sequence is matched by kind. An octet string gives
 * transactionId, and context tags 0 to 4 give the type (as text via CmpInfo), the state, the user
 * name and the notBefore and notAfter dates. Keys missing from the input are missing from the map,
 * and unknown tags and other element kinds are ignored.
 */
package kz.prilano.cmp;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * Класс для парсинга информации по транзакциям
 */
public class TransactionInfo {
    /**
     * Throws IOException on unreadable input. ClassCastException is thrown when the outer object
     * or one of its elements is not a sequence.
     */
    public List parseBody(byte[] body) throws IOException {
        ASN1InputStream in = null;
        DERSequence asnBody;

        try {
            in = new ASN1InputStream(body);
            asnBody = (DERSequence) in.readObject();
            Enumeration objects = asnBody.getObjects();
            List transactionList = new ArrayList();

            while (objects.hasMoreElements()) {
                DERSequence transaction = (DERSequence) objects.nextElement();
                Enumeration info = transaction.getObjects();
                Map transInfoMap = new HashMap();

                while (info.hasMoreElements()) {
                    Object transInfoAsn = info.nextElement();
                    if (transInfoAsn instanceof DEROctetString) {
                        DEROctetString transactionID = (DEROctetString) transInfoAsn;
                        // The id bytes are turned into text with the platform default charset.
                        transInfoMap.put("transactionId", new String(transactionID.getOctets()));
                    } else if (transInfoAsn instanceof DERTaggedObject) {
                        DERTaggedObject data = (DERTaggedObject) transInfoAsn;
                        if (data.getTagNo() == 0) {
                            DERInteger type = DERInteger.getInstance(data);
                            // The numeric type is turned into text by CmpInfo, while state at tag
                            // 1 stays an Integer.
                            transInfoMap.put("type", CmpInfo.transactionTypeToString(type.getValue().intValue()));
                        } else if (data.getTagNo() == 1) {
                            DERInteger state = DERInteger.getInstance(data);
                            transInfoMap.put("state", state.getValue().intValue());
                        } else if (data.getTagNo() == 2) {
                            DEROctetString dn = (DEROctetString) DEROctetString.getInstance(data);
                            // User names are always decoded as cp1251, whatever the platform
                            // charset.
                            transInfoMap.put("userName", new String(dn.getOctets(), "cp1251"));
                        } else if (data.getTagNo() == 3) {
                            DERGeneralizedTime notBefore = DERGeneralizedTime.getInstance(data.getObject());
                            // A date that fails to parse is only printed. Its key is left out and
                            // decoding continues.
                            try {
                                transInfoMap.put("notBefore", notBefore.getDate());
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        } else if (data.getTagNo() == 4) {
                            DERGeneralizedTime notAfter = DERGeneralizedTime.getInstance(data.getObject());
                            try {
                                transInfoMap.put("notAfter", notAfter.getDate());
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // A map is added even when no element matched, so the list size always equals the
                // number of transactions.
                transactionList.add(transInfoMap);
            }

            return transactionList;
        } finally {
            // Closing runs after both success and failure, and a close error is only printed.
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
