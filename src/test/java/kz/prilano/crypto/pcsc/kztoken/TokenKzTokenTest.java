package kz.prilano.crypto.pcsc.kztoken;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.TerminalFactory;

import org.junit.Test;

import kz.prilano.crypto.pcsc.ResponceCard;
import kz.prilano.crypto.pcsc.android.CardException;

/**
 * TokenKzToken against the card of the stand-in reader (stubs/card). The card answers the token's
 * GOST keys with RSA keys (512 bits for 34.310, 1024 for 2015-512) and PKCS#1 v1.5 signatures.
 */
public class TokenKzTokenTest {
    static final String PIN = "12345678";
    static final BigInteger E = BigInteger.valueOf(65537);

    @Test
    public void pinsSerialAndStatus() throws Exception {
        TokenKzToken token = new TokenKzToken("CardStub");
        assertArrayEquals(new byte[]{0x4B, 0x5A, 0x00, 0x01}, token.getSerial().getData());
        assertEquals(0x63C9, token.verifyPin((byte) 2, "wrong").getRetCode());
        assertEquals(9, token.getStatus().getData()[0]);
        assertEquals(0x6414, token.changePin((byte) 2, "87654321").getRetCode());
        assertEquals(0x9000, token.verifyPin((byte) 2, PIN).getRetCode());
        assertEquals(10, token.getStatus().getData()[0]);
        assertEquals(0x9000, token.changePin((byte) 2, "new-pin").getRetCode());
        assertEquals(0x63C9, token.verifyPin((byte) 2, PIN).getRetCode());
        assertEquals(0x9000, token.verifyPin((byte) 2, "new-pin").getRetCode());
        assertEquals(0x9000, token.changePin((byte) 2, PIN).getRetCode());
    }

    @Test
    public void containerAndCertificate() throws Exception {
        TokenKzToken token = new TokenKzToken("CardStub");
        byte[] cont = new byte[600];
        for (int i = 0; i < cont.length; i++) {
            cont[i] = (byte) (i * 7);
        }
        assertEquals(0x9000, token.writeContainer(cont).getRetCode());
        token = new TokenKzToken("CardStub");
        assertEquals(0x9000, token.isContainer().getRetCode());
        assertArrayEquals(cont, token.readContainer().getData());
        byte[] cert = Arrays.copyOf(cont, 300);
        assertEquals(0x9000, token.setCertificate((byte) 0x11, cert).getRetCode());
        assertTrue(token.isObjectExists((byte) 0x11, (short) 2));
        assertArrayEquals(cert, token.getCertificate((byte) 0x11).getData());
    }

    @Test
    public void gostKeyPair() throws Exception {
        TokenKzToken token = new TokenKzToken("CardStub");
        token.verifyPin((byte) 2, PIN);
        ResponceCard pub = token.genKeyPair(2, (byte) 0x12);
        assertEquals(64, pub.getData().length);
        assertArrayEquals(pub.getData(), token.getPublicKey((byte) 0x12).getData());
        assertTrue(token.isObjectExists((byte) 0x12, (short) 1));
        assertTrue(token.isObjectExists((byte) 0x12, (short) 0));
        assertEquals(0x03, token.getKeyType((byte) 0x12));
        assertEquals(2, token.getKeyAlgID((byte) 0x12));
        assertFalse(token.isObjectExists((byte) 0x12, (short) 3));

        byte[] hash = MessageDigest.getInstance("SHA-256").digest("data".getBytes());
        assertTrue(verify("NONEwithRSA", pub.getData(), hash, token.getSignature((byte) 0x12, hash).getData()));
        token = new TokenKzToken("CardStub");
        assertEquals(0x6414, token.signature((byte) 0x12, hash).getRetCode());
        token.verifyPin((byte) 2, PIN);
        try {
            token.getSignature((byte) 0x12, new byte[20]);
            fail();
        } catch (CardException e) {
            assertEquals(Integer.toString(0x6700), e.getMessage());
        }

        token.genKeyPair(1, (byte) 0x13);
        assertEquals(1, token.getKeyAlgID((byte) 0x13));
        byte[] ukm = {1, 2, 3, 4, 5, 6, 7, 8};
        BigInteger r = new BigInteger(500, new java.util.Random(1));
        byte[] peer = toBytes(r.modPow(E, new BigInteger(1, token.getPublicKey((byte) 0x13).getData())), 64);
        assertArrayEquals(kem(ukm, r, 64), token.KeyPairDH((byte) 0x13, ukm, peer).getData());
        assertFalse(token.isObjectExists((byte) 0xFA, (short) 0));

        assertEquals(0x9000, token.delObject((byte) 0x13).getRetCode());
        assertFalse(token.isObjectExists((byte) 0x13, (short) 0));
        assertFalse(token.isObjectExists((byte) 0x13, (short) 1));
    }

