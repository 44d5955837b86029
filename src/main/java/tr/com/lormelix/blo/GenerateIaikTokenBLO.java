/*
 * Finds X.509 certificates on PKCS#11 tokens by the SERIALNUMBER value in their subject, and signs
 * data with the private key that matches a given certificate. Card settings are read once from
 * card-config.xml into a static list shared by both operations. The list is filled lazily on first
 * use. Both public operations are synchronized on the class. Each opens the module, works on slots
 * that have a token present, then closes the sessions it opened and finalizes the module. Found
 * certificates are cached per card entry, so later lookups for the same TC skip the token scan.
 */
package tr.com.lormelix.blo;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs7.DigestInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.com.lormelix.dvo.GenerateIaikTokenDVO;

public class GenerateIaikTokenBLO {
	/**
	 * Holds one entry per card element of card-config.xml, in file order. Each entry also stores
	 * certificates found by getCertificate, keyed by TC, and the slot they were found in.
	 */
	private static List<GenerateIaikTokenDVO> generateIaikTokenList = new ArrayList<GenerateIaikTokenDVO>();

	public synchronized static X509Certificate getCertificate(String tc) throws Throwable {
		if (generateIaikTokenList.isEmpty()) {
			setupConfig();
		}
		for (Iterator<GenerateIaikTokenDVO> iterator = generateIaikTokenList.iterator(); iterator.hasNext();) {
			GenerateIaikTokenDVO generateIaikToken = iterator.next();
			// A cached hit returns without touching the token; otherwise this entry's module is
			// loaded and all its tokens are scanned.
			if (generateIaikToken.getSelectedCertList().containsKey(tc)) {
				return generateIaikToken.getSelectedCert(tc);
			} else {
				System.out.println("Initializing PKCS11 module ...");
				Module pkcs11Module = null;
				long slotLongNumber = 0L;
				String libraryPath = generateIaikToken.getCardDeviceFilePath();
				String javaArch = System.getProperty("sun.arch.data.model");
				String operSys = System.getProperty("os.name").toLowerCase();
				try {
					// A 32-bit JVM loads the module through a named wrapper library, a shared
					// object on Unix-like systems and a DLL otherwise; a 64-bit JVM uses the
					// default wrapper. Load and initialize errors are only printed.
					if (javaArch.equals("32")) {
						if (operSys.contains("nix") || operSys.contains("nux") || operSys.contains("aix"))
							pkcs11Module = Module.getInstance(libraryPath, "./libpkcs11wrapperkbs.so");
						else
							pkcs11Module = Module.getInstance(libraryPath, "pkcs11wrapperkbs.dll");
					} else {
						pkcs11Module = Module.getInstance(libraryPath);
					}
					try {
						pkcs11Module.initialize(null);
					} catch (Exception ex2) {
						System.out.println(ex2.getMessage());
					}
				} catch (IOException ex) {
					System.out.println("Impossible to initialize the PKCS11 module: " + ex.getMessage());
				}
				List<X509Certificate> certList = new ArrayList<X509Certificate>();
				HashMap<String, X509Certificate> certListWithTc = new HashMap<String, X509Certificate>();
				CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
				// Only slots with a token present are listed, so the index i stored as slot number
				// counts present tokens, not all slots.
				Slot[] slots = pkcs11Module.getSlotList(true);
				for (int i = 0; i < slots.length; i++) {
					Token token = slots[i].getToken();
					Session session = token.openSession(true, false, null, null);
					slotLongNumber = token.getTokenID();
					session.findObjectsInit(new X509PublicKeyCertificate());
					iaik.pkcs.pkcs11.objects.Object[] objects = null;
					// Certificates are fetched one at a time until the search returns an empty
					// array.
					while ((objects = session.findObjects(1)).length > 0) {
						for (int k = 0; k < objects.length; k++) {
							iaik.pkcs.pkcs11.objects.Object object = objects[k];
							X509PublicKeyCertificate x509 = (X509PublicKeyCertificate) object;
							byte[] derCert = x509.getValue().getByteArrayValue();
							X509Certificate cert = (X509Certificate) certFactory
									.generateCertificate(new ByteArrayInputStream(derCert));
							certList.add(cert);
							String subjectName = cert.getSubjectDN().getName();
							// The TC is the SERIALNUMBER value, up to the next comma or the end; e.g.
							// "SERIALNUMBER=123, CN=X" yields "123". A subject without it has no TC.
							if (!subjectName.contains("SERIALNUMBER=")) {
								continue;
							}
							subjectName = subjectName.substring(subjectName.indexOf("SERIALNUMBER="));
							String tcInCert = subjectName.substring("SERIALNUMBER=".length(),
									subjectName.contains(",") ? subjectName.indexOf(",") : subjectName.length());
							// A map shared by all slots of this entry; a later certificate with
							// the same TC replaces an earlier one. The recorded slot is the last
							// one that held a certificate with a SERIALNUMBER.
							certListWithTc.put(tcInCert, cert);
							generateIaikToken.setSlotNo(i);
							generateIaikToken.setSlotLongNumber(slotLongNumber);
							generateIaikToken.setSelectedCertList(certListWithTc);
						}
					}
					session.findObjectsFinal();
					session.closeSession();
				}
				pkcs11Module.finalize();
				// If this card entry lacks the TC, the loop moves on to the next configured entry.
				if (generateIaikToken.getSelectedCertList().containsKey(tc)) {
					return generateIaikToken.getSelectedCert(tc);
				}
			}
		}
		// Reached when no configured card holds a certificate whose SERIALNUMBER equals tc.
		throw new Exception("G\u00c3\u00b6nderdi\u00c4\u0178iniz TC numaras\u00c4\u00b1na kar\u00c5\u0178\u00c4\u00b1l\u00c4\u00b1k bir sertifika bulunamad\u00c4\u00b1!");
	}

