/*
 * Starts the program's browser window on a SoftHSM card and drives the card bridge that the portal
 * page reaches as window.smartcard. Only the first test carries an order, and JUnit runs unordered
 * methods after ordered ones, so that test runs first. It starts the program without a card,
 * retries once the card returns, and keeps the bridge in a static field that every later test
 * calls. All later tests but the log test reopen the card, and each checks the bridge's JSON
 * answers, whose errorCode is 0 on success.
 */
package tr.com.lormelix.jxbrowser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.swing.BrowserView;

import tr.com.lormelix.Dialogs;
import tr.com.lormelix.SoftHsmCard;
import tr.com.lormelix.blo.ReadConfigBLO;
import tr.com.lormelix.enums.EtugramContext;
import tr.com.lormelix.gui.JPanelWait;
import tr.com.lormelix.utils.SecurityUtil;

/** The program's start and the card bridge it hands the page, on a SoftHSM card (needs a display). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LaunchBrowserTest {

    /**
     * This field is static because JUnit makes a new instance for each test method. If the first
     * test failed or was skipped it stays null, and every later call then throws
     * NullPointerException.
     */
    private static Token smartcard;

    @BeforeEach
    void needsDisplay() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
    }

    @Test
    @Order(1)
    void startWithoutCardShowsErrorAndRetriesOnOkThenOpensPortalWithBridge() throws Exception {
        SoftHsmCard.open();
        // Resetting the card type and deleting the reader file make the start find no card, which
        // brings up the error dialog.
        EtugramContext.setCardType(-1);
        Files.delete(Paths.get(System.getProperty("reader.card")));
        // main runs on another thread because it blocks on that dialog until it is answered.
        CompletableFuture<Void> started = CompletableFuture.runAsync(() -> LaunchBrowser.main(new String[0]));

        JOptionPane error = Dialogs.optionPane();
        assertTrue(error.getMessage().toString().contains("74"), error.getMessage().toString());
        // The card file must be back before OK is pressed, or the retry would still find no card.
        Files.write(Paths.get(System.getProperty("reader.card")), SoftHsmCard.ATR.getBytes());
        Dialogs.answer(error, JOptionPane.OK_OPTION);
        started.get(60, TimeUnit.SECONDS);

        // The retry identified the card as type 1 and left a frame that exits the program when
        // closed.
        assertEquals(1, EtugramContext.getCardType());
        JFrame frame = (JFrame) EtugramContext.getParentComponent();
        assertEquals("Example Card Manager", frame.getTitle());
        assertEquals(JFrame.EXIT_ON_CLOSE, frame.getDefaultCloseOperation());
        Browser browser = Dialogs.find(frame, BrowserView.class).getBrowser();
        assertEquals(new ReadConfigBLO().getIndexUrl(), browser.getURL());
        // The bridge is read from the page's window object and kept for the tests below.
        smartcard = (Token) browser.executeJavaScriptAndReturnValue("window").asObject().getProperty("smartcard");

        // a page of another site gets no card bridge; the portal's pages do
        browser.loadURL("https://other.example/pages/login-page");
        assertNull(browser.executeJavaScriptAndReturnValue("window").asObject().getProperty("smartcard"));
        browser.loadURL("https://cm.cardportal.example/pages/other-page");
        assertTrue(browser.executeJavaScriptAndReturnValue("window").asObject().getProperty("smartcard") instanceof Token);
    }

    /** Whether a wait screen is still on the display two seconds after a call came back. */
    private static boolean waitScreenShown() throws InterruptedException {
        // The pause gives a wait screen time to close, so one still showing after it counts as
        // left open.
        Thread.sleep(2000);
        // Every showing window is searched for a JPanelWait, so frames and dialogs are both
        // covered.
        return Arrays.stream(Window.getWindows()).anyMatch(window -> window.isShowing() && Dialogs.find(window, JPanelWait.class) != null);
    }

    @Test
    void certificateAndCertInfoOfBlankCard() throws Exception {
        SoftHsmCard.open();
        // A blank card answers with the word Aktivasyon instead of a Base64 certificate.
        assertEquals("Aktivasyon", smartcard.getCertificate());
        JSONObject info = new JSONObject(smartcard.getCertInfo());
        assertEquals(0, info.getInt("errorCode"));
        assertEquals(EtugramContext.getHardTokenSN(), info.getString("hardTokenSN"));
        assertEquals("SoftHSM v2", info.getString("hardTokenModel"));
        assertEquals(1, info.getInt("hardTokenType"));
        // No certificate is on the card, so no tc field is sent.
        assertFalse(info.has("tc"));
    }

    @Test
    void loginAnswersEmptyWrongAndRightPin() throws Exception {
        SoftHsmCard.open();
        // An empty PIN is refused with 95, and no wait screen is left behind.
        assertEquals(95, new JSONObject(smartcard.login("")).getInt("errorCode"));
        assertFalse(waitScreenShown());
        JSONObject wrong = new JSONObject(smartcard.login("99999"));
        assertEquals(60, wrong.getInt("errorCode"));
        // A wrong PIN gives 60, and login comes back as the string false, not a JSON boolean.
        assertEquals("false", wrong.getString("login"));
        JSONObject right = new JSONObject(smartcard.login(SoftHsmCard.PIN));
        assertEquals(0, right.getInt("errorCode"));
        assertEquals("true", right.getString("login"));
    }

    @Test
    void csrOfBlankCardIsSignedByKeyMadeOnCard() throws Exception {
        Session session = SoftHsmCard.open();
        JSONObject answer = new JSONObject(smartcard.getCSR());
        assertEquals(0, answer.getInt("errorCode"), answer.toString());
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getDecoder().decode(answer.getString("csr")));
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));
        // The blank card holds only the key pair that getCSR made, so the first public key is that
        // one.
        RSAPublicKey cardKey = (RSAPublicKey) SecurityUtil.findPublicKeys(session)[0];
        // Signum 1 reads the token's modulus bytes as an unsigned big-endian number, so a set top
        // bit does not make the number negative.
        BigInteger modulus = new BigInteger(1, cardKey.getModulus().getByteArrayValue());
        assertEquals(modulus, ((java.security.interfaces.RSAPublicKey) new org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest(csr).getPublicKey()).getModulus());
    }

    @Test
    void importCardStoresCertificateAndSetsPukAndPin() throws Exception {
        Session session = SoftHsmCard.open();
        SecurityUtil.loginSession(session, SoftHsmCard.PIN.toCharArray(), true);
        PublicKey key = SoftHsmCard.keyPair(session, new byte[] { 7 });
        X509Certificate cert = SoftHsmCard.certificate(key, "SERIALNUMBER=12345678901,CN=Deneme Kullanici,O=Bar Org,C=TR");
        // The key is made while logged in, then the session logs out so the bridge starts from a
        // logged-out card.
        SecurityUtil.logoutSession(session);
        String certificate = Base64.getEncoder().encodeToString(SoftHsmCard.sealed(cert.getEncoded(), key).getBytes());
        // The PUK is encrypted to the card's key and Base64-encoded twice: once into bytes, then
        // into the string the bridge takes.
        String puk = Base64.getEncoder().encodeToString(Base64.getEncoder().encode(SoftHsmCard.encrypt(key, "654321".getBytes())));

        // An empty PUK gives 96 and an empty PIN gives 95, the same codes initializePin gives
        // below. Only the call with both present succeeds.
        assertEquals(96, new JSONObject(smartcard.importCard(certificate, "", "111111")).getInt("errorCode"));
        assertEquals(95, new JSONObject(smartcard.importCard(certificate, puk, "")).getInt("errorCode"));
        assertEquals(0, new JSONObject(smartcard.importCard(certificate, puk, "111111")).getInt("errorCode"));

        assertEquals(Base64.getEncoder().encodeToString(cert.getEncoded()), smartcard.getCertificate());
        JSONObject info = new JSONObject(smartcard.getCertInfo());
        // The certificate's SERIALNUMBER, CN and O come back as tc, userFullName and
        // organizationName.
        assertEquals("12345678901", info.getString("tc"));
        assertEquals("Deneme Kullanici", info.getString("userFullName"));
        assertEquals("Bar Org", info.getString("organizationName"));
        assertEquals(0, new JSONObject(smartcard.login("111111")).getInt("errorCode"));
        // The decrypted PUK 654321 is now the card's PUK and sets a new PIN.
        assertEquals(0, new JSONObject(smartcard.initializePin("654321", "222222")).getInt("errorCode"));
    }

    @Test
    void failedImportLogsTheCardOutAndClosesItsWaitScreen() throws Exception {
        SoftHsmCard.open();
        // Certificate and PUK inputs that do not decrypt on the card give 65. Afterwards the card
        // must be logged out and its wait screen closed.
        assertEquals(65, new JSONObject(smartcard.importCard("eA==", "eA==", "111111")).getInt("errorCode"));
        assertFalse(EtugramContext.isLogged());
        assertFalse(waitScreenShown());
    }

    @Test
    void initializePinSetsPinWithPuk() throws Exception {
        SoftHsmCard.open();
        assertEquals(95, new JSONObject(smartcard.initializePin(SoftHsmCard.PUK, "")).getInt("errorCode"));
        assertEquals(96, new JSONObject(smartcard.initializePin("", "222222")).getInt("errorCode"));
        assertEquals(0, new JSONObject(smartcard.initializePin(SoftHsmCard.PUK, "222222")).getInt("errorCode"));
        // After the reset the old PIN gives 60, and only the new PIN logs in.
        assertEquals(60, new JSONObject(smartcard.login(SoftHsmCard.PIN)).getInt("errorCode"));
        assertEquals(0, new JSONObject(smartcard.login("222222")).getInt("errorCode"));
    }

    @Test
    void signAsksPinAndSignsDigestInfo() throws Exception {
        Session session = SoftHsmCard.open();
        SecurityUtil.loginSession(session, SoftHsmCard.PIN.toCharArray(), true);
        PublicKey key = SoftHsmCard.keyPair(session, new byte[] { 7 });
        SecurityUtil.logoutSession(session);
        byte[] value = "portal hash".getBytes();
        String hash = Base64.getEncoder().encodeToString(value);

        // The verifier hashes value itself with SHA-256. The bridge's signature must therefore be
        // PKCS#1 over the SHA-256 digest of the decoded hash argument.
        JSONObject signed = new JSONObject(answerPin(SoftHsmCard.PIN, () -> smartcard.sign(hash, "SHA256")));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(value);
        assertTrue(verifier.verify(Base64.getDecoder().decode(signed.getString("signedValue"))));
        // MD5 is refused with 89, and pressing Cancel in the PIN dialog gives 66.
        assertEquals(89, new JSONObject(answerPin(SoftHsmCard.PIN, () -> smartcard.sign(hash, "MD5"))).getInt("errorCode"));
        assertEquals(66, new JSONObject(answerPin(null, () -> smartcard.sign(hash, "SHA256"))).getInt("errorCode"));
    }

    @Test
    void logFileHoldsTheProgramLog() throws Exception {
        JSONObject answer = new JSONObject(smartcard.getLogFile());
        // The MIME decoder tolerates line breaks in the Base64 log text.
        String log = new String(Base64.getMimeDecoder().decode(answer.getString("logFile")), StandardCharsets.UTF_8);
        assertTrue(log.contains("Call GetLog File"));
    }

    /** Runs a bridge call that asks for the PIN, types the PIN into its dialog (null: Cancel). */
    private static String answerPin(String pin, Callable<String> call) throws Exception {
        CompletableFuture<String> answer = Dialogs.inBackground(call);
        JOptionPane dialog = Dialogs.optionPane();
        // The password field and the pane's value are set on the event thread. Setting the value
        // closes the dialog and lets the background call go on.
        SwingUtilities.invokeAndWait(() -> {
            Dialogs.find(dialog, JPasswordField.class).setText(pin);
            dialog.setValue(pin == null ? JOptionPane.CANCEL_OPTION : JOptionPane.OK_OPTION);
        });
        return answer.get(60, TimeUnit.SECONDS);
    }
}
