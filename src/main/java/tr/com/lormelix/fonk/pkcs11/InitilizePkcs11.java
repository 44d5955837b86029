/*
 * Loads a PKCS#11 module through the IAIK wrapper and finds smart card tokens and their signing
 * certificates. The constructor copies the platform's native wrapper library from the classpath
 * into the temp directory, then loads and initializes the module held in EtugramContext, then
 * calls findTokens. findTokens walks the slots and, while no serial has been recorded yet, stores
 * a session, slot, serial, model and manufacturer in EtugramContext. It then asks findTokenCerts
 * for each present token's qualifying certificates. findTokenCerts works in its own read-only
 * session held in p11Session, which closeSession and logout close if it is still open.
 */
package tr.com.lormelix.fonk.pkcs11;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.SlotInfo;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

import tr.com.lormelix.enums.EtugramContext;
import tr.com.lormelix.enums.LogType;
import tr.com.lormelix.exceptions.EtugramCardException;
import tr.com.lormelix.utils.BaseUtil;

public class InitilizePkcs11 {

	/**
	 * True while p11Session is open; closeSession checks it so a second call does not close the
	 * session again.
	 */
	public boolean _isOpenSession = false;
	private boolean m_bInitByThisLib = false;
	protected Session p11Session = null;
	/**
	 * Empty until findTokens reads a token serial; while it is empty, findTokens records context
	 * details for the next present token.
	 */
	public String hardTokenSn = "";

	private void writePkcsFile(File pkcsWrapFile, InputStream pkcsIn) throws IOException {
		byte[] wrapperFile = BaseUtil.getByteArrayFromInputStream(pkcsIn);
		BaseUtil.writeBytesToFile(pkcsWrapFile, wrapperFile);
	}

	public InitilizePkcs11() throws EtugramCardException {

		String pkcsWrapperPath = null;
		boolean isWrapperCopied = false;
		String osName = System.getProperty("os.name").toLowerCase();
		BaseUtil.printLog(LogType.INFO, "OS Name : " + osName);
		String archName = System.getProperty("os.arch").toLowerCase();
		BaseUtil.printLog(LogType.INFO, "Arch Name : " + archName);

		try {
			BaseUtil.printLog(LogType.INFO, "Pkcs11Wrapper will be checked");
			String tempPath = System.getProperty("java.io.tmpdir");
			String guid = BaseUtil.getGuid();
			InputStream pkcsWrapInpStm = null;

			// Windows gets a new GUID-named subdirectory that holds the DLL, whereas macOS and
			// Linux put one GUID-prefixed file directly in the temp directory.
			if (osName.contains("win")) {
				new File(tempPath + guid).mkdirs();
				pkcsWrapperPath = tempPath + guid + "/libpkcs11wrapper.dll";
				// Any arch name containing "86" picks the 32-bit library: "x86" does, while
				// "amd64" does not and gets win-x86_64.
				if (archName.contains("86")) {
					pkcsWrapInpStm = getClass().getResourceAsStream("/natives/windows/win-x86/release/pkcs11wrapper.dll");
				} else {
					pkcsWrapInpStm = getClass().getResourceAsStream("/natives/windows/win-x86_64/release/pkcs11wrapper.dll");
					System.out.println("geldiiiiiiiiiiiiiiiiiii"+(pkcsWrapInpStm==null));
				}
			} else if (osName.contains("mac")) {
				pkcsWrapInpStm = getClass().getResourceAsStream("/natives/unix/macosx_universal/release/libpkcs11wrapper.jnilib");
				pkcsWrapperPath = tempPath + "/" + guid + "libpkcs11wrapper.jnilib";
			} else if (osName.contains("nux")) {
				if (archName.contains("86")) {
					pkcsWrapInpStm = getClass().getResourceAsStream("/natives/unix/linux-x86/release/libpkcs11wrapper.so");
					pkcsWrapperPath = tempPath + "/" + guid + "libpkcs11wrapper.so";
				} else {
					pkcsWrapInpStm = getClass().getResourceAsStream("/natives/unix/linux-x86_64/release/libpkcs11wrapper.so");
					pkcsWrapperPath = tempPath + "/" + guid + "libpkcs11wrapper.so";
				}
			}
			// On an OS that matches none of the branches the path stays null. That failure, like
			// any failure to find or write the resource, is caught below and leaves
			// isWrapperCopied false.
			BaseUtil.printLog(LogType.INFO, "PkcsWrapper Path : " + pkcsWrapperPath);
			writePkcsFile(new File(pkcsWrapperPath), pkcsWrapInpStm);
			BaseUtil.printLog(LogType.INFO, "Pkcs11Wrapper is copied to temp Folder as success ");
			isWrapperCopied = true;
		} catch (Exception ex) {
			BaseUtil.printLog(LogType.INFO, "EdocWrapper not loaded from temp dir casued by : " + ex.getMessage());
		}

		try {

			// Without a copied wrapper, Module.getInstance is called with only the PKCS#11 library
			// path, and the library is left to locate its wrapper.
			if (isWrapperCopied) {
				EtugramContext.setPkcs11Module(Module.getInstance(EtugramContext.getPkcs11Path(), pkcsWrapperPath));
			} else {
				EtugramContext.setPkcs11Module(Module.getInstance(EtugramContext.getPkcs11Path()));
			}

		} catch (IOException ex) {
			throw new EtugramCardException(EtugramCardException.PKCS11MODULE_NOT_EXIST, "PKCS11 lib cant be found caused by : " + ex.getMessage());
		}

		try {
			EtugramContext.getPkcs11Module().initialize(null);
		} catch (Exception ex) {
			// An already initialized module is only logged, so construction continues; any other
			// failure becomes PKCS11_INITIALIZED_ERROR.
			if (ex.getMessage().contains("ALREADY_INITIALIZED")) {
				BaseUtil.printLog(LogType.WARN, ex.getMessage());
			} else {
				throw new EtugramCardException(EtugramCardException.PKCS11_INITIALIZED_ERROR, "Pkcs11 Initialized error caused by  : " + ex.getMessage());
			}
		}

		BaseUtil.printLog(LogType.INFO, "Init Module " + EtugramContext.getPkcs11Lib());
		// findTokens is called for its effects on EtugramContext; here the returned vector only
		// decides whether to log.
		Vector vecTokens = findTokens();
		if (vecTokens.size() > 0) {
			BaseUtil.printLog(LogType.INFO, "PkcsModule is loaded " + EtugramContext.getPkcs11Lib());
		}
	}

