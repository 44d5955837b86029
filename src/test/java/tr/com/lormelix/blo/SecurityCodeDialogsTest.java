/*
 * Drives the Swing security-code dialogs that InitializePinBLO and ImportToCardBLO open. The BLO
 * call runs in the background while the test thread answers each dialog, and the test then checks
 * the card's PIN or SO PIN by logging in. A third test loads the unlock screen's JavaFX view and
 * presses its button twice. The expected messages must match the program's text exactly, and every
 * test is skipped when there is no display.
 */
package tr.com.lormelix.blo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;

import java.awt.GraphicsEnvironment;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tr.com.lormelix.Dialogs;
import tr.com.lormelix.SoftHsmCard;
import tr.com.lormelix.enums.EtugramContext;

/** The security-code dialogs, answered at the display, and the unlock screen's view. */
class SecurityCodeDialogsTest {

    @BeforeEach
    void needsDisplay() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
    }

    /**
     * Builds the form of security code the BLOs check: Base64 of the MD5 digest of the PUK's bytes
     * in the platform charset.
     */
    private static String code(String puk) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("md5").digest(puk.getBytes()));
    }

    /** Types the three values into the security-code dialog and presses OK; gives back the message shown then, if any. */
    private static String enter(String code, String pin, String pinAgain, boolean messageFollows) throws Exception {
        // This blocks for up to a minute until the background call shows an unanswered dialog. The
        // three text fields are taken in tree order.
        JOptionPane dialog = Dialogs.optionPane();
        List<JTextField> fields = Dialogs.findAll(dialog, JTextField.class);
        // The text is set on the event dispatch thread, where Swing components have to be changed.
        SwingUtilities.invokeAndWait(() -> {
            fields.get(0).setText(code);
            fields.get(1).setText(pin);
            fields.get(2).setText(pinAgain);
        });
        Dialogs.answer(dialog, JOptionPane.OK_OPTION);
        // Once an entry is accepted no message appears, and waiting for one would fail after a
        // minute.
        if (!messageFollows) {
            return null;
        }
        JOptionPane message = Dialogs.optionPane();
        Dialogs.answer(message, JOptionPane.OK_OPTION);
        return message.getMessage().toString();
    }

    @Test
    void initializePin3AsksAgainUntilTheCodeIsRightThenSetsThePin() throws Exception {
        Session session = SoftHsmCard.open();
        // The code passed in is that of the card's PUK. The call keeps asking again until the
        // entry is right.
        CompletableFuture<Boolean> done = Dialogs.inBackground(() -> new InitializePinBLO().initializePin3(code(SoftHsmCard.PUK)));
        // Empty fields, PINs that differ and a wrong code each bring a message and then a new
        // dialog, in that order.
        assertEquals("Bilgiler eksik ya da yanlış girildi", enter("", "", "", true));
        assertEquals("Pinler Uyuşmadı!", enter(SoftHsmCard.PUK, "2468", "1357", true));
        assertEquals("Güvenlik Kodunu Yanlış Girdiniz!", enter("11111111", "2468", "2468", true));
        enter(SoftHsmCard.PUK, "2468", "2468", false);
        assertTrue(done.get(60, TimeUnit.SECONDS));
        // The old PIN is refused and 2468 is accepted, so the PIN was reset.
        assertThrows(TokenException.class, () -> session.login(true, SoftHsmCard.PIN.toCharArray()));
        session.login(true, "2468".toCharArray());
    }

    @Test
    void changePuk2AsksAgainUntilTheCodeIsRightThenChangesThePuk() throws Exception {
        Session session = SoftHsmCard.open();
        // Here the first field is the new PUK, which is checked against the code of 87654321. The
        // current PUK is passed separately.
        CompletableFuture<Object[]> done = Dialogs.inBackground(() -> new ImportToCardBLO().changePuk2(code("87654321"), SoftHsmCard.PUK));
        // A correct code with the PIN "24" still brings the message for missing or wrong input.
        assertEquals("Bilgiler eksik ya da yanlış girildi", enter("87654321", "24", "24", true));
        assertEquals("Güvenlik Kodunu Yanlış Girdiniz!", enter("11111111", "2468", "2468", true));
        enter("87654321", "2468", "2468", false);
        // The result holds true, the new PUK and the new PIN.
        assertArrayEquals(new Object[] { true, "87654321", "2468" }, done.get(60, TimeUnit.SECONDS));
        // A login with false as the first argument is the SO login, which shows that the SO PIN is
        // now 87654321.
        session.login(false, "87654321".toCharArray());
    }

    @Test
    void unlockViewChecksThePukAgainstTheSecurityCodeThenThePins() throws Exception {
        // The PUK field is checked against this code of 12345, so 11111 fails and 12345 passes.
        EtugramContext.setSecurityCode(code("12345"));
        CompletableFuture<String> wrongPuk = new CompletableFuture<>();
        CompletableFuture<String> pinsDiffer = new CompletableFuture<>();
        // Platform.startup may be called only once per JVM, and this is the only test that starts
        // JavaFX.
        Platform.startup(() -> {
            try {
                FXMLLoader loader = new FXMLLoader(KilitCozEHC.class.getResource("KilitCoz.fxml"));
                Parent view = loader.load();
                assertEquals(KilitCozEHC.class, loader.getController().getClass());
                ((TextField) view.lookup("#txtPuk")).setText("11111");
                ((TextField) view.lookup("#txtAnahtar")).setText("1234");
                ((TextField) view.lookup("#txtAnahtar1")).setText("4321");
                ((Button) view.lookup("#btnDevamEt")).fire();
                // Reading the label inside runLater lets any work the button's handler queued on
                // the FX thread run first.
                Platform.runLater(() -> {
                    wrongPuk.complete(((Label) view.lookup("#lblError")).getText());
                    ((TextField) view.lookup("#txtPuk")).setText("12345");
                    ((Button) view.lookup("#btnDevamEt")).fire();
                    Platform.runLater(() -> pinsDiffer.complete(((Label) view.lookup("#lblError")).getText()));
                });
            } catch (Throwable ex) {
                // Any failure, including the controller check, completes wrongPuk exceptionally,
                // so get rethrows it at once instead of waiting out 30 seconds.
                wrongPuk.completeExceptionally(ex);
            }
        });
        assertEquals("L\u00c3\u00bctren Sms ile g\u00c3\u00b6nderilen anahtar\u00c4\u00b1 do\u00c4\u0178ru giriniz!.", wrongPuk.get(30, TimeUnit.SECONDS));
        assertEquals("Pinler Uy\u00c5\u0178mad\u00c4\u00b1!", pinsDiffer.get(30, TimeUnit.SECONDS));
        // Ends the JavaFX runtime that startup began.
        Platform.exit();
    }
}
