/*
 * Builds and reads the DER bodies of administrator-account messages: add, modify and get requests,
 * and parsed replies. Each create method takes a raw Map of named parameters and returns the
 * encoded bytes of SEQUENCE { [0] OCTET STRING, SEQUENCE OF attributes }. The tagged item is the
 * account name in cp1251. Required parameters are checked with NullPointerException before the
 * method returns any bytes. parseBody turns a reply in that same shape into a Map keyed by
 * attribute name. The three create methods share no state, so the class is stateless and its
 * methods can be called in any order.
 */
package kz.prilano.cmp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * Управление информацией об учетной записи администратора: добавление, изменение, поиск УЗ  <br><br>
 * <i>
 * Используемые классы: <br>
 * DERSequence, DERSet, DERTaggedObject, DERGeneralizedTime, DEROctetString
 * </i>
 *
 */
public class AdminSecretInfo {
    // Body: SEQUENCE { [0] or [1] OCTET STRING, SEQUENCE OF SEQUENCE { name OCTET STRING, SET { value OCTET STRING } } }

    public byte[] createAddBody(Map params) throws UnsupportedEncodingException {
        StringBuilder dn = new StringBuilder();

        String mail = (String) params.get("mail");
        // A value counts as present only if it is non-null and not blank after trim(). The
        // untrimmed value is what gets appended, so surrounding spaces stay in the DN.
        if (mail != null && mail.trim().length() > 0)
            dn.append("E=").append(mail).append(";");

        String uidInDn = (String) params.get("uidInDn"); // Attribute for uid in dn
        if (uidInDn != null && uidInDn.trim().length() > 0)
            dn.append("UID=").append(uidInDn).append(";");

        String commonName = (String) params.get("commonName"); // Attribute for CN, for example Ivanov Ivan Ivanovich
        // commonName is one of the four required inputs. The others are country, uid and
        // userPassword. A missing or blank one throws NullPointerException with a message, not
        // IllegalArgumentException.
        if (commonName != null && commonName.trim().length() != 0)
            dn.append("CN=").append(commonName).append(";");
        else
            throw new NullPointerException("commonName is required");

        String organizationalUnit = (String) params.get("organizationalUnit"); // Attribute for OU, for example 1-MFI
        if (organizationalUnit != null && organizationalUnit.trim().length() > 0)
            dn.append("OU=").append(organizationalUnit).append(";");

        String organization = (String) params.get("organization"); // Attribute for O, for example ACME Inc.
        if (organization != null && organization.trim().length() > 0)
            dn.append("O=").append(organization).append(";");

        String city = (String) params.get("city");
        if (city != null && city.trim().length() > 0)
            dn.append("L=").append(city).append(";");

        String state = (String) params.get("state");
        if (state != null && state.trim().length() > 0)
            dn.append("ST=").append(state).append(";");

        String country = (String) params.get("country"); // Attribute for C, for example KZ
        // Because country is required and checked after the optional parts, a call can fail here
        // even after the earlier DN fields were accepted. No output exists yet at that point.
        if (country != null && country.trim().length() != 0)
            dn.append("C=").append(country).append(";");
        else
            throw new NullPointerException("country is required");


        // AdminSecretInfo
        ASN1EncodableVector rootVector = new ASN1EncodableVector();
        // Once CN and C have passed their checks, dn always holds at least two pairs, so the
        // tagged DN is always written here.
        if (dn.toString().length() > 0)
            rootVector.add(new DERTaggedObject(false, 0, new DEROctetString(dn.toString().getBytes("cp1251")))); // dn
        // SEQUENCE OF SecretInfo
        ASN1EncodableVector vectorAttributes = new ASN1EncodableVector();

        // AdminSecretInfo, userName
        ASN1EncodableVector userNameVector = new ASN1EncodableVector();
        // Each attribute is SEQUENCE { name OCTET STRING, SET { one value OCTET STRING } }. This
        // is the shape parseBody reads back: it keys the map by the name and takes the first SET
        // member.
        DEROctetString userNameDescription = new DEROctetString("userName".getBytes());
        userNameVector.add(userNameDescription);
        // The same DN text is sent a second time as the userName attribute, in cp1251 like the
        // tagged DN above.
        DEROctetString userNameValue = new DEROctetString(dn.toString().getBytes("cp1251"));
        DERSet userNameSet = new DERSet(userNameValue);
        userNameVector.add(userNameSet);
        // userName is always the first attribute in the list. The attributes that follow appear in
        // this order: uid, userPassword, userState, birthDate, telephoneNumber, mail, displayName,
        // trustName.
        vectorAttributes.add(new DERSequence(userNameVector));

        // AdminSecretInfo, uid
        String uid = (String) params.get("uid"); // string user identifier
        // Unlike the DN parts, uid is not optional here. Blank or missing uid aborts the whole
        // body.
        if (uid != null && uid.trim().length() != 0) {
            ASN1EncodableVector uidVector = new ASN1EncodableVector();
            DEROctetString uidDescription = new DEROctetString("uid".getBytes());
            uidVector.add(uidDescription);
            // Attribute names and all values except the DN are encoded with the platform default
            // charset, not cp1251. Non-ASCII values therefore depend on the JVM's default
            // encoding.
            DEROctetString uidValue = new DEROctetString(uid.getBytes());
            DERSet uidSet = new DERSet(uidValue);
            uidVector.add(uidSet);
            vectorAttributes.add(new DERSequence(uidVector));
        }
        else
            throw new NullPointerException("uid is required");

        // AdminSecretInfo, userPassword
        String userPassword = (String) params.get("userPassword");
        // A password made only of whitespace counts as missing and throws. Otherwise the value is
        // sent exactly as given.
        if (userPassword != null && userPassword.trim().length() != 0) {
            ASN1EncodableVector userPasswordVector = new ASN1EncodableVector();
            DEROctetString userPasswordDescription = new DEROctetString("userPassword".getBytes());
            userPasswordVector.add(userPasswordDescription);
            DEROctetString userPasswordValue = new DEROctetString(userPassword.getBytes());
            DERSet userPasswordSet = new DERSet(userPasswordValue);
            userPasswordVector.add(userPasswordSet);
            vectorAttributes.add(new DERSequence(userPasswordVector));
        }
        else
            throw new NullPointerException("userPassword is required");


        // AdminSecretInfo, userState
        Boolean userState = (Boolean) params.get("userState");
        // A missing userState adds no attribute at all. It is not encoded as false.
        if (userState != null ) {
            ASN1EncodableVector userStateVector = new ASN1EncodableVector();
            DEROctetString userStateDescription = new DEROctetString("userState".getBytes());
            userStateVector.add(userStateDescription);
            DEROctetString userStateValue = null;
            // userState is encoded as the text "1" for true and "0" for false. parseBody maps "0"
            // back to false and any other text to true.
            if (userState) {
                userStateValue = new DEROctetString("1".getBytes()); // User is active
            } else {
                userStateValue = new DEROctetString("0".getBytes()); // User is blocked
            }
            DERSet userStateSet = new DERSet(userStateValue);
            userStateVector.add(userStateSet);
            vectorAttributes.add(new DERSequence(userStateVector));
        }

        // AdminSecretInfo, birthDate
        Date birthDate = (Date) params.get("birthDate");
        if (birthDate != null) {
            ASN1EncodableVector birthDateVector = new ASN1EncodableVector();
            DEROctetString birthDateDescription = new DEROctetString("birthDate".getBytes());
            birthDateVector.add(birthDateDescription);
            // The date is stored as GeneralizedTime text, not as a DER GeneralizedTime. parseBody
            // rebuilds a DERGeneralizedTime from that text to get a Date back.
            DERGeneralizedTime genTime = new DERGeneralizedTime(birthDate);
            DEROctetString birthDateValue = new DEROctetString(genTime.getTimeString().getBytes());
            DERSet birthDateSet = new DERSet(birthDateValue);
            birthDateVector.add(birthDateSet);
            vectorAttributes.add(new DERSequence(birthDateVector));
        }

        // AdminSecretInfo, telephoneNumber
        String telephoneNumber = (String) params.get("telephoneNumber");
        // Optional attributes like this one are left out when null or blank. The body holds only
        // what the caller supplied.
        if (telephoneNumber != null && telephoneNumber.trim().length() > 0) {
            ASN1EncodableVector telephoneNumberVector = new ASN1EncodableVector();
            DEROctetString telephoneNumberDescription = new DEROctetString("telephoneNumber".getBytes());
            telephoneNumberVector.add(telephoneNumberDescription);
            DEROctetString telephoneNumberValue = new DEROctetString(telephoneNumber.getBytes());
            DERSet telephoneNumberSet = new DERSet(telephoneNumberValue);
            telephoneNumberVector.add(telephoneNumberSet);
            vectorAttributes.add(new DERSequence(telephoneNumberVector));
        }

        // AdminSecretInfo, mail
        if (mail != null && mail.trim().length() > 0) {
            ASN1EncodableVector mailVector = new ASN1EncodableVector();
            DEROctetString mailDescription = new DEROctetString("mail".getBytes());
            mailVector.add(mailDescription);
            DEROctetString mailValue = new DEROctetString(mail.getBytes());
            DERSet mailSet = new DERSet(mailValue);
            mailVector.add(mailSet);
            vectorAttributes.add(new DERSequence(mailVector));
        }

        // AdminSecretInfo, displayName
        String displayName = (String) params.get("displayName");
        if (displayName != null && displayName.trim().length() > 0) {
            ASN1EncodableVector displayNameVector = new ASN1EncodableVector();
            DEROctetString displayNameDescription = new DEROctetString("displayName".getBytes());
            displayNameVector.add(displayNameDescription);
            DEROctetString displayNameValue = new DEROctetString(displayName.getBytes());
            DERSet displayNameSet = new DERSet(displayNameValue);
            displayNameVector.add(displayNameSet);
            vectorAttributes.add(new DERSequence(displayNameVector));
        }

        // AdminSecretInfo, trustName
        String trustName = (String) params.get("trustName");
        if (trustName != null && trustName.trim().length() > 0) {
            ASN1EncodableVector trustNameVector = new ASN1EncodableVector();
            DEROctetString trustNameDescription = new DEROctetString("trustName".getBytes());
            trustNameVector.add(trustNameDescription);
            DEROctetString trustNameValue = new DEROctetString(trustName.getBytes());
            DERSet trustNameSet = new DERSet(trustNameValue);
            trustNameVector.add(trustNameSet);
            vectorAttributes.add(new DERSequence(trustNameVector));
        }

        // The attribute list always follows the tagged name as the root's second element, which is
        // the position parseBody reads it from.
        rootVector.add(new DERSequence(vectorAttributes));
        // The root is encoded in DER with getDEREncoded, so SET contents follow DER ordering
        // rules.
        return new DERSequence(rootVector).getDEREncoded();
    }

