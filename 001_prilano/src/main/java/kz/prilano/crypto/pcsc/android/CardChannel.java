/*
 * Wraps a javax.smartcardio channel. It passes the wrapped command through and rethrows each
 * smartcardio CardException as this package's CardException with the same message and cause.
 */
package kz.prilano.crypto.pcsc.android;

/**
 * Логический канал карты.
 */
public class CardChannel {
    private final javax.smartcardio.CardChannel channel;

    CardChannel(javax.smartcardio.CardChannel channel) {
        this.channel = channel;
    }

    public ResponseAPDU transmit(CommandAPDU command) throws CardException {
        try {
            return new ResponseAPDU(channel.transmit(command.apdu));
        } catch (javax.smartcardio.CardException e) {
            throw new CardException(e.getMessage(), e);
        }
    }
}
