/*
 * Exposes smart-card certificate operations as string-returning methods that a caller can invoke
 * one at a time. Most of them return a JSON text that always carries an errorCode and, on failure,
 * an error message. They share state in two places: the jPanelWait field, which loadWaitScreen
 * fills and each method closes at its end, and the static EtugramContext, which holds the PKCS#11
 * session, the logged-in flag, the renew flag and the signer certificate. getCertInfo sets the
 * renew flag when the card already holds a certificate, and getCSR and importCard branch on that
 * flag, so calling getCertInfo first selects their renewal path.
 */
package tr.com.lormelix.jxbrowser;

import static javax.xml.bind.DatatypeConverter.printHexBinary;
import static tr.com.lormelix.utils.BaseUtil.getCN;
import static tr.com.lormelix.utils.BaseUtil.getSerialnumber;
import static tr.com.lormelix.utils.BaseUtil.printLog;
import static tr.com.lormelix.utils.SecurityUtil.initSecurityModules;

import com.sun.org.apache.xml.internal.security.utils.Base64;

import iaik.pkcs.pkcs11.objects.RSAPrivateKey;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.json.JSONException;
import org.json.JSONObject;

import tr.com.lormelix.blo.CreateCsrBLO;
import tr.com.lormelix.blo.DownloadInstallBLO;
import tr.com.lormelix.blo.ImportToCardBLO;
import tr.com.lormelix.blo.InitializePinBLO;
import tr.com.lormelix.enums.EtugramCardConstants;
import tr.com.lormelix.enums.EtugramContext;
import tr.com.lormelix.enums.LogType;
import tr.com.lormelix.exceptions.EtugramCardException;
import tr.com.lormelix.fonk.pkcs11.SignatureDocument;
import tr.com.lormelix.gui.JPanelWait;
import tr.com.lormelix.utils.Base64Util;
import tr.com.lormelix.utils.BaseUtil;
import tr.com.lormelix.utils.SecurityUtil;

/**
 * Errors are mapped the same way in each JSON method: an EtugramCardException supplies its own
 * code and message, and any other exception gives ERR_UNKNOWN with a Turkish prefix plus the
 * exception message. Only JSONException is declared to escape.
 */
public class Token {

	/**
	 * Never reset to null, so after the first panel has been made, the null check at the end of
	 * each method always passes. close() then runs on the most recent panel, even when the current
	 * call failed before making its own.
	 */
	JPanelWait jPanelWait = null;

	/**
	 * intProgressMaxValue differs per operation, from 500 for login up to 3000 for signPDF. Any
	 * failure here is only logged, so the operation goes on without a panel, and jPanelWait keeps
	 * whatever value it had before.
	 */
	private void loadWaitScreen(String message, final int intProgressMaxValue) {
		try {
			JFrame jframe = new JFrame("Example Software Co.");
			jframe.setUndecorated(true);
			// made here, so the caller's close() finds this panel; shown on the event thread, which
			// handles a later close() after it
			jPanelWait = new JPanelWait(jframe, intProgressMaxValue, 200, 200, message);
			SwingUtilities.invokeLater(jPanelWait::start);
		} catch (Exception ex) {
			printLog(LogType.WARN, "Initial Screen can't be loaded! caused by :  " + ex.getMessage());
		}
	}

	/**
	 * Returns a bare string, not JSON: the Base64 DER certificate, the literal "Aktivasyon" when
	 * no signer certificate is found, or the exception message on failure. A caller can tell these
	 * apart only by their content.
	 */
	public String getCertificate() {
		try {

			initSecurityModules();
			X509Certificate xcert = EtugramContext.getSignerCert();

			if (xcert != null && xcert.getEncoded() != null) {
				return Base64Util.encode(xcert.getEncoded());
			}
			return "Aktivasyon";

		} catch (Exception ex) {
			return ex.getMessage();
		}
	}

