/*
 * Drives SmartCard against a SoftHSM token in three tests. The first makes a CSR on a blank card,
 * imports a certificate sealed to that CSR's key, and resets the PIN with the PUK. The second
 * makes a CSR on a card whose ATR marks it as type 3, and the third fails when no slot holds a
 * card. Each test starts from SoftHsmCard.open and uses its PIN and PUK constants.
 */
package tr.com.lormelix.fonk.pkcs11;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import iaik.pkcs.pkcs11.Module;

import java.awt.GraphicsEnvironment;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.jupiter.api.Test;

import tr.com.lormelix.Dialogs;
import tr.com.lormelix.SoftHsmCard;
import tr.com.lormelix.enums.EtugramContext;
import tr.com.lormelix.exceptions.EtugramCardException;
import tr.com.lormelix.utils.SecurityUtil;

class SmartCardTest {

    @Test
    void csrOfBlankCardThenImportAndInitPin() throws Exception {
        SoftHsmCard.open();
        Object[] made = new SmartCard(EtugramContext.getPkcs11Module()).createPKCS10(SoftHsmCard.PIN, "CN=Deneme Kullanici,C=TR", false,
                EtugramContext.getSlotID().intValue());
        // createPKCS10 answers with two items: the token serial at index 0 and the DER request at
        // index 1.
        assertEquals(EtugramContext.getHardTokenSN(), made[0]);
        JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest((byte[]) made[1]);
        // The request is verified with its own public key, which proves it was signed by the
        // matching private key.
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));

        PublicKey key = csr.getPublicKey();
        X509Certificate cert = SoftHsmCard.certificate(key, "SERIALNUMBER=12345678901,CN=Deneme Kullanici,C=TR");
        // The certificate is sealed to the CSR's key, and the sealed text is Base64-encoded once
        // more before imnportToCard takes it.
        String text = SoftHsmCard.sealed(cert.getEncoded(), key);
        assertTrue(new SmartCard(EtugramContext.getPkcs11Module()).imnportToCard(Base64.getEncoder().encodeToString(text.getBytes()),
                SoftHsmCard.PIN, false, "akisp11.dll"));
        // Reinitialising reads the card afresh, so the signer certificate it finds must be the
        // imported one.
        SecurityUtil.initSecurityModules();
        assertEquals(cert, EtugramContext.getSignerCert());

        // A wrong PUK is rejected. The right PUK sets PIN 24680, which the login then has to
        // accept.
        assertThrows(EtugramCardException.class, () -> new SmartCard(EtugramContext.getPkcs11Module()).initPin("00000", "24680"));
        new SmartCard(EtugramContext.getPkcs11Module()).initPin(SoftHsmCard.PUK, "24680");
        SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), "24680".toCharArray(), true);
    }

    @Test
    void csrOfBlankETokenCard() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        SoftHsmCard.open("3BD518008131FE7D8073C82110F4");
        assertEquals(3, EtugramContext.getCardType());
        CompletableFuture<Object[]> made = Dialogs.inBackground(() -> new SmartCard(EtugramContext.getPkcs11Module()).createPKCS10(SoftHsmCard.PIN,
                "SERIALNUMBER=12345678901,CN=Deneme Kullanici,C=TR", false, EtugramContext.getSlotID().intValue()));
        Dialogs.answer(Dialogs.optionPane(), JOptionPane.OK_OPTION); // the first try names no library for an eToken: "not installed"
        JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest((byte[]) made.get(60, TimeUnit.SECONDS)[1]);
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));
    }

    @Test
    void noCardInAnySlotIsACardError() throws Exception {
        SoftHsmCard.open();
        Module module = EtugramContext.getPkcs11Module();
        // The module is finalized before its token files are removed and initialized again
        // afterwards, so the new initialize sees the emptied tokens directory next to the
        // SOFTHSM2_CONF file.
        module.finalize(null);
        // with no token left SoftHSM shows only its spare slot, which no card stands behind
        FileUtils.cleanDirectory(Paths.get(System.getenv("SOFTHSM2_CONF")).resolveSibling("tokens").toFile());
        module.initialize(null);
        assertEquals(75, assertThrows(EtugramCardException.class, () -> new SmartCard(module)).getCode());
    }
}
