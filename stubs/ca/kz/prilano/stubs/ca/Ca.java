/*
 * Stand-in for the CMP server (CA), for tests and examples: the CA's state and its answers.
 * It keeps its own RSA key and self-signed certificate (created at start), the certificates it
 * issues, a CRL, the users' secrets (records the applet adds, modifies, reads and deletes), the
 * transactions it has seen and billing records of its certificate operations. Every answer is a
 * PKIMessage computed from the request and this state, in the wire format of stubs/README.md
 * ("CMP wire format"); requests must carry a valid protection, and answers are signed.
 */
package kz.prilano.stubs.ca;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public class Ca {

    private static final String SHA256_WITH_RSA = "1.2.840.113549.1.1.11";
    private static final String HMAC_SHA256 = "1.2.840.113549.2.9";
    private static final String ANY_POLICY = "2.5.29.32.0";

    // InfoTypeAndValue types (LibraryWrapper.CMP_GENERAL_*)
    private static final String CRT_EXCH = "1.3.6.1.5.5.7.4.1";
    private static final String CRL = "1.3.6.1.5.5.7.4.6";
    private static final String PASS = "1.3.6.1.5.5.7.4.12";
    private static final String DEL_SECRET = "1.3.6.1.5.5.7.4.50.8";
    private static final String TRANS_LIST = "1.3.6.1.5.5.7.4.50.10";
    private static final String GET_OPER_CA = "1.3.6.1.5.5.7.4.50.11";
    private static final String ADD_USER_DETAILS = "1.3.6.1.5.5.7.4.50.14";
    private static final String MOD_USER_DETAILS = "1.3.6.1.5.5.7.4.50.15";
    private static final String GET_USER_DETAILS = "1.3.6.1.5.5.7.4.50.16";

    private static final int GENM = 21, GENP = 22, ERROR = 23;
    // PKIFailureInfo bits (LibraryWrapper.PKIFAILURE_INFO_*)
    private static final int BAD_ALG = 0, BAD_MESSAGE_CHECK = 1, BAD_REQUEST = 2, BAD_DATA_FORMAT = 5,
            INCORRECT_DATA = 7, SIGNER_NOT_TRUSTED = 20, SYSTEM_FAILURE = 25;
    private static final int REJECTION = 2;
    private static final int STATE_ACCEPT = 0, STATE_ERROR = 4;
    private static final int ISSUING = 0;

    private final SecureRandom random = new SecureRandom();
    private final KeyPair keys;
    private final X509Certificate certificate;
    private final Map<BigInteger, X509Certificate> issued = new HashMap<>();
    private int crlNumber;
    // Billing: {operType, operTime, certificate}
    private final List<Object[]> operations = new ArrayList<>();
    // Secrets by userName: attribute name -> value, as AdminSecretInfo names them
    private final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    // Transactions by id: {type, state, userName, notBefore, notAfter}
    private final Map<String, Object[]> transactions = new LinkedHashMap<>();

    private static class Failure extends Exception {
        final int bit;

        Failure(int bit, String message) {
            super(message);
            this.bit = bit;
        }
    }

    /** A parsed request. */
    private static class Message {
        DEREncodable sender;
        String protectionAlg, requester;
        byte[] senderKid, transactionId, senderNonce, protectedPart, protection, secret;
        int type;
        DEREncodable content;
        final List<X509Certificate> extraCerts = new ArrayList<>();
    }

    public Ca() throws Exception {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "BC");
        generator.initialize(2048, random);
        keys = generator.generateKeyPair();
        X509V3CertificateGenerator g = certificateGenerator(new X500Principal("CN=CMP CA stand-in,C=KZ"), keys.getPublic());
        g.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
        g.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign
                | KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        certificate = g.generate(keys.getPrivate(), "BC");
    }

    /** Out-of-band enrolment: a certificate for the public key, then the CA certificate. */
    public synchronized byte[] enrol(byte[] subjectPublicKeyInfo, String dn, int keySpec) {
        try {
            PublicKey publicKey = KeyFactory.getInstance("RSA", "BC").generatePublic(new X509EncodedKeySpec(subjectPublicKeyInfo));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(issue(publicKey, new X500Principal(dn), keySpec).getEncoded());
            out.write(certificate.getEncoded());
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Answers one CMP message; null when it is not a PKIMessage at all. */
    public synchronized byte[] handle(byte[] request) {
        Message m;
        try {
            m = parse(request);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        try {
            authenticate(m);
            if (m.type != GENM) {
                throw new Failure(BAD_REQUEST, "Unsupported message type " + m.type);
            }
            DEREncodable answer = general((ASN1Sequence) m.content, m);
            record(m, STATE_ACCEPT);
            return reply(m, GENP, answer);
        } catch (Failure f) {
            record(m, STATE_ERROR);
            return reply(m, ERROR, error(f.bit, f.getMessage()));
        } catch (RuntimeException e) {
            record(m, STATE_ERROR);
            return reply(m, ERROR, error(BAD_DATA_FORMAT, "Malformed request: " + e));
        } catch (Exception e) {
            e.printStackTrace();
            record(m, STATE_ERROR);
            return reply(m, ERROR, error(SYSTEM_FAILURE, String.valueOf(e)));
        }
    }

    private Message parse(byte[] request) throws Exception {
        ASN1Sequence message = (ASN1Sequence) ASN1Object.fromByteArray(request);
        ASN1Sequence header = (ASN1Sequence) message.getObjectAt(0);
        ASN1TaggedObject body = (ASN1TaggedObject) message.getObjectAt(1);
        Message m = new Message();
        m.sender = header.getObjectAt(1);
        for (int i = 3; i < header.size(); i++) {
            ASN1TaggedObject field = (ASN1TaggedObject) header.getObjectAt(i);
            switch (field.getTagNo()) {
                case 1:
                    m.protectionAlg = ((DERObjectIdentifier) ((ASN1Sequence) field.getObject()).getObjectAt(0)).getId();
                    break;
                case 2:
                    m.senderKid = octets(field);
                    break;
                case 4:
                    m.transactionId = octets(field);
                    break;
                case 5:
                    m.senderNonce = octets(field);
                    break;
            }
        }
        m.type = body.getTagNo();
        m.content = body.getObject();
        m.protectedPart = seq(header, body).getDEREncoded();
        for (int i = 2; i < message.size(); i++) {
            ASN1TaggedObject field = (ASN1TaggedObject) message.getObjectAt(i);
            if (field.getTagNo() == 0) {
                m.protection = ((DERBitString) field.getObject()).getBytes();
            } else {
                for (Enumeration e = ((ASN1Sequence) field.getObject()).getObjects(); e.hasMoreElements(); ) {
                    m.extraCerts.add(certificate(((DEREncodable) e.nextElement()).getDERObject().getEncoded()));
                }
            }
        }
        return m;
    }

    /** Checks the protection: a signature by a certificate of this CA, or a MAC by a user's password. */
    private void authenticate(Message m) throws Exception {
        if (m.protection == null) {
            throw new Failure(BAD_MESSAGE_CHECK, "The message is not protected");
        }
        if (SHA256_WITH_RSA.equals(m.protectionAlg)) {
            if (m.extraCerts.isEmpty() || !issuedHere(m.extraCerts.get(0))) {
                throw new Failure(SIGNER_NOT_TRUSTED, "The signer's certificate is not issued by this CA");
            }
            Signature signature = Signature.getInstance("SHA256withRSA", "BC");
            signature.initVerify(m.extraCerts.get(0).getPublicKey());
            signature.update(m.protectedPart);
            if (!signature.verify(m.protection)) {
                throw new Failure(BAD_MESSAGE_CHECK, "Wrong signature");
            }
            m.requester = m.extraCerts.get(0).getSubjectX500Principal().getName();
        } else if (HMAC_SHA256.equals(m.protectionAlg)) {
            String uid = new String(m.senderKid == null ? new byte[0] : m.senderKid);
            for (Map<String, String> user : users.values()) {
                if (uid.equals(user.get("uid")) && user.get("userPassword") != null
                        && MessageDigest.isEqual(hmac(user.get("userPassword").getBytes(), m.protectedPart), m.protection)) {
                    m.requester = uid;
                    m.secret = user.get("userPassword").getBytes();
                    return;
                }
            }
            throw new Failure(BAD_MESSAGE_CHECK, "Unknown uid or wrong password");
        } else {
            throw new Failure(BAD_ALG, "Unknown protection algorithm " + m.protectionAlg);
        }
    }

    /** genm: one answer per InfoTypeAndValue. */
    private DEREncodable general(ASN1Sequence request, Message m) throws Exception {
        ASN1EncodableVector answers = new ASN1EncodableVector();
        for (Enumeration e = request.getObjects(); e.hasMoreElements(); ) {
            ASN1Sequence itav = (ASN1Sequence) e.nextElement();
            DEREncodable value = itav.size() > 1 ? itav.getObjectAt(1) : null;
            DEREncodable answer = info(((DERObjectIdentifier) itav.getObjectAt(0)).getId(), value, m);
            answers.add(answer == null ? seq(itav.getObjectAt(0)) : seq(itav.getObjectAt(0), answer));
        }
        return new DERSequence(answers);
    }

    private DEREncodable info(String type, DEREncodable value, Message m) throws Exception {
        switch (type) {
            case CRT_EXCH:
                return ASN1Object.fromByteArray(certificate.getEncoded());
            case CRL:
                return ASN1Object.fromByteArray(crl().getEncoded());
            case TRANS_LIST:
                return transactionList();
            case GET_OPER_CA:
                return billing(DERGeneralizedTime.getInstance(value).getDate());
            case PASS:
                // The user's own secret: an envelope adds or changes it, a plain body deletes it.
                if (Envelope.is(value)) {
                    putUser(userSecret(Envelope.open(value, keys)));
                } else {
                    deleteUser(value);
                }
                return null;
            case ADD_USER_DETAILS:
            case MOD_USER_DETAILS:
                putAdministrator((ASN1Sequence) Envelope.open(value, keys), ADD_USER_DETAILS.equals(type));
                return null;
            case GET_USER_DETAILS:
                return Envelope.seal(getAdministrator((ASN1Sequence) value), exchangeCertificate(m));
            case DEL_SECRET:
                deleteUser(value);
                return null;
            default:
                throw new Failure(BAD_REQUEST, "Unknown info type " + type);
        }
    }

    // UserSecretInfo: SEQUENCE { uid OCTET STRING, [1] userName, [2] userPassword, [4] userState, [5] displayName, [6] trustName }
    private Map<String, String> userSecret(DEREncodable body) throws Exception {
        Map<String, String> user = new HashMap<>();
        for (Enumeration e = ((ASN1Sequence) body).getObjects(); e.hasMoreElements(); ) {
            Object element = e.nextElement();
            if (element instanceof ASN1OctetString) {
                String uid = new String(((ASN1OctetString) element).getOctets());
                if (uid.length() > 0) {
                    user.put("uid", uid);
                }
                continue;
            }
            ASN1TaggedObject field = (ASN1TaggedObject) element;
            byte[] value = octets(field);
            switch (field.getTagNo()) {
                case 1:
                    user.put("userName", new String(value, "cp1251"));
                    break;
                case 2:
                    user.put("userPassword", new String(value));
                    break;
                case 4:
                    user.put("userState", value[0] == 0 ? "0" : "1");
                    break;
                case 5:
                    user.put("displayName", new String(value, "cp1251"));
                    break;
                case 6:
                    user.put("trustName", new String(value));
                    break;
            }
        }
        if (user.get("userName") == null) {
            throw new Failure(BAD_DATA_FORMAT, "userName is missing");
        }
        return user;
    }

    private void putUser(Map<String, String> secret) throws Failure {
        Map<String, String> user = users.get(secret.get("userName"));
        if (user == null && secret.get("userPassword") == null) {
            throw new Failure(INCORRECT_DATA, "A new user needs a password");
        }
        if (user == null) {
            users.put(secret.get("userName"), secret);
        } else {
            user.putAll(secret);
        }
    }

    private void deleteUser(DEREncodable body) throws Exception {
        users.remove(userSecret(body).get("userName"));
    }

    // AdminSecretInfo: SEQUENCE { [0] userName, SEQUENCE OF SEQUENCE { name OCTET STRING, SET { value OCTET STRING } } }
    private void putAdministrator(ASN1Sequence body, boolean add) throws Exception {
        String userName = new String(octets((ASN1TaggedObject) body.getObjectAt(0)), "cp1251");
        Map<String, String> user = users.get(userName);
        if (add && user != null) {
            throw new Failure(BAD_REQUEST, "User " + userName + " exists");
        }
        if (!add && user == null) {
            throw new Failure(INCORRECT_DATA, "Unknown user " + userName);
        }
        if (add) {
            user = new HashMap<>();
            users.put(userName, user);
        }
        for (Enumeration e = ((ASN1Sequence) body.getObjectAt(1)).getObjects(); e.hasMoreElements(); ) {
            ASN1Sequence attribute = (ASN1Sequence) e.nextElement();
            DERSet values = (DERSet) attribute.getObjectAt(1);
            if (values.size() > 0) {
                user.put(new String(((ASN1OctetString) attribute.getObjectAt(0)).getOctets()),
                        new String(((ASN1OctetString) values.getObjectAt(0)).getOctets()));
            }
        }
        user.put("userName", userName);
    }

    private DEREncodable getAdministrator(ASN1Sequence body) throws Exception {
        byte[] name = octets((ASN1TaggedObject) body.getObjectAt(0));
        Map<String, String> user = users.get(new String(name, "cp1251"));
        if (user == null) {
            throw new Failure(INCORRECT_DATA, "Unknown user " + new String(name, "cp1251"));
        }
        ASN1EncodableVector attributes = new ASN1EncodableVector();
        for (Enumeration e = ((ASN1Sequence) body.getObjectAt(1)).getObjects(); e.hasMoreElements(); ) {
            ASN1OctetString attribute = (ASN1OctetString) e.nextElement();
            String value = user.get(new String(attribute.getOctets()));
            attributes.add(seq(attribute, value == null ? new DERSet() : new DERSet(new DEROctetString(value.getBytes()))));
        }
        return seq(new DERTaggedObject(false, 0, new DEROctetString(name)), new DERSequence(attributes));
    }

    /** The requester's exchange certificate: the last of extraCerts. */
    private X509Certificate exchangeCertificate(Message m) throws Exception {
        X509Certificate exchange = m.extraCerts.isEmpty() ? null : m.extraCerts.get(m.extraCerts.size() - 1);
        if (exchange == null || !issuedHere(exchange)) {
            throw new Failure(BAD_REQUEST, "No exchange certificate of this CA in the request");
        }
        return exchange;
    }

    // Transaction list: SEQUENCE OF SEQUENCE { id OCTET STRING, [0] type, [1] state, [2] userName, [3] notBefore, [4] notAfter }
    private DEREncodable transactionList() throws Exception {
        ASN1EncodableVector list = new ASN1EncodableVector();
        for (Map.Entry<String, Object[]> t : transactions.entrySet()) {
            Object[] v = t.getValue();
            list.add(seq(new DEROctetString(t.getKey().getBytes()),
                    new DERTaggedObject(0, new DERInteger((Integer) v[0])),
                    new DERTaggedObject(1, new DERInteger((Integer) v[1])),
                    new DERTaggedObject(2, new DEROctetString(((String) v[2]).getBytes("cp1251"))),
                    new DERTaggedObject(3, new DERGeneralizedTime((Date) v[3])),
                    new DERTaggedObject(4, new DERGeneralizedTime((Date) v[4]))));
        }
        return new DERSequence(list);
    }

    private void record(Message m, int state) {
        if (m.transactionId == null) {
            return;
        }
        String id = hex(m.transactionId);
        Object[] t = transactions.get(id);
        Date now = new Date();
        if (t == null) {
            // PKI_TRANS_TYPE_* is the number of the message that opens the transaction
            transactions.put(id, new Object[]{m.type, state, m.requester == null ? "" : m.requester, now, now});
        } else {
            t[1] = state;
            t[4] = now;
        }
    }

    // Billing: SEQUENCE OF SEQUENCE { operType, operTime, service, serialNumber, subject, notBefore, notAfter, keyUsage, keyOID, policies }
    private DEREncodable billing(Date date) throws Exception {
        ASN1EncodableVector list = new ASN1EncodableVector();
        for (Object[] operation : operations) {
            if (!sameDay((Date) operation[1], date)) {
                continue;
            }
            X509Certificate cert = (X509Certificate) operation[2];
            ASN1EncodableVector policies = new ASN1EncodableVector();
            for (Enumeration e = ((ASN1Sequence) extension(cert, X509Extensions.CertificatePolicies)).getObjects(); e.hasMoreElements(); ) {
                policies.add(((ASN1Sequence) e.nextElement()).getObjectAt(0));
            }
            list.add(seq(new DERInteger((Integer) operation[0]),
                    new DERUTCTime((Date) operation[1]),
                    new DERObjectIdentifier(cert.getExtendedKeyUsage().get(0)),
                    new DEROctetString(cert.getSerialNumber().toByteArray()),
                    ASN1Object.fromByteArray(cert.getSubjectX500Principal().getEncoded()),
                    new DERUTCTime(cert.getNotBefore()),
                    new DERUTCTime(cert.getNotAfter()),
                    new DERInteger(keyUsage(cert)),
                    SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(cert.getPublicKey().getEncoded())).getAlgorithmId().getObjectId(),
                    new DERSequence(policies)));
        }
        return new DERSequence(list);
    }

    private X509Certificate issue(PublicKey publicKey, X500Principal subject, int keySpec) throws Exception {
        X509V3CertificateGenerator g = certificateGenerator(subject, publicKey);
        g.setIssuerDN(certificate.getSubjectX500Principal());
        g.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(keySpec == 1
                ? KeyUsage.keyEncipherment | KeyUsage.dataEncipherment : KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        g.addExtension(X509Extensions.ExtendedKeyUsage, false, new ExtendedKeyUsage(
                keySpec == 1 ? KeyPurposeId.id_kp_emailProtection : KeyPurposeId.id_kp_clientAuth));
        g.addExtension(X509Extensions.CertificatePolicies, false, new DERSequence(new PolicyInformation(new DERObjectIdentifier(ANY_POLICY))));
        X509Certificate cert = g.generate(keys.getPrivate(), "BC");
        issued.put(cert.getSerialNumber(), cert);
        operations.add(new Object[]{ISSUING, new Date(), cert});
        return cert;
    }

    private X509V3CertificateGenerator certificateGenerator(X500Principal subject, PublicKey publicKey) {
        X509V3CertificateGenerator g = new X509V3CertificateGenerator();
        long now = System.currentTimeMillis();
        g.setSerialNumber(new BigInteger(63, random));
        g.setIssuerDN(subject);
        g.setSubjectDN(subject);
        g.setNotBefore(new Date(now - 60000L));
        g.setNotAfter(new Date(now + 365L * 24 * 3600 * 1000));
        g.setPublicKey(publicKey);
        g.setSignatureAlgorithm("SHA256WithRSAEncryption");
        return g;
    }

    private X509CRL crl() throws Exception {
        X509V2CRLGenerator g = new X509V2CRLGenerator();
        long now = System.currentTimeMillis();
        g.setIssuerDN(certificate.getSubjectX500Principal());
        g.setThisUpdate(new Date(now));
        g.setNextUpdate(new Date(now + 24L * 3600 * 1000));
        g.setSignatureAlgorithm("SHA256WithRSAEncryption");
        g.addExtension(X509Extensions.CRLNumber, false, new CRLNumber(BigInteger.valueOf(++crlNumber)));
        return g.generate(keys.getPrivate(), "BC");
    }

    private boolean issuedHere(X509Certificate cert) {
        try {
            cert.verify(keys.getPublic(), "BC");
            return issued.containsKey(cert.getSerialNumber());
        } catch (Exception e) {
            return false;
        }
    }

    private byte[] reply(Message m, int type, DEREncodable content) {
        try {
            boolean mac = m.secret != null;
            ASN1EncodableVector h = new ASN1EncodableVector();
            h.add(new DERInteger(2));
            h.add(new GeneralName(GeneralName.directoryName,
                    X509Name.getInstance(ASN1Object.fromByteArray(certificate.getSubjectX500Principal().getEncoded()))));
            h.add(m.sender);
            h.add(new DERTaggedObject(0, new DERGeneralizedTime(new Date())));
            h.add(new DERTaggedObject(1, mac ? new AlgorithmIdentifier(HMAC_SHA256)
                    : new AlgorithmIdentifier(new DERObjectIdentifier(SHA256_WITH_RSA), DERNull.INSTANCE)));
            if (m.transactionId != null) {
                h.add(new DERTaggedObject(4, new DEROctetString(m.transactionId)));
            }
            byte[] nonce = new byte[16];
            random.nextBytes(nonce);
            h.add(new DERTaggedObject(5, new DEROctetString(nonce)));
            if (m.senderNonce != null) {
                h.add(new DERTaggedObject(6, new DEROctetString(m.senderNonce)));
            }
            DERSequence header = new DERSequence(h);
            DERTaggedObject body = new DERTaggedObject(type, content);
            byte[] part = seq(header, body).getDEREncoded();
            byte[] protection;
            if (mac) {
                protection = hmac(m.secret, part);
            } else {
                Signature signature = Signature.getInstance("SHA256withRSA", "BC");
                signature.initSign(keys.getPrivate());
                signature.update(part);
                protection = signature.sign();
            }
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(header);
            v.add(body);
            v.add(new DERTaggedObject(0, new DERBitString(protection)));
            if (!mac) {
                v.add(new DERTaggedObject(1, seq(ASN1Object.fromByteArray(certificate.getEncoded()))));
            }
            return new DERSequence(v).getDEREncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ErrorMsgContent: SEQUENCE { PKIStatusInfo { rejection, text, failInfo } }
    private static DEREncodable error(int bit, String text) {
        return seq(new PKIStatusInfo(REJECTION, new PKIFreeText(new DERUTF8String(text)),
                new PKIFailureInfo(1 << (bit / 8 * 8 + 7 - bit % 8))));
    }

    private static byte[] hmac(byte[] secret, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256", "BC");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        return mac.doFinal(data);
    }

    /** KeyUsage bits as LibraryWrapper.CRT_KEYUSAGE_* lay them out: digitalSignature 0x80 ... decipherOnly 0x8000. */
    private static int keyUsage(X509Certificate cert) {
        boolean[] bits = cert.getKeyUsage();
        int usage = 0;
        for (int i = 0; bits != null && i < bits.length && i < 9; i++) {
            if (bits[i]) {
                usage |= 1 << (i / 8 * 8 + 7 - i % 8);
            }
        }
        return usage;
    }

    private static DEREncodable extension(X509Certificate cert, DERObjectIdentifier oid) throws Exception {
        return ASN1Object.fromByteArray(((ASN1OctetString) ASN1Object.fromByteArray(cert.getExtensionValue(oid.getId()))).getOctets());
    }

    private static boolean sameDay(Date a, Date b) {
        Calendar ca = Calendar.getInstance(), cb = Calendar.getInstance();
        ca.setTime(a);
        cb.setTime(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    private static X509Certificate certificate(byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509", "BC").generateCertificate(new ByteArrayInputStream(der));
    }

    private static byte[] octets(ASN1TaggedObject field) {
        return ASN1OctetString.getInstance(field).getOctets();
    }

    private static String hex(byte[] data) {
        StringBuilder s = new StringBuilder();
        for (byte b : data) {
            s.append(String.format("%02X", b & 0xFF));
        }
        return s.toString();
    }

    private static DERSequence seq(DEREncodable... items) {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (DEREncodable item : items) {
            v.add(item);
        }
        return new DERSequence(v);
    }
}
