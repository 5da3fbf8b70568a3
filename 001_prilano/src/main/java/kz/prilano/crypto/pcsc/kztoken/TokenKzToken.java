/*
 * Drives a smart-card token with raw ISO 7816-4 APDUs. The constructor opens one terminal
 * connection, and each method then builds command bytes, sends them on the basic channel and wraps
 * the status word and data in a ResponceCard. Objects on the card are reached through getPathDir,
 * which asks the card for a directory path by a type byte and selects it. After that, getFCP,
 * delFile, createFile, read and write act on the current selection, so the order of calls matters.
 * getSignature chooses a signing path from the key's type byte, and KeyPairDH routes key agreement
 * to two variants that stage parameters in a temporary file 0xFA. Most failures surface as a
 * CardException whose message is the status word in decimal.
 */
package kz.prilano.crypto.pcsc.kztoken;

import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import kz.prilano.core.UtilCM;
import kz.prilano.crypto.pcsc.ResponceCard;
import kz.prilano.crypto.pcsc.android.Card;
import kz.prilano.crypto.pcsc.android.CardChannel;
import kz.prilano.crypto.pcsc.android.CardException;
import kz.prilano.crypto.pcsc.android.CardTerminal;
import kz.prilano.crypto.pcsc.android.CommandAPDU;
import kz.prilano.crypto.pcsc.android.ResponseAPDU;
import kz.prilano.crypto.pcsc.android.TerminalFactory;

/**
 * Keeps one card connection for its whole lifetime. Every command method reuses ch and overwrites
 * capdu and respApdu, so calls on one instance must not overlap.
 */
public class TokenKzToken {
    private ResponseAPDU respApdu = null;
    private CommandAPDU capdu = null;
    private Card sc = null;
    private CardChannel ch = null;
    private TerminalFactory factory = null;
    private CardTerminal terminal = null;
    private String atr;
    private boolean isSupportTAPDU = false;

    public TokenKzToken(String reader) throws CardException {
        factory = TerminalFactory.getDefault();
        List<CardTerminal> terminals = factory.terminals().listTerminals(reader);
        // If listTerminals returns an empty list, get(0) throws IndexOutOfBoundsException before
        // any connection is attempted.
        terminal = terminals.get(0);
        sc = terminal.connect("*");
        isSupportTAPDU = sc.isSupportTAPDU();
        atr = UtilCM.array2hex(sc.getATR().getBytes());
        ch = sc.getBasicChannel();
    }

    /**
     * Sends GET DATA (INS 0xCA) with P1-P2 0x0189 and Le 0x26. The status word is not checked, so
     * callers must test getRetCode themselves.
     */
    public ResponceCard getStatus() throws CardException {
        byte[] apdu = {(byte) 0x00, (byte) 0xCA, (byte) 0x01, (byte) 0x89, (byte) 0x26};
        capdu = new CommandAPDU(apdu);
        respApdu = ch.transmit(capdu);
        return new ResponceCard(respApdu.getSW(), respApdu.getData());
    }

    /**
     * Same GET DATA form as getStatus, but with P2 0x81 and Le 0xFF. The status is likewise
     * returned unchecked.
     */
    public ResponceCard getSerial() throws CardException {
        byte[] apdu = {(byte) 0x00, (byte) 0xCA, (byte) 0x01, (byte) 0x81, (byte) 0xFF};
        capdu = new CommandAPDU(apdu);
        respApdu = ch.transmit(capdu);
        return new ResponceCard(respApdu.getSW(), respApdu.getData());
    }

    /**
     * Sends VERIFY (INS 0x20) for the reference in right, carrying the PIN bytes. On any status
     * other than 0x9000 it sends a second VERIFY with no data, and it returns that second status
     * rather than the failed attempt's.
     */
    @SuppressWarnings("Duplicates")
    public ResponceCard verifyPin(byte right, String pin) throws CardException {
        // pin.getBytes() uses the platform default charset, so the bytes sent for a non-ASCII PIN
        // depend on the platform.
        respApdu = ch.transmit(new CommandAPDU((byte) 0x00, (byte) 0x20, (byte) 0x00, right, pin.getBytes()));
        if (respApdu.getSW() != 0x9000) {
            respApdu = ch.transmit(new CommandAPDU((byte) 0x00, (byte) 0x20, (byte) 0x00, right));
        }
        return new ResponceCard(respApdu.getSW(), respApdu.getData());
    }

    /**
     * Builds a single CHANGE REFERENCE DATA (INS 0x24) with P1 0x01 and P2 right. The data is a
     * 0x80 0x02 block carrying the two-byte length, followed by 0xA5 and the length, then the PIN.
     * This is the same layout that ChangeReferenceData uses when it needs no chaining.
     */
    public ResponceCard changePin(byte right, String pin) throws CardException {
        // For a 6-character PIN: the array is 17 bytes, Lc = 12 (6 header data bytes + 6 PIN
        // bytes), and the PIN starts at index 11.
        byte[] apdu = new byte[11+pin.length()];
        apdu[0] = 0x00;
        apdu[1] = 0x24;
        apdu[2] = 0x01;
        apdu[3] = right;
        apdu[4] = (byte)(6+pin.length());
        apdu[5] = (byte)0x80;
        apdu[6] = (byte)0x02;
        apdu[7] = 0x00;
        apdu[8] = (byte)pin.length();
        apdu[9] = (byte)0xA5;
        apdu[10] = (byte)pin.length();
        System.arraycopy(pin.getBytes(), 0,apdu, 11, pin.length());

        capdu = new CommandAPDU(apdu);
        respApdu = ch.transmit(capdu);
        return new ResponceCard(respApdu.getSW(), respApdu.getData());
    }

    /**
     * Selects by path (P1 0x08) through 1000/1010/1010 with no Le. Only the status word matters to
     * callers, for example 0x9000 versus 0x6A82.
     */
    public ResponceCard isContainer() throws CardException {
        byte[] apdu = {(byte) 0x00, (byte) 0xA4, (byte) 0x08, (byte) 0x04, (byte) 0x06, (byte) 0x10, (byte) 0x00, (byte) 0x10, (byte) 0x10, (byte) 0x10, (byte) 0x10};
        capdu = new CommandAPDU(apdu);
        respApdu = ch.transmit(capdu);
        return new ResponceCard(respApdu.getSW(), respApdu.getData());
    }

    public ResponceCard readContainer() throws CardException {
        // Selects file 0x1010 by identifier (P1 0x00) relative to the card's current selection,
        // with Le 0xFF so the card returns the file control parameters (FCP).
        byte[] apdu = {(byte) 0x00, (byte) 0xA4, (byte) 0x00, (byte) 0x04, (byte) 0x02, (byte) 0x10, (byte) 0x10, (byte) 0xFF};
        capdu = new CommandAPDU(apdu);
        respApdu = ch.transmit(capdu);
        if (respApdu.getSW() != 0x9000) {
            throw new CardException(Integer.toString(respApdu.getSW()));
        }
        byte[] data = respApdu.getData();
        int i;
        // Scans from index 2, just past the template tag and its length byte, up to the length
        // value in data[1], looking for the file-length tag 0x80. If the tag is absent, i ends at
        // data[1].
        for (i = 2; i < data[1]; i++) {
            if (data[i] == (byte) RT_FCP_FILE_LEN)
                break;
        }
        // The size value starts at i + 2, after the tag and its own length byte. It becomes the
        // number of bytes read from offset 0.
        int sz = UtilCM.byteToShort(data, i + 2, 1);
        return read(0, sz);
    }

