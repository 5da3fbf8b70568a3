package kz.prilano.stubs.card;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.smartcardio.CommandAPDU;

/**
 * Stand-in for a token applet holding named keys, for tests and examples: the applet of
 * TokenGammaJaCarta (JaCarta, eToken) or of TokenSafeNet on the stand-in card (StubCard).
 *
 * Commands: VERIFY 00 20 00 81 (the applet's PIN, 12345678, 10 tries); GENERATE 80 46 00 P2 with
 * the key name (P2 0x40 or 0x80, the size of a GOST 256 or 512 public key: RSA 512 or 1024 bits
 * here) answers the public key as a DER RSAPublicKey (e = 65537), the form the CSP stand-in
 * imports; SIGN 80 2A 9E 9A with the name length, the name and the hash answers RSA PKCS#1 v1.5 over
 * the hash as given; LIST 80 CA answers a length byte and a name per key. Key generation and
 * signing want the PIN verified, else 0x6414; other commands give 0x6D00.
 *
 * Byte order, as the signer expects it of each card: the JaCarta applet gives the signature as
 * two halves, each reversed; the SafeNet applet takes a 64-byte hash reversed and reverses the
 * halves of a 128-byte signature.
 */
public class KeyApplet {
    final byte[] aid;
    final StubCard.Pin pin = new StubCard.Pin("12345678", 10);
    private final boolean safeNet;
    private final Map<String, BigInteger[]> keys = new LinkedHashMap<String, BigInteger[]>();

    KeyApplet(byte[] aid, boolean safeNet) {
        this.aid = aid;
        this.safeNet = safeNet;
    }

    byte[] process(CommandAPDU c) {
        byte[] d = c.getData();
        switch (c.getCLA() << 8 | c.getINS()) {
            case 0x0020:
                return StubCard.sw(c.getP2() == 0x81 ? pin.verify(d) : 0x6A88);
            case 0x8046: {
                if (!pin.verified) {
                    return StubCard.sw(0x6414);
                }
                if (c.getP2() != 0x40 && c.getP2() != 0x80) {
                    return StubCard.sw(0x6A86);
                }
                BigInteger[] key = StubCard.generateRsa(c.getP2() * 8);
                keys.put(new String(d, StandardCharsets.UTF_8), key);
                return StubCard.ok(StubCard.publicKey(key), c.getNe());
            }
            case 0x802A: {
                int n = d.length == 0 ? 0 : d[0] & 0xFF;
                BigInteger[] key = keys.get(new String(d, 1, Math.min(n, d.length - 1), StandardCharsets.UTF_8));
                if (key == null) {
                    return StubCard.sw(0x6A88);
                }
                if (!pin.verified) {
                    return StubCard.sw(0x6414);
                }
                byte[] hash = Arrays.copyOfRange(d, 1 + n, d.length);
                byte[] sig = StubCard.sign(key, safeNet && hash.length == 64 ? StubCard.reverse(hash) : hash);
                return StubCard.ok(!safeNet || sig.length == 128 ? reverseHalves(sig) : sig, c.getNe());
            }
            case 0x80CA: {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (String name : keys.keySet()) {
                    byte[] b = name.getBytes(StandardCharsets.UTF_8);
                    out.write(b.length);
                    out.write(b, 0, b.length);
                }
                return StubCard.ok(out.toByteArray(), c.getNe());
            }
            default:
                return StubCard.sw(0x6D00);
        }
    }

    private static byte[] reverseHalves(byte[] sig) {
        int h = sig.length / 2;
        byte[] out = StubCard.reverse(sig);
        System.arraycopy(StubCard.reverse(Arrays.copyOf(sig, h)), 0, out, 0, h);
        System.arraycopy(StubCard.reverse(Arrays.copyOfRange(sig, h, sig.length)), 0, out, h, h);
        return out;
    }
}
