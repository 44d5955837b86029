/*
 * Exercises IaikTokenManager on a fresh SoftHSM token in each test. The tests cover key generation
 * with PKCS#10 requests, certificate import and lookup, signing by certificate or by key id, PIN
 * and SO PIN changes, and deleting objects. The manager comes from getInstance("akisp11.dll").
 * After each call that may have closed the library, the test fetches the manager again before the
 * next call. The after-each close lets the next open() lay out a new token.
 */
package tr.com.lormelix.blo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tr.com.lormelix.SoftHsmCard;
import tr.com.lormelix.blo.IaikTokenManager.SignatureAlgorithm;
import tr.com.lormelix.enums.EtugramContext;

class IaikTokenManagerTest {

    private static final String PIN = SoftHsmCard.PIN;
    /**
     * The current manager; the tests replace it whenever they fetch it again.
     */
    private IaikTokenManager manager;

    @BeforeEach
    void card() throws Exception {
        SoftHsmCard.open().closeSession(); // the library's callers hold no other session
        manager = IaikTokenManager.getInstance("akisp11.dll");
    }

    @AfterEach
    void close() throws Exception {
        IaikTokenManager.getInstance("akisp11.dll").close();
    }

    /**
     * Checks that a PKCS#10 request carries a valid signature under its own public key, then gives
     * back that key.
     */
    private static PublicKey key(byte[] pkcs10) throws Exception {
        JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(pkcs10);
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));
        // the request holds the modulus as a positive INTEGER
        ASN1Sequence rsaKey = ASN1Sequence.getInstance(csr.getSubjectPublicKeyInfo().parsePublicKey());
        // In DER, a modulus with its top bit set and no leading zero byte would read as negative,
        // so signum must be 1.
        assertEquals(1, ASN1Integer.getInstance(rsaKey.getObjectAt(0)).getValue().signum());
        return csr.getPublicKey();
    }

    private static boolean verifies(X509Certificate cert, byte[] data, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(cert);
        verifier.update(data);
        return verifier.verify(signature);
    }

    @Test
    void keyPairCsrCertificateAndSignatures() throws Exception {
        // Passing null as the last argument makes a new key pair. In the result, [0] is the DER
        // request, [1] the token serial, and [2] the value that getCertificates and getTokenSN
        // report first.
        Object[] made = manager.generateKeyPairAndCreatePKCS10(0, PIN, "Deneme", "2048", "CN=Deneme Kullanici,C=TR", null);
        assertEquals(EtugramContext.getHardTokenSN(), made[1]);
        X509Certificate cert = SoftHsmCard.certificate(key((byte[]) made[0]), "SERIALNUMBER=12345678901,CN=Deneme Kullanici,C=TR");
        // Given the certificate's public key, the new request must carry the same modulus, so the
        // existing pair is used and no new one is made.
        Object[] again = manager.generateKeyPairAndCreatePKCS10(0, PIN, "Deneme", "2048", "CN=Deneme Kullanici,C=TR", cert.getPublicKey());
        assertEquals(((RSAPublicKey) cert.getPublicKey()).getModulus(), ((RSAPublicKey) key((byte[]) again[0])).getModulus());

        assertTrue(manager.importCertificate(0, PIN, cert, "Deneme"));
        Object[] certificates = manager.getCertificates(0);
        assertEquals(List.of(cert), certificates[0]);
        assertEquals(made[2], certificates[1]);
        assertEquals(made[2], manager.getTokenSN(0)[0]);
        byte[] data = "belge".getBytes();
        // certificates[2] maps each certificate to its key id as a string, the second way sign can
        // pick a key.
        String id = (String) ((Map<?, ?>) certificates[2]).get(cert);
        assertTrue(verifies(cert, data, manager.sign(0, PIN, data, cert, SignatureAlgorithm.RSA_with_SHA256)));
        assertTrue(verifies(cert, data, manager.sign(0, PIN, data, id, SignatureAlgorithm.RSA_with_SHA256)));
        assertTrue(verifies(cert, data, manager.signWithCertificate(0, PIN, data, cert, SignatureAlgorithm.RSA_with_SHA256)));
        // The second generate call reused the pair, so the card holds one key pair plus the
        // certificate: three objects.
        assertEquals(3, manager.getAllObjects(0, PIN).size());
        X509PublicKeyCertificate stored = (X509PublicKeyCertificate) manager.getAllObjects(0, PIN).values().stream()
                .filter(X509PublicKeyCertificate.class::isInstance).findFirst().get();
        // The stored subject and issuer attributes must be the certificate's own DER-encoded
        // names.
        assertArrayEquals(cert.getSubjectX500Principal().getEncoded(), stored.getSubject().getByteArrayValue());
        assertArrayEquals(cert.getIssuerX500Principal().getEncoded(), stored.getIssuer().getByteArrayValue());
        Object[] withoutPin = manager.getAllObjectWithoutPin(0);
        assertEquals(List.of(cert), withoutPin[0]);
        assertEquals(1, ((List<?>) withoutPin[1]).size());

        manager = IaikTokenManager.getInstance("akisp11.dll"); // getAllObjectWithoutPin closed the library
        // A second label on the same token: its id has to pick the second key, since the signature
        // is checked against the second certificate.
        Object[] second = manager.generateKeyPairAndCreatePKCS10(0, PIN, "Bar", "2048", "CN=Bar Yeni,C=TR", null);
        X509Certificate secondCert = SoftHsmCard.certificate(key((byte[]) second[0]), "CN=Bar Yeni,C=TR");
        assertTrue(manager.importCertificate(0, PIN, secondCert, "Bar"));
        String secondId = (String) ((Map<?, ?>) manager.getCertificates(0)[2]).get(secondCert);
        assertTrue(verifies(secondCert, data, manager.sign(0, PIN, data, secondId, SignatureAlgorithm.RSA_with_SHA256)));
    }

    @Test
    void libraryThatCannotBeLoadedIsAnError() throws Exception {
        manager.close();
        // A library that cannot be loaded must fail with TokenException and must not give back a
        // manager.
        assertThrows(TokenException.class, () -> IaikTokenManager.getInstance("missing.dll"));
    }

    @Test
    void pinChangesAnswerFalseForWrongPin() throws Exception {
        // controlUserPin takes this slot value, while the other calls take the index 0.
        long slot = (Long) manager.getTokenSN(0)[0];
        // A wrong old PIN gives false rather than throwing and leaves the PIN unchanged, which the
        // next line relies on.
        assertFalse(manager.changeUserPin(0, "00000", "54321"));
        assertTrue(manager.changeUserPin(0, PIN, "54321"));
        // The old PIN 12345 is refused after the change, and 54321 works.
        assertFalse(manager.controlUserPin(slot, PIN, "11111"));
        assertTrue(manager.controlUserPin(slot, "54321", "11111"));
        // The SO PIN goes from the PUK to 67890, and initializePin then sets the user PIN to 22222
        // with it. The empty count shows that a login with 22222 succeeds on the blank token.
        assertTrue(manager.changeSoPin(0, SoftHsmCard.PUK, "67890"));
        assertTrue(manager.initializePin(0, "67890", "22222"));
        assertEquals(0, manager.getAllObjects(0, "22222").size());
    }

    @Test
    void deletesRemoveTheirObjectsOnly() throws Exception {
        // The test makes two labels. "Deneme" holds a pair and its certificate, three objects.
        // "Other" holds only a pair, two objects.
        Object[] made = manager.generateKeyPairAndCreatePKCS10(0, PIN, "Deneme", "2048", "CN=A,C=TR", null);
        X509Certificate cert = SoftHsmCard.certificate(key((byte[]) made[0]), "CN=A,C=TR");
        manager.importCertificate(0, PIN, cert, "Deneme");
        manager.generateKeyPairAndCreatePKCS10(0, PIN, "Other", "2048", "CN=B,C=TR", null);
        String encoded = Base64.getEncoder().encodeToString(cert.getEncoded());

        // Deleting by the Base64 certificate removes it and its pair, which leaves Other's two
        // keys.
        assertTrue(manager.deleteCertificateAndKeyPairOfCertificate(0, encoded, PIN));
        manager = IaikTokenManager.getInstance("akisp11.dll");
        assertEquals(2, manager.getAllObjects(0, PIN).size());
        // The same certificate is gone, so a second delete must throw.
        assertThrows(Exception.class, () -> manager.deleteCertificateAndKeyPairOfCertificate(0, encoded, PIN));
        // A label with no objects removes nothing, and the count stays at two.
        manager.objectDelete(0, PIN, "Nothing", null);
        manager = IaikTokenManager.getInstance("akisp11.dll");
        assertEquals(2, manager.getAllObjects(0, PIN).size());
        // Deleting by the id of any remaining object empties the card, which shows that both of
        // Other's keys carry that id.
        String id = manager.getAllObjects(0, PIN).values().iterator().next().getAttribute(iaik.pkcs.pkcs11.objects.Attribute.ID).toString();
        manager.objectDeleteWithID(0, PIN, id);
        manager = IaikTokenManager.getInstance("akisp11.dll");
        assertEquals(0, manager.getAllObjects(0, PIN).size());
        manager.generateKeyPairAndCreatePKCS10(0, PIN, "Other", "2048", "CN=B,C=TR", null);
        manager.objectDelete(0, PIN, "Other", null);
        manager = IaikTokenManager.getInstance("akisp11.dll");
        assertEquals(0, manager.getAllObjects(0, PIN).size());
        manager.generateKeyPairAndCreatePKCS10(0, PIN, "Other", "2048", "CN=B,C=TR", null);
        // This count is read without fetching the manager again.
        manager.allObjectsDelete(0, PIN);
        assertEquals(0, manager.getAllObjects(0, PIN).size());
        // With no key left on the card, importing the certificate must throw.
        assertThrows(Exception.class, () -> manager.importCertificate(0, PIN, cert, "Deneme"));
    }
}
