package tr.com.lormelix.blo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import tr.com.lormelix.SoftHsmCard;
import tr.com.lormelix.blo.IaikTokenManager.SignatureAlgorithm;

class GenerateIaikTokenBLOTest {

    @Test
    void certificateByTcFromConfiguredCardsAndSignWithIaik() throws Throwable {
        X509Certificate cert = SoftHsmCard.issued("C=TR,SERIALNUMBER=12345678901,CN=Deneme Kullanici");
        assertEquals("akisp11.dll", GenerateIaikTokenBLO.setupConfig().get(0).getCardDeviceFilePath());

        assertEquals(cert, GenerateIaikTokenBLO.getCertificate("12345678901"));
        assertThrows(Exception.class, () -> GenerateIaikTokenBLO.getCertificate("99999999999"));

        byte[] data = "belge".getBytes();
        byte[] signature = GenerateIaikTokenBLO.signWithIaik(Base64.getEncoder().encodeToString(cert.getEncoded()), SoftHsmCard.PIN,
                data, 0, "akisp11.dll", SignatureAlgorithm.RSA_with_SHA256);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(cert);
        verifier.update(data);
        assertTrue(verifier.verify(signature));
    }
}
