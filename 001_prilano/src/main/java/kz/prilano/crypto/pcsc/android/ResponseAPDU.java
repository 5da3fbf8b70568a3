package kz.prilano.crypto.pcsc.android;

/**
 * Ответ APDU: данные и слово состояния SW1 SW2.
 */
public class ResponseAPDU {
    private final javax.smartcardio.ResponseAPDU apdu;

    ResponseAPDU(javax.smartcardio.ResponseAPDU apdu) {
        this.apdu = apdu;
    }

    public int getSW() {
        return apdu.getSW();
    }

    public byte[] getData() {
        return apdu.getData();
    }
}
