/*
 * Builds a PKCS#10 certificate request from the token session held in EtugramContext and returns
 * it Base64-encoded. An empty pin is treated as a blank card: a default pin is chosen and the
 * session is logged in. A key pair is generated only when the token holds neither an RSA public
 * key nor an X.509 certificate.
 */
package tr.com.lormelix.blo;

import iaik.pkcs.pkcs11.objects.RSAPublicKey;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

import tr.com.lormelix.enums.EtugramCardConstants;
import tr.com.lormelix.enums.EtugramContext;
import tr.com.lormelix.enums.LogType;
import tr.com.lormelix.exceptions.EtugramCardException;
import tr.com.lormelix.utils.BaseUtil;
import tr.com.lormelix.utils.SecurityUtil;

public class CreateCsrBLO {
	public String createCsr(String pin) throws EtugramCardException {
		String subjectName = null;
		try {
			subjectName = new String("CN=,C=TR".getBytes(), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		String pkcs11lib = null;
		// The default pin and library name depend on whether the module path contains "aetpkss1".
		// When a pin is supplied, pkcs11lib stays null.
		if (pin == null || pin.equals("")) {
			if (EtugramContext.getPkcs11Path().contains("aetpkss1")) {
				pin = EtugramCardConstants.SAFESIGN_DEFAULT_PIN;
				pkcs11lib = "aetpkss1.dll";
			} else {
				pin = EtugramCardConstants.AKIS_DEFAULT_PIN;
				pkcs11lib = "akisp11.dll";
			}
			SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), pin.toCharArray(), true);
			BaseUtil.printLog(LogType.INFO, "Create csr blank card ");
		}

		try {
			SecurityUtil.checkKeyModulus(EtugramContext.getPkcs11Session(), null, 1);
		} catch (EtugramCardException ex) {
			ex.printStackTrace();
			// Only an invalid session handle is recovered: modules are reinitialized, the session
			// is logged in again with the same pin and the check runs once more. Any other failure
			// propagates.
			if (ex.getMessage().contains("CKR_SESSION_HANDLE_INVALID")) {
				SecurityUtil.initSecurityModules();
				SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), pin.toCharArray(), true);
				SecurityUtil.checkKeyModulus(EtugramContext.getPkcs11Session(), null, 1);
			} else {
				throw ex;
			}
		}

		RSAPublicKey pubKey = null;
		Object[] pubs = SecurityUtil.findPublicKeys(EtugramContext.getPkcs11Session());
		// The first object that casts to RSAPublicKey wins, and objects that fail the cast are
		// skipped.
		for (Object object : pubs) {
			try {
				pubKey = (RSAPublicKey) object;
			} catch (Exception ex) {
				ex.printStackTrace();
				continue;
			}

			break;
		}

		if (pubKey == null) {
			iaik.pkcs.pkcs11.objects.Object[] x509Objects = SecurityUtil.finX509Certs(EtugramContext.getPkcs11Session());
			if (x509Objects.length == 0) {
				try {
					SecurityUtil.genKeyPairWithJCE(pkcs11lib, EtugramContext.getSlotID(),
							pin.toCharArray());
				} catch (Exception ex5) {
					BaseUtil.printLog(LogType.ERROR, ex5.getMessage());
					SecurityUtil.logoutSession(EtugramContext.getPkcs11Session());
					BaseUtil.printLog(LogType.INFO, "Pkcs11 logged out ");
					// The retry passes the full module path from the context instead of the bare
					// library name, after logging out.
					SecurityUtil.genKeyPairWithJCE(EtugramContext.getPkcs11Path(),
							EtugramContext.getSlotID(), pin.toCharArray());
				}
			}

		}

		byte[] csr = null;
		// A renewal builds the request from the stored certificate; otherwise it is built from the
		// public key.
		if (!EtugramContext.isRenew()) {
			csr = SecurityUtil.genPKCS10WithPublicKey(EtugramContext.getPkcs11Session(), subjectName);
		} else
			csr = SecurityUtil.genPKCS10WithX509Cert(EtugramContext.getPkcs11Session(), subjectName);

		return Base64.getEncoder().encodeToString(csr);
	}
}