	public synchronized static byte[] signWithIaik(String certificate, String pin, byte[] dataToBe, int slotNo,
			String deviceFilePath,
			IaikTokenManager.SignatureAlgorithm signatureAlgorithm) throws Throwable {
		if (generateIaikTokenList.isEmpty()) {
			setupConfig();
		}
		// The Base64 certificate only supplies the public key used to find the matching private
		// key on the token.
		X509Certificate cert = new iaik.x509.X509Certificate(Base64.getDecoder().decode(certificate));

		System.out.println("Initializing PKCS11 module ...");
		Module pkcs11Module = null;
		long slotLongNumber = 0L;
		String libraryPath = deviceFilePath;
		String javaArch = System.getProperty("sun.arch.data.model");
		String operSys = System.getProperty("os.name").toLowerCase();
		try {
			if (javaArch.equals("32")) {
				if (operSys.contains("nix") || operSys.contains("nux") || operSys.contains("aix"))
					pkcs11Module = Module.getInstance(libraryPath, "./libpkcs11wrapperkbs.so");
				else
					pkcs11Module = Module.getInstance(libraryPath, "pkcs11wrapperkbs.dll");
			} else {
				pkcs11Module = Module.getInstance(libraryPath);
			}
			try {
				pkcs11Module.initialize(null);
			} catch (Exception ex2) {
				System.out.println(ex2.getMessage());
			}
		} catch (IOException ex) {
			System.out.println("Impossible to initialize the PKCS11 module: " + ex.getMessage());
		}
		Mechanism signatureMechanism = null;
		String digestAlgoritma = null;
		AlgorithmID digestAlgId = null;
		// Every case uses raw RSA_PKCS, so hashing and DigestInfo encoding are done here and the
		// token only pads and signs. For example, RSA_with_SHA256 hashes with SHA-256 and wraps
		// the 32-byte digest with the sha256 algorithm identifier.
		switch (signatureAlgorithm) {
		case RSA_With_SHA1:
			signatureMechanism = Mechanism.RSA_PKCS;
			digestAlgoritma = "SHA-1";
			digestAlgId = iaik.asn1.structures.AlgorithmID.sha1;
			break;

		case RSA_with_SHA256:
			signatureMechanism = Mechanism.RSA_PKCS;
			digestAlgoritma = "SHA-256";
			digestAlgId = iaik.asn1.structures.AlgorithmID.sha256;
			break;

		case RSA_With_SHA384:
			signatureMechanism = Mechanism.RSA_PKCS;
			digestAlgoritma = "SHA-384";
			digestAlgId = iaik.asn1.structures.AlgorithmID.sha384;
			break;

		case RSA_With_SHA512:
			signatureMechanism = Mechanism.RSA_PKCS;
			digestAlgoritma = "SHA-512";
			digestAlgId = iaik.asn1.structures.AlgorithmID.sha512;
			break;

		default:
			break;
		}

		Slot[] slots = pkcs11Module.getSlotList(true);
		// slotNo indexes the list of slots with a token present, as stored by getCertificate, and
		// must be below its length.
		Token token = slots[slotNo].getToken();
		Session session = token.openSession(true, false, null, null);
		session.login(true, pin.toCharArray());

		RSAPublicKey publicKey = (RSAPublicKey) cert.getPublicKey();
		RSAPrivateKey searchTemplate = new RSAPrivateKey();
		// The modulus is converted to unsigned bytes without a leading sign byte, matching how the
		// token stores the attribute, so the search template can match the stored key.
		byte[] modulus = Util.unsignedBigIntergerToByteArray(publicKey.getModulus());
		searchTemplate.getModulus().setByteArrayValue(modulus);
		session.findObjectsInit(searchTemplate);
		RSAPrivateKey signatureKey = null;
		iaik.pkcs.pkcs11.objects.Object[] objects;
		// Only the first matching key is used. The session is closed and the module finalized
		// whether a key matches or not.
		if ((objects = session.findObjects(1)).length > 0) {
			signatureKey = (RSAPrivateKey) objects[0];
			session.findObjectsFinal();
			session.signInit(signatureMechanism, signatureKey);
			MessageDigest md = MessageDigest.getInstance(digestAlgoritma);
			md.update(dataToBe);

			// DigestInfo is the DER structure of algorithm identifier and digest that PKCS#1 v1.5
			// signing expects inside the padding.
			DigestInfo digestInfoEngine = new DigestInfo(digestAlgId, md.digest());
			byte[] toBeEncrypted = digestInfoEngine.toByteArray();
			byte[] signatureValue = session.sign(toBeEncrypted);
			session.closeSession();
			pkcs11Module.finalize();
			return signatureValue;
		}
		session.findObjectsFinal();
		session.closeSession();
		pkcs11Module.finalize();
		throw new Exception("Not found key is matched certificate id.. ");
	}

