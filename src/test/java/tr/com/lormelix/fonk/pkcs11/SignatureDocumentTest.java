/*
 * Signs an in-memory one-page PDF with a key and certificate placed on a SoftHSM token, then
 * checks the result with iText. The timestamp request goes over plain HTTP, so the http proxy
 * properties point at the HostsStandIn server. The signer certificate must also be set in
 * EtugramContext before SignPdf runs.
 */
package tr.com.lormelix.fonk.pkcs11;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.pkcs.pkcs11.Session;

import java.io.ByteArrayOutputStream;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.sun.net.httpserver.HttpServer;

import hosts.HostsStandIn;
import tr.com.lormelix.SoftHsmCard;
import tr.com.lormelix.enums.EtugramContext;
import tr.com.lormelix.exceptions.EtugramCardException;
import tr.com.lormelix.utils.SecurityUtil;

class SignatureDocumentTest {

    @Test
    void signPdfSignsPageOneWithTimestampFromTsa() throws Exception {
        HttpServer hosts = HostsStandIn.start(0);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(hosts.getAddress().getPort()));
        Session session = SoftHsmCard.open();
        SecurityUtil.loginSession(session, SoftHsmCard.PIN.toCharArray(), true);
        // The key pair is made under id 9, and storeX509Cert files the certificate while the
        // session is still logged in.
        PublicKey key = SoftHsmCard.keyPair(session, new byte[] { 9 });
        X509Certificate cert = SoftHsmCard.certificate(key, "SERIALNUMBER=12345678901,CN=Deneme Kullanici,C=TR");
        SecurityUtil.storeX509Cert(cert.getEncoded(), session);
        EtugramContext.setSignerCert(cert);
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, pdf);
        document.open();
        document.add(new Paragraph("Deneme belgesi"));
        document.close();

        byte[] signed = new SignatureDocument().SignPdf(pdf.toByteArray(), SoftHsmCard.PIN.toCharArray());

        // iText's PdfPKCS7 verification relies on the Bouncy Castle provider being registered.
        Security.addProvider(new BouncyCastleProvider());
        AcroFields fields = new PdfReader(signed).getAcroFields();
        String name = fields.getSignatureNames().get(0);
        // The first signature field must sit on page 1, and its byte range must cover the whole
        // file, so nothing was appended after signing.
        assertEquals(1, fields.getFieldPositions(name).get(0).page);
        assertTrue(fields.signatureCoversWholeDocument(name));
        PdfPKCS7 signature = fields.verifySignature(name);
        assertTrue(signature.verify());
        assertEquals(cert, signature.getSigningCertificate());
        // verifyTimestampImprint checks that the embedded timestamp token covers this signature's
        // value.
        assertTrue(signature.verifyTimestampImprint());
        // Bytes that are not a PDF make SignPdf fail with card error code 109 rather than with an
        // iText exception.
        assertEquals(109, assertThrows(EtugramCardException.class,
                () -> new SignatureDocument().SignPdf("no pdf".getBytes(), SoftHsmCard.PIN.toCharArray())).getCode());
        hosts.stop(0);
    }
}
