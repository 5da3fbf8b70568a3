/*
 * Drives TokenKzToken against the card reached under the terminal name CardStub: PIN checks and
 * changes, container and certificate storage, key generation, signing, key agreement, deletion and
 * on-card hashing. Card state outlives each TokenKzToken instance. This is why tests reopen the
 * token to read back stored data or to drop a verified PIN, and why the PIN test restores the
 * original PIN. Helpers check card output with plain RSA arithmetic on the returned public key.
 */
package kz.prilano.crypto.pcsc.kztoken;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.TerminalFactory;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.junit.Test;

import kz.prilano.crypto.pcsc.ResponceCard;
import kz.prilano.crypto.pcsc.android.CardException;

/**
 * TokenKzToken against the card of the stand-in reader (stubs/card). The card's GOST keys are RSA
 * keys (432 bits for 34.310, 944 for 2015-512) with a DER RSAPublicKey as public key value, and
 * sign with RSA PKCS#1 v1.5 over the hash.
 */
public class TokenKzTokenTest {
    /**
     * Later tests verify with this PIN, so pinsSerialAndStatus must end with it set again.
     */
    static final String PIN = "12345678";
    /**
     * Public exponent that recover, the key-agreement inputs and the RSA verifier all assume.
     */
    static final BigInteger E = BigInteger.valueOf(65537);

    @Test
    public void pinsSerialAndStatus() throws Exception {
        TokenKzToken token = new TokenKzToken("CardStub");
        assertArrayEquals(new byte[]{0x4B, 0x5A, 0x00, 0x01}, token.getSerial().getData());
        // 0x63C9 is the ISO 7816 wrong-PIN status with 9 tries left. The first status byte reports
        // the same 9 and returns to 10 after a correct PIN.
        assertEquals(0x63C9, token.verifyPin((byte) 2, "wrong").getRetCode());
        assertEquals(9, token.getStatus().getData()[0]);
        // Changing the PIN before it is verified is refused with 0x6414.
        assertEquals(0x6414, token.changePin((byte) 2, "87654321").getRetCode());
        assertEquals(0x9000, token.verifyPin((byte) 2, PIN).getRetCode());
        assertEquals(10, token.getStatus().getData()[0]);
        assertEquals(0x9000, token.changePin((byte) 2, "new-pin").getRetCode());
        // After the change the old PIN is rejected again with 9 tries left.
        assertEquals(0x63C9, token.verifyPin((byte) 2, PIN).getRetCode());
        assertEquals(0x9000, token.verifyPin((byte) 2, "new-pin").getRetCode());
        // Puts the original PIN back for the other tests sharing this card.
        assertEquals(0x9000, token.changePin((byte) 2, PIN).getRetCode());
    }

    @Test
    public void containerAndCertificate() throws Exception {
        TokenKzToken token = new TokenKzToken("CardStub");
        // The container is 600 bytes of the wrapping pattern i*7 mod 256. That is longer than the
        // 255-byte data field of a short APDU, so the round trip covers data past one short
        // command.
        byte[] cont = new byte[600];
        for (int i = 0; i < cont.length; i++) {
            cont[i] = (byte) (i * 7);
        }
        assertEquals(0x9000, token.writeContainer(cont).getRetCode());
        // A fresh instance reads the container back, showing it is kept on the card and not in the
        // object.
        token = new TokenKzToken("CardStub");
        assertEquals(0x9000, token.isContainer().getRetCode());
        assertArrayEquals(cont, token.readContainer().getData());
        byte[] cert = Arrays.copyOf(cont, 300);
        assertEquals(0x9000, token.setCertificate((byte) 0x11, cert).getRetCode());
        // Object kind 2 under id 0x11 is the certificate just stored.
        assertTrue(token.isObjectExists((byte) 0x11, (short) 2));
        assertArrayEquals(cert, token.getCertificate((byte) 0x11).getData());
    }