	public static List<GenerateIaikTokenDVO> setupConfig() throws Exception {
		// Parsing happens only while the list is empty; later calls return the cached entries.
		if (generateIaikTokenList.isEmpty()) {
			URL url = GenerateIaikTokenBLO.class.getResource("card-config.xml");
			URLConnection connection = url.openConnection();
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(connection.getInputStream());
			doc.getDocumentElement().normalize();
			NodeList nList = doc.getElementsByTagName("driver-file-path");
			@SuppressWarnings("unused")
			String driverFilePath = nList.item(0).getTextContent();
			Element cardElem = (Element) doc.getElementsByTagName("cards").item(0);
			NodeList cardList = cardElem.getElementsByTagName("card");
			// Each card element needs card-slot, card-device-file-path, card-password and card-puk
			// children and may list any number of atr values. card-slot must parse as an integer.
			for (int i = 0; i < cardList.getLength(); i++) {
				List<String> atrFromCardConfig = new ArrayList<String>();
				Element elemCard = (Element) cardList.item(i);
				int slotNo = Integer
						.parseInt(elemCard.getElementsByTagName("card-slot").item(0).getTextContent());
				NodeList atrList = elemCard.getElementsByTagName("atr");
				for (int k = 0; k < atrList.getLength(); k++) {
					atrFromCardConfig
							.add(elemCard.getElementsByTagName("atr").item(k).getTextContent());
				}
				String cardDeviceFilePath = elemCard.getElementsByTagName("card-device-file-path").item(0)
						.getTextContent();
				String javaArch = System.getProperty("sun.arch.data.model");
				String os = System.getProperty("os.name").toLowerCase();
				// On a 32-bit JVM under 64-bit Windows, detected by the ProgramFiles(X86)
				// variable, System32 in the driver path is mapped to SysWOW64.
				if (javaArch.equals("32") && os.contains("windows")) {
					if (System.getenv("ProgramFiles(X86)") != null && cardDeviceFilePath.contains("System32"))
						cardDeviceFilePath = fixPath(cardDeviceFilePath);
				}
				String initPin = elemCard.getElementsByTagName("card-password").item(0).getTextContent();
				String initPuk = elemCard.getElementsByTagName("card-puk").item(0).getTextContent();
				generateIaikTokenList.add(new GenerateIaikTokenDVO(slotNo, null, cardDeviceFilePath, "",
						atrFromCardConfig, initPin, initPuk));
			}
		}
		return generateIaikTokenList;
	}

	private static String fixPath(String pathToEscape) {
		System.out.println("fixed path:" + pathToEscape.replace("System32", "SysWOW64"));
		// Swaps the two directory names in one direction: SysWOW64 is checked first and becomes
		// System32; otherwise System32 becomes SysWOW64, e.g. "C:\Windows\System32\x.dll" becomes
		// "C:\Windows\SysWOW64\x.dll". A path with neither name is returned unchanged.
		if (pathToEscape.contains("SysWOW64"))
			return pathToEscape.replace("SysWOW64", "System32");
		if (pathToEscape.contains("System32"))
			return pathToEscape.replace("System32", "SysWOW64");
		return pathToEscape;
	}

}
