/*
 * Checks GetCertificateWithIaikBLO on a card holding one issued certificate: what getCertificate
 * and getCertificate2 give back, the fields getCertInfo reads from the subject, and the card type
 * decided from the ATR in the reader file.
 */
package tr.com.lormelix.blo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.Test;

import tr.com.lormelix.SoftHsmCard;
import tr.com.lormelix.dvo.GetCertificateDVO;
import tr.com.lormelix.enums.EtugramContext;
import tr.com.lormelix.utils.CertAtrUtil;

class GetCertificateWithIaikBLOTest {

    @Test
    void certificatesCertInfoAndDriverOfTheReadersCard() throws Exception {
        X509Certificate cert = SoftHsmCard.issued("C=TR,O=Example Org,SERIALNUMBER=12345678901,CN=Deneme Kullanici");
        // This is read after issued(), so it is the serial of the token just created, and every
        // later result must report the same value.
        String serial = EtugramContext.getHardTokenSN();
        assertArrayEquals(new Object[] { "akisp11.dll", "12345", "12345", SoftHsmCard.ATR, 0 }, new CertAtrUtil().getDriverFilePathWithAtr());
        GetCertificateWithIaikBLO blo = new GetCertificateWithIaikBLO();

        // The positions checked are: 0, the card's certificates; 1, null; 2, the driver file; 4, a
        // one-element list; 5, the token serial. Position 3 is not checked.
        Object[] found = blo.getCertificate();
        assertEquals(List.of(cert), found[0]);
        assertNull(found[1]);
        assertEquals("akisp11.dll", found[2]);
        assertEquals(1, ((List<?>) found[4]).size());
        assertEquals(serial, found[5]);

        GetCertificateDVO info = blo.getCertInfo(cert);
        assertEquals("12345678901", info.getTc());
        assertEquals("Deneme Kullanici", info.getUserName());
        assertEquals("Example Org", info.getOrganizationName());
        assertEquals(serial, info.getHardTokenSN());
        assertEquals("akisp11.dll", info.getCardFilePath());

        // Setting the type to -1 clears it, so getCertificate2 has to decide it again; the card in
        // the reader is expected to give type 1.
        EtugramContext.setCardType(-1);
        Object[] second = blo.getCertificate2();
        assertEquals(1, EtugramContext.getCardType());
        assertEquals(1, ((List<?>) second[0]).size());
        assertEquals("akisp11.dll", second[2]);
        assertEquals(serial, second[5]);
    }

    @Test
    void cardTypeOfAkisAtrsOnceMistypedInTheList() throws Exception {
        // one entry was written with a leading space, one without its first digit
        for (String atr : new String[] { "3B9F968131FE45806755454B41451112318073B3A180E9", "3B9F978131FE458065544312210031C073F62180810593" }) {
            // Each pass writes a new ATR into the reader file and clears the type, so the type
            // asserted afterwards comes only from that ATR.
            Files.write(Paths.get(System.getProperty("reader.card")), atr.getBytes());
            EtugramContext.setCardType(-1);
            new GetCertificateWithIaikBLO().findCardTypes();
            assertEquals(1, EtugramContext.getCardType(), atr);
        }
    }
}
