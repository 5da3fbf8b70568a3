/*
 * Registers a JCA TerminalFactory whose one reader always reports its card present and hands every
 * APDU to the shared in-memory StubCard.
 */
package kz.prilano.stubs.card;

import java.nio.ByteBuffer;
import java.security.Provider;
import java.util.Collections;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

/**
 * Stand-in for a smart-card reader with a token in it, for tests and examples: a JCA provider
 * whose TerminalFactory type "CardStub" lists one reader, "CardStub Reader 0", holding StubCard
 * (the KAZToken file system and the JaCarta and SafeNet applets). A run selects it with
 * -Djava.security.properties=stubs/card/java.security, which registers this provider, and the
 * system property -Djavax.smartcardio.TerminalFactory.DefaultType=CardStub (the JDK reads the
 * default type from the system properties).
 */
public final class CardStubProvider extends Provider {
    private static final long serialVersionUID = 1L;

    static final String READER = "CardStub Reader 0";
    static final StubCard CARD = new StubCard(new byte[]{0x4B, 0x5A, 0x00, 0x01},
            new KeyApplet(new byte[]{(byte) 0xF0, 'G', 'A', 'M', 'M', 'A', 'J', 'C'}, false),
            new KeyApplet(new byte[]{(byte) 0xF0, 'S', 'A', 'F', 'E', 'N', 'E', 'T'}, true));

    public CardStubProvider() {
        super("CardStub", "1.0", "Stand-in smart-card reader with an in-memory token, for tests and examples");
        put("TerminalFactory.CardStub", Factory.class.getName());
    }

    public static final class Factory extends TerminalFactorySpi {
        public Factory(Object params) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return new CardTerminals() {
                @Override
                public List<CardTerminal> list(State state) {
                    return state == State.ALL || state == State.CARD_PRESENT
                            ? Collections.<CardTerminal>singletonList(new Terminal()) : Collections.<CardTerminal>emptyList();
                }

                @Override
                public boolean waitForChange(long timeout) {
                    // Returns false at once, whatever the timeout, while JDK PC/SC terminals block
                    // up to the timeout waiting for a change.
                    return false;
                }
            };
        }
    }

    private static final class Terminal extends CardTerminal {
        @Override
        public String getName() {
            return READER;
        }

        /**
         * Powers the card up anew, so earlier connections lose their selection and PIN state.
         */
        @Override
        public Card connect(String protocol) throws CardException {
            if (!"*".equals(protocol) && !"T=1".equals(protocol)) {
                throw new CardException("Protocol not supported: " + protocol);
            }
            CARD.powerUp();
            return new StubCardHandle();
        }

        @Override
        public boolean isCardPresent() {
            return true;
        }

        @Override
        public boolean waitForCardPresent(long timeout) {
            return true;
        }

        @Override
        public boolean waitForCardAbsent(long timeout) {
            return false;
        }
    }

    private static final class StubCardHandle extends Card {
        private final CardChannel basic = new CardChannel() {
            @Override
            public Card getCard() {
                return StubCardHandle.this;
            }

            @Override
            public int getChannelNumber() {
                return 0;
            }

            @Override
            public ResponseAPDU transmit(CommandAPDU command) {
                return new ResponseAPDU(CARD.transmit(command.getBytes()));
            }

            @Override
            public int transmit(ByteBuffer command, ByteBuffer response) {
                byte[] apdu = new byte[command.remaining()];
                command.get(apdu);
                byte[] r = CARD.transmit(apdu);
                response.put(r);
                return r.length;
            }

            @Override
            public void close() {
                throw new IllegalStateException("The basic channel cannot be closed");
            }
        };

        @Override
        public ATR getATR() {
            return new ATR(StubCard.ATR);
        }

        @Override
        public String getProtocol() {
            return "T=1";
        }

        @Override
        public CardChannel getBasicChannel() {
            return basic;
        }

        @Override
        public CardChannel openLogicalChannel() throws CardException {
            throw new CardException("Logical channels not supported");
        }

        /**
         * Empty here, so no lock is taken, unlike JDK PC/SC cards, which reserve the card for this
         * thread until endExclusive.
         */
        @Override
        public void beginExclusive() {
        }

        @Override
        public void endExclusive() {
        }

        @Override
        public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
            throw new CardException("Control commands not supported");
        }

        @Override
        public void disconnect(boolean reset) {
            // Without reset the handle stays usable, whereas a disconnected javax.smartcardio Card
            // throws IllegalStateException on later use.
            if (reset) {
                CARD.powerUp();
            }
        }
    }
}