    /**
     * Identifies the account by userName, the whole DN-style string, under tag [0] in cp1251.
     * Unlike the add body, no DN is assembled from parts.
     */
    public byte[] createModBody(Map params) throws UnsupportedEncodingException {
        String userName = (String) params.get("userName");
        // userName is the only required input here. Every other parameter is optional.
        if (userName == null || userName.trim().length() == 0) throw new NullPointerException("userName is required");

        // AdminSecretInfo
        ASN1EncodableVector rootVector = new ASN1EncodableVector();
        // SEQUENCE OF SecretInfo
        ASN1EncodableVector vectorAttributes = new ASN1EncodableVector();

        // AdminSecretInfo, userName
        rootVector.add(new DERTaggedObject(false, 0, new DEROctetString(userName.getBytes("cp1251"))));

        // AdminSecretInfo, uid
        String uid = (String) params.get("uid"); // string user identifier
        // In the modify body uid is optional: a missing uid just leaves the attribute out, where
        // the add body would throw.
        if (uid != null && uid.trim().length() > 0) {
            ASN1EncodableVector uidVector = new ASN1EncodableVector();
            DEROctetString uidDescription = new DEROctetString("uid".getBytes());
            uidVector.add(uidDescription);
            DEROctetString uidValue = new DEROctetString(uid.getBytes());
            DERSet uidSet = new DERSet(uidValue);
            uidVector.add(uidSet);
            vectorAttributes.add(new DERSequence(uidVector));
        }

        // AdminSecretInfo, userPassword
        String userPassword = (String) params.get("userPassword");
        // Same presence rule as in the add body. A blank password is omitted rather than rejected.
        if (userPassword != null && userPassword.trim().length() > 0) {
            ASN1EncodableVector userPasswordVector = new ASN1EncodableVector();
            DEROctetString userPasswordDescription = new DEROctetString("userPassword".getBytes());
            userPasswordVector.add(userPasswordDescription);
            DEROctetString userPasswordValue = new DEROctetString(userPassword.getBytes());
            DERSet userPasswordSet = new DERSet(userPasswordValue);
            userPasswordVector.add(userPasswordSet);
            vectorAttributes.add(new DERSequence(userPasswordVector));
        }


        // AdminSecretInfo, userState
        Boolean userState = (Boolean) params.get("userState");
        // Only a non-null Boolean is sent, so the caller can leave the account state unchanged by
        // omitting the key.
        if (userState != null ) {
            ASN1EncodableVector userStateVector = new ASN1EncodableVector();
            DEROctetString userStateDescription = new DEROctetString("userState".getBytes());
            userStateVector.add(userStateDescription);
            DEROctetString userStateValue = null;
            if (userState) {
                userStateValue = new DEROctetString("1".getBytes()); // User is active
            } else {
                userStateValue = new DEROctetString("0".getBytes()); // User is blocked
            }
            DERSet userStateSet = new DERSet(userStateValue);
            userStateVector.add(userStateSet);
            vectorAttributes.add(new DERSequence(userStateVector));
        }

        // AdminSecretInfo, birthDate
        Date birthDate = (Date) params.get("birthDate");
        if (birthDate != null) {
            ASN1EncodableVector birthDateVector = new ASN1EncodableVector();
            DEROctetString birthDateDescription = new DEROctetString("birthDate".getBytes());
            birthDateVector.add(birthDateDescription);
            DERGeneralizedTime genTime = new DERGeneralizedTime(birthDate);
            // Uses the same text form as the add body, so parseBody can read it back the same way.
            DEROctetString birthDateValue = new DEROctetString(genTime.getTimeString().getBytes());
            DERSet birthDateSet = new DERSet(birthDateValue);
            birthDateVector.add(birthDateSet);
            vectorAttributes.add(new DERSequence(birthDateVector));
        }

        // AdminSecretInfo, telephoneNumber
        String telephoneNumber = (String) params.get("telephoneNumber");
        if (telephoneNumber != null && telephoneNumber.trim().length() > 0) {
            ASN1EncodableVector telephoneNumberVector = new ASN1EncodableVector();
            DEROctetString telephoneNumberDescription = new DEROctetString("telephoneNumber".getBytes());
            telephoneNumberVector.add(telephoneNumberDescription);
            DEROctetString telephoneNumberValue = new DEROctetString(telephoneNumber.getBytes());
            DERSet telephoneNumberSet = new DERSet(telephoneNumberValue);
            telephoneNumberVector.add(telephoneNumberSet);
            vectorAttributes.add(new DERSequence(telephoneNumberVector));
        }

        // AdminSecretInfo, mail
        String mail = (String) params.get("mail");
        if (mail != null && mail.trim().length() > 0) {
            ASN1EncodableVector mailVector = new ASN1EncodableVector();
            DEROctetString mailDescription = new DEROctetString("mail".getBytes());
            mailVector.add(mailDescription);
            DEROctetString mailValue = new DEROctetString(mail.getBytes());
            DERSet mailSet = new DERSet(mailValue);
            mailVector.add(mailSet);
            vectorAttributes.add(new DERSequence(mailVector));
        }

        // AdminSecretInfo, displayName
        String displayName = (String) params.get("displayName");
        if (displayName != null && displayName.trim().length() > 0) {
            ASN1EncodableVector displayNameVector = new ASN1EncodableVector();
            DEROctetString displayNameDescription = new DEROctetString("displayName".getBytes());
            displayNameVector.add(displayNameDescription);
            DEROctetString displayNameValue = new DEROctetString(displayName.getBytes());
            DERSet displayNameSet = new DERSet(displayNameValue);
            displayNameVector.add(displayNameSet);
            vectorAttributes.add(new DERSequence(displayNameVector));
        }

        // AdminSecretInfo, trustName
        String trustName = (String) params.get("trustName");
        if (trustName != null && trustName.trim().length() > 0) {
            ASN1EncodableVector trustNameVector = new ASN1EncodableVector();
            DEROctetString trustNameDescription = new DEROctetString("trustName".getBytes());
            trustNameVector.add(trustNameDescription);
            DEROctetString trustNameValue = new DEROctetString(trustName.getBytes());
            DERSet trustNameSet = new DERSet(trustNameValue);
            trustNameVector.add(trustNameSet);
            vectorAttributes.add(new DERSequence(trustNameVector));
        }

        // Even with no optional parameters the empty attribute SEQUENCE is still written, keeping
        // the two-element root shape.
        rootVector.add(new DERSequence(vectorAttributes));
        return new DERSequence(rootVector).getDEREncoded();
    }

