/*
 * Stand-in for the CMP server (CA), for tests and examples: the CSP stand-in's key transport
 * envelope (SIMPLEBLOB_P7), which carries the secrets inside the CMP messages in an OCTET STRING
 * (stubs/README.md). The envelope is "CPTUMENV" followed by records of a tag byte, a 4-byte
 * big-endian length and the value: 1 algorithm id, 2 a recipient (SHA-256 of its
 * SubjectPublicKeyInfo, then the AES-256 key and IV encrypted to it with RSA PKCS#1 v1.5), 3 the
 * data size, 4 the data (AES-256-CBC), 5 the data OID.
 */
package kz.prilano.stubs.ca;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEROctetString;

class Envelope {

    private static final byte[] MAGIC = "CPTUMENV".getBytes(StandardCharsets.US_ASCII);
    private static final int ALGID = 1, RECIPIENT = 2, SIZE = 3, DATA = 4, OID = 5;
    // CALG_GOST, which the CSP stand-in serves as AES-256-CBC
    private static final int CALG_GOST = 0x6620;

    static boolean is(DEREncodable value) {
        return value instanceof ASN1OctetString
                && Arrays.equals(Arrays.copyOf(((ASN1OctetString) value).getOctets(), MAGIC.length), MAGIC);
    }

    /** The content of an envelope to the CA's key, as DER. */
    static DEREncodable open(DEREncodable value, KeyPair keys) throws Exception {
        ByteBuffer in = ByteBuffer.wrap(((ASN1OctetString) value).getOctets());
        in.position(MAGIC.length);
        byte[] own = hash(keys.getPublic()), secret = null, data = null;
        while (in.hasRemaining()) {
            int tag = in.get();
            byte[] v = new byte[in.getInt()];
            in.get(v);
            if (tag == RECIPIENT && Arrays.equals(Arrays.copyOf(v, 32), own)) {
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
                rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
                secret = rsa.doFinal(v, 32, v.length - 32);
            } else if (tag == DATA) {
                data = v;
            }
        }
        if (secret == null || data == null) {
            throw new IllegalArgumentException("The envelope is not for this CA or holds no data");
        }
        return ASN1Object.fromByteArray(aes(Cipher.DECRYPT_MODE, secret, data));
    }

    /** An envelope of content to the certificate's key. */
    static DEREncodable seal(DEREncodable content, X509Certificate to) throws Exception {
        byte[] secret = new byte[48];
        new SecureRandom().nextBytes(secret);
        byte[] data = aes(Cipher.ENCRYPT_MODE, secret, content.getDERObject().getEncoded());
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
        rsa.init(Cipher.ENCRYPT_MODE, to.getPublicKey());
        ByteArrayOutputStream recipient = new ByteArrayOutputStream();
        recipient.write(hash(to.getPublicKey()));
        recipient.write(rsa.doFinal(secret));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(MAGIC);
        record(out, ALGID, ByteBuffer.allocate(4).putInt(CALG_GOST).array());
        record(out, RECIPIENT, recipient.toByteArray());
        record(out, SIZE, ByteBuffer.allocate(4).putInt(data.length).array());
        record(out, DATA, data);
        record(out, OID, new byte[0]);
        return new DEROctetString(out.toByteArray());
    }

    private static byte[] aes(int mode, byte[] secret, byte[] data) throws Exception {
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
        aes.init(mode, new SecretKeySpec(secret, 0, 32, "AES"), new IvParameterSpec(secret, 32, 16));
        return aes.doFinal(data);
    }

    private static byte[] hash(PublicKey key) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(key.getEncoded());
    }

    private static void record(ByteArrayOutputStream out, int tag, byte[] value) {
        out.write(tag);
        out.writeBytes(ByteBuffer.allocate(4).putInt(value.length).array());
        out.writeBytes(value);
    }
}
