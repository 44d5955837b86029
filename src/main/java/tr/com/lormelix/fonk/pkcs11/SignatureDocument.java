/*
 * Signs a PDF with a smart-card key in deferred form. The PDF is stamped with a visible signature
 * field and a reserved Contents gap, and the bytes around the gap are hashed with SHA-256. The CMS
 * signed attributes built from that hash are signed on the token through the slot keystore's
 * provider, and the timestamped PKCS#7 result is written into the gap. The signer certificate
 * comes from EtugramContext, not from the keystore chain, and any failure is rethrown as a
 * PDF_SIGNATURE_ERROR exception.
 */
package tr.com.lormelix.fonk.pkcs11;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Font;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignature;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.itextpdf.text.pdf.security.TSAClientBouncyCastle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.HashMap;

import tr.com.lormelix.enums.EtugramContext;
import tr.com.lormelix.enums.LogType;
import tr.com.lormelix.exceptions.EtugramCardException;
import tr.com.lormelix.utils.BaseUtil;
import tr.com.lormelix.utils.SecurityUtil;

public class SignatureDocument {

    /**
     * Holds the raw RSA signature from the latest SignPdf call; each call overwrites it.
     */
    byte[] signatureValue = null;

    public byte[] SignPdf(byte[] toSignedData, char[] pin) throws EtugramCardException {

        try {

            SlotHome slot = SecurityUtil.getSlotHome(EtugramContext.getPkcs11Lib(), EtugramContext.getSlotID(), pin);

            BaseUtil.printLog(LogType.INFO, "SlotHome is Created");

            Enumeration<String> aliases = slot.getKeyStore().aliases();

            BaseUtil.printLog(LogType.INFO, "Keystore is handled");

            // Only the first alias is used; a keystore with no aliases leaves alias null for the
            // key lookup below.
            String alias = null;
            if (aliases.hasMoreElements()) {
                alias = aliases.nextElement();
            }

            PrivateKey privateKey = (PrivateKey) slot.getKeyStore().getKey(alias, pin);
            BaseUtil.printLog(LogType.INFO, "PrivateKey is handled");

            slot.getKeyStore().getCertificateChain(alias);

            BaseUtil.printLog(LogType.INFO, "Certificae is ok");

            // Lets PdfReader open PDFs whose owner-password permissions would otherwise refuse
            // changes; the flag is static, so it applies to every reader in the JVM.
            PdfReader.unethicalreading = true;
            PdfReader reader = new PdfReader(toSignedData);
            BaseUtil.printLog(LogType.INFO, "PDFReader is completed");

            ByteArrayOutputStream os = new ByteArrayOutputStream();

            Certificate[] certList = new Certificate[1];
            certList[0] = EtugramContext.getSignerCert();
            // '\0' keeps the source PDF version, and true appends an incremental revision so the
            // original bytes and any earlier signatures stay intact.
            PdfStamper stamper = PdfStamper.createSignature(reader, os, '\0', null, true);

            PdfSignatureAppearance sap = stamper.getSignatureAppearance();
            float llx = 0;
            float lly = 0;
            float urx = 150;
            float ury = 150;

            sap.setLayer2Text("5070 Say\u0131l\u0131  Elektronik imza Kanununa g\u00f6re elektronik imzal\u0131 belgedir.");
            BaseFont helveticaTurkish = BaseFont.createFont("Helvetica", "iso-8859-9", false);
            sap.setLayer2Font(new Font(helveticaTurkish, 9, Font.NORMAL, BaseColor.RED));
            Rectangle visibleRectangle = new Rectangle(llx, lly, urx, ury);
            // Places a 150 by 150 point field at the bottom-left of page 1; a GUID name keeps
            // field names distinct when the document is signed again.
            sap.setVisibleSignature(visibleRectangle, 1, BaseUtil.getGuid());
            sap.setCertificate(certList[0]);

            PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
            sap.setCryptoDictionary(dic);
            HashMap<PdfName, Integer> hmap = new HashMap<PdfName, Integer>();

            // reserve room for the hex-encoded signature plus delimiters
            hmap.put(PdfName.CONTENTS, 8192 * 2 + 2);
            // 8192 signature bytes as hex take 16384 characters, plus 2 for the angle brackets,
            // giving 16386. preClose must run before getRangeStream so the gap exists and is left
            // out of the hashed range.
            sap.preClose(hmap);

            PdfPKCS7 sgn = new PdfPKCS7(null, certList, "SHA-256", null, null, false);

            //Getting hash
            InputStream seal = sap.getRangeStream();

            byte[] sealBytes = BaseUtil.getByteArrayFromInputStream(seal);
            MessageDigest mDigest = MessageDigest.getInstance("SHA-256");
            byte[] hash = mDigest.digest(sealBytes);

            // What gets signed is these DER-encoded attributes, which embed the document hash, not
            // the hash itself.
            byte[] sh = sgn.getAuthenticatedAttributeBytes(hash, null, null, MakeSignature.CryptoStandard.CMS);

            // Uses the keystore's PKCS#11 provider so signing runs where the card key lives.
            Signature sign = java.security.Signature.getInstance("SHA256withRSA", slot.getKeyStore().getProvider());
            sign.initSign(privateKey);
            sign.update(sh);
            signatureValue = sign.sign();

            //Finalize and Get encoded data
            sgn.setExternalDigest(signatureValue, null, "RSA");
            TSAClientBouncyCastle tsaClient = new TSAClientBouncyCastle("http://tsa.example/tsa");
            byte[] encodedPKCS7 = sgn.getEncodedPKCS7(hash, tsaClient, null, null, MakeSignature.CryptoStandard.CMS);

            // Sized to match the 8192-byte reservation: shorter PKCS#7 data is padded with zero
            // bytes, and longer data makes arraycopy throw, which is reported as
            // PDF_SIGNATURE_ERROR.
            byte[] paddedSig = new byte[8192];
            System.arraycopy(encodedPKCS7, 0, paddedSig, 0, encodedPKCS7.length);

            PdfDictionary dic2 = new PdfDictionary();
            dic2.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));
            // Fills the gap and completes the output; os holds a finished PDF only after this
            // call.
            sap.close(dic2);

            return os.toByteArray();

        } catch (Exception ex) {
            throw new EtugramCardException(EtugramCardException.PDF_SIGNATURE_ERROR, "PDF Imzalama Yapilamad\u0131 Sebep:" + ex.getMessage());
        }
    }

}
