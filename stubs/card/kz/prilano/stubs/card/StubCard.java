package kz.prilano.stubs.card;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.smartcardio.CommandAPDU;

import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;

/**
 * Stand-in for a smart-card token, for tests and examples (the card in the stand-in reader of
 * CardStubProvider). It keeps everything in memory and computes every answer from the APDUs it
 * receives.
 *
 * The card's own file system answers TokenKzToken (KAZToken): MF 3F00, DF 1000 and under it one
 * DF per object class, whose paths GET DATA 01 21/22/23/25 gives (1000/1021 key parameters,
 * 1000/1022 public keys, 1000/1023 private keys, 1000/1025 files such as certificates); the
 * container DF 1000/1010 is made by its user. A created file whose FCP has tag 85 is a key object:
 * the card puts it in its class's DF whatever the current DF (type 1F parameters; type x3 a private
 * key, x3 + 0x10 its public key; x = 0 GOST 34.310, 2 RSA, 4 GOST 34.10-2015-512). The applets of
 * TokenGammaJaCarta and TokenSafeNet are KeyApplet, selected by AID.
 *
 * The stand-in makes no GOST: GOST keys are RSA keys (e = 65537) whose public key value is their
 * DER RSAPublicKey, the form the CSP stand-in imports; the card sizes the modulus so that this value
 * fills the public key object (64 bytes for 34.310, a 432-bit modulus; 128 bytes for 2015-512, 944
 * bits). Their signatures are RSA PKCS#1 v1.5 over the bytes given, without a DigestInfo, as the CSP
 * stand-in verifies them. RSA keys (type 23) hold the modulus and then the exponent in the public
 * key object and sign the padded block they are given, raw and little-endian. Hashing (PSO 90 80)
 * is SHA-256. Key agreement (PSO 80 86, the VKO of the key named by the parameters object of MSE
 * F3) is RSA-KEM: the peer's value c gives r = c^d mod n and the answer is SHA-256(UKM || r).
 *
 * PINs: user (reference 02) 12345678, admin (01) 87654321, 10 tries each. The user PIN guards key
 * generation and every use of a private key; without it the card answers 0x6414. Each connect
 * powers the card up anew: nothing is selected and no PIN is verified.
 */
public class StubCard {
    static final BigInteger E = BigInteger.valueOf(65537);
    static final byte[] ATR = {0x3B, (byte) 0x88, (byte) 0x80, 0x01, 'S', 'T', 'U', 'B', 'C', 'A', 'R', 'D', 0x0D};
    private static final int SE_DIR = 0x21, PUB_DIR = 0x22, PRIV_DIR = 0x23, FILE_DIR = 0x25;

    /**
     * A PIN with its tries counter; VERIFY without data reports the state.
     */
    static final class Pin {
        private byte[] value;
        private final int max;
        private int tries;
        boolean verified;

        Pin(String value, int max) {
            this.value = value.getBytes();
            this.max = max;
            this.tries = max;
        }

        int verify(byte[] data) {
            if (data.length == 0 || tries == 0) {
                return tries == 0 ? 0x6983 : verified ? 0x9000 : 0x63C0 | tries;
            }
            verified = Arrays.equals(value, data);
            tries = verified ? max : tries - 1;
            return verified ? 0x9000 : tries == 0 ? 0x6983 : 0x63C0 | tries;
        }

        void change(byte[] value) {
            this.value = value;
            tries = max;
        }
    }

    private static final class Node {
        final int fid;
        final boolean df;
        final byte[] fcp;
        final Node parent;
        final List<Node> children = new ArrayList<Node>();
        byte[] data;
        int type = -1;
        BigInteger[] key;

        Node(int fid, boolean df, byte[] fcp, Node parent) {
            this.fid = fid;
            this.df = df;
            this.fcp = fcp;
            this.parent = parent;
            if (parent != null) {
                parent.children.add(this);
            }
        }
    }

    private final byte[] serial;
    private final Node mf = dir(0x3F00, null);
    private final Map<Integer, Node> objDirs = new HashMap<Integer, Node>();
    private final Map<Integer, Pin> pins = new HashMap<Integer, Pin>();
    private final Pin user = new Pin("12345678", 10);
    private final KeyApplet[] applets;

    // Volatile state, lost at power-up.
    private Node current;
    private KeyApplet applet;
    private int keyRef = -1;
    private int dhKey = -1;
    private byte[] ukm;
    private final ByteArrayOutputStream chain = new ByteArrayOutputStream();

    StubCard(byte[] serial, KeyApplet... applets) {
        this.serial = serial;
        this.applets = applets;
        Node base = dir(0x1000, mf);
        for (int type : new int[]{SE_DIR, PUB_DIR, PRIV_DIR, FILE_DIR}) {
            objDirs.put(type, dir(0x1000 | type, base));
        }
        pins.put(0x01, new Pin("87654321", 10));
        pins.put(0x02, user);
        powerUp();
    }