	/**
	 * Shows the wait panel, checks drivers and cards, initialises the security modules, and then
	 * reads the signer certificate from the context.
	 */
	public String getCertInfo() throws JSONException {
		printLog(LogType.INFO, "-- Call getCertInfo");

		JSONObject json = new JSONObject();
		int errorCode = EtugramCardException.ERR_OK;
		String error = null;

		try {
			loadWaitScreen("Kart Bilgileri Okunuyor Lütfen Bekleyiniz.", 1200);
			new DownloadInstallBLO().controlDriversAndSmartCards();
			initSecurityModules();
			X509Certificate xcert = EtugramContext.getSignerCert();
			// When a certificate is present, the renew flag is set. When it is absent, no
			// certificate fields are added, but the hardware fields below still are.
			if (xcert != null && xcert.getSerialNumber() != null) {
				EtugramContext.setRenew(true);
				// toByteArray is the two's-complement form and may begin with a sign byte. For
				// example, serial 255 gives bytes {0x00, 0xFF}, which print as "00FF".
				// serialNumber below is built the same way.
				String caKey = printHexBinary(xcert.getSerialNumber().toByteArray());
				printLog(LogType.INFO, "CA Key :" + caKey);
				String serialNumber = printHexBinary(xcert.getSerialNumber().toByteArray());
				printLog(LogType.INFO, "serialNumber :" + serialNumber);
				String tc = getSerialnumber(xcert.getSubjectDN().getName());
				printLog(LogType.INFO, "tc :" + tc);
				String certBase64 = Base64Util.encode(xcert.getEncoded());
				// Month names come out in Turkish because of the "tr" locale, with a two-digit day
				// and a four-digit year.
				SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy", new Locale("tr"));
				String baslangic = sdf.format(xcert.getNotBefore());
				String bitis = sdf.format(xcert.getNotAfter());
				String organizationName = BaseUtil.getDnPart(xcert.getSubjectDN().getName(), "O");
				printLog(LogType.INFO, "organization Name" + organizationName);
				// org.json drops a key whose value is null, so without this check, and likewise
				// for userFullName below, a missing part simply leaves the key out.
				if (organizationName != null) {
					json.put("organizationName", organizationName);
				}
				String userFullName = getCN(xcert.getSubjectDN().getName());
				json.put("userFullName", userFullName);
				json.put("caKey", caKey);
				json.put("tc", tc);
				json.put("certBase64", certBase64);
				json.put("begin", baslangic);
				json.put("end", bitis);
			} else {
				printLog(LogType.INFO, "Kartta Sertifika Yok Durumu.");
				printLog(LogType.INFO, "Returned Obj :" + json.toString());
			}
			// These hardware and host fields are added on both branches, so they appear even for a
			// card without a certificate, as long as nothing above threw.
			json.put("hardTokenSN", EtugramContext.getHardTokenSN());
			json.put("hardTokenType", EtugramContext.getCardType());
			json.put("hardTokenModel", EtugramContext.getHardTokenModel());
			json.put("macID", EtugramContext.getMacID());
			json.put("macArch", EtugramContext.getMacArch());
			json.put("javaArch", EtugramContext.getJavaArch());
			json.put("manufacturerID", EtugramContext.getManufacturerId());
			json.put("macOS", EtugramContext.getMacOS());

		} catch (EtugramCardException ex) {
			errorCode = ex.getCode();
			error = ex.getMessage();
		} catch (Exception ex) {
			error = "Sertifika Alma İşlemi Sırasında Beklenmedik Bir Hata Oluştu ! Sebep :" + ex.getMessage();
			errorCode = EtugramCardException.ERR_UNKNOWN;
		}
		// error stays null on success, and putting null removes the key, so a successful result
		// carries errorCode but no "error" key.
		json.put("errorCode", errorCode);
		json.put("error", error);
		if (jPanelWait != null) {
			jPanelWait.close();
			printLog(LogType.INFO, "Close panel");
		}
		printLog(LogType.INFO, "Json Obj :" + json.toString());
		return json.toString();

	}

