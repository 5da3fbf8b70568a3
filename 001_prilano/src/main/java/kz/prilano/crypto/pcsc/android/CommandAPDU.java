/*
 * Delegates to javax.smartcardio.CommandAPDU, which validates the bytes when it is constructed.
 * The package-private apdu field lets CardChannel pass the wrapped command on.
 */
package kz.prilano.crypto.pcsc.android;

/**
 * Команда APDU (ISO 7816-4).
 */
public class CommandAPDU {
    final javax.smartcardio.CommandAPDU apdu;

    public CommandAPDU(byte[] apdu) {
        this.apdu = new javax.smartcardio.CommandAPDU(apdu);
    }

    public CommandAPDU(int cla, int ins, int p1, int p2) {
        this.apdu = new javax.smartcardio.CommandAPDU(cla, ins, p1, p2);
    }

    public CommandAPDU(int cla, int ins, int p1, int p2, byte[] data) {
        this.apdu = new javax.smartcardio.CommandAPDU(cla, ins, p1, p2, data);
    }
}