    private static Node dir(int fid, Node parent) {
        return new Node(fid, true, new byte[]{0x62, 0x08, (byte) 0x82, 0x02, 0x38, 0x00, (byte) 0x83, 0x02,
                (byte) (fid >> 8), (byte) fid}, parent);
    }

    synchronized void powerUp() {
        current = mf;
        applet = null;
        keyRef = -1;
        dhKey = -1;
        chain.reset();
        for (Pin pin : pins.values()) {
            pin.verified = false;
        }
        for (KeyApplet a : applets) {
            a.pin.verified = false;
        }
    }

    synchronized byte[] transmit(byte[] apdu) {
        CommandAPDU c = new CommandAPDU(apdu);
        try {
            if (c.getINS() == 0xA4 && c.getP1() == 0x04) {
                applet = null;
                for (KeyApplet a : applets) {
                    if (Arrays.equals(a.aid, c.getData())) {
                        applet = a;
                    }
                }
                return sw(applet == null ? 0x6A82 : 0x9000);
            }
            if (c.getINS() == 0xA4) {
                applet = null;
            }
            if (applet != null) {
                return applet.process(c);
            }
            return process(c);
        } catch (GeneralSecurityException e) {
            return sw(0x6F00);
        }
    }

    private byte[] process(CommandAPDU c) throws GeneralSecurityException {
        int p1 = c.getP1(), p2 = c.getP2(), ne = c.getNe();
        byte[] d = c.getData();
        if ((c.getCLA() & ~0x10) != 0) {
            return sw(0x6D00);
        }
        switch (c.getINS()) {
            case 0xA4:
                return select(p1, p2, d, ne);
            case 0xCA:
                return getData(p2, ne);
            case 0x20: {
                Pin pin = pins.get(p2);
                return sw(pin == null ? 0x6A88 : pin.verify(d));
            }
            case 0x24:
                return changeReferenceData(c.getCLA(), p2, d);
            case 0xE0:
                return createFile(d);
            case 0xE4: {
                Node n = child(dfOf(current), u16(d, 0));
                if (n == null) {
                    return sw(0x6A82);
                }
                n.parent.children.remove(n);
                current = n.parent;
                return sw(0x9000);
            }
            case 0xD6:
                if (current.df) {
                    return sw(0x6986);
                }
                if ((p1 << 8 | p2) + d.length > current.data.length) {
                    return sw(0x6B00);
                }
                System.arraycopy(d, 0, current.data, p1 << 8 | p2, d.length);
                return sw(0x9000);
            case 0xB0:
                if (current.df) {
                    return sw(0x6986);
                }
                if (isPrivate(current)) {
                    return sw(0x6982);
                }
                if ((p1 << 8 | p2) > current.data.length) {
                    return sw(0x6B00);
                }
                return ok(Arrays.copyOfRange(current.data, p1 << 8 | p2, current.data.length), ne);
            case 0x22:
                return manageSecurityEnvironment(p1, p2, d);
            case 0x2A:
                return performSecurityOperation(c.getCLA(), p1 << 8 | p2, d, ne);
            case 0x46:
                return generate(p2, ne);
            default:
                return sw(0x6D00);
        }
    }

    /**
     * P1 00 selects by file ID among the children of the current DF (3F00 is the MF), P1 08 by
     * path from the MF. A failed selection leaves the current file as it was.
     */
    private byte[] select(int p1, int p2, byte[] d, int ne) {
        Node n;
        if (p1 == 0x00) {
            n = d.length == 0 || u16(d, 0) == 0x3F00 ? mf : child(dfOf(current), u16(d, 0));
        } else if (p1 == 0x08) {
            n = mf;
            for (int i = 0; n != null && i + 1 < d.length; i += 2) {
                n = child(n, u16(d, i));
            }
        } else {
            return sw(0x6A86);
        }
        if (n == null) {
            return sw(0x6A82);
        }
        current = n;
        return p2 == 0x0C ? sw(0x9000) : ok(n.fcp, ne);
    }

    /**
     * P2 21/22/23/25: the path of that object class's DF; 81: the serial number; 89: the status,
     * 38 bytes (tries left of the user and the admin PIN, then bit 0 user and bit 1 admin PIN
     * verified, then the number of key pairs; the rest is reserved).
     */
    private byte[] getData(int p2, int ne) {
        if (objDirs.containsKey(p2)) {
            Node n = objDirs.get(p2);
            return ok(new byte[]{(byte) (n.parent.fid >> 8), (byte) n.parent.fid, (byte) (n.fid >> 8), (byte) n.fid}, ne);
        }
        if (p2 == 0x81) {
            return ok(serial, ne);
        }
        if (p2 == 0x89) {
            byte[] status = new byte[38];
            status[0] = (byte) user.tries;
            status[1] = (byte) pins.get(0x01).tries;
            status[2] = (byte) ((user.verified ? 1 : 0) | (pins.get(0x01).verified ? 2 : 0));
            for (Node n : objDirs.get(PRIV_DIR).children) {
                status[3] += n.key != null ? 1 : 0;
            }
            return ok(status, ne);
        }
        return sw(0x6A88);
    }

