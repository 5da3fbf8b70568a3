/*
 * Checked exception of the reader wrappers, which attach the smartcardio exception as cause.
 * AppletToken instead uses a status word as the message.
 */
package kz.prilano.crypto.pcsc.android;

/**
 * Ошибка обмена с картой или считывателем.
 */
public class CardException extends Exception {
    private static final long serialVersionUID = 1L;

    public CardException(String message) {
        super(message);
    }

    public CardException(String message, Throwable cause) {
        super(message, cause);
    }
}
