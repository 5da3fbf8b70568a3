/*
 * Static helpers for a crypto-provider wrapper. They convert between byte arrays and hex, Base64
 * and a 32-symbol text form. They pack and unpack integers in a chosen byte order, reshuffle and
 * join byte arrays, and compute a table-driven CRC. They also pull X.509 certificates out of CMS
 * signed-data or single-certificate blobs and load certificates and raw bytes from files. The
 * integer and copy helpers all take an order argument matching SUN_CPU_ENDIAN_LITTLE (0) or
 * SUN_CPU_ENDIAN_BIG (1), and any other value throws IllegalArgumentException. Native provider
 * handles are opened, used and released within getUrl alone.
 */
package kz.prilano.core;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.cms.CMSSignedData;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;
import org.bouncycastle.util.encoders.Base64;

public class UtilCM {
    /**
     * Caps the input length of bin2base32, which allocates one byte per input bit (sz * 8).
     */
    private static final int MAX_BASE32_SIZE = 100;
    /**
     * Upper-case digit table indexed by a nibble value 0..15, used by toHexByte and hence all
     * array2hex overloads.
     */
    public static final String hexChars = "0123456789ABCDEF";
    public static final int SUN_CPU_ENDIAN_LITTLE = 0;
    public static final int SUN_CPU_ENDIAN_BIG = 1;

    /**
     * Masks each nibble after shifting, so negative bytes still give two digits: -1 (0xFFFFFFFF)
     * yields "FF", and 10 yields "0A".
     */
    public static String toHexByte(int val) {
        return "" + hexChars.charAt((val >> 4) & 0xF) + hexChars.charAt(val & 0xF);
    }

    /**
     * Produces lower-case hex, unlike array2hex; adding 0x100 forces three digits so substring(1)
     * keeps a leading zero, e.g. 0x0A becomes "10a" and then "0a".
     */
    public String getHexString(byte[] b) {
        String result = "";
        for (byte aB : b) {
            result += Integer.toString((aB & 0xff) + 0x100, 16).substring(1);
        }
        return result;
    }