    /**
     * Each command carries A5 and a part of the value, the first one preceded by 80 02 and the
     * whole length; CLA 10 marks a part that is not the last. P2 00 writes the value into the
     * current file (a parameters object), another P2 sets the new value of that PIN, which must
     * have been verified (P1 01: new value only).
     */
    private byte[] changeReferenceData(int cla, int p2, byte[] d) {
        int i = d.length > 0 && d[0] == (byte) 0x80 ? 4 : 0;
        if (d.length < i + 2 || d[i] != (byte) 0xA5) {
            chain.reset();
            return sw(0x6A80);
        }
        chain.write(d, i + 2, d[i + 1] & 0xFF);
        if ((cla & 0x10) != 0) {
            return sw(0x9000);
        }
        byte[] value = chain.toByteArray();
        chain.reset();
        if (p2 == 0) {
            if (current.df || value.length > current.data.length) {
                return sw(0x6700);
            }
            System.arraycopy(value, 0, current.data, 0, value.length);
            return sw(0x9000);
        }
        Pin pin = pins.get(p2);
        if (pin == null) {
            return sw(0x6A88);
        }
        if (!pin.verified) {
            return sw(0x6414);
        }
        pin.change(value);
        return sw(0x9000);
    }

    /**
     * The FCP (62) gives the descriptor (82; 38 is a DF), the size (80), the ID (83) and, for key
     * objects, the type (85). The new file becomes the current one.
     */
    private byte[] createFile(byte[] d) {
        int fid = -1, size = 0, type = -1;
        boolean df = false;
        for (int i = 2; i + 2 < d.length; i += 2 + (d[i + 1] & 0xFF)) {
            switch (d[i] & 0xFF) {
                case 0x82: df = (d[i + 2] & 0x38) == 0x38; break;
                case 0x80: size = u16(d, i + 2); break;
                case 0x83: fid = u16(d, i + 2); break;
                case 0x85: type = d[i + 2] & 0xFF; break;
                default: break;
            }
        }
        Node dir = type == 0x1F ? objDirs.get(SE_DIR) : (type & 0x0F) != 3 ? dfOf(current)
                : objDirs.get((type & 0x10) != 0 ? PUB_DIR : PRIV_DIR);
        if (fid < 0 || child(dir, fid) != null) {
            return sw(0x6A89);
        }
        current = new Node(fid, df, Arrays.copyOf(d, d.length), dir);
        current.data = df ? null : new byte[size];
        current.type = type;
        return sw(0x9000);
    }

    /**
     * P1 41 P2 B6 names the signing key (84); P1 F3 restores the environment held by parameters
     * object P2: its key (84) and UKM (87) serve the next key agreement.
     */
    private byte[] manageSecurityEnvironment(int p1, int p2, byte[] d) {
        if (p1 == 0x41) {
            byte[] ref = tlv(d, 0x84);
            keyRef = ref == null ? -1 : ref[0] & 0xFF;
            return sw(0x9000);
        }
        Node se = child(objDirs.get(SE_DIR), p2);
        if (p1 != 0xF3 || se == null || tlv(se.data, 0x84) == null) {
            return sw(0x6A88);
        }
        dhKey = tlv(se.data, 0x84)[0] & 0xFF;
        ukm = tlv(se.data, 0x87);
        return sw(0x9000);
    }