	public Vector findTokens() throws EtugramCardException {
		Vector vecTokens = new Vector();
		try {
			// getSlotList(false) returns slots with or without a token, so presence is checked for
			// each slot below.
			Slot[] slots = EtugramContext.getPkcs11Module().getSlotList(false);

			for (int i = 0; (slots != null) && (i < slots.length); ++i) {
				SlotInfo slotInfo = slots[i].getSlotInfo();

				if (slotInfo.isTokenPresent()) {
					Token tok = slots[i].getToken();

					// After the first successful serial read, later tokens and later calls on this
					// instance skip this block.
					if ("".equals(hardTokenSn)) {
						Session pkcs11Session = null;
						try {
							// Opens a serial read-write session that stays in EtugramContext;
							// closeSession and logout do not close it.
							pkcs11Session = tok.openSession(true, true, null, null);
							BaseUtil.printLog(LogType.INFO, "Pkcs11 session opened");
							EtugramContext.setPkcs11Session(pkcs11Session);
						} catch (Exception ex) {
							throw new EtugramCardException(EtugramCardException.SESSION_OPEN_FAILED, "Akıllı Kart Üzerinde Oturum Açılamadı! Sebep :" + ex.getMessage());
						}

						EtugramContext.setSlotID(slots[i].getSlotID());
						BaseUtil.printLog(LogType.INFO, "SlotID : " + slots[i].getSlotID());

						try {
							hardTokenSn = tok.getTokenInfo().getSerialNumber();
							EtugramContext.setHardTokenSN(hardTokenSn);
							BaseUtil.printLog(LogType.INFO, "HardTokenSN:" + EtugramContext.getHardTokenSN());
						} catch (TokenException ex) {
							// Failures other than CKR_TOKEN_NOT_RECOGNIZED are ignored and leave
							// the value unset. If the serial read is ignored, hardTokenSn stays
							// empty and the next present token repeats this block.
							if (ex.getMessage().contains("CKR_TOKEN_NOT_RECOGNIZED")) {
								throw new EtugramCardException(EtugramCardException.CARD_NOT_HANDLE_HARDTOKENSN,
										"Akıllı kartdan HardTokenSN Bilgisi Alınamadı! Sebep :" + ex.getMessage());
							}
						}

						try {
							EtugramContext.setHardTokenModel(tok.getTokenInfo().getModel());
							BaseUtil.printLog(LogType.INFO, "HardTokenModel:" + EtugramContext.getHardTokenModel());
						} catch (TokenException ex) {
							if (ex.getMessage().contains("CKR_TOKEN_NOT_RECOGNIZED")) {
								throw new EtugramCardException(EtugramCardException.CARD_NOT_HANDLE_HARDTOKENMODEL, "Akıllı kartdan Token Model  Bilgisi Alınamadı! Sebep :" + ex.getMessage());
							}
						}

						try {
							EtugramContext.setManufacturerId(tok.getTokenInfo().getManufacturerID());
							BaseUtil.printLog(LogType.INFO, "Manufacturer Id:" + EtugramContext.getManufacturerId());
						} catch (TokenException ex) {
							if (ex.getMessage().contains("CKR_TOKEN_NOT_RECOGNIZED")) {
								throw new EtugramCardException(EtugramCardException.CARD_NOT_HANDLE_MANUFACTUREID, "Akıllı kartdan Token Manufacturer  Bilgisi Alınamadı! Sebep :" + ex.getMessage());
							}
						}

					}
					// A token is listed only if it has at least one qualifying certificate, and i
					// is its index in the slot array, not its slot ID. A failed search is logged
					// and that token is skipped.
					try {
						Hashtable tokenCerts = findTokenCerts(tok);
						if (tokenCerts != null && tokenCerts.size() > 0)
							vecTokens.add(new TokenData(i, tok, tokenCerts));
					} catch (Exception ex) {
						BaseUtil.printLog(LogType.ERROR, tok.toString() + " can't findTokenCerts");
					}
				}
			}
		} catch (EtugramCardException ex) {
			// Card errors propagate; any other failure is printed, and the tokens found so far are
			// returned.
			throw ex;
		} catch (Exception e) {
			e.printStackTrace(System.out);
		} catch (Throwable t) {
			if (t.getMessage() != null)
				t.printStackTrace(System.out);
		}
		return vecTokens;
	}

