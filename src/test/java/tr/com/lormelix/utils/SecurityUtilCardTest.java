/*
 * Checks SecurityUtil's token work on a SoftHSM card: startup details, card-type lookup from the
 * reader's ATR, login and logout, and storing and finding certificates and keys. It also covers
 * signing, PIN and PUK changes, decryption and CSR generation. Each test starts from a blank token
 * opened in blankCard, and loggedInKeyPair logs that session in and makes a key pair under the
 * given id. Card errors arrive as EtugramCardException, and each failure case checks its code.
 */
package tr.com.lormelix.utils;

import static org.junit.jupiter.api.Assertions.*;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tr.com.lormelix.SoftHsmCard;
import tr.com.lormelix.enums.EtugramContext;
import tr.com.lormelix.exceptions.EtugramCardException;

/** SecurityUtil's card work on a SoftHSM token, through the PKCS#11 and crypto stand-ins. */
class SecurityUtilCardTest {

    /**
     * blankCard replaces this session before every test, so a test that closes or logs out its
     * session does not affect the next one.
     */
    private Session session;

    @BeforeEach
    void blankCard() throws Exception {
        session = SoftHsmCard.open();
    }

    private PublicKey loggedInKeyPair(byte[] id) throws Exception {
        // The login stays in place after this method returns, so the rest of the test runs logged
        // in.
        SecurityUtil.loginSession(session, SoftHsmCard.PIN.toCharArray(), true);
        return SoftHsmCard.keyPair(session, id);
    }

    @Test
    void initSecurityModulesOpensTheCardAndReadsItsDetails() throws Exception {
        assertNotNull(session);
        assertFalse(EtugramContext.getHardTokenSN().isEmpty());
        assertEquals("SoftHSM v2", EtugramContext.getHardTokenModel());
        assertEquals("SoftHSM project", EtugramContext.getManufacturerId());
        // a second start finds the library already initialized and still opens a session
        SecurityUtil.initSecurityModules();
        // The second start opens its own session and puts it in the context in place of the one
        // from open; a blank token shows no certificates through it.
        assertNotSame(session, EtugramContext.getPkcs11Session());
        assertEquals(0, SecurityUtil.finX509Certs(EtugramContext.getPkcs11Session()).length);
    }

    @Test
    void akisCardOfTheAtrOnceListedWithoutItsFirstDigit() throws Exception {
        Files.write(Paths.get(System.getProperty("reader.card")), "3B9F978131FE458065544312210031C073F62180810593".getBytes());
        // Resetting the type to -1 makes sure the 1 asserted below comes from this lookup of the
        // ATR just written to the reader file.
        EtugramContext.setCardType(-1);
        SecurityUtil.findCardTypes();
        assertEquals(1, EtugramContext.getCardType());
    }

    @Test
    void logoutOfAClosedSessionIsAnError() throws Exception {
        session.closeSession();
        // A closed session cannot be logged out, and the failure surfaces as code 41.
        assertEquals(41, assertThrows(EtugramCardException.class, () -> SecurityUtil.logoutSession(session)).getCode());
    }

    @Test
    void loginSessionTakesTheRightPinAndTellsAWrongOne() throws Exception {
        // A wrong PIN fails with code 60 and leaves the session usable for the right one.
        assertEquals(60, assertThrows(EtugramCardException.class,
                () -> SecurityUtil.loginSession(session, "99999".toCharArray(), true)).getCode());
        SecurityUtil.loginSession(session, SoftHsmCard.PIN.toCharArray(), true);
        assertTrue(EtugramContext.isLogged());
        // logging in again on a logged-in session logs out and in
        SecurityUtil.loginSession(session, SoftHsmCard.PIN.toCharArray(), true);
    }

    @Test
    void storedCertificateSitsUnderItsKeyAndSigns() throws Exception {
        PublicKey key = loggedInKeyPair(new byte[] { 7 });
        // checkCryptoSign is false while only the key pair is on the card and turns true once the
        // certificate is stored.
        assertFalse(SecurityUtil.checkCryptoSign(session));
        X509Certificate cert = SoftHsmCard.certificate(key, "CN=Test User,SERIALNUMBER=12345678901,C=TR");
        SecurityUtil.storeX509Cert(cert.getEncoded(), session);

        X509PublicKeyCertificate stored = (X509PublicKeyCertificate) SecurityUtil.findX509Cert(session);
        assertArrayEquals(cert.getEncoded(), stored.getValue().getByteArrayValue());
        // The stored certificate carries the key's id 7, which is how it sits under its key.
        assertArrayEquals(new byte[] { 7 }, stored.getId().getByteArrayValue());
        assertTrue(SecurityUtil.checkCryptoSign(session));
        assertTrue(SecurityUtil.checkCoreSign(session));
        assertEquals(cert, SecurityUtil.getLastestCertificate(session));
        assertEquals(1, SecurityUtil.findPrivateKeys(session).length);
        assertEquals(1, SecurityUtil.findPublicKeys(session).length);
    }

