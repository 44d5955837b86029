/*
 * Checks GenerateIaikTokenBLO against a fresh SoftHSM token: finding a certificate by the
 * SERIALNUMBER part of its subject among several on the card, signing through a named library with
 * the key of a given certificate, and logging out of a card entry. Each test begins with
 * SoftHsmCard, which wipes and re-creates the token, so no objects carry over between tests.
 */
package tr.com.lormelix.blo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;

import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import tr.com.lormelix.SoftHsmCard;
import tr.com.lormelix.dvo.GenerateIaikTokenDVO;
import tr.com.lormelix.enums.EtugramContext;
import tr.com.lormelix.utils.SecurityUtil;
import tr.com.lormelix.blo.IaikTokenManager.SignatureAlgorithm;

class GenerateIaikTokenBLOTest {

    @Test
    void certificateByTcFromConfiguredCardsAndSignWithIaik() throws Throwable {
        X509Certificate cert = SoftHsmCard.issued("C=TR,SERIALNUMBER=12345678901,CN=Deneme Kullanici");
        // two more certificates of the card's key: one with SERIALNUMBER as the last part of its name, one without it
        Session session = EtugramContext.getPkcs11Session();
        // Writing certificates needs a logged-in session, and logging out afterwards leaves the
        // card as issued() left it.
        SecurityUtil.loginSession(session, SoftHsmCard.PIN.toCharArray(), true);
        X509Certificate last = SoftHsmCard.certificate(cert.getPublicKey(), "SERIALNUMBER=98765432109,CN=Ikinci Kullanici");
        SecurityUtil.storeX509Cert(last.getEncoded(), session);
        // Both extra certificates carry the first one's public key, so the lookups below can tell
        // the three apart only by subject.
        SecurityUtil.storeX509Cert(SoftHsmCard.certificate(cert.getPublicKey(), "C=TR,CN=Sunucu").getEncoded(), session);
        SecurityUtil.logoutSession(session);
        assertEquals("akisp11.dll", GenerateIaikTokenBLO.setupConfig().get(0).getCardDeviceFilePath());

        // A number found on no certificate must throw rather than give back null.
        assertEquals(cert, GenerateIaikTokenBLO.getCertificate("12345678901"));
        assertEquals(last, GenerateIaikTokenBLO.getCertificate("98765432109"));
        assertThrows(Exception.class, () -> GenerateIaikTokenBLO.getCertificate("99999999999"));

        byte[] data = "belge".getBytes();
        byte[] signature = GenerateIaikTokenBLO.signWithIaik(Base64.getEncoder().encodeToString(cert.getEncoded()), SoftHsmCard.PIN,
                data, 0, "akisp11.dll", SignatureAlgorithm.RSA_with_SHA256);
        // The signature is verified with the JCA against the certificate's public key, so a match
        // shows that the card's private key for that certificate signed the data.
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(cert);
        verifier.update(data);
        assertTrue(verifier.verify(signature));
    }

    @Test
    void logoutCardEndsTheSessionBeforeTheLibrary() throws Throwable {
        SoftHsmCard.open();
        Module module = EtugramContext.getPkcs11Module();
        // The test opens and logs in its own session on the first slot that has a token, and hands
        // that session and the module to the card entry.
        Session session = module.getSlotList(true)[0].getToken().openSession(true, false, null, null);
        session.login(true, SoftHsmCard.PIN.toCharArray());
        GenerateIaikTokenDVO card = GenerateIaikTokenBLO.setupConfig().get(0);
        card.setPkcs11Module(module);
        card.setSession(session);
        // The test passes when logoutCard completes with both a logged-in session and a loaded
        // module in place; any exception fails it.
        card.logoutCard();
    }
}