    /**
     * Expects an even-length string; with an odd length the last pair's charAt(i + 1) throws
     * StringIndexOutOfBoundsException. "0A1F" becomes {0x0A, 0x1F}.
     */
    static public byte[] hex2array(String hex) {
        int hexLength = hex.length();
        byte[] data = new byte[hexLength / 2];
        for (int i = 0; i < hexLength; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * A null input returns null rather than an empty string.
     */
    static public String arrayToBase64(final byte[] value) {
        if (value == null) {
            return null;
        } else {
            return new String(Base64.encode(value));
        }
    }

    static public String bytesToBase64(final byte [] value){
        return arrayToBase64(value);
    }

    /**
     * A null array yields an empty string instead of throwing.
     */
    public static String array2hex(byte[] value) {
        StringBuilder ret = new StringBuilder();
        if (value != null) {
            for (int i = 0; i < value.length; i++) {
                ret.append(toHexByte(value[i]));
            }
        }
        return ret.toString();
    }

    public static String array2hex(byte[] value, int size) {
        return array2hex(value, 0, size);
    }

    /**
     * Reads value[offset] through value[offset + size - 1]; bounds are not checked beforehand, so
     * an out-of-range span throws ArrayIndexOutOfBoundsException from the array access.
     */
    public static String array2hex(byte[] value, int offset, int size) {
        StringBuilder ret = new StringBuilder();
        for (int i = offset; i < offset + size; i++) {
            ret.append(toHexByte(value[i]));
        }
        return ret.toString();
    }

    @Deprecated
    public static int byteToInt(final byte[] x, final int offset) {
        return byteToInt(x, offset, SUN_CPU_ENDIAN_BIG);
    }

    /**
     * Reads exactly two bytes at offset and returns them as a signed short, so {0xFF, 0xFF} gives
     * -1 in either order.
     */
    public static short byteToShort(final byte[] x, int offset, int type) {
        switch (type) {
            case SUN_CPU_ENDIAN_LITTLE:
                //little endian: low byte first
                return (short) ((0xFF & x[offset++])
                        | ((0xFF & x[offset++]) << 8)
                );
            case SUN_CPU_ENDIAN_BIG:
                //big endian: high byte first
                return (short) (((0xFF & x[offset++]) << 8)
                        | (0xFF & x[offset++])
                );
            default:
                throw new IllegalArgumentException("Illegal type: " + type);
        }
    }

    /**
     * Same two-byte read as byteToShort but kept in an int without narrowing, so the result is
     * unsigned 0..65535; {0xFF, 0xFF} gives 65535.
     */
    public static int byteToShortInt(final byte[] x, int offset, int type) {
        switch (type) {
            case SUN_CPU_ENDIAN_LITTLE:
                //little endian: low byte first
                return (0xFF & x[offset++])
                        | ((0xFF & x[offset++]) << 8);
            case SUN_CPU_ENDIAN_BIG:
                //big endian: high byte first
                return ((0xFF & x[offset++]) << 8)
                        | (0xFF & x[offset++]);
            default:
                throw new IllegalArgumentException("Illegal type: " + type);
        }
    }

    /**
     * Decodes every byte from offset to the end of the array, so the caller controls the width
     * through the array length, which must leave 1 to 4 bytes.
     */
    public static int byteToInt(final byte[] x, int offset, int type) {
        int valueArrayLength = x.length - offset;
        if (valueArrayLength < 1 || valueArrayLength > 4) {
            throw new IllegalArgumentException("Wrong number value byte array length: " + valueArrayLength + ". Allow 1-4 bytes.");
        }
        int res;
        switch (type) {
            // Bytes are OR-ed in at rising shifts; the fourth byte is not masked because shifting
            // it left by 24 keeps only its own eight bits. {0x01, 0x02} decodes to 0x0201 = 513.
            case SUN_CPU_ENDIAN_LITTLE:
                //little endian: low byte first
                res = (0xFF & x[offset++]);
                if (valueArrayLength > 1) {
                    res |= ((0xFF & x[offset++]) << 8);
                }
                if (valueArrayLength > 2) {
                    res |= ((0xFF & x[offset++]) << 16);
                }
                if (valueArrayLength > 3) {
                    res |= (x[offset++] << 24);
                }
                return res;
            // Walks backwards from the last byte, which becomes the lowest byte of the result;
            // valueArrayLength doubles as the countdown index. {0x01, 0x02} decodes to 0x0102 =
            // 258.
            case SUN_CPU_ENDIAN_BIG:
                //big endian: high byte first, read from the end
                res = (0xFF & x[offset + (--valueArrayLength)]);
                if (valueArrayLength > 0) {
                    res |= ((0xFF & x[offset + (--valueArrayLength)]) << 8);
                }
                if (valueArrayLength > 0) {
                    res |= ((0xFF & x[offset + (--valueArrayLength)]) << 16);
                }
                if (valueArrayLength > 0) {
                    res |= (x[offset + (--valueArrayLength)] << 24);
                }
                return res;
            default:
                throw new IllegalArgumentException("Illegal type: " + type);
        }
    }

    /**
     * Always consumes eight bytes from offset with no length check; masking the widened long with
     * 0xFF stops sign bits of negative bytes from spreading into higher positions.
     */
    public static long byteToLong(final byte[] x, int offset, int type) {
        long result = 0;
        switch (type) {
            case SUN_CPU_ENDIAN_LITTLE:
                for (int i = 0; i < 8; i++) {
                    long tmp = x[offset++];
                    result |= ((tmp & 0xFF) << (i * 8));
                }
                break;
            case SUN_CPU_ENDIAN_BIG:
                for (int i = 7; i >= 0; i--) {
                    long tmp = x[offset++];
                    result |= ((tmp & 0xFF) << (i * 8));
                }
                break;
            default:
                throw new IllegalArgumentException("Illegal type: " + type);
        }
        return result;
    }

    @Deprecated
    public static byte[] intToByte(final int x) {
        return intToByte(x, SUN_CPU_ENDIAN_BIG);
    }

    /**
     * Распаковываем short в массив байт
     *
     * @param x
     * @param type - 0 little-endian, 1 - big-endian
     * @return byte array
     */
    public static byte[] shortToByte(final short x, int type) {
        byte[] out = new byte[2];
        switch (type) {
            case SUN_CPU_ENDIAN_LITTLE:
                //little endian: low byte first
                out[0] = (byte) x;
                out[1] = (byte) (x >>> 8);
                return out;
            case SUN_CPU_ENDIAN_BIG:
                //big endian: high byte first
                out[0] = (byte) (x >>> 8);
                out[1] = (byte) x;
                return out;
            default:
                throw new IllegalArgumentException("Illegal type: " + type);
        }

    }

    /**
     * Распаковываем int в массив байт
     * @param x
     * @param type - 0 little-endian, 1 - big-endian
     * @return byte array
     */
    public static byte[] intToByte(final int x, final int type) {
        byte[] out = new byte[4];
        switch (type) {
            case SUN_CPU_ENDIAN_LITTLE:
                //little endian: low byte first
                out[0] = (byte) x;
                out[1] = (byte) (x >>> 8);
                out[2] = (byte) (x >>> 16);
                out[3] = (byte) (x >>> 24);
                return out;
            case SUN_CPU_ENDIAN_BIG:
                //big endian: high byte first
                out[0] = (byte) (x >>> 24);
                out[1] = (byte) (x >>> 16);
                out[2] = (byte) (x >>> 8);
                out[3] = (byte) x;
                return out;
            default:
                throw new IllegalArgumentException("Illegal type: " + type);
        }
    }

    /**
     * Распаковываем long в массив байт
     *
     * @param x
     * @param type - 0 little-endian, 1 big-endian
     * @return byte array
     */
    public static byte[] longToByte(final long x, final int type) {
        // Unsigned right shifts followed by the byte cast keep only the eight bits of each
        // position.
        byte[] out = new byte[8];
        switch (type) {
            case SUN_CPU_ENDIAN_LITTLE:
                //little endian: low byte first
                out[0] = (byte) x;
                out[1] = (byte) (x >>> 8);
                out[2] = (byte) (x >>> 16);
                out[3] = (byte) (x >>> 24);
                out[4] = (byte) (x >>> 32);
                out[5] = (byte) (x >>> 40);
                out[6] = (byte) (x >>> 48);
                out[7] = (byte) (x >>> 56);
                return out;
            case SUN_CPU_ENDIAN_BIG:
                //big endian: high byte first
                out[0] = (byte) (x >>> 56);
                out[1] = (byte) (x >>> 48);
                out[2] = (byte) (x >>> 40);
                out[3] = (byte) (x >>> 32);
                out[4] = (byte) (x >>> 24);
                out[5] = (byte) (x >>> 16);
                out[6] = (byte) (x >>> 8);
                out[7] = (byte) x;
                return out;
            default:
                throw new IllegalArgumentException("Illegal type: " + type);
        }
    }

    /**
     * The output width follows the loaded native library: 4 bytes for a 32-bit library, 8 for a
     * 64-bit one; any other reported width throws RuntimeException.
     */
    public static byte[] addressToByte(final Number address, int type) {
        if (TumarCspFunctions.getLibraryBit() == 32) {
            return intToByte(address.intValue(), type);
        } else if (TumarCspFunctions.getLibraryBit() == 64) {
            return longToByte(address.longValue(), type);
        } else {
            throw new RuntimeException("Unknown library bit: " + TumarCspFunctions.getLibraryBit());
        }
    }

    public static byte[] copyByte(final byte[] x, final int offset, final int size) {
        byte[] out = new byte[size];
        System.arraycopy(x, offset, out, 0, size);
        return out;
    }

    /**
     * Copies size bytes from offset in reverse order, e.g. {1, 2, 3} becomes {3, 2, 1}.
     */
    public static byte[] inverseCopyByte(final byte[] x, final int offset, final int size) {
        byte[] out = new byte[size];
        for (int i = 0; i < size; i++) {
            out[size - i - 1] = x[offset + i];
        }
        return out;
    }

    public static byte[] inverseByte(final byte[] x) {
        return inverseCopyByte(x, 0, x.length);
    }

    /**
     * Little order returns the span reversed and big order returns it unchanged.
     */
    public static byte[] copyByte(final byte[] x, final int offset, final int size, int type) {
        switch (type) {
            case SUN_CPU_ENDIAN_LITTLE:
                //little endian: reversed copy
                return inverseCopyByte(x, offset, size);
            case SUN_CPU_ENDIAN_BIG:
                //big endian: plain copy
                return copyByte(x, offset, size);
            default:
                throw new IllegalArgumentException("Illegal type: " + type);
        }
    }

    @Deprecated
    static public String getFullProfileName(String urlOrProfile, String param,
            int paramType) {
        return getUrl(urlOrProfile, param, paramType);
    }

    /**
     * Null arguments are turned into empty strings and both are trimmed before reaching the native
     * call.
     */
    static public String getUrl(String urlOrProfile, String param, int paramType) {
        // Starts at 0 so the finally block skips the release when cpAcquireContext throws before a
        // handle exists.
        Number hProvLocal = 0;
        try {
            urlOrProfile = urlOrProfile == null ? "" : urlOrProfile.trim();
            param = param == null ? "" : param.trim();

            // A verify-only context is opened solely to pass a provider handle to cpUrlToNewUrl,
            // and it is closed again on every exit path.
            hProvLocal = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT);

            return TumarCspFunctions.cpUrlToNewUrl(urlOrProfile, param, paramType, hProvLocal);
        } finally {
            if (hProvLocal.longValue() != 0)
                TumarCspFunctions.cpReleaseContext(hProvLocal, 0);
        }
    }

    /**
     * When either side is null the other array itself is returned, not a copy; both null gives
     * null.
     */
    static public byte[] concat(byte[] A, byte[] B) {
        if(A == null && B==null)
            return null;
        else
        if(A == null)
            return B;
        else
             if(B==null)
                return A;
        else{
            byte[] C = new byte[A.length+B.length];
            System.arraycopy(A, 0, C, 0, A.length);
            System.arraycopy(B, 0, C, A.length, B.length);
            return C;
        }
    }

    /**
     * Takes the bytes after offset, splits them into two equal halves and reverses each half in
     * place of order. Bytes before offset are not returned, and with an odd remainder the last
     * byte is dropped. Nine bytes with offset 1 give two reversed four-byte halves, eight bytes in
     * all.
     */
    static public byte[] reverseParts(byte [] data, int offset){
        byte[] firstPart = inverseCopyByte(data,offset,(data.length-offset)/2);
        byte[] secondPart = inverseCopyByte(data,offset+(data.length-offset)/2,(data.length-offset)/2);
        return concat(firstPart,secondPart);
    }

    /**
     * Uses the same halving as reverseParts but keeps each half's order and puts the second half
     * first, so {1, 2, 3, 4} with offset 0 becomes {3, 4, 1, 2}.
     */
    static public byte[] swapParts(byte [] data, int offset){
        byte[] firstPart = copyByte(data,offset,(data.length-offset)/2);
        byte[] secondPart = copyByte(data,offset+(data.length-offset)/2,(data.length-offset)/2);
        return concat(secondPart,firstPart);
    }

    /**
     * The 256-entry table is rebuilt on every call from the reflected polynomial 0xEDB88320: each
     * entry shifts right eight times, XOR-ing in the polynomial whenever the dropped low bit was
     * 1.
     */
    static public int calcCRC(byte[] arr) {
        int[] crc_table = new int[256];
        long c;
        int crc = 0;
        for (int i = 0; i < 256; i++) {
            c = i;
            for (int j = 0; j < 8; j++) {
                long p = c;
                long q = c;
                q &= 1;
                c = q != 0 ? 0xedb88320L : 0;
                p >>= 1;
                c = p ^ c;
            }
            crc_table[i] = (int) c;
        }

        // The running value starts at 0. Each byte is folded in through the table entry chosen by
        // the low byte of (crc ^ b), and the final XOR with 0xffffffff inverts every bit.
        for (byte b : arr) {
            crc = (crc >>> 8) ^ (crc_table[(crc ^ b) & 0xff]);
        }
        crc = crc ^ 0xffffffff;
        return crc;
    }

    /**
     * Uses only the first 20 bytes of the digest, giving 20 * 8 / 5 = 32 characters; a shorter
     * array throws ArrayIndexOutOfBoundsException.
     */
    static public String hash2Ref(byte[] msgDigest) {
        return bin2base32(msgDigest, 0, 20);
    }

    /**
     * Output length is sz * 8 / 5 with integer division, so trailing bits that do not fill a group
     * of five are dropped; sz = 3 gives 24 bits, 4 characters, and 4 unused bits.
     */
    static public String bin2base32(byte[] bin, int offset, int sz) {
        if (sz > MAX_BASE32_SIZE) {
            throw new RuntimeException("Max size is " + MAX_BASE32_SIZE);
        }
        char[] base32 = new char[sz * 8 / 5];
        byte pair[] = new byte[2];
        byte bits[] = new byte[sz * 8];
        // The alphabet holds 32 symbols: the ten digits and 22 upper-case letters without I, L, O
        // and Q.
        String alf = "0123456789ABCDEFGHJKMNPRSTUVWXYZ";
        for (int i = 0, value; i < sz; i++) {
            // Spreads the input into a bit array: value is decoded from a pair holding the byte
            // and a zero using LibraryWrapper.SUN_CPU_ENDIAN, and each mask from 0x80 down to 0x01
            // records one 0 or 1.
            for (int j = 0, mask = 0x80; j < 8; j++, mask >>>= 1) {
                pair[1] = 0;
                pair[0] = bin[offset + i];
                value = byteToShort(pair, 0, LibraryWrapper.SUN_CPU_ENDIAN);
                if ((value & mask) != 0) {
                    bits[i * 8 + j] = 1;
                } else {
                    bits[i * 8 + j] = 0;
                }
            }
        }
        // Each five consecutive bits, first bit highest, form an index 0..31 into the alphabet.
        for (int i = 0; i < sz * 8 / 5; i++) {
            base32[i] = alf.charAt(bits[i * 5] << 4 | bits[i * 5 + 1] << 3 | bits[i * 5 + 2] << 2 |
                    bits[i * 5 + 3] << 1 | bits[i * 5 + 4]);
        }
        return new String(base32);
    }

    /**
     * Returns a 16-byte MD5 of the current time's Date.toString text; that text has one-second
     * resolution, so calls within the same second return equal digests.
     */
    static public byte[] makeIDKey() throws NoSuchAlgorithmException {
        Calendar calendar = Calendar.getInstance();
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        messageDigest.reset();
        return messageDigest.digest(calendar.getTime().toString().getBytes());
    }

    /**
     * Tries two layouts in turn: first CMS signed data, keeping only the first certificate its
     * store yields, then a bare DER certificate sequence. Any exception in either attempt yields
     * null for that attempt, so the method returns null instead of throwing when neither layout
     * parses.
     */
    public static byte[] getCertificateBlob(byte[] blob) {
        byte[] ret = null;
        try {
            CMSSignedData signedData = new CMSSignedData(blob);
            CertStore store = signedData.getCertificatesAndCRLs("Collection", (String) null);
            // A selector with no criteria set matches every certificate in the store.
            Collection crtColl = store.getCertificates(new X509CertSelector());
            Iterator itcert = crtColl.iterator();
            if (itcert.hasNext()) {
                X509Certificate cert = (X509Certificate) itcert.next();
                ret = cert.getEncoded();
            }

        } catch (Exception e) {
            ret = null;
        }
        ASN1InputStream in = null;
        try {

            // The fallback runs only when the CMS path produced nothing; the blob is re-encoded
            // through X509CertificateStructure, so a non-sequence or non-certificate object ends
            // in null.
            if (ret == null) {
                try {
                    in = new ASN1InputStream(blob);
                    DERSequence crtBlob = (DERSequence) in.readObject();
                    X509CertificateStructure x509CertificateStructure = new X509CertificateStructure(crtBlob);
                    ret = x509CertificateStructure.getEncoded();
                } catch (Exception e) {
                    ret = null;
                }
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
        return ret;
    }

    /**
     * Sums all lengths first so the result is allocated once; a null argument throws
     * NullPointerException, and no arguments yield an empty array.
     */
    static byte[] concatenate(byte[]... args) {
        int length = 0, pos = 0;
        for (byte[] arg : args)
            length += arg.length;

        byte[] result = new byte[length];
        for (byte[] arg : args) {
            System.arraycopy(arg, 0, result, pos, arg.length);
            pos += arg.length;
        }

        return result;
    }

    /**
     * Like getCertificateBlob, but collects every certificate and rebuilds each through the
     * "GAMMA" provider's X.509 factory. It returns an empty list, never null, when nothing parses.
     */
    public static List<Certificate> getCertificatesBlob(byte[] blob) {
        List<Certificate> ret = new LinkedList<>();
        try {

            CertificateFactory cf = CertificateFactory.getInstance("X.509", "GAMMA");
            CMSSignedData signedData = new CMSSignedData(blob);
            CertStore store = signedData.getCertificatesAndCRLs("Collection", (String) null);
            Collection crtColl = store.getCertificates(new X509CertSelector());
            Iterator itcert = crtColl.iterator();
            // If an exception stops this loop part way, the certificates already added stay in the
            // list and the non-empty list then skips the single-certificate fallback.
            while (itcert.hasNext()) {
                Certificate cert = cf.generateCertificate(new ByteArrayInputStream(((X509Certificate) itcert.next()).getEncoded()));
                ret.add(cert);
            }

        } catch (Exception e) {
            // not a CMS signed data blob, try a single certificate below
        }
        ASN1InputStream in = null;
        try {

            // The single-certificate attempt is made only when the CMS attempt added nothing.
            if (ret.isEmpty()) {
                try {
                    CertificateFactory cf = CertificateFactory.getInstance("X.509", "GAMMA");
                    in = new ASN1InputStream(blob);
                    DERSequence crtBlob = (DERSequence) in.readObject();
                    Certificate cert = cf.generateCertificate(new ByteArrayInputStream(crtBlob.getEncoded()));
                    ret.add(cert);
                } catch (Exception e) {
                    // not a certificate either, return what was collected
                }
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
        return ret;
    }

    /**
     * Returns the same array instance when it already has the requested length, otherwise a new
     * array of size bytes; a size larger than the input throws from System.arraycopy.
     */
    public static byte[] trimArray(final byte[] array, int size) {
        if (array == null) {
            return null;
        } else if (array.length == size) {
            return array;
        } else {
            byte[] res = new byte[size];
            System.arraycopy(array, 0, res, 0, size);
            return res;
        }
    }

    /**
     * Creates or overwrites the file; any failure, including an IOException, is rethrown unchecked
     * with the original as its cause.
     */
    public static void saveFile(byte[] data, String fileName) {
        try (FileOutputStream fileOutputStream = new FileOutputStream(new File(fileName))) {
            fileOutputStream.write(data);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static X509Certificate loadCertFromFile(String fileName) throws CertificateException, IOException, NoSuchProviderException {
        return loadCertFromFile(fileName,false);
    }

    /**
     * The buffer is sized from available() on the freshly opened file. With isB64 the bytes are
     * Base64-decoded before being handed to the "GAMMA" provider's X.509 factory.
     */
    public static X509Certificate loadCertFromFile(String fileName, boolean isB64) throws IOException, CertificateException, NoSuchProviderException {
        byte[] buf;
        try (FileInputStream f = new FileInputStream(fileName)) {
            buf = new byte[f.available()];
            f.read(buf, 0, f.available());
        }
        if (isB64)
            buf = Base64.decode(buf);
        CertificateFactory cf = CertificateFactory.getInstance("X.509", "GAMMA");
        return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(buf));
    }

    /**
     * Scans one directory level, loading each regular file as a raw certificate; the first file
     * that fails to parse aborts the whole call with its exception. listFiles returns null for a
     * path that is not a readable directory, which makes the loop throw NullPointerException.
     */
    public static ArrayList<X509Certificate> getAllCertsFromDir(String path) throws CertificateException, IOException, NoSuchProviderException {
        ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();
        File folder = new File(path);
        for (final File fileEntry : folder.listFiles()) {
            if (fileEntry.isFile()) {
                certs.add(loadCertFromFile(fileEntry.getAbsolutePath()));
            }
        }
        return certs;
    }

    /**
     * A null buffer returns null instead of reaching the certificate factory.
     */
    public static X509Certificate loadCertFromBlob(byte[] buf) throws CertificateException, NoSuchProviderException {
        if (buf == null)
            return null;
        CertificateFactory cf = CertificateFactory.getInstance("X.509", "GAMMA");
        return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(buf));
    }

    /**
     * Sizes the buffer from available() and reads into it once; the stream is closed in finally
     * whether or not reading succeeds.
     */
    public static byte[] loadFile(String fileName) throws IOException {
        FileInputStream fi = null;
        try {
            fi = new FileInputStream(fileName);
            int size = fi.available();
            byte[] bt = new byte[size];
            fi.read(bt);
            return bt;
        } finally {
            if (fi != null) fi.close();
        }
    }
}
