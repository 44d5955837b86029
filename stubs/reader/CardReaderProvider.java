/*
 * Stand-in for the card reader (a device): a security provider whose TerminalFactory type
 * "CardFile" has one terminal. A card is in it while the reader's card file holds an ATR in hex;
 * writing or removing the file inserts or removes the card. The file is the system property
 * reader.card, or reader-card.txt in the working folder. Registered by the security-properties
 * file beside it (-Djava.security.properties=stubs/reader/java.security) and made the default type
 * with -Djavax.smartcardio.TerminalFactory.DefaultType=CardFile.
 */
package reader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Provider;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public class CardReaderProvider extends Provider {

    public CardReaderProvider() {
        super("CardReader", "1.0", "Card reader stand-in: one terminal, card from a file");
        put("TerminalFactory.CardFile", Factory.class.getName());
    }

    public static class Factory extends TerminalFactorySpi {

        public Factory(Object parameter) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return new Terminals();
        }
    }

    static class Terminals extends CardTerminals {

        private final Terminal terminal = new Terminal();

        @Override
        public List<CardTerminal> list(State state) throws CardException {
            boolean present = terminal.isCardPresent();
            // CARD_INSERTION and CARD_REMOVAL always give an empty list in this stub, since
            // waitForChange is not supported, whereas PC/SC terminals list those whose card
            // changed since the last wait.
            boolean listed = state == State.ALL || (state == State.CARD_PRESENT && present) || (state == State.CARD_ABSENT && !present);
            return listed ? List.of(terminal) : Collections.emptyList();
        }

        @Override
        public boolean waitForChange(long timeout) {
            throw new UnsupportedOperationException("not used by the program");
        }
    }

    static class Terminal extends CardTerminal {

        private static Path cardFile() {
            return Paths.get(System.getProperty("reader.card", "reader-card.txt"));
        }

        private static String atr() {
            try {
                String hex = Files.readString(cardFile()).trim();
                return hex.isEmpty() ? null : hex;
            } catch (IOException ex) {
                return null;
            }
        }

        @Override
        public String getName() {
            return "Card file reader 0";
        }

        /**
         * The protocol argument is ignored and the card always reports T=1, whereas a PC/SC
         * terminal negotiates the protocol asked for, such as T=0 or *.
         */
        @Override
        public Card connect(String protocol) throws CardException {
            String atr = atr();
            if (atr == null) {
                throw new CardNotPresentException("No card in " + getName());
            }
            return new FileCard(new ATR(HexFormat.of().parseHex(atr)));
        }

        @Override
        public boolean isCardPresent() {
            return atr() != null;
        }

        @Override
        public boolean waitForCardPresent(long timeout) {
            throw new UnsupportedOperationException("not used by the program");
        }

        @Override
        public boolean waitForCardAbsent(long timeout) {
            throw new UnsupportedOperationException("not used by the program");
        }
    }

    static class FileCard extends Card {

        private final ATR atr;

        FileCard(ATR atr) {
            this.atr = atr;
        }

        @Override
        public ATR getATR() {
            return atr;
        }

        @Override
        public String getProtocol() {
            return "T=1";
        }

        @Override
        public CardChannel getBasicChannel() {
            throw new UnsupportedOperationException("the card file answers no APDUs");
        }

        @Override
        public CardChannel openLogicalChannel() {
            throw new UnsupportedOperationException("the card file answers no APDUs");
        }

        /**
         * Exclusive access does nothing in this stub, unlike PC/SC, where it locks the card to
         * this application until endExclusive.
         */
        @Override
        public void beginExclusive() {
        }

        @Override
        public void endExclusive() {
        }

        @Override
        public byte[] transmitControlCommand(int controlCode, byte[] command) {
            throw new UnsupportedOperationException("the card file answers no APDUs");
        }

        @Override
        public void disconnect(boolean reset) {
        }
    }
}
