/*
 * Exercises P11Module on a SoftHSM token in two ways. First, a slot's keystore generates, stores,
 * reads back, re-certifies and deletes a key entry. Second, waitForCard sees a card leave and
 * return. Card presence follows the file named by the reader.card property: deleting the file
 * removes the card, and writing the ATR into it inserts one.
 */
package tr.com.lormelix.fonk.pkcs11;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;

import org.junit.jupiter.api.Test;

import tr.com.lormelix.SoftHsmCard;
import tr.com.lormelix.enums.EtugramContext;

class P11ModuleTest {

    @Test
    void slotKeyStoreGeneratesStoresRenewsAndDeletes() throws Exception {
        SoftHsmCard.open();
        // Every callback the keystore passes is cast to PasswordCallback and given the token PIN,
        // so any other callback type would throw ClassCastException.
        CallbackHandler pin = callbacks -> {
            for (Callback callback : callbacks) {
                ((PasswordCallback) callback).setPassword(SoftHsmCard.PIN.toCharArray());
            }
        };
        SlotHome slot = new P11Module(false, "akisp11.dll", false, true).getSlot(EtugramContext.getSlotID(), pin);
        // the module's first provider names no slot; the slot's own is bound to it
        assertTrue(slot.provider.getName().endsWith("-slot" + EtugramContext.getSlotID()), slot.provider.getName());
        KeyPair pair = slot.generate(2048);
        X509Certificate cert = SoftHsmCard.certificate(pair.getPublic(), "CN=Slot Key,C=TR");
        // The private key is stored under the alias slotkey with a one-certificate chain, and
        // getEntry then returns that chain as a PrivateKeyEntry.
        slot.store(pair.getPrivate(), new Certificate[] { cert }, "slotkey");

        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) slot.getEntry("slotkey");
        assertEquals(cert, entry.getCertificate());
        // Signing uses the slot's own provider, so the key stays on the token. Verification uses
        // the default provider against the certificate, so a match shows that the stored key and
        // certificate belong together.
        Signature signer = Signature.getInstance("SHA256withRSA", slot.provider);
        signer.initSign(entry.getPrivateKey());
        signer.update("belge".getBytes());
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(cert);
        verifier.update("belge".getBytes());
        assertTrue(verifier.verify(signer.sign()));

        X509Certificate renewed = SoftHsmCard.certificate(pair.getPublic(), "CN=Slot Key Renewed,C=TR");
        // addCert replaces the certificate of the existing alias. delete has to run last because
        // every check above needs the entry.
        slot.addCert("slotkey", renewed);
        assertEquals(renewed, slot.getKeyStore().getCertificate("slotkey"));
        slot.delete("slotkey");
        assertFalse(slot.getKeyStore().containsAlias("slotkey"));
    }

    @Test
    void waitForCardEndsWhenTheReadersCardIsRemovedAndInserted() throws Exception {
        SoftHsmCard.open();
        P11Module module = new P11Module(false, "akisp11.dll", false, true);
        Path card = Paths.get(System.getProperty("reader.card"));

        CompletableFuture<Object> removed = CompletableFuture.supplyAsync(() -> module.waitForCard(P11Module.WaitForAction.REMOVED));
        Thread.sleep(1000); // the wait counts the cards present when it starts
        Files.delete(card);
        assertNotNull(removed.get(30, TimeUnit.SECONDS));
        // The insert wait starts only after the removal wait has returned, so the emptied reader
        // is its starting count.
        CompletableFuture<Object> inserted = CompletableFuture.supplyAsync(() -> module.waitForCard(P11Module.WaitForAction.INSERTED));
        Thread.sleep(1000);
        Files.write(card, SoftHsmCard.ATR.getBytes());
        assertNotNull(inserted.get(30, TimeUnit.SECONDS));
    }
}