    @Test
    public void gostKeyPair() throws Exception {
        TokenKzToken token = new TokenKzToken("CardStub");
        token.verifyPin((byte) 2, PIN);
        ResponceCard pub = token.genKeyPair(2, (byte) 0x12);
        assertArrayEquals(pub.getData(), token.getPublicKey((byte) 0x12).getData());
        // A generated key pair shows up as kinds 0 and 1. Kind 3 is absent for this key type,
        // while the RSA key in rsaAnd2015KeysAndHash has kind 3 and the 2015 key has kind 4.
        assertTrue(token.isObjectExists((byte) 0x12, (short) 1));
        assertTrue(token.isObjectExists((byte) 0x12, (short) 0));
        assertEquals(0x03, token.getKeyType((byte) 0x12));
        assertEquals(2, token.getKeyAlgID((byte) 0x12));
        assertFalse(token.isObjectExists((byte) 0x12, (short) 3));

        byte[] hash = MessageDigest.getInstance("SHA-256").digest("data".getBytes());
        // Recovering the signature with the returned public key gives back the bare hash, so the
        // card signs the hash without a DigestInfo wrapper for this key.
        assertArrayEquals(hash, recover(pub.getData(), token.getSignature((byte) 0x12, hash).getData()));
        token = new TokenKzToken("CardStub");
        // On a reopened token the PIN is no longer verified. signature reports 0x6414 as a return
        // code, whereas getSignature throws CardException carrying the status word.
        assertEquals(0x6414, token.signature((byte) 0x12, hash).getRetCode());
        token.verifyPin((byte) 2, PIN);
        try {
            // A 20-byte hash is refused for this key with 0x6700, the ISO 7816 wrong-length
            // status.
            token.getSignature((byte) 0x12, new byte[20]);
            fail();
        } catch (CardException e) {
            assertEquals(Integer.toString(0x6700), e.getMessage());
        }

        token.genKeyPair(1, (byte) 0x13);
        assertEquals(1, token.getKeyAlgID((byte) 0x13));
        byte[] ukm = {1, 2, 3, 4, 5, 6, 7, 8};
        // r has 400 bits, below the 432-bit modulus, so r^e mod n encodes it reversibly. The
        // 64-byte peer value is that ciphertext.
        BigInteger r = new BigInteger(400, new java.util.Random(1));
        byte[] peer = toBytes(r.modPow(E, modulus(token.getPublicKey((byte) 0x13).getData())), 64);
        // The agreed value is SHA-256 over the UKM and r as 54 bytes, since 432 bits / 8 = 54.
        assertArrayEquals(kem(ukm, r, 54), token.KeyPairDH((byte) 0x13, ukm, peer).getData());
        // The key agreement leaves no object behind under id 0xFA.
        assertFalse(token.isObjectExists((byte) 0xFA, (short) 0));

        // One delete removes both the kind 0 and kind 1 objects of the pair.
        assertEquals(0x9000, token.delObject((byte) 0x13).getRetCode());
        assertFalse(token.isObjectExists((byte) 0x13, (short) 0));
        assertFalse(token.isObjectExists((byte) 0x13, (short) 1));
        // ids from 0x80 up name files 00xx as well
        token.genKeyPair(2, (byte) 0x93);
        assertEquals(0x9000, token.delObject((byte) 0x93).getRetCode());
        assertFalse(token.isObjectExists((byte) 0x93, (short) 0));
    }

