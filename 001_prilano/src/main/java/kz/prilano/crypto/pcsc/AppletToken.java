package kz.prilano.crypto.pcsc;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kz.prilano.crypto.pcsc.android.CardChannel;
import kz.prilano.crypto.pcsc.android.CardException;
import kz.prilano.crypto.pcsc.android.CardTerminal;
import kz.prilano.crypto.pcsc.android.CommandAPDU;
import kz.prilano.crypto.pcsc.android.ResponseAPDU;
import kz.prilano.crypto.pcsc.android.TerminalFactory;

/**
 * Токен, ключи которого хранит апплет, выбираемый по AID (TokenGammaJaCarta, TokenSafeNet).
 * Ключи называются строками. Команды апплета: VERIFY 00 20 00 81 (PIN апплета), GENERATE 80 46,
 * подпись 80 2A 9E 9A, список ключей 80 CA. Пока апплет не выбран, карта отвечает на них 0x6D00,
 * пока не предъявлен PIN, генерация и подпись отвечают 0x6414. Как и TokenKzToken, экземпляр
 * работает с одним базовым каналом и не рассчитан на несколько потоков.
 */
public abstract class AppletToken {
    private CardChannel ch = null;
    private final byte[] aid;

    /**
     * Connects to the first terminal listTerminals returns for reader. The applet is not selected
     * here.
     */
    protected AppletToken(String reader, byte[] aid) throws CardException {
        List<CardTerminal> terminals = TerminalFactory.getDefault().terminals().listTerminals(reader);
        ch = terminals.get(0).connect("*").getBasicChannel();
        this.aid = aid;
    }

    protected ResponceCard select() throws CardException {
        return transmit(new CommandAPDU(0x00, 0xA4, 0x04, 0x00, aid));
    }

    /**
     * A wrong PIN gives 0x63Cx, x being the tries left; a blocked PIN gives 0x6983.
     */
    public ResponceCard verifyPin(String pin) throws CardException {
        return transmit(new CommandAPDU(0x00, 0x20, 0x00, 0x81, pin.getBytes()));
    }

    /**
     * Data: the name length, the name and the hash. The status is returned, not thrown.
     */
    public ResponceCard signature(String name, byte[] hash) throws CardException {
        byte[] nm = name.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[1 + nm.length + hash.length];
        data[0] = (byte) nm.length;
        System.arraycopy(nm, 0, data, 1, nm.length);
        System.arraycopy(hash, 0, data, 1 + nm.length, hash.length);
        return transmit(apdu(0x80, 0x2A, 0x9E, 0x9A, data));
    }

    /**
     * Generates the key pair name, replacing a key of that name; P2 is the public key length in
     * bytes (0x40 or 0x80). The data of the answer is the public key.
     */
    public ResponceCard genKeyPair(String name, int pubKeyLen) throws CardException {
        return transmit(apdu(0x80, 0x46, 0x00, pubKeyLen, name.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The card lists its keys as a length byte and a name each.
     */
    public List<String> getKeyNames() throws CardException {
        ResponceCard responceCard = transmit(new CommandAPDU(new byte[]{(byte) 0x80, (byte) 0xCA, 0x00, 0x00, 0x00}));
        if (responceCard.getRetCode() != 0x9000) {
            throw new CardException(Integer.toString(responceCard.getRetCode()));
        }
        List<String> names = new ArrayList<String>();
        byte[] data = responceCard.getData();
        for (int i = 0; i < data.length; i += 1 + (data[i] & 0xFF)) {
            names.add(new String(data, i + 1, data[i] & 0xFF, StandardCharsets.UTF_8));
        }
        return names;
    }

    /**
     * A short APDU with data and Le 0x00 (up to 256 bytes back).
     */
    private static CommandAPDU apdu(int cla, int ins, int p1, int p2, byte[] data) {
        byte[] apdu = new byte[6 + data.length];
        apdu[0] = (byte) cla;
        apdu[1] = (byte) ins;
        apdu[2] = (byte) p1;
        apdu[3] = (byte) p2;
        apdu[4] = (byte) data.length;
        System.arraycopy(data, 0, apdu, 5, data.length);
        return new CommandAPDU(apdu);
    }

    private ResponceCard transmit(CommandAPDU capdu) throws CardException {
        ResponseAPDU respApdu = ch.transmit(capdu);
        return new ResponceCard(respApdu.getSW(), respApdu.getData());
    }
}
