/*
 * Filters the factory's readers by a substring of their name and wraps each reader that matches.
 */
package kz.prilano.crypto.pcsc.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Список считывателей фабрики.
 */
public class CardTerminals {
    private final javax.smartcardio.CardTerminals terminals;

    CardTerminals(javax.smartcardio.CardTerminals terminals) {
        this.terminals = terminals;
    }

    /**
     * Считыватели, в имени которых есть reader; null или пустая строка дают все.
     */
    public List<CardTerminal> listTerminals(String reader) throws CardException {
        List<CardTerminal> ret = new ArrayList<CardTerminal>();
        try {
            for (javax.smartcardio.CardTerminal terminal : terminals.list()) {
                // Matching is case-sensitive. null and the empty string both give every reader. An
                // empty result means no reader matched, and AppletToken's get(0) then throws
                // IndexOutOfBoundsException.
                if (reader == null || terminal.getName().contains(reader)) {
                    ret.add(new CardTerminal(terminal));
                }
            }
        } catch (javax.smartcardio.CardException e) {
            throw new CardException(e.getMessage(), e);
        }
        return ret;
    }
}