    /**
     * Selects the directory path 1000/1010 without asking for data. writeContainer uses the
     * returned status to decide whether that directory must be created.
     */
    private ResponceCard selectMapDir() throws CardException {
        byte[] apdu = {(byte) 0x00, (byte) 0xA4, (byte) 0x08, (byte) 0x04, (byte) 0x04, (byte) 0x10, (byte) 0x00, (byte) 0x10, (byte) 0x10};
        capdu = new CommandAPDU(apdu);
        respApdu = ch.transmit(capdu);
        return new ResponceCard(respApdu.getSW());
    }

    /**
     * Sends DELETE FILE (INS 0xE4) for a two-byte identifier on the current selection. Callers
     * pass a one-byte id as (short)(id & 0xFF), so 0xFA becomes 0x00FA instead of the
     * sign-extended 0xFFFA.
     */
    private ResponceCard delFile(short id) throws CardException {
        byte[] apdu = {(byte) 0x00, (byte) 0xE4, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x10, (byte) 0x10};
        // Identifier bytes are big-endian. For example, 0x1010 gives 10 10 and 0x00FA gives 00 FA.
        apdu[5] = (byte) (id >> 8);
        apdu[6] = (byte) (id & 0xFF);
        capdu = new CommandAPDU(apdu);
        respApdu = ch.transmit(capdu);
        return new ResponceCard(respApdu.getSW());
    }

