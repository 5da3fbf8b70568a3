/*
 * Holds a token's status word and the response data. The one-argument constructor leaves data
 * null, and setData can replace the data later.
 */
package kz.prilano.crypto.pcsc;

/**
 * Ответ токена: слово состояния (например 0x9000) и данные ответа.
 */
public class ResponceCard {
    private int retCode;
    private byte[] data;

    public ResponceCard(int retCode) {
        this(retCode, null);
    }

    public ResponceCard(int retCode, byte[] data) {
        this.retCode = retCode;
        this.data = data;
    }

    public int getRetCode() {
        return retCode;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
