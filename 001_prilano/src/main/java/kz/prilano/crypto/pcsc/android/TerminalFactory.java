package kz.prilano.crypto.pcsc.android;

/**
 * Считыватели карт: тонкая обёртка над javax.smartcardio.TerminalFactory. Тип фабрики по
 * умолчанию задаёт свойство безопасности javax.smartcardio.TerminalFactory.DefaultType.
 */
public class TerminalFactory {
    private final javax.smartcardio.TerminalFactory factory;

    private TerminalFactory(javax.smartcardio.TerminalFactory factory) {
        this.factory = factory;
    }

    public static TerminalFactory getDefault() {
        return new TerminalFactory(javax.smartcardio.TerminalFactory.getDefault());
    }

    public CardTerminals terminals() {
        return new CardTerminals(factory.terminals());
    }
}