    /**
     * Sends CREATE FILE (INS 0xE0) with Lc 0x1F (31 bytes), holding an FCP template 0x62 0x1D
     * whose tags are 0x82 descriptor, 0x80 size, 0x83 identifier and 0x86 security attributes.
     */
    private ResponceCard createFile(short id, short size, boolean isPrivate) throws CardException {
        byte access = 0x42;
        byte sec = 0x00;
        // A private file gets access byte 0x43 instead of 0x42 and security byte 0x02 instead of
        // 0x00. Both bytes sit at the start of the 0x86 value.
        if (isPrivate) {
            access |= 1;
            sec = 0x02;
        }
        // Size and identifier are written big-endian. For example, a 1500-byte file gives 0x80
        // 0x02 05 DC, and id 0x1010 gives 0x83 0x02 10 10.
        byte[] apdu = {(byte) 0x00, (byte) 0xE0, (byte) 0x00, (byte) 0x00, (byte) 0x1F, (byte) 0x62, (byte) 0x1D, (byte) 0x82, (byte) 0x02,
                (byte) 0x01, (byte) 0x00, (byte) 0x80, (byte) 0x02, (byte) (size >> 8), (byte) (size & 0xFF), (byte) 0x83, (byte) 0x02, (byte) (id >> 8), (byte) (id & 0xFF),
                (byte) 0x86, (byte) 0x0F, (byte) access, (byte) sec, (byte) 0x02, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x02
                , (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,};
        capdu = new CommandAPDU(apdu);
        respApdu = ch.transmit(capdu);
        return new ResponceCard(respApdu.getSW());
    }

    /**
     * First selects path 1000 and throws if that fails, then creates a child directory with the
     * given identifier beneath it.
     */
    private ResponceCard createDir(short id) throws CardException {
        byte[] apdu = {(byte) 0x00, (byte) 0xA4, (byte) 0x08, (byte) 0x04, (byte) 0x02, (byte) 0x10, (byte) 0x00};
        capdu = new CommandAPDU(apdu);
        respApdu = ch.transmit(capdu);
        if (respApdu.getSW() != 0x9000) {
            throw new CardException(Integer.toString(respApdu.getSW()));
        }
        // Differs from createFile's template in its descriptor byte (0x38 instead of 0x01), its
        // fixed size value 0x0010, its security bytes 0x43 0x02 and the 0xFF near the end of the
        // 0x86 value.
        apdu = new byte[]{(byte) 0x00, (byte) 0xE0, (byte) 0x00, (byte) 0x00, (byte) 0x1F, (byte) 0x62, (byte) 0x1D, (byte) 0x82, (byte) 0x02,
                (byte) 0x38, (byte) 0x00, (byte) 0x80, (byte) 0x02, (byte) 0x00, (byte) 0x10, (byte) 0x83, (byte) 0x02, (byte) (id >> 8), (byte) (id & 0xFF),
                (byte) 0x86, (byte) 0x0F, (byte) 0x43, (byte) 0x02, (byte) 0x02, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xFF
                , (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
        capdu = new CommandAPDU(apdu);
        respApdu = ch.transmit(capdu);
        return new ResponceCard(respApdu.getSW());
    }

    /**
     * Replaces the container file 0x1010 inside directory 1000/1010 with cont. The directory is
     * created when the select answers 0x6A82, and any other failure throws.
     */
    public ResponceCard writeContainer(byte[] cont) throws CardException {
        ResponceCard responceCard = selectMapDir();
        if (responceCard.getRetCode() != 0x9000) {
            if (responceCard.getRetCode() == 0x6A82)//dir not exists selected rootDir
            {
                responceCard = createDir((short) 0x1010);
                if (responceCard.getRetCode() != 0x9000) {
                    throw new CardException(Integer.toString(responceCard.getRetCode()));
                }
            } else
                throw new CardException(Integer.toString(responceCard.getRetCode()));
        }
        // The delete status is ignored, so a missing old file does not stop the write. A failed
        // create is what aborts the method.
        responceCard = delFile((short) 0x1010);
        responceCard = createFile((short) 0x1010, (short) cont.length, false);
        if (responceCard.getRetCode() != 0x9000) {
            throw new CardException(Integer.toString(responceCard.getRetCode()));
        }
        responceCard = write(0, cont);
        return responceCard;
    }

    /**
     * Sends data from index offset onward as UPDATE BINARY (INS 0xD6) commands of at most 250
     * bytes each. P1-P2 carries the card-side offset curr, which always starts at 0.
     */
    public ResponceCard write(int offset, byte[] data) throws CardException {
        int len = data.length-offset;
        int part = 0xFA; //250
        int curr = 0;
        // For 600 bytes with offset 0, the loop sends 250 bytes at 0, 250 bytes at 250 and 100
        // bytes at 500.
        while (curr < len) {
            if (part > len-curr)
                part = len-curr;
            byte[] apdu = new byte[part + 5];
            apdu[0] = 0x00;
            apdu[1] = (byte) 0xD6;
            apdu[2] = (byte) (curr >> 8);
            apdu[3] = (byte) (curr & 0xFF);
            apdu[4] = (byte) part;
            System.arraycopy(data, curr+offset, apdu, 5, part);

            capdu = new CommandAPDU(apdu);
            respApdu = ch.transmit(capdu);
            // Stops at the first rejected chunk. The bytes before it stay written on the card.
            if (respApdu.getSW() != 0x9000)
                break;
            curr += part;
        }
        // Reports the status of the last command sent on the channel. If there was nothing to
        // send, this is the status of whatever command preceded the call.
        return new ResponceCard(respApdu.getSW());
    }

    /**
     * Reads size bytes from the selected file with READ BINARY (INS 0xB0) in pieces of at most 250
     * bytes, using P1-P2 as the card offset and Le as the piece length.
     */
    public ResponceCard read(int offset, int size) throws CardException {
        byte[] fl = null;
        fl = new byte[size];

        int part = 0xFA; //250
        byte[] apdu = new byte[5];
        int curr = 0;
        while (curr < size) {
            if (part > size-curr)
                part = size-curr;
            apdu[0] = 0x00;
            apdu[1] = (byte) 0xB0;
            apdu[2] = (byte) (curr >> 8);
            apdu[3] = (byte) (curr & 0xFF);
            apdu[4] = (byte) part;

            capdu = new CommandAPDU(apdu);
            respApdu = ch.transmit(capdu);
            // On failure, the bytes read so far stay in fl, the rest stay zero, and the failing
            // status word is returned.
            if (respApdu.getSW() != 0x9000)
                break;
            System.arraycopy(respApdu.getData(), 0, fl, curr+offset, part);
            curr += part;
        }
        // fl is always non-null at this point, so the buffer is returned even after a failed read.
        return new ResponceCard(respApdu.getSW(), fl == null ? respApdu.getData() : fl);
    }

    /**
     * Uses GET DATA with P2 = type to ask the card for a path, then SELECTs that path by P1 0x08.
     * When isDir is false, it appends two more bytes, 0x00 and id, so that a file inside that
     * directory is selected. Throws if the path query fails, but returns the SELECT status
     * unchecked, so a 0x6A82 there means "not present".
     */
    public ResponceCard getPathDir(byte type, boolean isDir, byte id) throws CardException {
        byte[] apdu = {(byte) 0x00, (byte) 0xCA, (byte) 0x01, (type), (byte) 0x00};
        capdu = new CommandAPDU(apdu);
        respApdu = ch.transmit(capdu);
        if (respApdu.getSW() != 0x9000) {
            throw new CardException(Integer.toString(respApdu.getSW()));
        }
        int len = respApdu.getData().length;
        // For a 4-byte path, Lc becomes 6 for a file or stays 4 for a directory, making an 11-byte
        // or 9-byte command.
        if (!isDir)
            len += 2;
        apdu = new byte[5 + len];
        apdu[0] = 0x00;
        apdu[1] = (byte) 0xA4;
        apdu[2] = (byte) 0x08;
        apdu[3] = (byte) 0x04;
        apdu[4] = (byte) len;
        System.arraycopy(respApdu.getData(), 0, apdu, 5, respApdu.getData().length);
        // Index 5 + pathLength stays 0x00 and the id goes into the next byte, so the two appended
        // bytes form the identifier 00 id.
        if (!isDir)
            apdu[respApdu.getData().length+6] = id;
        capdu = new CommandAPDU(apdu);
        respApdu = ch.transmit(capdu);
        return new ResponceCard(respApdu.getSW());
    }

    /**
     * Selects file 00 id by identifier under the current directory, with Le 0xFF, and returns its
     * FCP bytes with the status unchecked. It relies on an earlier getPathDir or other select
     * having set the directory.
     */
    public ResponceCard getFCP(byte id) throws CardException {
        byte[] apdu = {(byte) 0x00, (byte) 0xA4, (byte) 0x00, (byte) 0x04, (byte) 0x02, (byte) 0x00, id, (byte) 0xFF};
        capdu = new CommandAPDU(apdu);
        respApdu = ch.transmit(capdu);
        return new ResponceCard(respApdu.getSW(), respApdu.getData());
    }

    /**
     * Returns the first index from 2 onward where tag occurs, or data.length if it never does.
     * Index 2 skips the outer template tag and length.
     */
    public int findIndx(byte tag, byte[] data) {
        int i = 2;
        while (i < data.length) {
            if (data[i] == tag)
                break;
            i++;
        }
        return i;
    }

    /**
     * Generates a key pair under object id newId in the directory that the card reports for type
     * 0x21. algType 1 or 2 only sets the ex byte (0 or 1). keyAlgID is 0x20 either way, and any
     * other algType throws before the card is touched.
     */
    public ResponceCard genKeyPair(int algType, byte newId) throws CardException {
        byte keyAlgID = (byte) 0x20;
        byte ex = (byte) 0x00;
        if (algType == 1)//keyExchange
        {
            keyAlgID = (byte) 0x20;
            ex = (byte) 0x00;
        } else if (algType == 2) {
            keyAlgID = (byte) 0x20;
            ex = (byte) 0x01;
        } else {
            throw new IllegalArgumentException("Unknown algorithm type: " + algType);
        }
        // If an object with this id already exists in that directory, it is deleted first, and a
        // failed delete throws. Because the lookup also selects the directory, the creates below
        // run there.
        ResponceCard responceCard = getPathDir((byte) 0x21, false, newId);
        if (responceCard.getRetCode() == 0x9000) {
            responceCard = delFile((short) (newId & 0xFF));
            if (responceCard.getRetCode() != 0x9000) {
                throw new CardException(Integer.toString(responceCard.getRetCode()));
            }
        }
        // Creates the first of three files sharing newId, with size 0x1A and a 0x85 record
        // starting 0x1F 00 00 FF. The two that follow use sizes 0x20 and 0x40, with 0x85 records
        // beginning 0x03 and 0x13 followed by keyAlgID and ex.
        byte[] apdu = {(byte) 0x00, (byte) 0xE0, (byte) 0x00, (byte) 0x00, (byte) 0x27, (byte) 0x62, (byte) 0x25, (byte) 0x82, (byte) 0x02,
                (byte) 0x10, (byte) 0x00, (byte) 0x80, (byte) 0x02, (byte) 0x00, (byte) 0x1A, (byte) 0x83, (byte) 0x02, (byte) 0x00, newId,
                (byte) 0x85, (byte) 0x06, (byte) 0x1F, (byte) 0x00, (byte) 0x00, (byte) 0xFF, (byte) 0x00, (byte) 0x00,
                (byte) 0x86, (byte) 0x0F, (byte) 0x46, (byte) 0x00, (byte) 0x02, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x02
                , (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
        capdu = new CommandAPDU(apdu);
        respApdu = ch.transmit(capdu);
        if (respApdu.getSW() != 0x9000) {
            throw new CardException(Integer.toString(respApdu.getSW()));
        }
        apdu = new byte[]{(byte) 0x00, (byte) 0xE0, (byte) 0x00, (byte) 0x00, (byte) 0x27, (byte) 0x62, (byte) 0x25, (byte) 0x82, (byte) 0x02,
                (byte) 0x10, (byte) 0x00, (byte) 0x80, (byte) 0x02, (byte) 0x00, (byte) 0x20, (byte) 0x83, (byte) 0x02, (byte) 0x00, newId,
                (byte) 0x85, (byte) 0x06, (byte) 0x03, keyAlgID, ex, (byte) 0xFF, (byte) 0x00, (byte) 0x00,
                (byte) 0x86, (byte) 0x0F, (byte) 0x47, (byte) 0x02, (byte) 0x02, (byte) 0x02, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x02
                , (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
        capdu = new CommandAPDU(apdu);
        respApdu = ch.transmit(capdu);
        if (respApdu.getSW() != 0x9000) {
            throw new CardException(Integer.toString(respApdu.getSW()));
        }
        apdu = new byte[]{(byte) 0x00, (byte) 0xE0, (byte) 0x00, (byte) 0x00, (byte) 0x27, (byte) 0x62, (byte) 0x25, (byte) 0x82, (byte) 0x02,
                (byte) 0x10, (byte) 0x00, (byte) 0x80, (byte) 0x02, (byte) 0x00, (byte) 0x40, (byte) 0x83, (byte) 0x02, (byte) 0x00, newId,
                (byte) 0x85, (byte) 0x06, (byte) 0x13, keyAlgID, ex, (byte) 0xFF, (byte) 0x00, (byte) 0x00,
                (byte) 0x86, (byte) 0x0F, (byte) 0x46, (byte) 0x00, (byte) 0x02, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x02
                , (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
        capdu = new CommandAPDU(apdu);
        respApdu = ch.transmit(capdu);
        if (respApdu.getSW() != 0x9000) {
            throw new CardException(Integer.toString(respApdu.getSW()));
        }
        // INS 0x46 with P1 0x80, P2 newId and Le 0x40 asks the card to generate into those files.
        // The 64 returned data bytes become the result.
        apdu = new byte[]{(byte) 0x00, (byte) 0x46, (byte) 0x80, newId, (byte) 0x40};
        capdu = new CommandAPDU(apdu);
        respApdu = ch.transmit(capdu);
        if (respApdu.getSW() != 0x9000) {
            throw new CardException(Integer.toString(respApdu.getSW()));
        }
        return new ResponceCard(respApdu.getSW(), respApdu.getData());
    }

    /**
     * Deletes id from the directories of types 0x25, 0x22, 0x23 and 0x21, in that order. Absence
     * (0x6A82) is skipped, any other lookup status throws, and delete statuses are ignored. It
     * reports 0x9000 whenever it reaches the end.
     */
    public ResponceCard delObject(byte id) throws CardException {
        ResponceCard responceCard = getPathDir((byte) 0x25, false, id);
        if (responceCard.getRetCode() == 0x9000) {
            delFile((short) (id & 0xFF));
        } else if (responceCard.getRetCode() != 0x6A82) {
            throw new CardException(Integer.toString(responceCard.getRetCode()));
        }
        responceCard = getPathDir((byte) 0x22, false, id);
        if (responceCard.getRetCode() == 0x9000) {
            delFile((short) (id & 0xFF));
        } else if (responceCard.getRetCode() != 0x6A82) {
            throw new CardException(Integer.toString(responceCard.getRetCode()));
        }
        responceCard = getPathDir((byte) 0x23, false, id);
        if (responceCard.getRetCode() == 0x9000) {
            delFile((short) (id & 0xFF));
        } else if (responceCard.getRetCode() != 0x6A82) {
            throw new CardException(Integer.toString(responceCard.getRetCode()));
        }
        responceCard = getPathDir((byte) 0x21, false, id);
        if (responceCard.getRetCode() == 0x9000) {
            delFile((short) (id & 0xFF));
        } else if (responceCard.getRetCode() != 0x6A82) {
            throw new CardException(Integer.toString(responceCard.getRetCode()));
        }
        return new ResponceCard(0x9000);
    }

    /**
     * Signs with key id: first an MSE (INS 0x22, P1-P2 0x41B6) naming tag 0x95 value 0x40 and key
     * reference 0x84 id. Then PSO (INS 0x2A, P1-P2 0x9E9A) with Lc 0x20 and Le 0x40.
     */
    public ResponceCard signature(byte id, byte[] hash) throws CardException {
        byte[] apdu = {(byte) 0x00, (byte) 0x22, (byte) 0x41, (byte) 0xB6, (byte) 0x06, (byte) 0x95
                , (byte) 0x01, (byte) 0x40, (byte) 0x84, (byte) 0x01, id};
        capdu = new CommandAPDU(apdu);
        respApdu = ch.transmit(capdu);
        if (respApdu.getSW() != 0x9000) {
            throw new CardException(Integer.toString(respApdu.getSW()));
        }
        apdu = new byte[38];
        apdu[0] = (byte) 0x00;
        apdu[1] = (byte) 0x2A;
        apdu[2] = (byte) 0x9E;
        apdu[3] = (byte) 0x9A;
        apdu[4] = (byte) 0x20;
        // Exactly the first 32 bytes of hash are sent. A shorter array makes System.arraycopy
        // throw IndexOutOfBoundsException, and any extra bytes are dropped; getSignature checks
        // for 32 before calling.
        System.arraycopy(hash, 0, apdu, 5, 32);
        apdu[37] = (byte) 0x40;
        capdu = new CommandAPDU(apdu);
        respApdu = ch.transmit(capdu);
        return new ResponceCard(respApdu.getSW(), respApdu.getData());
    }

    /**
     * Selects the directory for type 0x25 itself (isDir true, so the id byte 0 is not used) and
     * recreates file 00 id there, sized to certBlob and non-private, then writes the blob from
     * offset 0.
     */
    public ResponceCard setCertificate(byte id, byte[] certBlob) throws CardException {
        ResponceCard responceCard = getPathDir((byte) 0x25, true, (byte) 0);
        if (responceCard.getRetCode() != 0x9000) {
            throw new CardException(Integer.toString(responceCard.getRetCode()));
        }
        // The delete status is ignored so that a first-time store works. Only the create decides
        // success.
        delFile((short) (id & 0xFF));
        responceCard = createFile((short) (id & 0xFF), (short) certBlob.length, false);
        if (responceCard.getRetCode() != 0x9000) {
            throw new CardException(Integer.toString(responceCard.getRetCode()));
        }
        responceCard = write(0, certBlob);
        return responceCard;
    }

    /**
     * Selects certificate file id in the type-0x25 directory, then re-selects it with getFCP to
     * learn its size from the 0x80 tag, and reads that many bytes.
     */
    public ResponceCard getCertificate(byte id) throws CardException {
        ResponceCard responceCard = getPathDir((byte) 0x25, false, id);
        if (responceCard.getRetCode() != 0x9000) {
            throw new CardException(Integer.toString(responceCard.getRetCode()));
        }
        responceCard = getFCP(id);
        byte[] fcp = responceCard.getData();
        int indx = findIndx((byte) RT_FCP_FILE_LEN, fcp);
        // indx + 2 points past the 0x80 tag and its length byte. The getFCP status is not checked
        // before the FCP is parsed.
        short size = UtilCM.byteToShort(fcp, indx + 2, 1);
        responceCard = read(0, size);
        return responceCard;
    }

    /**
     * Maps type 0 to directory type 0x23, 1 to 0x22 and 2 to 0x25, then checks that 00 id can be
     * selected there. Types 3 and 4 instead compare the key type byte from getKeyType with 0x23 or
     * 0x43.
     */
    public boolean isObjectExists(byte id, short type) throws CardException {
        boolean ret = false;
        byte tp = 0;
        switch (type) {
            case 0:
                tp = 0x23;
                break;
            case 1://keyValue
                tp = 0x22;
                break;
            case 2://file
                tp = 0x25;
                break;
            case 3://RSAKey
            {
                // Any exception, including a CardException from a failed FCP select, is printed
                // and turned into false, so a missing key reads as "not this type".
                try {
                    tp = getKeyType(id);
                    return tp == 0x23;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }
            }
            case 4://GOSTKey
            {
                try {
                    tp = getKeyType(id);
                    return tp == 0x43;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }
            }
            // Any other type leaves tp at 0, and the card is still queried with path type 0.
            default:
                ret = false;
                break;
        }
        ResponceCard responceCard = getPathDir(tp, false, id);
        if (responceCard.getRetCode() == 0x9000)
            ret = true;
        return ret;
    }

    /**
     * Returns 2 when the byte at indx + 4 of the 0x85 record is non-zero, otherwise 1. That is the
     * position where genKeyPair writes ex, after the first value byte and keyAlgID. Works on the
     * current directory through getFCP.
     */
    public byte getKeyAlgID(byte id) throws CardException {
        byte ret = 1;
        ResponceCard responceCard = getFCP(id);
        if (responceCard.getRetCode() != 0x9000) {
            throw new CardException(Integer.toString(responceCard.getRetCode()));
        }
        byte[] data = responceCard.getData();
        int indx = findIndx((byte) RT_FCP_RSF_INFO, data);
        byte isEx = data[indx + 4];
        if (isEx != 0)
            ret = 2;
        return ret;//1-keyEx, 2-keyAuthen
    }

    /**
     * Selects object id in the type-0x22 directory and reads exactly 64 bytes from offset 0,
     * whatever the file's real size.
     */
    public ResponceCard getPublicKey(byte id) throws CardException {
        ResponceCard responceCard = getPathDir((byte) 0x22, false, id);
        if (responceCard.getRetCode() != 0x9000) {
            throw new CardException(Integer.toString(responceCard.getRetCode()));
        }
        responceCard = read(0, 0x40);
        return responceCard;
    }

    int ERROR_INVALID_PARAMETER = 87;

    /**
     * Identifier of the temporary file the key-agreement methods create and delete. As a byte cast
     * it is 0xFA, and as a delFile argument it is 0x00FA.
     */
    final static short mseFileID = (short) 0xFA;       // если MSE выполняется с указанием идентификатора файла

    final static int CLA_ONLY_CMD = 0;    // единственная или последняя APDU в цепочке APDU
    final static int CLA_CHAIN_LAST = 0;    // последняя APDU в цепочке APDU
    /**
     * 16 is 0x10, the CLA bit set on every chained APDU except the last. The one-command and
     * last-in-chain values are both 0.
     */
    final static int CLA_CHAIN_NOT_LAST = 16;    // НЕ последняя APDU в цепочке APDU

    final static int MAX_LE_LEN = 256;
    /**
     * Largest single-byte Lc. ChangeReferenceData subtracts 6 from it for its first-command header
     * (giving 249) and 2 for later commands (giving 253).
     */
    final static int MAX_LC_LEN = 255;
    final static int MAX_RUTOKEN_ECP_APDU_LEN = 261;

    final static byte INS_CHANGE_REFERENCE_DATA = 0x24;
    int GALOIS_FILD_LEN = 32;
    /**
     * FCP tags searched by findIndx: 0x83 identifier, 0x80 file length, and 0x85 record holding
     * the key type and ex bytes.
     */
    int RT_FCP_FILE_ID = 0x83; //  Идентификатор файла
    int RT_FCP_FILE_LEN = 0x80;
    int RT_FCP_RSF_INFO = 0x85;

    /**
     * For 600 (0x0258), HIBYTE gives 0x02 and LOBYTE gives 0x58.
     */
    static byte HIBYTE(int value) {
        return (byte) ((value >> 8) & (0xFF));
    }

    static byte LOBYTE(int value) {
        return (byte) (value & (0xFF));
    }

    //!----------------------------------------------------------------------------
    // путь к файлу ключа через идентификатор ключа, получаем тип ключа функции getKeyType(byte id) и сравнивает с константами
    // return type -> 0x43 - GOST, 0x23 - RSA.
    public byte getKeyType(byte id) throws CardException {
        // Selects 00 id with getFCP under the current directory and returns the byte at indx + 2,
        // the first value byte after the 0x85 tag and its length. Callers compare it with 0x23 and
        // 0x43. Throws if the select fails.
        byte ret = 1;
        ResponceCard responceCard = getFCP(id);
        if (responceCard.getRetCode() != 0x9000) {
            throw new CardException(Integer.toString(responceCard.getRetCode()));
        }
        byte[] data = responceCard.getData();
        int indx = findIndx((byte) RT_FCP_RSF_INFO, data);
        byte type = data[indx + 2];
        byte isEx = data[indx + 4];
        if (isEx != 0)
            ret = 2;
        return type;
    }

    //!--------------------------------------------------------------------------------------------
// проверка на размер входных данных согласно типу ключа и дальнейшее выполнение согласно типу,
// достаем из функции getKeyType(byte id) и сравниваем
    public ResponceCard KeyPairDH(byte id, byte[] UKM, byte[] pubKey) throws CardException {
        // Requires an 8-byte UKM. A key whose type byte is 0x43 needs a 128-byte peer public key
        // and goes to VKO_DHy15_256; every other key needs 64 bytes and goes to VKO_DH.
        if (UKM.length != 8) {
            throw new CardException("UKM size must be 8");
        }
        if (isObjectExists(id, (short) 4)) //4 - gostkey (check key pair from map file)
        {
            if (pubKey.length != 0x80) {
                throw new CardException("pubKey size must be 0x80");
            } else
            {
                return VKO_DHy15_256(id, UKM, pubKey);
            }
        } else {
            if (pubKey.length != 0x40) {
                throw new CardException("pubKey size must be 0x40");
            }
            return VKO_DH(id, UKM, pubKey);
        }
    }

    /**
     * Agreement for 64-byte peer keys. It recreates temporary file 0xFA, loads the parameters with
     * ChangeReferenceData, restores them with an MSE, runs a PSO with the peer key, then deletes
     * the temporary file. The PSO output is returned only if that cleanup also succeeds.
     */
    public ResponceCard VKO_DH(byte id, byte[] UKM, byte[] pubKey) throws CardException {
        // Removes a file 0xFA left behind by an earlier run, because the create below would
        // otherwise meet an existing identifier.
        ResponceCard responceCard = getPathDir((byte) 0x21, false, (byte) mseFileID);
        if (responceCard.getRetCode() == 0x9000) {
            responceCard = delFile(mseFileID);
            if (responceCard.getRetCode() != 0x9000) {
                throw new CardException(Integer.toString(responceCard.getRetCode()));
            }
        }
        // This template puts the 0x80 size (0x1A) before the 0x82 descriptor and leaves the whole
        // 0x86 value zero, unlike the templates in createFile.
        byte[] apdu = {(byte) 0x00, (byte) 0xE0, (byte) 0x00, (byte) 0x00, (byte) 0x27, (byte) 0x62, (byte) 0x25, (byte) 0x80, (byte) 0x02,
                (byte) 0x00, (byte) 0x1A, (byte) 0x82, (byte) 0x02, (byte) 0x10, (byte) 0x00, (byte) 0x83, (byte) 0x02, (byte) 0x00, (byte) 0xFA,
                (byte) 0x85, (byte) 0x06, (byte) 0x1F, (byte) 0x00, (byte) 0x00, (byte) 0xAA, (byte) 0x00, (byte) 0x00,
                (byte) 0x86, (byte) 0x0F, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
        capdu = new CommandAPDU(apdu);
        respApdu = ch.transmit(capdu);
        if (respApdu.getSW() != 0x9000) {
            throw new CardException(Integer.toString(respApdu.getSW()));
        }
        // A 26-byte 0x7B template: 0x80 names file 0xFA, and 0xA6 wraps 0x95 0x40, 0x80 0x00, key
        // reference 0x84 id and the 8 UKM bytes under 0x87. At 26 bytes, ChangeReferenceData sends
        // it as one command.
        byte[] refData = {(byte) 0x7B, (byte) 0x18, (byte) 0x80, (byte) 0x01, (byte) 0xFA, (byte) 0xA6, (byte) 0x13, (byte) 0x95
                , (byte) 0x01, (byte) 0x40, (byte) 0x80, (byte) 0x01, (byte) 0x00, (byte) 0x84, (byte) 0x01, id
                , (byte) 0x87, (byte) 0x08, UKM[0], UKM[1], UKM[2], UKM[3], UKM[4], UKM[5], UKM[6], UKM[7]};
        responceCard = ChangeReferenceData(refData);
        if (responceCard.getRetCode() != 0x9000) {
            throw new CardException(Integer.toString(respApdu.getSW()));
        }
        // MSE with P1 0xF3 and P2 0xFA, and no data. It must follow the ChangeReferenceData above,
        // which wrote the environment it refers to.
        byte[] p_MSE = {0x00, 0x22, (byte) 0xF3, (byte) 0xFA};
        capdu = new CommandAPDU(p_MSE);
        respApdu = ch.transmit(capdu);
        if (respApdu.getSW() != 0x9000) {
            throw new CardException(Integer.toString(respApdu.getSW()));
        }
        // 5 header bytes + 2 × 32 key bytes + 1 Le byte = 70, with Lc 0x40 and Le 0x20.
        int PSO_DH_LEN = 5 + 2 * GALOIS_FILD_LEN + 1;

        byte[] p_PSO_DH = new byte[PSO_DH_LEN];
        byte[] bt = {0x00, 0x2A, (byte) 0x80, (byte) 0x86, 0x40};  //CLA = 0, INS = 2A, P1 = 80, P2 = 86, L = 2*(len. Galois field)
        System.arraycopy(bt, 0, p_PSO_DH, 0, 5);
        System.arraycopy(pubKey, 0, p_PSO_DH, 5, 2 * GALOIS_FILD_LEN);
        p_PSO_DH[PSO_DH_LEN - 1] = (byte) 0x20;   //Le = Коды, требуемые длины ЭД
        capdu = new CommandAPDU(p_PSO_DH);
        respApdu = ch.transmit(capdu);
        if (respApdu.getSW() != 0x9000) {
            throw new CardException(Integer.toString(respApdu.getSW()));
        }
        ResponceCard result = new ResponceCard(respApdu.getSW(), respApdu.getData());
        // Cleanup re-selects file 0xFA and deletes it. A failure of either throws even though the
        // agreement already succeeded, so the result is lost.
        responceCard = getPathDir((byte) 0x21, false, (byte) mseFileID);
        if (responceCard.getRetCode() != 0x9000) {
            throw new CardException(Integer.toString(responceCard.getRetCode()));
        }
        responceCard = delFile(mseFileID);
        if (responceCard.getRetCode() != 0x9000) {
            System.out.println("VKO_DH file2 not found");
            throw new CardException(Integer.toString(responceCard.getRetCode()));
        }
        return result;
    }

    /**
     * Same sequence as VKO_DH, but the 0x80 value inside the 0xA6 template is 0x20 and the peer
     * key is 128 bytes.
     */
    public ResponceCard VKO_DHy15_256(byte id, byte[] UKM, byte[] pubKey) throws CardException {
        ResponceCard responceCard = getPathDir((byte) 0x21, false, (byte) mseFileID);
        if (responceCard.getRetCode() == 0x9000) {
            responceCard = delFile(mseFileID);
            if (responceCard.getRetCode() != 0x9000) {
                throw new CardException(Integer.toString(responceCard.getRetCode()));
            }
        }
        byte[] apdu = {(byte) 0x00, (byte) 0xE0, (byte) 0x00, (byte) 0x00, (byte) 0x27, (byte) 0x62, (byte) 0x25, (byte) 0x80, (byte) 0x02,
                (byte) 0x00, (byte) 0x1A, (byte) 0x82, (byte) 0x02, (byte) 0x10, (byte) 0x00, (byte) 0x83, (byte) 0x02, (byte) 0x00, (byte) 0xFA,
                (byte) 0x85, (byte) 0x06, (byte) 0x1F, (byte) 0x00, (byte) 0x00, (byte) 0xAA, (byte) 0x00, (byte) 0x00,
                (byte) 0x86, (byte) 0x0F, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
        capdu = new CommandAPDU(apdu);
        respApdu = ch.transmit(capdu);
        if (respApdu.getSW() != 0x9000) {
            throw new CardException(Integer.toString(respApdu.getSW()));
        }
        byte[] refData = {(byte) 0x7B, (byte) 0x18, (byte) 0x80, (byte) 0x01, (byte) 0xFA, (byte) 0xA6, (byte) 0x13, (byte) 0x95
                , (byte) 0x01, (byte) 0x40, (byte) 0x80, (byte) 0x01, (byte) 0x20, (byte) 0x84, (byte) 0x01, id
                , (byte) 0x87, (byte) 0x08, UKM[0], UKM[1], UKM[2], UKM[3], UKM[4], UKM[5], UKM[6], UKM[7]};
        responceCard = ChangeReferenceData(refData);
        if (responceCard.getRetCode() != 0x9000) {
            throw new CardException(Integer.toString(respApdu.getSW()));
        }
        byte[] p_MSE = {0x00, 0x22, (byte) 0xF3, (byte) 0xFA};
        capdu = new CommandAPDU(p_MSE);
        respApdu = ch.transmit(capdu);
        if (respApdu.getSW() != 0x9000) {
            throw new CardException(Integer.toString(respApdu.getSW()));
        }
        // 5 header bytes + 128 key bytes (Lc 0x80) + 1 Le byte (0x20) = 134.
        int PSO_DH_LEN = 134;
        byte[] p_PSO_DH = new byte[PSO_DH_LEN];
        byte[] bt = {0x00, 0x2A, (byte) 0x80, (byte) 0x86, (byte) 0x80};  //CLA = 0, INS = 2A, P1 = 80, P2 = 86, L = 2*(len. Galois field)
        System.arraycopy(bt, 0, p_PSO_DH, 0, 5);
        System.arraycopy(pubKey, 0, p_PSO_DH, 5, 128);
        p_PSO_DH[PSO_DH_LEN - 1] = (byte) 0x20;   //Le = Коды, требуемые длины ЭД

        capdu = new CommandAPDU(p_PSO_DH);
        respApdu = ch.transmit(capdu);
        if (respApdu.getSW() != 0x9000) {
            throw new CardException(Integer.toString(respApdu.getSW()));
        }
        ResponceCard result = new ResponceCard(respApdu.getSW(), respApdu.getData());
        responceCard = getPathDir((byte) 0x21, false, (byte) mseFileID);
        if (responceCard.getRetCode() != 0x9000) {
            throw new CardException(Integer.toString(responceCard.getRetCode()));
        }
        responceCard = delFile(mseFileID);
        if (responceCard.getRetCode() != 0x9000) {
            System.out.println("VKO_DH file2 not found");
            throw new CardException(Integer.toString(responceCard.getRetCode()));
        }
        return result;
    }

    //! the function checks data if greater than 249 and fill the array properly.
    ResponceCard ChangeReferenceData(byte[] pData) throws CardException {
        // Sends pData as CHANGE REFERENCE DATA. The first command carries 0x80 0x02, the total
        // length and 0xA5, plus up to 249 data bytes. Any further commands carry only 0xA5 and up
        // to 253 bytes, with CLA 0x10 on all but the last. Each step throws on a non-0x9000
        // status.
        int wDataLen = pData.length;
        int wCmdLen;
        int ubCla;
        int ubLc;
        int ubDataLenInApdu;
        int ubMaxDataOnSecondStep = MAX_LC_LEN - 2;

        // For 26 bytes, this gives CLA 0, Lc 32 and a 37-byte command. For 600 bytes, it gives CLA
        // 0x10, Lc 255 and 249 bytes in the first command.
        if (wDataLen <= MAX_LC_LEN - 6) // 249
        {
            ubCla = CLA_ONLY_CMD;
            ubLc = wDataLen + 6;
            ubDataLenInApdu = wDataLen;
        } else {
            ubCla = CLA_CHAIN_NOT_LAST;
            ubLc = MAX_LC_LEN;
            ubDataLenInApdu = MAX_LC_LEN - 6;   // 249
        }
        byte[] bt = {(byte) ubCla, INS_CHANGE_REFERENCE_DATA, 0x01, 0x00, (byte) ubLc, (byte) 0x80, 0x02,
                HIBYTE(wDataLen), LOBYTE(wDataLen), (byte) 0xA5, (byte) ubDataLenInApdu};
        wCmdLen = 5 + ubLc;
        byte[] pCmd_ChangeReferenceData = new byte[wCmdLen];
        System.arraycopy(bt, 0, pCmd_ChangeReferenceData, 0, bt.length);
        System.arraycopy(pData, 0, pCmd_ChangeReferenceData, 11, ubDataLenInApdu);
        capdu = new CommandAPDU(pCmd_ChangeReferenceData);
        respApdu = ch.transmit(capdu);
        if (respApdu.getSW() != 0x9000) {
            throw new CardException(Integer.toString(respApdu.getSW()));
        }

        if (wDataLen <= MAX_LC_LEN - 6) {
            return new ResponceCard(respApdu.getSW(), respApdu.getData());
        }

        // Continuing the 600-byte case, 351 bytes remain. They go as 253 bytes (Lc 255, CLA still
        // 0x10), then 98 bytes (Lc 100, CLA 0).
        for (int len = pData.length - (MAX_LC_LEN - 6); len > 0; len -= ubDataLenInApdu) {
            if (len > ubMaxDataOnSecondStep) {
                ubDataLenInApdu = ubMaxDataOnSecondStep;
            } else {
                ubDataLenInApdu = len;
                ubCla = CLA_CHAIN_LAST;
            }
            ubLc = ubDataLenInApdu + 2;
            wCmdLen = 5 + ubLc;
            bt = new byte[]{(byte) ubCla, INS_CHANGE_REFERENCE_DATA, 0x01, 0x00, (byte) ubLc, (byte) 0xA5, (byte) ubDataLenInApdu};
            pCmd_ChangeReferenceData = new byte[wCmdLen];
            System.arraycopy(bt, 0, pCmd_ChangeReferenceData, 0, bt.length);
            System.arraycopy(pData, pData.length - len, pCmd_ChangeReferenceData, 7, ubDataLenInApdu);
            capdu = new CommandAPDU(pCmd_ChangeReferenceData);
            respApdu = ch.transmit(capdu);
            if (respApdu.getSW() != 0x9000) {
                throw new CardException(Integer.toString(respApdu.getSW()));
            }
        }
        return new ResponceCard(respApdu.getSW(), respApdu.getData());
    }

    /**
     * Selects 00 id under the current directory and returns the size found after the 0x80 tag, in
     * the same way as getCertificate.
     */
    int SelectFileAndGetSize(byte id) throws CardException
    {
        ResponceCard responceCard = getFCP(id);
        if (responceCard.getRetCode() != 0x9000) {
            throw new CardException(Integer.toString(respApdu.getSW()));
        }
        byte[] fcp = responceCard.getData();
        int indx = findIndx((byte) RT_FCP_FILE_LEN, fcp);
        return UtilCM.byteToShort(fcp, indx + 2, 1);
    }

    //Функция получения длины модуля ключа
    int getRSAPubKeyModuloLen(byte id) throws CardException {
        // Selects the type-0x22 directory itself, reads the size of file 00 id there and returns
        // two thirds of it. For example, a 384-byte file gives 256.
        ResponceCard responceCard = getPathDir((byte) 0x22, true, id);
        if (responceCard.getRetCode() != 0x9000) {
            throw new CardException(Integer.toString(respApdu.getSW()));
        }
        int size = SelectFileAndGetSize(id);
        return 2 * (size / 3);
    }

    // Функция хэширования данных на токене
    public ResponceCard hashOnToken(byte[] pText) throws CardException {
        // Sends a PSO (INS 0x2A, P1-P2 0x9080) with an extended three-byte Lc of 00 00 n followed
        // by up to 255 bytes of pText. Returns the card's data on 0x9000 and throws otherwise.
        long lRet = 0;
        int wCmdLen;
        int ubTextLen = pText.length;
        // Bytes beyond 255 are silently left out, so only the first 255 bytes of pText reach the
        // card.
        if (ubTextLen > MAX_LC_LEN) {
            ubTextLen = MAX_LC_LEN;
        }
        byte[] bt = {(byte) 0x00, (byte) 0x2A, (byte) 0x90, (byte) 0x80, (byte) 0x00, (byte) 0x00, (byte) ubTextLen};
        // Sized for the longest case (7 + 255 + 2), then trimmed to the real length before
        // sending.
        byte[] pPSOHashCmd = new byte[bt.length + MAX_LC_LEN + 2];
        System.arraycopy(bt, 0, pPSOHashCmd, 0, bt.length);
        System.arraycopy(pText, 0, pPSOHashCmd, bt.length, ubTextLen);
        // Extended Le 0x0100 follows the text, after the 7-byte header with its extended Lc.
        pPSOHashCmd[bt.length + ubTextLen] = (byte) 0x01;
        pPSOHashCmd[bt.length + ubTextLen + 1] = (byte) 0x00;
        wCmdLen = bt.length + ubTextLen + 2;
        byte[] p1PSOHashCmd = new byte[wCmdLen];
        System.arraycopy(pPSOHashCmd, 0, p1PSOHashCmd, 0, wCmdLen);
        capdu = new CommandAPDU(p1PSOHashCmd);
        respApdu = ch.transmit(capdu);
        if (respApdu.getSW() != 0x9000) {
            throw new CardException(Integer.toString(respApdu.getSW()));
        }
        return new ResponceCard(respApdu.getSW(), respApdu.getData());
    }

    /**
     * MSE naming only key reference 0x84 id, then a PSO 0x9E9A with the first 64 bytes of hash and
     * Le 0xFF. Both steps throw on a non-0x9000 status.
     */
    public ResponceCard sign2015(byte id, byte[] hash) throws CardException {
        boolean bNeedApduChain = false;
        int ubCla = CLA_ONLY_CMD;
        byte[] pCmd_MSE_RSA = {(byte) 0x00, (byte) 0x22, (byte) 0x41, (byte) 0xB6, (byte) 0x03, (byte) 0x84, (byte) 0x01, id};
        capdu = new CommandAPDU(pCmd_MSE_RSA);
        respApdu = ch.transmit(capdu);
        if (respApdu.getSW() != 0x9000) {
            throw new CardException(Integer.toString(respApdu.getSW()));
        }
        byte[] pCmd_SignHashedData = new byte[70];
        byte[] bt = {(byte) 0x00, (byte) 0x2A, (byte) 0x9E, (byte) 0x9A, (byte) 0x40};
        System.arraycopy(bt, 0, pCmd_SignHashedData, 0, bt.length);
        System.arraycopy(hash, 0, pCmd_SignHashedData, 5, 64);
        pCmd_SignHashedData[69] = (byte) 0xFF;    // Le

        capdu = new CommandAPDU(pCmd_SignHashedData);
        respApdu = ch.transmit(capdu);
        if (respApdu.getSW() != 0x9000) {
            throw new CardException(Integer.toString(respApdu.getSW()));
        }
        return new ResponceCard(respApdu.getSW(), respApdu.getData());
    }

    /**
     * Signs with an RSA key. The modulus length comes from getRSAPubKeyModuloLen, which leaves the
     * card's selection changed. A hash shorter than the modulus is wrapped by createPKCS1;
     * otherwise it is passed through UtilCM.inverseCopyByte. The card's answer then goes through
     * UtilCM.inverseByte.
     */
    public ResponceCard RSASign1(byte id, byte[] hash) throws CardException    //! EXTERNAL Функция подписания хэша RSA ключом
    {
        ResponceCard rc;
        int wModLenInBytes = getRSAPubKeyModuloLen(id);
        byte[] asn1 = hash;
        if (asn1.length < wModLenInBytes)
            asn1 = createPKCS1(hash, wModLenInBytes);
        else
            asn1 = UtilCM.inverseCopyByte(hash,0,hash.length);
        rc = signRSA1(id, asn1, wModLenInBytes);
        rc.setData(UtilCM.inverseByte(rc.getData()));
        return rc;
    }

    /**
     * Chains the message into PSO 0x9E9A commands of at most 235 bytes. Non-final pieces use CLA
     * 0x10 and no Le; the final piece uses CLA 0 with Le set to the low byte of wModLen. The last
     * response is returned.
     */
    ResponceCard signRSA1(byte id, byte[] hash, int wModLen) throws CardException       //! Функция подпись RSA ключом
    {
        boolean bNeedApduChain = false;
        int wCmdLen = 0;
        int ubCla = CLA_ONLY_CMD;
        byte[] pCmd_MSE_RSA = {(byte) 0x00, (byte) 0x22, (byte) 0x41, (byte) 0xB6, (byte) 0x03, (byte) 0x84, (byte) 0x01, id};
        capdu = new CommandAPDU(pCmd_MSE_RSA);
        respApdu = ch.transmit(capdu);
        if (respApdu.getSW() != 0x9000) {
            throw new CardException(Integer.toString(respApdu.getSW()));
        }

        int locMAX_LC_LEN = 235;
        int wMessLen = hash.length;
        // With a 256-byte block, the loop sends 235 bytes (CLA 0x10, a 240-byte command), then 21
        // bytes (CLA 0, Le 0x00, a 27-byte command).
        for (int pos = 0; pos < wMessLen; pos += locMAX_LC_LEN) {
            int ubMessInApduLen;
            if (wMessLen - pos > locMAX_LC_LEN) {
                ubCla = CLA_CHAIN_NOT_LAST;
                ubMessInApduLen = locMAX_LC_LEN;
                bNeedApduChain = true;
            } else {
                ubMessInApduLen = wMessLen - pos;
                ubCla = CLA_ONLY_CMD;
                bNeedApduChain = false;
            }
            byte[] bt = {(byte) ubCla, (byte) 0x2A, (byte) 0x9E, (byte) 0x9A, (byte) ubMessInApduLen};
            byte[] p1Cmd_PSO_RSA = new byte[bt.length + locMAX_LC_LEN + 10];
            System.arraycopy(bt, 0, p1Cmd_PSO_RSA, 0, bt.length);
            if (bNeedApduChain) {
                wCmdLen = bt.length + ubMessInApduLen;
            } else {
                wCmdLen = bt.length + ubMessInApduLen + 1;
                System.arraycopy(bt, 0, p1Cmd_PSO_RSA, 0, bt.length);
                // Le takes only the low byte, so a 256-byte modulus sends 0x00.
                p1Cmd_PSO_RSA[wCmdLen - 1] = LOBYTE(wModLen);
            }
            System.arraycopy(hash, pos, p1Cmd_PSO_RSA, bt.length, ubMessInApduLen);
            byte[] p2Cmd_PSO_RSA = new byte[wCmdLen];
            System.arraycopy(p1Cmd_PSO_RSA, 0, p2Cmd_PSO_RSA, 0, wCmdLen);
            capdu = new CommandAPDU(p2Cmd_PSO_RSA);
            respApdu = ch.transmit(capdu);
            if (respApdu.getSW() != 0x9000) {
                throw new CardException(Integer.toString(respApdu.getSW()));
            }
            if (!bNeedApduChain) {
                return new ResponceCard(respApdu.getSW(), respApdu.getData());
            }
        }
        return new ResponceCard(respApdu.getSW(), respApdu.getData());
    }

    /**
     * Builds a PKCS#1 v1.5 type-1 block of wModLen bytes: 00 01, 0xFF padding, a 00 separator,
     * then a DER DigestInfo made from the SHA-256 OID and hash. The whole block then goes through
     * UtilCM.inverseCopyByte.
     */
    public byte[] createPKCS1(byte[] hash, int wModLen) {
        ASN1EncodableVector vec = new ASN1EncodableVector();
        ASN1EncodableVector vec1 = new ASN1EncodableVector();
        vec1.add(NISTObjectIdentifiers.id_sha256);
        vec1.add(null);
        vec.add(new DERSequence(vec1));
        vec.add(new DEROctetString(hash));
        byte[] asn1 = new DERSequence(vec).getDEREncoded();
        byte[] ret1 = new byte[wModLen];
        Arrays.fill(ret1, (byte) 0xFF);
        ret1[0] = 0x00;
        ret1[1] = 0x01;
        // The DigestInfo is right-aligned. With wModLen 256 and a DigestInfo of L bytes, it fills
        // indices 256 - L to 255, the zero goes at 255 - L, and 0xFF fills indices 2 to 254 - L.
        System.arraycopy(asn1, 0, ret1, wModLen - asn1.length, asn1.length);
        ret1[wModLen - asn1.length - 1] = 0x00;
        return UtilCM.inverseCopyByte(ret1, 0, ret1.length);
    }

    /**
     * Requires the id to exist in the type-0x23 directory. RSA keys (type byte 0x23) go to
     * RSASign1, keys with type byte 0x43 need a 64-byte hash and go to sign2015, and everything
     * else needs a 32-byte hash and goes to signature.
     */
    public ResponceCard getSignature(byte id, byte[] hash) throws CardException {
        if (isObjectExists(id, (short) 0))
        {
            if (isObjectExists(id, (short) 3))//RSAKey
                return RSASign1(id, hash);

            if (isObjectExists(id, (short) 4)) //GOSTKey
            {
                if (hash.length != 64) {
                    // The message is the decimal form of the code, so 0x6700 appears as "26368".
                    throw new CardException(Integer.toString(0x6700));
                }
                return sign2015(id, hash);
            }
            if (hash.length != 32) {
                throw new CardException(Integer.toString(0x6700));
            }
            return signature(id, hash);
        }
        // Reached when the object check fails. The message reads "27028".
        throw new CardException(Integer.toString(0x6994));
    }

}