    /**
     * Builds a query for one account named by userName. It lists which attributes to return rather
     * than supplying values.
     */
    public byte[] createGetBody(Map params) throws UnsupportedEncodingException {
        String userName = (String) params.get("userName");
        if (userName == null || userName.trim().length() == 0) throw new NullPointerException("userName is required");

        // AdminSecretInfo
        ASN1EncodableVector rootVector = new ASN1EncodableVector();
        // SEQUENCE OF SecretInfo
        ASN1EncodableVector vectorAttributes = new ASN1EncodableVector();

        // AdminSecretInfo, userName
        rootVector.add(new DERTaggedObject(false, 0, new DEROctetString(userName.getBytes("cp1251"))));

        // SEQUENCE OF SecretInfo
        DEROctetString uidDescription = new DEROctetString("uid".getBytes());
        // Here the list holds bare OCTET STRING names, not name/value SEQUENCEs. parseBody would
        // not accept this shape, since it casts each element to DERSequence.
        vectorAttributes.add(uidDescription);

        // AdminSecretInfo, userPassword
        DEROctetString userPasswordDescription = new DEROctetString("userPassword".getBytes());
        vectorAttributes.add(userPasswordDescription);

        // AdminSecretInfo, userState
        DEROctetString userStateDescription = new DEROctetString("userState".getBytes());
        vectorAttributes.add(userStateDescription);

        // AdminSecretInfo, birthDate
        DEROctetString birthDateDescription = new DEROctetString("birthDate".getBytes());
        vectorAttributes.add(birthDateDescription);

        // AdminSecretInfo, telephoneNumber
        DEROctetString telephoneNumberDescription = new DEROctetString("telephoneNumber".getBytes());
        vectorAttributes.add(telephoneNumberDescription);

        // AdminSecretInfo, mail
        DEROctetString mailDescription = new DEROctetString("mail".getBytes());
        vectorAttributes.add(mailDescription);

        // AdminSecretInfo, displayName
        DEROctetString displayNameDescription = new DEROctetString("displayName".getBytes());
        vectorAttributes.add(displayNameDescription);

        // AdminSecretInfo, trustName
        DEROctetString trustNameDescription = new DEROctetString("trustName".getBytes());
        vectorAttributes.add(trustNameDescription);

        // The requested names always appear in this order: uid, userPassword, userState,
        // birthDate, telephoneNumber, mail, displayName, trustName. The list includes no userName
        // entry; the account is named only by the tagged [0] element.
        rootVector.add(new DERSequence(vectorAttributes));
        return new DERSequence(rootVector).getDEREncoded();
    }