    /**
     * 90 80 hashes the data; 9E 9A signs it (CLA 10 chains the parts) with the key of MSE 41 B6;
     * 80 86 agrees a key with the key of MSE F3.
     */
    private byte[] performSecurityOperation(int cla, int p1p2, byte[] d, int ne) throws GeneralSecurityException {
        if (p1p2 == 0x9080) {
            return ok(MessageDigest.getInstance("SHA-256").digest(d), ne);
        }
        if (p1p2 != 0x9E9A && p1p2 != 0x8086) {
            return sw(0x6A86);
        }
        chain.write(d, 0, d.length);
        if ((cla & 0x10) != 0) {
            return sw(0x9000);
        }
        d = chain.toByteArray();
        chain.reset();
        Node key = child(objDirs.get(PRIV_DIR), p1p2 == 0x9E9A ? keyRef : dhKey);
        if (key == null || key.key == null) {
            return sw(0x6A88);
        }
        if (!user.verified) {
            return sw(0x6414);
        }
        BigInteger n = key.key[0], dk = key.key[1];
        int len = (n.bitLength() + 7) / 8;
        if (p1p2 == 0x8086) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(ukm);
            return ok(md.digest(unsigned(new BigInteger(1, d).mod(n).modPow(dk, n), len)), ne);
        }
        if (key.type == 0x23) {
            BigInteger m = new BigInteger(1, reverse(d));
            return m.compareTo(n) >= 0 ? sw(0x6A80) : ok(reverse(unsigned(m.modPow(dk, n), len)), ne);
        }
        return ok(sign(key.key, d), ne);
    }

    /**
     * Generates the pair for private key object P2 into it and its public key object, and answers
     * the public key: for type 23 the modulus (two thirds of the public object, the exponent then
     * at its end), else the DER RSAPublicKey filling the public object.
     */
    private byte[] generate(int id, int ne) {
        Node priv = child(objDirs.get(PRIV_DIR), id), pub = child(objDirs.get(PUB_DIR), id);
        if (priv == null || pub == null) {
            return sw(0x6A88);
        }
        if (!user.verified) {
            return sw(0x6414);
        }
        boolean rsa = priv.type == 0x23;
        int bytes = rsa ? 2 * (pub.data.length / 3) : pub.data.length - 10;
        priv.key = generateRsa(bytes * 8);
        byte[] value = rsa ? unsigned(priv.key[0], bytes) : publicKey(priv.key);
        System.arraycopy(value, 0, pub.data, 0, value.length);
        if (rsa) {
            System.arraycopy(E.toByteArray(), 0, pub.data, pub.data.length - 3, 3);
        }
        return ok(value, ne);
    }

    /**
     * {n, d} of a new RSA key of exactly this many bits (the JDK makes none under 512 bits).
     */
    static BigInteger[] generateRsa(int bits) {
        SecureRandom random = new SecureRandom();
        while (true) {
            BigInteger p = BigInteger.probablePrime(bits / 2, random), q = BigInteger.probablePrime(bits - bits / 2, random);
            BigInteger phi = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE));
            if (p.multiply(q).bitLength() == bits && phi.gcd(E).equals(BigInteger.ONE)) {
                return new BigInteger[]{p.multiply(q), E.modInverse(phi)};
            }
        }
    }

    static byte[] publicKey(BigInteger[] key) {
        return new RSAPublicKeyStructure(key[0], E).getDEREncoded();
    }

    /**
     * RSA PKCS#1 v1.5 (block type 1) over the given bytes as they are, without a DigestInfo.
     */
    static byte[] sign(BigInteger[] key, byte[] data) {
        int len = (key[0].bitLength() + 7) / 8;
        byte[] block = new byte[len];
        block[1] = 0x01;
        Arrays.fill(block, 2, len - data.length - 1, (byte) 0xFF);
        System.arraycopy(data, 0, block, len - data.length, data.length);
        return unsigned(new BigInteger(1, block).modPow(key[1], key[0]), len);
    }

    private static boolean isPrivate(Node n) {
        return (n.type & 0x1F) == 0x03;
    }

    private static Node dfOf(Node n) {
        return n.df ? n : n.parent;
    }

    private static Node child(Node dir, int fid) {
        for (Node n : dir.children) {
            if (n.fid == fid) {
                return n;
            }
        }
        return null;
    }

    /**
     * The value of the first TLV with this tag, looking into constructed ones (tag bit 0x20).
     */
    private static byte[] tlv(byte[] d, int tag) {
        for (int i = 0; i + 1 < d.length; ) {
            int t = d[i] & 0xFF, len = d[i + 1] & 0xFF;
            if (t == tag) {
                return Arrays.copyOfRange(d, i + 2, Math.min(d.length, i + 2 + len));
            }
            i += (t & 0x20) != 0 ? 2 : 2 + len;
        }
        return null;
    }

    private static int u16(byte[] d, int i) {
        return d.length < i + 2 ? -1 : (d[i] & 0xFF) << 8 | d[i + 1] & 0xFF;
    }

    static byte[] unsigned(BigInteger v, int len) {
        byte[] b = v.toByteArray();
        byte[] out = new byte[len];
        int n = Math.min(b.length, len);
        System.arraycopy(b, b.length - n, out, len - n, n);
        return out;
    }

    static byte[] reverse(byte[] d) {
        byte[] out = new byte[d.length];
        for (int i = 0; i < d.length; i++) {
            out[i] = d[d.length - 1 - i];
        }
        return out;
    }

    static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    /**
     * The data, cut to Ne, and 90 00; no data when the command asked for none.
     */
    static byte[] ok(byte[] data, int ne) {
        int n = Math.min(data.length, ne);
        byte[] out = new byte[n + 2];
        System.arraycopy(data, 0, out, 0, n);
        out[n] = (byte) 0x90;
        return out;
    }
}
