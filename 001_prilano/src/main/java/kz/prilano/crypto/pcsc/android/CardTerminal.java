/*
 * Wraps one smartcardio reader. connect opens the card with the requested protocol and rethrows a
 * smartcardio failure, such as an absent card, as CardException.
 */
package kz.prilano.crypto.pcsc.android;

/**
 * Считыватель карт.
 */
public class CardTerminal {
    private final javax.smartcardio.CardTerminal terminal;

    CardTerminal(javax.smartcardio.CardTerminal terminal) {
        this.terminal = terminal;
    }

    /**
     * @param protocol "T=0", "T=1" или "*" (любой)
     */
    public Card connect(String protocol) throws CardException {
        try {
            return new Card(terminal.connect(protocol));
        } catch (javax.smartcardio.CardException e) {
            throw new CardException(e.getMessage(), e);
        }
    }
}