    /**
     * The card's RSA (type 23) and GOST 2015-512 (type 43) keys come from its other users; here they
     * are made by raw APDUs in the form genKeyPair uses.
     */
    @Test
    public void rsaAnd2015KeysAndHash() throws Exception {
        // A raw channel to the first terminal sends the APDUs that create keys of types
        // TokenKzToken does not generate itself.
        CardChannel ch = TerminalFactory.getDefault().terminals().list().get(0).connect("*").getBasicChannel();
        TokenKzToken token = new TokenKzToken("CardStub");
        token.verifyPin((byte) 2, PIN);
        // Public object sizes: 384 bytes for the RSA key and 128 for the 2015-512 key.
        byte[] rsaPub = createKey(ch, 0x23, 0x14, 384);
        byte[] gostPub = createKey(ch, 0x43, 0x15, 128);
        assertTrue(token.isObjectExists((byte) 0x14, (short) 0));
        assertEquals(0x23, token.getKeyType((byte) 0x14));
        assertTrue(token.isObjectExists((byte) 0x14, (short) 3));
        assertTrue(token.isObjectExists((byte) 0x15, (short) 4));

        byte[] data = "data".getBytes();
        byte[] rsaSig = token.getSignature((byte) 0x14, MessageDigest.getInstance("SHA-256").digest(data)).getData();
        Signature s = Signature.getInstance("SHA256withRSA");
        // rsaPub is taken as the bare modulus. The JDK's SHA256withRSA accepts the card's
        // signature, so for this key type the card wraps the SHA-256 hash in a DigestInfo.
        s.initVerify(KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, rsaPub), E)));
        s.update(data);
        assertTrue(s.verify(rsaSig));
        byte[] hash = MessageDigest.getInstance("SHA-512").digest(data);
        // The 2015 key is verified like the GOST key above: its public value is parsed by
        // modulus() and the recovered block is the bare 64-byte SHA-512 hash.
        assertArrayEquals(hash, recover(gostPub, token.getSignature((byte) 0x15, hash).getData()));

        byte[] ukm = {8, 7, 6, 5, 4, 3, 2, 1};
        // 900 bits stays below the 944-bit modulus; the key length is 944 / 8 = 118 bytes, the
        // length handed to kem.
        BigInteger r = new BigInteger(900, new java.util.Random(2));
        byte[] peer = toBytes(r.modPow(E, modulus(gostPub)), 128);
        assertArrayEquals(kem(ukm, r, 118), token.KeyPairDH((byte) 0x15, ukm, peer).getData());

        // hashOnToken given 300 bytes returns SHA-256 of only the first 255, which Arrays.copyOf
        // pads with zeros past the 4 data bytes.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(Arrays.copyOf(data, 255)),
                token.hashOnToken(Arrays.copyOf(data, 300)).getData());
    }

    /** Private (type) and public (type + 0x10, pubSize bytes) key objects, then GENERATE: the modulus. */
    private static byte[] createKey(CardChannel ch, int type, int id, int pubSize) throws Exception {
        // The private object has size 0x20. The public object has type | 0x10 (0x23 → 0x33, 0x43 →
        // 0x53) and pubSize bytes.
        for (int[] obj : new int[][]{{type, 0x20}, {type | 0x10, pubSize}}) {
            // FCP template 0x62 with 0x14 = 20 content bytes: tag 82 (4 bytes), tag 80 with the
            // size big-endian (4), tag 83 with file id 00 id (4) and tag 85 carrying the type (8).
            byte[] fcp = {0x62, 0x14, (byte) 0x82, 0x02, 0x10, 0x00, (byte) 0x80, 0x02, (byte) (obj[1] >> 8), (byte) obj[1],
                    (byte) 0x83, 0x02, 0x00, (byte) id, (byte) 0x85, 0x06, (byte) obj[0], 0x00, 0x01, (byte) 0xFF, 0x00, 0x00};
            // INS E0 is CREATE FILE; each object must be created before GENERATE can fill it.
            assertEquals(0x9000, ch.transmit(new CommandAPDU(0x00, 0xE0, 0x00, 0x00, fcp)).getSW());
        }
        // INS 46 with P1 0x80 generates the pair for file id, and Le 256 asks for the public value
        // in the response.
        return ch.transmit(new CommandAPDU(0x00, 0x46, 0x80, id, 256)).getData();
    }

    /** The modulus of a public key value, a DER RSAPublicKey on the stand-in card. */
    private static BigInteger modulus(byte[] publicKey) throws Exception {
        // The public value is a DER RSAPublicKey sequence, and only its modulus is used.
        return new RSAPublicKeyStructure((ASN1Sequence) ASN1Object.fromByteArray(publicKey)).getModulus();
    }

    /** What an RSA PKCS#1 v1.5 signature signs: s^e mod n without its 01 FF..FF 00 padding. */
    private static byte[] recover(byte[] publicKey, byte[] sig) throws Exception {
        // toByteArray drops the leading 00 of the 00 01 FF..FF 00 block, so block[0] is 01. The
        // loop skips the FF run and stops on the 00 separator, and the hash starts at i + 1.
        byte[] block = new BigInteger(1, sig).modPow(E, modulus(publicKey)).toByteArray();
        int i = 1;
        while (block[i] == (byte) 0xFF) {
            i++;
        }
        return Arrays.copyOfRange(block, i + 1, block.length);
    }

    /** The agreed value of the card's stand-in VKO (RSA-KEM): SHA-256(UKM || r). */
    private static byte[] kem(byte[] ukm, BigInteger r, int len) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(ukm);
        return md.digest(toBytes(r, len));
    }

    /**
     * Fits v into exactly len big-endian bytes. A 53-byte value gets one leading zero for len 54,
     * and a 55-byte array from a sign byte loses its first byte.
     */
    private static byte[] toBytes(BigInteger v, int len) {
        byte[] b = v.toByteArray();
        byte[] out = new byte[len];
        System.arraycopy(b, Math.max(0, b.length - len), out, Math.max(0, len - b.length), Math.min(b.length, len));
        return out;
    }
}