    /**
     * The card's RSA (type 23) and GOST 2015-512 (type 43) keys come from its other users; here they
     * are made by raw APDUs in the form genKeyPair uses.
     */
    @Test
    public void rsaAnd2015KeysAndHash() throws Exception {
        CardChannel ch = TerminalFactory.getDefault().terminals().list().get(0).connect("*").getBasicChannel();
        TokenKzToken token = new TokenKzToken("CardStub");
        token.verifyPin((byte) 2, PIN);
        byte[] rsaPub = createKey(ch, 0x23, 0x14, 384);
        byte[] gostPub = createKey(ch, 0x43, 0x15, 128);
        assertTrue(token.isObjectExists((byte) 0x14, (short) 0));
        assertEquals(0x23, token.getKeyType((byte) 0x14));
        assertTrue(token.isObjectExists((byte) 0x14, (short) 3));
        assertTrue(token.isObjectExists((byte) 0x15, (short) 4));

        byte[] data = "data".getBytes();
        byte[] rsaSig = token.getSignature((byte) 0x14, MessageDigest.getInstance("SHA-256").digest(data)).getData();
        assertTrue(verify("SHA256withRSA", rsaPub, data, rsaSig));
        byte[] hash = MessageDigest.getInstance("SHA-512").digest(data);
        assertTrue(verify("NONEwithRSA", gostPub, hash, token.getSignature((byte) 0x15, hash).getData()));

        byte[] ukm = {8, 7, 6, 5, 4, 3, 2, 1};
        BigInteger r = new BigInteger(1000, new java.util.Random(2));
        byte[] peer = toBytes(r.modPow(E, new BigInteger(1, gostPub)), 128);
        assertArrayEquals(kem(ukm, r, 128), token.KeyPairDH((byte) 0x15, ukm, peer).getData());

        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(Arrays.copyOf(data, 255)),
                token.hashOnToken(Arrays.copyOf(data, 300)).getData());
    }

    /** Private (type) and public (type + 0x10, pubSize bytes) key objects, then GENERATE: the modulus. */
    private static byte[] createKey(CardChannel ch, int type, int id, int pubSize) throws Exception {
        for (int[] obj : new int[][]{{type, 0x20}, {type | 0x10, pubSize}}) {
            byte[] fcp = {0x62, 0x14, (byte) 0x82, 0x02, 0x10, 0x00, (byte) 0x80, 0x02, (byte) (obj[1] >> 8), (byte) obj[1],
                    (byte) 0x83, 0x02, 0x00, (byte) id, (byte) 0x85, 0x06, (byte) obj[0], 0x00, 0x01, (byte) 0xFF, 0x00, 0x00};
            assertEquals(0x9000, ch.transmit(new CommandAPDU(0x00, 0xE0, 0x00, 0x00, fcp)).getSW());
        }
        return ch.transmit(new CommandAPDU(0x00, 0x46, 0x80, id, 256)).getData();
    }

    private static boolean verify(String alg, byte[] modulus, byte[] data, byte[] sig) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, modulus), E));
        Signature s = Signature.getInstance(alg);
        s.initVerify(key);
        s.update(data);
        return s.verify(sig);
    }

    /** The agreed value of the card's stand-in VKO (RSA-KEM): SHA-256(UKM || r). */
    private static byte[] kem(byte[] ukm, BigInteger r, int len) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(ukm);
        return md.digest(toBytes(r, len));
    }

    private static byte[] toBytes(BigInteger v, int len) {
        byte[] b = v.toByteArray();
        byte[] out = new byte[len];
        System.arraycopy(b, Math.max(0, b.length - len), out, Math.max(0, len - b.length), Math.min(b.length, len));
        return out;
    }
}