    /**
     * Expects SEQUENCE { [0] userName or [1] uid, SEQUENCE OF SEQUENCE { name, SET { value } } }.
     * Any other tag number throws RuntimeException, and unexpected ASN.1 types fail with
     * ClassCastException. The [0] userName is decoded as cp1251, as the bodies write it; the uid,
     * names and values are decoded with the default charset.
     */
    public Map parseBody(byte[] body) throws IOException {
        ASN1InputStream in = null;
        try {
            // Only the first top-level object in body is read. Any bytes after it are ignored.
            Map resultMap = null;
            in = new ASN1InputStream(body);
            DERSequence ds = (DERSequence) in.readObject();
            // The first element must be a tagged object whose content is an OCTET STRING. Its tag
            // number decides which key it fills.
            DERTaggedObject data = (DERTaggedObject) ds.getObjectAt(0);
            DEROctetString dataString = (DEROctetString) DEROctetString.getInstance(data);
            resultMap = new HashMap();
            // Tag [0] becomes "userName", decoded from cp1251. Tag [1] becomes "uid", decoded with
            // the default charset.
            if (data.getTagNo() == 0) {
                resultMap.put("userName", new String(dataString.getOctets(), "cp1251"));
            } else if (data.getTagNo() == 1) {
                resultMap.put("uid", new String(dataString.getOctets()));
            } else {
                throw new RuntimeException("Unknown tagNo value: " + data.getTagNo());
            }
            // The second root element holds the attribute pairs. A reply without it fails on this
            // index access.
            DERSequence attributesSequence = (DERSequence) ds.getObjectAt(1);
            Enumeration<DERSequence> attributesEnum = attributesSequence.getObjects();
            while (attributesEnum.hasMoreElements()) {
                DERSequence element = attributesEnum.nextElement();
                DERSet derSetValue = (DERSet) element.getObjectAt(1);
                // An attribute whose value SET is empty is skipped, so its name is absent from the
                // map rather than mapped to null.
                if (derSetValue.size() > 0) {
                    DEROctetString octetStringDescription = (DEROctetString) element.getObjectAt(0);
                    String description = new String(octetStringDescription.getOctets());
                    // Only the first SET member is used. Additional values for the same attribute
                    // are dropped.
                    DEROctetString octetStringValue = (DEROctetString) derSetValue.getObjectAt(0);
                    if (description.equals("userState")) {
                        String userState = new String(octetStringValue.getOctets());
                        // Only the exact text "0" yields false. Any other value, including "",
                        // yields true.
                        if (userState.equals("0")) {
                            resultMap.put(description, false);
                        } else {
                            resultMap.put(description, true);
                        }
                    } else if (description.equals("birthDate")) {
                        // If the stored text cannot be turned into a Date, the stack trace is
                        // printed and birthDate is left out of the map. Parsing of the other
                        // attributes continues.
                        DERGeneralizedTime genTime = new DERGeneralizedTime(new String(octetStringValue.getOctets()));
                        try {
                            resultMap.put(description, genTime.getDate());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else {
                        String value = new String(octetStringValue.getOctets());
                        // Values go into a HashMap by name, so a repeated attribute name keeps
                        // only its last value.
                        resultMap.put(description, value);
                    }

                }
            }
            // On success the map always holds userName or uid, plus one entry per non-empty
            // attribute. birthDate values are Date, userState values are Boolean, and all others
            // are String.
            return resultMap;
        } finally {
            if (in != null) {
                try {
                    // Closing happens in finally whether or not parsing threw. A failure to close
                    // is printed and swallowed, so it never replaces the parse result or the
                    // original exception.
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