    @Test
    void signHashGivesAPkcs1SignatureAndRefusesAnUnknownDigest() throws Exception {
        PublicKey key = loggedInKeyPair(new byte[] { 1 });
        // The card holds one key pair, so the private key found is the one made with id 1.
        RSAPrivateKey privateKey = (RSAPrivateKey) SecurityUtil.findX509PrivateKey(session);
        byte[] data = "belge".getBytes();
        Signature verifier = Signature.getInstance("SHA256withRSA");

        verifier.initVerify(key);
        verifier.update(data);
        assertTrue(verifier.verify(SecurityUtil.signHash(session, privateKey, data, "SHA256")));

        verifier.initVerify(key);
        verifier.update(data);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
        // The three-argument signHash takes a SHA-256 digest that is already made. Both forms
        // verify with SHA256withRSA over the raw data, so each signs a PKCS#1 DigestInfo of the
        // same digest.
        assertTrue(verifier.verify(SecurityUtil.signHash(session, privateKey, digest)));

        // An unknown digest name gives code 89.
        assertEquals(89, assertThrows(EtugramCardException.class,
                () -> SecurityUtil.signHash(session, privateKey, data, "MD5")).getCode());
    }

    @Test
    void signWithCertificateSignsWithTheSignersKeyAndClosesItsSession() throws Exception {
        PublicKey key = loggedInKeyPair(new byte[] { 4 });
        // signWithCertificate gets no session or key; it finds the key belonging to the signer
        // certificate set here in the context.
        EtugramContext.setSignerCert(SoftHsmCard.certificate(key, "CN=Test User,C=TR"));
        byte[] data = "belge".getBytes();

        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(data);
        assertTrue(verifier.verify(SecurityUtil.signWithCertificate(data, "SHA256")));
        // once the card's last session is closed its user is logged out: no key is seen without a login
        session.closeSession();
        // getSlotList(true) lists only slots that hold a token. The new session is serial and
        // read-only and has no login.
        Session fresh = EtugramContext.getPkcs11Module().getSlotList(true)[0].getToken().openSession(true, false, null, null);
        assertEquals(0, SecurityUtil.findPrivateKeys(fresh).length);
    }

    @Test
    void pukAndPinChangesTakeEffect() throws Exception {
        assertTrue(SecurityUtil.changePUK(SoftHsmCard.PUK, "54321", session));
        // Logging in as security officer with the new value shows the PUK change took effect. The
        // logout frees the session for the next step.
        session.login(false, "54321".toCharArray());
        session.logout();
        // The old PUK now fails with code 63.
        assertEquals(63, assertThrows(EtugramCardException.class,
                () -> SecurityUtil.changePUK(SoftHsmCard.PUK, "11111", session)).getCode());

        SecurityUtil.loginSession(session, SoftHsmCard.PIN.toCharArray(), true);
        assertTrue(SecurityUtil.changePIN(SoftHsmCard.PIN, "67890", session));
        // After the logout, logging in with 67890 proves the PIN change.
        session.logout();
        SecurityUtil.loginSession(session, "67890".toCharArray(), true);
    }

    @Test
    void pukAndCertificateEncryptedToTheCardAreDecrypted() throws Exception {
        PublicKey key = loggedInKeyPair(new byte[] { 3 });
        // decyrptPuk takes the Base64 of a PUK encrypted to the card's key and returns the plain
        // text.
        assertEquals("24680", SecurityUtil.decyrptPuk(Base64.getEncoder().encode(SoftHsmCard.encrypt(key, "24680".getBytes())), session));

        X509Certificate cert = SoftHsmCard.certificate(key, "CN=Test User,C=TR");
        String sealed = SoftHsmCard.sealed(cert.getEncoded(), key);
        // decyptCert takes the sealed text's bytes and returns the certificate's DER encoding.
        assertArrayEquals(cert.getEncoded(), SecurityUtil.decyptCert(sealed.getBytes(), session));
    }

    /**
     * Checks that a request is self-signed, carries exactly the given key in its subject public
     * key info, and names the given subject.
     */
    private static void assertRequestFor(PublicKey key, byte[] request, String subject) throws Exception {
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(request);
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));
        assertArrayEquals(key.getEncoded(), csr.getSubjectPublicKeyInfo().getEncoded());
        assertEquals(new X500Name(subject), csr.getSubject());
    }

    @Test
    void genKeyPairMakesTheKeysACsrIsSignedWith() throws Exception {
        SecurityUtil.loginSession(session, SoftHsmCard.PIN.toCharArray(), true);
        assertTrue(SecurityUtil.genKeyPair(session));
        // The card's first public key is turned into a JCA key so the request's key can be
        // compared with it. CN= with no value is kept as an empty CN.
        PublicKey key = SoftHsmCard.publicKey((RSAPublicKey) SecurityUtil.findPublicKeys(session)[0]);
        assertRequestFor(key, SecurityUtil.genPKCS10WithPublicKey(session, "CN=,C=TR"), "CN=,C=TR");
    }

    @Test
    void csrFromTheCardsKeyPair() throws Exception {
        PublicKey key = loggedInKeyPair(new byte[] { 5 });
        assertRequestFor(key, SecurityUtil.genPKCS10WithPublicKey(session, "CN=,C=TR"), "CN=,C=TR");
    }

    @Test
    void csrFromTheCardsCertificateNeedsItsKey() throws Exception {
        PublicKey key = loggedInKeyPair(new byte[] { 9 });
        String subject = "SERIALNUMBER=12345678901,CN=Test User,O=Example,C=TR";
        SecurityUtil.storeX509Cert(SoftHsmCard.certificate(key, subject).getEncoded(), session);
        // With a certificate stored, the request is built for the certificate's subject and signed
        // by its key.
        assertRequestFor(key, SecurityUtil.genPKCS10WithX509Cert(session, subject), subject);

        SecurityUtil.clearsX509PrivateKey(session);
        // With the private key cleared, the same request fails with code 106.
        assertEquals(106, assertThrows(EtugramCardException.class,
                () -> SecurityUtil.genPKCS10WithX509Cert(session, subject)).getCode());
    }
}