	/**
	 * An empty or null PIN is rejected before the card is touched.
	 */
	public String login(String pin) throws JSONException {
		printLog(LogType.INFO, "-- Call login");

		JSONObject json = new JSONObject();
		int errorCode = EtugramCardException.ERR_OK;
		String error = null;
		try {
			loadWaitScreen(" Login İşlemi Yapılıyor...", 500);
			if (pin == null || pin.isEmpty()) {
				throw new EtugramCardException(EtugramCardException.TOKEN_PASSWORD_ISNOT_NULL, "Login İşlemi için Şifre Değeri Boş Olmaz!");
			}

			SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), pin.toCharArray(), true);
		} catch (EtugramCardException ex) {
			errorCode = ex.getCode();
			error = ex.getMessage();
		} catch (Exception ex) {
			error = "Login İşlemi Beklenmedik Bir Hata Oluştu ! Sebep :" + ex.getMessage();
			errorCode = EtugramCardException.ERR_UNKNOWN;
		}

		// The "login" value comes from the context flag, not from whether loginSession threw. A
		// session that was logged in earlier still reports "true" when this attempt fails.
		if (EtugramContext.isLogged()) {
			json.put("login", "true");
		} else {
			json.put("login", "false");
		}
		json.put("errorCode", errorCode);
		json.put("error", error);

		if (jPanelWait != null) {
			jPanelWait.close();
		}
		printLog(LogType.INFO, "Json Obj :" + json.toString());

		return json.toString();

	}

	/**
	 * For a renewal, the CSR is built with the stored token password passed as a string. For a
	 * blank card, null is passed instead.
	 */
	public String getCSR() throws JSONException {
		printLog(LogType.INFO, "--Call getCSR");

		JSONObject json = new JSONObject();
		int errorCode = EtugramCardException.ERR_OK;
		String error = null;
		String csrBase64 = null;

		try {

			loadWaitScreen("Sertifika Aktivasyon İsteği Oluşturuluyor...", 700);

			CreateCsrBLO blo = new CreateCsrBLO();
			if (EtugramContext.isRenew()) {
				csrBase64 = blo.createCsr(EtugramContext.getTokenPassword().toString());
			} else {
				csrBase64 = blo.createCsr(null);
				printLog(LogType.INFO, "CSR is created for HardTokenSN" + EtugramContext.getHardTokenSN());

			}
			json.put("csr", csrBase64);
			json.put("hardTokenSN", EtugramContext.getHardTokenSN());

		} catch (EtugramCardException ex) {
			errorCode = ex.getCode();
			error = ex.getMessage();
		} catch (Exception ex) {
			error = "CSR Oluşturma Sırasında Beklenmedik Bir Hata Oluştu ! Sebep :" + ex.getMessage();
			errorCode = EtugramCardException.ERR_UNKNOWN;
		}
		json.put("errorCode", errorCode);
		json.put("error", error);
		if (jPanelWait != null) {
			jPanelWait.close();
		}
		printLog(LogType.INFO, "Json Obj :" + json.toString());

		return json.toString();
	}

	/**
	 * Renewal imports the certificate with the stored token password. A blank card is checked for
	 * a new PUK and PIN, logged in with the default PIN, and then given the certificate, the new
	 * PUK and the new PIN, in that order.
	 */
	public String importCard(String certificate, String newPukEncrypted, String newPin) throws JSONException {
		printLog(LogType.INFO, "--Call importCard");

		JSONObject json = new JSONObject();
		int errorCode = EtugramCardException.ERR_OK;
		String error = null;

		try {

			loadWaitScreen("Sertifika Yükleme İşlemi Gerçekleşiyor...", 1100);
			ImportToCardBLO blo = new ImportToCardBLO();

			if (EtugramContext.isRenew()) {
				printLog(LogType.INFO, "Renew Card Operation.");

				blo.importToCard(certificate, EtugramContext.getPkcs11Path(), EtugramContext.getTokenPassword().toString(),
						true);

			} else {

				// Both inputs are checked before any login, so empty input leaves the card
				// untouched. The PUK is checked first, so if both inputs are empty the code is
				// TOKEN_PUK_ISNOT_NULL.
				if (newPukEncrypted == null || newPukEncrypted.isEmpty()) {
					throw new EtugramCardException(EtugramCardException.TOKEN_PUK_ISNOT_NULL,
							"Sertifika Yükleme için Encrypted Puk Değeri  Boş Olamaz !");
				}

				if (newPin == null || newPin.isEmpty()) {
					throw new EtugramCardException(EtugramCardException.TOKEN_PASSWORD_ISNOT_NULL,
							"Sertifika Yükleme için Yeni Şifre Değeri Boş Olamaz !");
				}

				printLog(LogType.INFO, "Blank Card Operation.");

				// Default PUK/PIN of a blank card; aetpkss1 tokens use different defaults
				String puk = EtugramCardConstants.AKIS_DEFAULT_PUK;
				String pin = EtugramCardConstants.AKIS_DEFAULT_PIN;

				if (EtugramContext.getPkcs11Path().contains("aetpkss1")) {
					puk = EtugramCardConstants.SAFESING_DEFAULT_PUK;
					pin = EtugramCardConstants.SAFESIGN_DEFAULT_PIN;
				} else {
					puk = EtugramCardConstants.AKIS_DEFAULT_PUK;
					pin = EtugramCardConstants.AKIS_DEFAULT_PIN;
				}

				// Logs in only when the context is not logged in already. An existing session is
				// reused with whatever PIN opened it.
				if (!EtugramContext.isLogged()) {
					SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), pin.toCharArray(), true);
				}

				// The encrypted PUK is Base64-decoded and then decrypted with the card session,
				// which is why the login above comes first.
				String newPuk = SecurityUtil.decyrptPuk(Base64.decode(newPukEncrypted),
						EtugramContext.getPkcs11Session());
				// The import uses the default PIN, and the PIN is changed only after the import
				// and the PUK change, so the default PIN is still valid during the import.
				blo.importToCard(certificate, EtugramContext.getPkcs11Path(), pin, false);
				blo.changePuk(puk, newPuk);
				blo.changePin(pin, newPin);
			}

			// This logout, close and finalize runs only when every step above succeeded.
			SecurityUtil.logoutSession(EtugramContext.getPkcs11Session());
			SecurityUtil.closeSession(EtugramContext.getPkcs11Session());
			EtugramContext.finalizeItems();

		} catch (EtugramCardException ex) {
			errorCode = ex.getCode();
			error = ex.getMessage();
		} catch (Exception ex) {
			error = "Sertifka Yüklenmesi Sırasında Beklenmedik Bir Hata Oluştu ! Sebep :" + ex.getMessage();
			errorCode = EtugramCardException.ERR_UNKNOWN;
		}
		// a failure on the logged-in card leaves it as the end of an import does
		if (errorCode != EtugramCardException.ERR_OK && EtugramContext.isLogged()) {
			// Failures in logout or close are only logged, so finalizeItems still runs after them.
			try {
				SecurityUtil.logoutSession(EtugramContext.getPkcs11Session());
				SecurityUtil.closeSession(EtugramContext.getPkcs11Session());
			} catch (Exception ex) {
				printLog(LogType.WARN, ex.getMessage());
			}
			EtugramContext.finalizeItems();
		}
		if (jPanelWait != null) {
			jPanelWait.close();
		}
		json.put("errorCode", errorCode);
		json.put("error", error);
		printLog(LogType.INFO, "Returned String Object : " + json.toString());
		return json.toString();

	}

	/**
	 * The new PIN is checked before the PUK. If both are empty, the result carries
	 * TOKEN_PASSWORD_ISNOT_NULL.
	 */
	public String initializePin(String puk, String pin) throws JSONException {
		printLog(LogType.INFO, "Call initializePin");
		int errorCode = EtugramCardException.ERR_OK;
		String error = null;
		JSONObject json = new JSONObject();
		try {

			loadWaitScreen("    Yeni Şifre Belirleniyor...", 500);

			if (pin == null || pin.isEmpty()) {
				throw new EtugramCardException(EtugramCardException.TOKEN_PASSWORD_ISNOT_NULL, "Tanımlanmak İstenen Yeni Şifre Boş Olamaz!!");

			}
			if (puk == null || puk.isEmpty()) {

				throw new EtugramCardException(EtugramCardException.TOKEN_PUK_ISNOT_NULL, "Şifre Değişimi için Puk değeri boş olamaz!");

			}

			InitializePinBLO blo = new InitializePinBLO();
			blo.initializePin(puk, pin);

		} catch (EtugramCardException ex) {
			errorCode = ex.getCode();
			error = ex.getMessage();
		} catch (Exception ex) {
			error = "Yeni Pin Belirlenmesi Sırasında Beklenmedik Bir Hata Oluştu ! Sebep :" + ex.getMessage();
			errorCode = EtugramCardException.ERR_UNKNOWN;
		}

		json.put("errorCode", errorCode);
		json.put("error", error);
		if (jPanelWait != null) {
			jPanelWait.close();
		}
		printLog(LogType.INFO, "Returned Json Object : " + json.toString());
		return json.toString();

	}

	/**
	 * Asks for the signing PIN in a modal dialog placed over the context's parent component. The
	 * wait panel appears only after the dialog has closed.
	 */
	public String signPDF(String dataBase64, String digestAlgorithm) throws JSONException {
		printLog(LogType.INFO, "--Call sign");
		int errorCode = EtugramCardException.ERR_OK;
		String error = null;
		JSONObject json = new JSONObject();

		try {

			String password = null;
			JPasswordField pf = new JPasswordField();
			int okCxl = JOptionPane.showConfirmDialog(EtugramContext.getParentComponent(), pf, "E-imza Şifrenizi Giriniz:",
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
			// Cancelling or closing the dialog leaves password null, which leads to
			// PIN_CANNOT_BE_NULL. Pressing OK with an empty field gives "", which passes the null
			// check.
			if (okCxl == JOptionPane.OK_OPTION) {
				password = new String(pf.getPassword());
			}
			if (password == null) {
				throw new EtugramCardException(EtugramCardException.PIN_CANNOT_BE_NULL, "Pin Bilgisi Boş Olamaz!");
			}

			loadWaitScreen("İmzalama İşlemi Gerçekleşiyor...", 3000);

			// There are three cases. If the context is logged in, it logs out and logs in again
			// with the typed PIN. If it has a session but is not logged in, it just logs in. If it
			// has no session, it first initialises the modules so that a session exists, then logs
			// in.
			if (EtugramContext.isLogged()) {
				SecurityUtil.logoutSession(EtugramContext.getPkcs11Session());
				SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), password.toCharArray(), true);
			} else  {		
				if(EtugramContext.getPkcs11Session()!= null)	
					SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), password.toCharArray(), true);				
				else{				
				initSecurityModules();
				SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), password.toCharArray(), true);
				}
			}

			SignatureDocument sDocument = new SignatureDocument();

			// The password is handed to SignPdf as well. If signing throws, the logout on the next
			// line is skipped and the session stays logged in.
			byte[] signedValue = sDocument.SignPdf(Base64.decode(dataBase64), password.toCharArray());
			SecurityUtil.logoutSession(EtugramContext.getPkcs11Session());
			json.put("signedValue", Base64Util.encode(signedValue));

		} catch (EtugramCardException ex) {
			errorCode = ex.getCode();
			error = ex.getMessage();
		} catch (Exception ex) {
			error = "İmzalama İşlemi  Sırasında Beklenmedik Bir Hata Oluştu ! Sebep :" + ex.getMessage();
			errorCode = EtugramCardException.ERR_UNKNOWN;
		}

		json.put("errorCode", errorCode);
		json.put("error", error);
		if (jPanelWait != null) {
			jPanelWait.close();
		}
		printLog(LogType.INFO, "Returned Json Object : " + json.toString());
		return json.toString();

	}

	/**
	 * Uses the same PIN prompt and login handling as signPDF, but signs a hash that the caller has
	 * already computed, using the given digest algorithm.
	 */
	public String sign(String hashValueBase64, String digestAlgorithm) throws JSONException {
		printLog(LogType.INFO, "--Call sign");
		int errorCode = EtugramCardException.ERR_OK;
		String error = null;
		JSONObject json = new JSONObject();

		try {

			String password = null;
			JPasswordField pf = new JPasswordField();
			int okCxl = JOptionPane.showConfirmDialog(EtugramContext.getParentComponent(), pf, "E-imza Şifrenizi Giriniz:",
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
			if (okCxl == JOptionPane.OK_OPTION) {
				password = new String(pf.getPassword());
			}
			if (password == null) {
				throw new EtugramCardException(EtugramCardException.PIN_CANNOT_BE_NULL, "Pin Bilgisi Boş Olamaz!");
			}

			loadWaitScreen("İmzalama İşlemi Gerçekleşiyor...", 1700);

			if (EtugramContext.isLogged()) {
				SecurityUtil.logoutSession(EtugramContext.getPkcs11Session());
				SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), password.toCharArray(), true);
			} else {
				if (EtugramContext.getPkcs11Session() != null)
					SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), password.toCharArray(), true);
				else {
					initSecurityModules();
					SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), password.toCharArray(), true);
				}
			}

			// If no private key object is found, the result is PRIVATEKEY_SEARCHING_FAILED.
			iaik.pkcs.pkcs11.objects.Object privateObject = SecurityUtil.findX509PrivateKey(EtugramContext.getPkcs11Session());
			if (privateObject == null) {
				throw new EtugramCardException(EtugramCardException.PRIVATEKEY_SEARCHING_FAILED, "PrivateKey Bulunamadı!");
			}

			// A key object that is not RSA makes this cast throw ClassCastException, which the
			// generic catch reports as ERR_UNKNOWN.
			RSAPrivateKey privateKey = (RSAPrivateKey) privateObject;

			// The hash arrives Base64-encoded and is decoded to raw bytes before it is passed to
			// signHash together with digestAlgorithm.
			byte[] signedValue = SecurityUtil.signHash(EtugramContext.getPkcs11Session(), privateKey,
					Base64.decode(hashValueBase64), digestAlgorithm);

			// This logout runs only after a successful signature. Any exception before it leaves
			// the session logged in.
			SecurityUtil.logoutSession(EtugramContext.getPkcs11Session());

			json.put("signedValue", Base64Util.encode(signedValue));

		} catch (EtugramCardException ex) {
			errorCode = ex.getCode();
			error = ex.getMessage();
		} catch (Exception ex) {
			error = "İmzalama İşlemi  Sırasında Beklenmedik Bir Hata Oluştu ! Sebep :" + ex.getMessage();
			errorCode = EtugramCardException.ERR_UNKNOWN;
		}

		json.put("errorCode", errorCode);
		json.put("error", error);
		if (jPanelWait != null) {
			jPanelWait.close();
		}
		printLog(LogType.INFO, "Returned Json Object : " + json.toString());
		return json.toString();

	}

	/**
	 * Touches neither the card nor the wait panel. It returns the log file's bytes Base64-encoded
	 * under "logFile", with the same errorCode and error mapping as the other JSON methods.
	 */
	public String getLogFile() throws JSONException {
		printLog(LogType.INFO, "Call GetLog File");
		int errorCode = EtugramCardException.ERR_OK;
		String error = null;
		JSONObject json = new JSONObject();

		try {

			String logFileBase64 = Base64.encode(BaseUtil.getLogfile());
			json.put("logFile", logFileBase64);

		} catch (EtugramCardException ex) {
			errorCode = ex.getCode();
			error = ex.getMessage();
		} catch (Exception ex) {
			error = "Yeni Pin Belirlenmesi Sırasında Beklenmedik Bir Hata Oluştu ! Sebep :" + ex.getMessage();
			errorCode = EtugramCardException.ERR_UNKNOWN;
		}

		json.put("errorCode", errorCode);
		json.put("error", error);
		printLog(LogType.INFO, "Returned Json Object : " + json.toString());
		return json.toString();

	}

}