	public Hashtable findTokenCerts(Token tok) throws TokenException, CertificateException, Throwable {

		Hashtable tokenCerts = new Hashtable();

		p11Session = tok.openSession(true, false, null, null);
		_isOpenSession = true;

		X509PublicKeyCertificate templCert = new X509PublicKeyCertificate();

		// If init or the search below throws, the finally block is not reached and _isOpenSession
		// stays true, so closeSession can still close the session.
		p11Session.findObjectsInit(templCert);

		// Only the first batch of up to 10 certificate objects is read and examined.
		iaik.pkcs.pkcs11.objects.Object[] certs = p11Session.findObjects(10);

		try {
		for (int i = 0; (certs != null) && (i < certs.length); i++) {
			X509PublicKeyCertificate x509 = (X509PublicKeyCertificate) certs[i];

			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			byte[] derEncodedCertificate = x509.getValue().getByteArrayValue();
			X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(derEncodedCertificate));

			boolean[] keyUsages = cert.getKeyUsage();
			// A certificate qualifies if its issuer CN contains "Mali Mühür" or equals
			// "TEMP_RENEW_AKIS", even when its key usage has only digitalSignature set.
			String cnPart = BaseUtil.getDnPart(cert.getIssuerDN().getName(), "CN");
			// key usage index 1 is nonRepudiation
			if ((keyUsages != null && keyUsages.length > 2) && keyUsages[1] || cnPart.contains("Mali Mühür") || "TEMP_RENEW_AKIS".equals(cnPart)) {
				// Certificates are keyed by the hex form of the object's CKA_ID, so two with the
				// same ID keep only the later one. Each match also overwrites the context signer
				// certificate, so the last qualifying certificate wins.
				tokenCerts.put(BaseUtil.bin2hex(x509.getId().getByteArrayValue()), cert);
				EtugramContext.setSignerCert(cert);
			}
		}
		} finally {
			// The search is finalized and the session closed even when a step above throws.
			p11Session.findObjectsFinal();
			p11Session.closeSession();
			_isOpenSession = false;
		}
		return tokenCerts;
	}

	public boolean hasProtectedAuthPath(TokenData td) {

		boolean b = false;

		try {

			TokenInfo ti = td.getToken().getTokenInfo();

			// True when the token reports a protected authentication path. Any failure reading the
			// token info is printed and yields false.
			b = ti.isProtectedAuthenticationPath();

		} catch (Exception ex) {
			System.out.println("Error reading tokeninfo: " + ex);
		}

		return b;
	}

	/**
	 * Closes only the certificate search session; no PKCS#11 logout is issued, and the context
	 * session stays open.
	 */
	public void logout() throws TokenException {
		if (p11Session != null) {
			closeSession();
		}
	}

	public void closeSession() throws TokenException {
		if (_isOpenSession) {
			p11Session.closeSession();
			_isOpenSession = false;
		}
	}
}
