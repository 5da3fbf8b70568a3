/*
 * Stand-in for the CMP server (CA), for tests and examples: the CA's state and its answers.
 * It keeps its own RSA key and self-signed certificate (created at start), the certificates it
 * issues and revokes (its CRL and OCSP answers show them), the users' secrets (records the applet
 * adds, modifies, reads and deletes; the first administrator's is given at start), the
 * transactions it has seen, the requests it holds for the administrator, the keys users deposit
 * and billing records of its certificate operations. Every answer is a PKIMessage computed from
 * the request and this state, in the wire format of stubs/README.md ("CMP wire format");
 * requests must carry a valid protection, and answers are signed.
 */
package kz.prilano.stubs.ca;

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
import java.util.Arrays;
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
import org.bouncycastle.asn1.DEREnumerated;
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
import org.bouncycastle.asn1.cmp.RevDetails;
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
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.ocsp.Req;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.UnknownStatus;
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
    private static final String SRV_WAIT = "1.3.6.1.5.5.7.4.14";
    private static final String DEP_KEY = "1.3.6.1.5.5.7.4.50.1";
    private static final String GET_KEY = "1.3.6.1.5.5.7.4.50.2";
    private static final String DEL_KEY = "1.3.6.1.5.5.7.4.50.3";

    // The first administrator, whom the CA knows from its start
    public static final String ADMINISTRATOR_UID = "admin", ADMINISTRATOR = "CN=Administrator;O=Example;C=KZ;";

    private static final int IR = 0, CR = 2, KUR = 7, RR = 11, PKI_CONF = 19, GENM = 21, GENP = 22, ERROR = 23,
            CERT_CONF = 24, POLL_REQ = 25, POLL_REP = 26;
    // PKIFailureInfo bits (LibraryWrapper.PKIFAILURE_INFO_*)
    private static final int BAD_ALG = 0, BAD_MESSAGE_CHECK = 1, BAD_REQUEST = 2, BAD_CERT_ID = 4, BAD_DATA_FORMAT = 5,
            INCORRECT_DATA = 7, SIGNER_NOT_TRUSTED = 20, SYSTEM_FAILURE = 25;
    private static final int REJECTION = 2, WAITING = 3;
    private static final int STATE_ACCEPT = 0, STATE_WAIT_USER = 1, STATE_WAIT_ADMIN = 2, STATE_ERROR = 4;
    private static final int ISSUING = 0, REVOCATION = 1, UPDATING = 2;
    // Seconds a held request waits before it is polled again; days a deposited key is kept
    private static final int CHECK_AFTER = 60, DEPOSIT_DAYS = 30;

    private final SecureRandom random = new SecureRandom();
    private final KeyPair keys;
    private final X509Certificate certificate;
    private final Map<BigInteger, X509Certificate> issued = new LinkedHashMap<>();
    // Revocations by serial number: {date, reason}
    private final Map<BigInteger, Object[]> revoked = new LinkedHashMap<>();
    private int crlNumber;
    // Billing: {operType, operTime, certificate}
    private final List<Object[]> operations = new ArrayList<>();
    // Secrets by userName: attribute name -> value, as AdminSecretInfo names them
    private final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    // Transactions by id: {type, state, userName, notBefore, notAfter}
    private final Map<String, Object[]> transactions = new LinkedHashMap<>();
    // By transaction id: requests held until the administrator allows the user certificates,
    // certificates waiting for the user's confirmation, deposited keys {requester, key, kept until}
    private final Map<String, Message> held = new HashMap<>();
    private final Map<String, List<X509Certificate>> unconfirmed = new HashMap<>();
    private final Map<String, Object[]> deposits = new HashMap<>();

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
        String protectionAlg, requester, generalInfo;
        byte[] senderKid, transactionId, senderNonce, protectedPart, protection, secret;
        int type, answer, state;
        DEREncodable content;
        final List<X509Certificate> extraCerts = new ArrayList<>();
        // The requester's record among the users (none for a signer who is not one)
        Map<String, String> user;
        // The answer's generalInfo SRV_WAIT: when to poll again, or until when a deposit is kept
        Date wait;
    }

    /** administratorPassword: the first administrator's (ADMINISTRATOR_UID) for initial registration. */
    public Ca(String administratorPassword) throws Exception {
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
        Map<String, String> administrator = new HashMap<>();
        administrator.put("uid", ADMINISTRATOR_UID);
        administrator.put("userName", ADMINISTRATOR);
        administrator.put("userPassword", administratorPassword);
        users.put(ADMINISTRATOR, administrator);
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
            m.answer = m.type + 1; // genp, ip, cp, kup, rp, pollRep
            DEREncodable answer = answer(m);
            record(m, m.state);
            return reply(m, m.answer, answer);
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
                case 8: // the first InfoTypeAndValue of generalInfo
                    m.generalInfo = ((DERObjectIdentifier) ((ASN1Sequence) ((ASN1Sequence) field.getObject()).getObjectAt(0)).getObjectAt(0)).getId();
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
            if (m.extraCerts.isEmpty() || !issuedHere(m.extraCerts.get(0)) || revoked.containsKey(m.extraCerts.get(0).getSerialNumber())) {
                throw new Failure(SIGNER_NOT_TRUSTED, "The signer's certificate is not a valid one of this CA");
            }
            Signature signature = Signature.getInstance("SHA256withRSA", "BC");
            signature.initVerify(m.extraCerts.get(0).getPublicKey());
            signature.update(m.protectedPart);
            if (!signature.verify(m.protection)) {
                throw new Failure(BAD_MESSAGE_CHECK, "Wrong signature");
            }
            m.requester = m.extraCerts.get(0).getSubjectX500Principal().getName();
            for (Map<String, String> user : users.values()) {
                if (name(user.get("userName")).equals(m.extraCerts.get(0).getSubjectX500Principal())) {
                    m.user = user;
                }
            }
        } else if (HMAC_SHA256.equals(m.protectionAlg)) {
            String uid = new String(m.senderKid == null ? new byte[0] : m.senderKid);
            for (Map<String, String> user : users.values()) {
                if (uid.equals(user.get("uid")) && user.get("userPassword") != null
                        && MessageDigest.isEqual(hmac(user.get("userPassword").getBytes(), m.protectedPart), m.protection)) {
                    m.requester = uid;
                    m.secret = user.get("userPassword").getBytes();
                    m.user = user;
                    return;
                }
            }
            throw new Failure(BAD_MESSAGE_CHECK, "Unknown uid or wrong password");
        } else {
            throw new Failure(BAD_ALG, "Unknown protection algorithm " + m.protectionAlg);
        }
    }

    private DEREncodable answer(Message m) throws Exception {
        switch (m.type) {
            case GENM:
                return general((ASN1Sequence) m.content, m);
            case IR:
            case CR:
            case KUR:
                return certify(m, m);
            case POLL_REQ:
                return poll(m);
            case RR:
                return revoke(m);
            case CERT_CONF:
                m.answer = PKI_CONF;
                return confirm(m);
            default:
                throw new Failure(BAD_REQUEST, "Unsupported message type " + m.type);
        }
    }

    /**
     * ir, cr, kur (request), answered in m (the request or a pollReq): a certificate for each
     * requested key, to the requester's name; kur renews the requester's certificate of that key
     * until the requested date. While the administrator has not allowed the user certificates
     * (userState), the request is held: the answer says "waiting" (a pollReq gets a pollRep).
     */
    private DEREncodable certify(Message request, Message m) throws Exception {
        String id = hex(request.transactionId);
        if (request.user != null && "0".equals(request.user.get("userState"))) {
            held.put(id, request);
            m.state = STATE_WAIT_ADMIN;
            m.wait = new Date(System.currentTimeMillis() + CHECK_AFTER * 1000L);
            if (m != request) {
                m.answer = POLL_REP;
                return seq(seq(new DERInteger(0), new DERInteger(CHECK_AFTER)));
            }
            ASN1EncodableVector waiting = new ASN1EncodableVector();
            waiting.add(seq(new DERInteger(0), new PKIStatusInfo(WAITING)));
            return certificates(waiting);
        }
        held.remove(id);
        X500Principal subject = subject(request);
        ASN1EncodableVector responses = new ASN1EncodableVector();
        List<X509Certificate> certs = new ArrayList<>();
        for (Enumeration e = ((ASN1Sequence) request.content).getObjects(); e.hasMoreElements(); ) {
            // CertReqMsg { CertRequest { certReqId, CertTemplate } }; CertTemplate (implicit tags):
            // [4] validity { [1] notAfter, as the applet gives it }, [6] publicKey, [9] extensions
            ASN1Sequence certRequest = (ASN1Sequence) ((ASN1Sequence) e.nextElement()).getObjectAt(0);
            Map<Integer, ASN1TaggedObject> template = new HashMap<>();
            for (Enumeration f = ((ASN1Sequence) certRequest.getObjectAt(1)).getObjects(); f.hasMoreElements(); ) {
                ASN1TaggedObject field = (ASN1TaggedObject) f.nextElement();
                template.put(field.getTagNo(), field);
            }
            PublicKey key = KeyFactory.getInstance("RSA", "BC").generatePublic(
                    new X509EncodedKeySpec(ASN1Sequence.getInstance(template.get(6), false).getEncoded()));
            X509Extensions extensions = template.containsKey(9) ? X509Extensions.getInstance(template.get(9), false) : null;
            X509Extension usage = extensions == null ? null : extensions.getExtension(X509Extensions.KeyUsage);
            int keySpec = usage != null && (DERBitString.getInstance(extension(usage)).intValue() & KeyUsage.digitalSignature) != 0 ? 2 : 1;
            Date notAfter = null;
            if (template.containsKey(4)) {
                ASN1TaggedObject time = (ASN1TaggedObject) ASN1Sequence.getInstance(template.get(4), false).getObjectAt(0);
                notAfter = new DERGeneralizedTime(new String(octets(time))).getDate();
            }
            if (request.type == KUR) {
                X509Certificate old = null;
                for (X509Certificate cert : issued.values()) {
                    if (cert.getPublicKey().equals(key) && cert.getSubjectX500Principal().equals(subject) && !revoked.containsKey(cert.getSerialNumber())) {
                        old = cert;
                    }
                }
                if (old == null) {
                    throw new Failure(BAD_CERT_ID, "No valid certificate of the requester for the key to update");
                }
                keySpec = old.getKeyUsage()[0] ? 2 : 1;
            }
            X509Certificate cert = issue(key, subject, keySpec, notAfter,
                    extensions == null ? null : extensions.getExtension(X509Extensions.SubjectAlternativeName), request.type == KUR ? UPDATING : ISSUING);
            certs.add(cert);
            responses.add(seq(certRequest.getObjectAt(0), new PKIStatusInfo(0), seq(new DERTaggedObject(true, 0, ASN1Object.fromByteArray(cert.getEncoded())))));
        }
        unconfirmed.put(id, certs);
        m.answer = request.type + 1;
        m.state = STATE_WAIT_USER;
        return certificates(responses);
    }

    // CertRepMessage { [1] caPubs, response SEQUENCE OF CertResponse }
    private DEREncodable certificates(ASN1EncodableVector responses) throws Exception {
        return seq(new DERTaggedObject(true, 1, seq(ASN1Object.fromByteArray(certificate.getEncoded()))), new DERSequence(responses));
    }

    /** pollReq: the held request of the transaction, or (generalInfo DEL_KEY) the deletion of its deposited key. */
    private DEREncodable poll(Message m) throws Exception {
        String id = hex(m.transactionId);
        if (DEL_KEY.equals(m.generalInfo)) {
            deposit(m);
            deposits.remove(id);
            m.answer = GENP;
            return seq(seq(new DERObjectIdentifier(DEL_KEY)));
        }
        Message request = held.get(id);
        if (request == null || !request.requester.equals(m.requester)) {
            throw new Failure(BAD_REQUEST, "No request of the requester waits in transaction " + id);
        }
        return certify(request, m);
    }

    /** rr: the requester's certificates named by serial number are revoked (reason from crlEntryDetails). */
    private DEREncodable revoke(Message m) throws Exception {
        ASN1EncodableVector statuses = new ASN1EncodableVector();
        for (Enumeration e = ((ASN1Sequence) m.content).getObjects(); e.hasMoreElements(); ) {
            RevDetails details = RevDetails.getInstance(e.nextElement());
            // CertTemplate (implicit tags): [1] serialNumber, [3] issuer
            ASN1TaggedObject serial = (ASN1TaggedObject) ((ASN1Sequence) details.getCertDetails().getDERObject()).getObjectAt(0);
            X509Certificate cert = issued.get(DERInteger.getInstance(serial, false).getValue());
            if (cert == null || !cert.getSubjectX500Principal().equals(subject(m)) || revoked.containsKey(cert.getSerialNumber())) {
                throw new Failure(BAD_CERT_ID, "No valid certificate of the requester with this serial number");
            }
            X509Extension reason = details.getCrlEntryDetails() == null ? null : details.getCrlEntryDetails().getExtension(X509Extensions.ReasonCode);
            revoke(cert, reason == null ? 0 : DEREnumerated.getInstance(extension(reason)).getValue().intValue());
            statuses.add(new PKIStatusInfo(0));
        }
        return seq(new DERSequence(statuses));
    }

    private void revoke(X509Certificate cert, int reason) {
        revoked.put(cert.getSerialNumber(), new Object[]{new Date(), reason});
        operations.add(new Object[]{REVOCATION, new Date(), cert});
    }

    /**
     * certConf: each CertStatus names one of the transaction's certificates by its hash (SHA-256);
     * with none the user rejects them, and they are revoked.
     */
    private DEREncodable confirm(Message m) throws Exception {
        List<X509Certificate> certs = unconfirmed.remove(hex(m.transactionId));
        if (certs == null) {
            throw new Failure(BAD_REQUEST, "No certificates wait for confirmation in this transaction");
        }
        for (Enumeration e = ((ASN1Sequence) m.content).getObjects(); e.hasMoreElements(); ) {
            byte[] hash = ASN1OctetString.getInstance(((ASN1Sequence) e.nextElement()).getObjectAt(0)).getOctets();
            boolean known = false;
            for (X509Certificate cert : certs) {
                known |= Arrays.equals(hash, MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
            }
            if (!known) {
                throw new Failure(BAD_CERT_ID, "The confirmed certificate is not one of this transaction");
            }
        }
        if (((ASN1Sequence) m.content).size() == 0) {
            for (X509Certificate cert : certs) {
                revoke(cert, 0);
            }
        }
        return DERNull.INSTANCE;
    }

    /** The deposit of m's transaction, which m's requester made and which is still kept. */
    private Object[] deposit(Message m) throws Failure {
        Object[] deposit = deposits.get(hex(m.transactionId));
        if (deposit == null || !deposit[0].equals(m.requester) || new Date().after((Date) deposit[2])) {
            throw new Failure(INCORRECT_DATA, "No key of the requester is kept in this transaction");
        }
        return deposit;
    }

    /**
     * OCSP (RFC 6960): the status of each certificate asked about (unknown for those not issued
     * here), signed by the CA; a request that can't be read gets malformedRequest.
     */
    public synchronized byte[] ocsp(byte[] request) {
        try {
            OCSPReq req;
            try {
                req = new OCSPReq(request);
            } catch (Exception e) {
                return new OCSPRespGenerator().generate(OCSPRespGenerator.MALFORMED_REQUEST, null).getEncoded();
            }
            BasicOCSPRespGenerator basic = new BasicOCSPRespGenerator(keys.getPublic());
            for (Req one : req.getRequestList()) {
                CertificateID id = one.getCertID();
                Object[] revocation = revoked.get(id.getSerialNumber());
                boolean known = issued.containsKey(id.getSerialNumber())
                        && id.equals(new CertificateID(id.getHashAlgOID(), certificate, id.getSerialNumber(), "BC"));
                basic.addResponse(id, !known ? new UnknownStatus()
                        : revocation == null ? CertificateStatus.GOOD : new RevokedStatus((Date) revocation[0], (Integer) revocation[1]));
            }
            return new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL,
                    basic.generate("SHA256WithRSA", keys.getPrivate(), new X509Certificate[]{certificate}, new Date(), "BC")).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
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
            case DEP_KEY: // a key sealed by the user's CSP with a one-time password the CA never sees
                m.wait = new Date(System.currentTimeMillis() + DEPOSIT_DAYS * 24L * 3600 * 1000);
                deposits.put(hex(m.transactionId), new Object[]{m.requester, ASN1OctetString.getInstance(value).getOctets(), m.wait});
                return null;
            case GET_KEY:
                return new DEROctetString((byte[]) deposit(m)[1]);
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
        checkName(secret.get("userName"));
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
        checkName(userName);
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

    // Billing: SEQUENCE OF SEQUENCE { operType, operTime, service, serialNumber, subject, notBefore, notAfter, keyUsage, keyOID, policies[, reason] }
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
            DEREncodable[] row = {new DERInteger((Integer) operation[0]),
                    new DERUTCTime((Date) operation[1]),
                    new DERObjectIdentifier(cert.getExtendedKeyUsage().get(0)),
                    new DEROctetString(cert.getSerialNumber().toByteArray()),
                    ASN1Object.fromByteArray(cert.getSubjectX500Principal().getEncoded()),
                    new DERUTCTime(cert.getNotBefore()),
                    new DERUTCTime(cert.getNotAfter()),
                    new DERInteger(keyUsage(cert)),
                    SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(cert.getPublicKey().getEncoded())).getAlgorithmId().getObjectId(),
                    new DERSequence(policies)};
            if ((Integer) operation[0] == REVOCATION) { // the reason it was revoked for
                row = Arrays.copyOf(row, 11);
                row[10] = new DERInteger((Integer) revoked.get(cert.getSerialNumber())[1]);
            }
            list.add(seq(row));
        }
        return new DERSequence(list);
    }

    private X509Certificate issue(PublicKey publicKey, X500Principal subject, int keySpec, Date notAfter,
            X509Extension subjectAltName, int operType) throws Exception {
        X509V3CertificateGenerator g = certificateGenerator(subject, publicKey);
        g.setIssuerDN(certificate.getSubjectX500Principal());
        if (notAfter != null) {
            g.setNotAfter(notAfter);
        }
        if (subjectAltName != null) {
            g.addExtension(X509Extensions.SubjectAlternativeName, subjectAltName.isCritical(), subjectAltName.getValue().getOctets());
        }
        g.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(keySpec == 1
                ? KeyUsage.keyEncipherment | KeyUsage.dataEncipherment : KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        g.addExtension(X509Extensions.ExtendedKeyUsage, false, new ExtendedKeyUsage(
                keySpec == 1 ? KeyPurposeId.id_kp_emailProtection : KeyPurposeId.id_kp_clientAuth));
        g.addExtension(X509Extensions.CertificatePolicies, false, new DERSequence(new PolicyInformation(new DERObjectIdentifier(ANY_POLICY))));
        X509Certificate cert = g.generate(keys.getPrivate(), "BC");
        issued.put(cert.getSerialNumber(), cert);
        operations.add(new Object[]{operType, new Date(), cert});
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
        for (Map.Entry<BigInteger, Object[]> r : revoked.entrySet()) {
            g.addCRLEntry(r.getKey(), (Date) r.getValue()[0], (Integer) r.getValue()[1]);
        }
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
            // rp is signed whatever protected the rr: the applet checks it with no password
            boolean mac = m.secret != null && type != RR + 1;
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
            if (m.wait != null) {
                h.add(new DERTaggedObject(8, seq(seq(new DERObjectIdentifier(SRV_WAIT), new DERGeneralizedTime(m.wait)))));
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

    /** The signer's name, or for a password the user's. */
    private static X500Principal subject(Message m) throws Exception {
        return m.secret == null ? m.extraCerts.get(0).getSubjectX500Principal() : name(m.user.get("userName"));
    }

    /** Requesters are matched by their users' names, so a user name that stands for no DN is refused. */
    private static void checkName(String userName) throws Failure {
        try {
            name(userName);
        } catch (Exception e) {
            throw new Failure(BAD_DATA_FORMAT, "userName " + userName + " is no DN");
        }
    }

    /** The name a user's userName ("CN=...;O=...;C=...;") stands for. */
    private static X500Principal name(String userName) throws Exception {
        String name = userName.replace(';', ',');
        return new X500Principal(new X509Name(true, name.endsWith(",") ? name.substring(0, name.length() - 1) : name).getEncoded());
    }

    private static DEREncodable extension(X509Extension extension) throws Exception {
        return ASN1Object.fromByteArray(extension.getValue().getOctets());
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
