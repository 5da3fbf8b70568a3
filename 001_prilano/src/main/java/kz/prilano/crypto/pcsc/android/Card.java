package kz.prilano.crypto.pcsc.android;

import javax.smartcardio.ATR;

/**
 * Карта в считывателе.
 */
public class Card {
    private final javax.smartcardio.Card card;

    Card(javax.smartcardio.Card card) {
        this.card = card;
    }

    /**
     * Карта принимает APDU целиком (протокол T=1), а не по частям TPDU, как в T=0.
     */
    public boolean isSupportTAPDU() {
        return "T=1".equals(card.getProtocol());
    }

    public ATR getATR() {
        return card.getATR();
    }

    public CardChannel getBasicChannel() {
        return new CardChannel(card.getBasicChannel());
    }
}
