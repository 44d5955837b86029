/*
 * Manages a PKCS#11 token through the IAIK wrapper, kept as a single lazily created object whose
 * loaded module all methods share. Public methods take a slot index, get that slot's token, open a
 * session, log in with a PIN when the work needs private objects, and search objects with
 * templates. Key pairs are generated on the token and requests are signed there with RSA_PKCS over
 * a DigestInfo built in Java. Certificates are imported under the CKA_ID of their matching private
 * key, and objects are deleted by that ID, label or handle. close finalizes the module and clears
 * the shared instance, which several delete and read methods call at their end, so later work must
 * go through getInstance again.
 */
package tr.com.lormelix.blo;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.Storage;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs7.DigestInfo;
import iaik.security.rsa.RSAPublicKey;
import iaik.utils.RFC2253NameParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

/**
 * Bu class'ın amacı yazılımsal olarak izole ve tekbir objeden PKCS11 işlemlerini yapabilmektir.
 */
public class IaikTokenManager {

	/**
	 * Shared object handed out by getInstance; close sets it back to null after finalizing the
	 * module, so the next getInstance loads the library again.
	 */
	private static IaikTokenManager instance = null;
	/** The PKCS#11 module to use */
	private Module pkcs11Module;
	/**
	 * Random UUID file name given to the extracted dll; set only on the 32-bit, non-Unix branch of
	 * initialization.
	 */
	private static String fileName = "";
	/**
	 * Full temp path of the extracted dll: the java.io.tmpdir value followed directly by fileName;
	 * stays null until that branch runs.
	 */
	private static String wrapperPath;

	/**
	 * Constructor
	 * */
	private IaikTokenManager(String libraryPath) throws TokenException {
		// initializePkcs11Module returns false only when an IOException occurs while extracting or
		// loading, so only that case reaches this exception.
		if (!initializePkcs11Module(libraryPath)) {
			throw new TokenException("PKCS11 module can't be loaded: " + libraryPath);
		}
	}

	/** Yazılımsal olarak singleton */
	public static IaikTokenManager getInstance(String libraryPath) throws TokenException {
		// The first call loads the module from libraryPath; later calls return the same object and
		// ignore their argument until close clears instance. Example: getInstance("a.dll") then
		// getInstance("b.dll") gives the module loaded from a.dll.
		if (instance == null) {
			instance = new IaikTokenManager(libraryPath);
		} else {
			return instance;
		}
		return instance;
	}

	/**
	 * Loads the vendor library together with a native wrapper library and initializes it. Only a
	 * 32-bit JVM supplies an explicit wrapper path; any other data model lets Module.getInstance
	 * pick its default wrapper.
	 */
	protected synchronized boolean initializePkcs11Module(String libraryPath) throws TokenException {
		System.out.println("Initializing PKCS11 module ...");
		String javaArch = System.getProperty("sun.arch.data.model");
		String operSys = System.getProperty("os.name").toLowerCase();
		try {
			if (javaArch.equals("32")) {
				// Matching substrings of the lower-cased OS name, e.g. "linux" contains "nux"; the
				// .so path is relative, so it resolves against the process working directory.
				if (operSys.contains("nix") || operSys.contains("nux") || operSys.contains("aix")) {
					pkcs11Module = Module.getInstance(libraryPath, "./libpkcs11wrapperkbs.so");
				} else {
					byte[] wrapperBytes = null;
					// A new UUID is drawn on every call, so the existence check below is normally
					// false and the dll is written again on each initialization.
					fileName = UUID.randomUUID().toString() + ".dll";
					wrapperPath = System.getProperty("java.io.tmpdir") + fileName;
					System.out.println("path :" + wrapperPath);
					// temp and absolutePath are used only for the log line; the library itself is
					// read from the resource stream below.
					File temp = new File(getClass().getResource("pkcs11wrapperkbs.dll").getPath());
					String absolutePath = temp.getAbsolutePath();
					System.out.println("File path : " + absolutePath);
					File f = new File(wrapperPath);
					// Writes the dll only when nothing, or a directory, is at the path; an
					// existing regular file there is reused as is.
					if (!f.exists() || f.isDirectory()) {
						// read as a stream, which a resource inside a jar is too
						InputStream resourceAsStream = getClass().getResourceAsStream("pkcs11wrapperkbs.dll");
						writeInputStream(resourceAsStream, wrapperPath);
						resourceAsStream.close();
					}
					pkcs11Module = Module.getInstance(libraryPath, wrapperPath);
				}
			} else {
				pkcs11Module = Module.getInstance(libraryPath);
			}
			try {
				// Any exception from initialize is only printed, so the method still returns true
				// and the caller sees success.
				pkcs11Module.initialize(null);
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
			return true;
		} catch (IOException ex) {
			System.out.println("Impossible to initialize the PKCS11 module: " + ex.getMessage());
			// False makes the private constructor throw TokenException, so no instance is stored.
			return false;
		}
	}

	/**
	 * Reads the whole stream into memory in 4096-byte chunks, writes the bytes to path with
	 * Files.write, then closes the input stream.
	 */
	public void writeInputStream(InputStream in, String path) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int read;
		byte[] input = new byte[4096];
		// read returns -1 at end of stream, which ends the loop; a 0-byte resource produces an
		// empty file.
		while (-1 != (read = in.read(input))) {
			buffer.write(input, 0, read);
		}
		input = buffer.toByteArray();
		buffer.close();
		Path pathURL = Paths.get(path);
		Files.write(pathURL, input);
		in.close();
	}
	/**
	 * Akıllı karttaki X509 sertifikalarını listeler.
	 * 
	 * @param slotNo
	 *            :okutulacak karta ait slot numarası.
	 * @return List<X509Certificate> <br>
	 *         long number :slot id <br>
	 *         HashMap<X509Certificate, String> sertifikayla birlikte id
	 * @throws TokenException <br/>
	 */
	public synchronized Object[] getCertificates(int slotNo) throws CertificateException, TokenException {
		// Lists certificates without a login, using a read-only session. Returns Object[3]: index
		// 0 the parsed certificates, index 1 the token ID, index 2 a map from each certificate to
		// its CKA_ID in string form, which other methods use to find the matching keys.
		List<X509Certificate> certList = new ArrayList<X509Certificate>();
		HashMap<X509Certificate, String> certListWithID = new HashMap<X509Certificate, String>();
		CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
		Slot[] slots = pkcs11Module.getSlotList(false);
		// slotNo is a position in getSlotList(false), which includes slots without a token, not a
		// PKCS#11 slot ID; a value outside the array throws ArrayIndexOutOfBoundsException.
		Token token = slots[slotNo].getToken();
		Session session = token.openSession(true, false, null, null);
		long slotLongNumber = token.getTokenID();

		session.findObjectsInit(new X509PublicKeyCertificate());
		iaik.pkcs.pkcs11.objects.Object[] objects = null;
		// Fetches one object per call and stops when the token returns an empty array.
		while ((objects = session.findObjects(1)).length > 0) {
			for (iaik.pkcs.pkcs11.objects.Object c : objects) {
				X509PublicKeyCertificate x509 = (X509PublicKeyCertificate) c;
				byte[] derCert = x509.getValue().getByteArrayValue();
				X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(derCert));
				certList.add(cert);
				// The ID is kept as the Attribute's toString text; the delete and sign methods
				// compare against this same text, so IDs must be rendered the same way on both
				// sides.
				String id = c.getAttribute(Attribute.ID).toString();
				// Certificate equality compares encoded forms, so a freshly decoded copy of the
				// same certificate finds this entry; identical certificates stored under two IDs
				// collapse to one key with the last ID.
				certListWithID.put(cert, id);
			}
		}
		// Every findObjectsInit is closed with findObjectsFinal before the session starts another
		// search or is closed.
		session.findObjectsFinal();
		session.closeSession();
		Object[] returnObj = new Object[3];
		returnObj[0] = certList;
		returnObj[1] = slotLongNumber;
		returnObj[2] = certListWithID;
		return returnObj;
	}

	/**
	 * Jetondaki X509 sertifikayı ve ona ait Private Key silmek için kullanılır.
	 * 
	 * @param cert
	 *            :silinecek sertifikanın Base64 formatı.
	 * @param slotNo
	 *            :Slot numarası.
	 * @param userPin
	 *            :Jetonun userPin numarası.
	 * @return boolean(true) <br/>
	 * @throws Exception 
	 */
	public synchronized boolean deleteCertificateAndKeyPairOfCertificate(int slotNo ,String cert, String userPin) throws Exception {
		// Deletes every object sharing the certificate's CKA_ID. The ID comes from
		// getCertificates, then a read-write session logs in as user and destroys the matches,
		// with one retry pass. The module is closed at the end even when the result is false.
		CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
		X509Certificate certificate  = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(cert)));
		Object[] obj =  getCertificates(slotNo);
		@SuppressWarnings("unchecked")
		HashMap<X509Certificate, String> certListWithID = (HashMap<X509Certificate, String>) obj[2];
		String objectId = certListWithID.get(certificate);
		// A certificate not present on the card fails here, before any read-write session or login
		// happens.
		if(Objects.equals(objectId,null)) {
			throw new Exception("There is no certificate in smartcard. Slot No :"+slotNo);
		}
		
		Slot[] slots = pkcs11Module.getSlotList(false);
		Token token = slots[slotNo].getToken();
		// A read-write session is needed for destroyObject; a read-only one would reject the
		// deletions.
		Session session = token.openSession(true, true, null, null);
		session.login(true, userPin.toCharArray());
		// Sertifikayla aynı ID'ye sahip tüm objeler (anahtarlar dahil) silinir
		boolean isOkey = true;
		// Upper bound handed to getObjects; objects beyond this count are not examined in a pass.
		int maxObjectCount = 9999;
		List<iaik.pkcs.pkcs11.objects.Object> objects = getObjects(session, null, maxObjectCount);
		for (iaik.pkcs.pkcs11.objects.Object object : objects) {
			try {
				// Objects with no ID attribute are skipped; a failure while reading the attribute
				// or destroying marks the pass as failed but the loop continues with the rest.
				if(!Objects.equals(object.getAttribute(Attribute.ID),null) && Objects.equals(object.getAttribute(Attribute.ID).toString(), objectId)) {
					session.destroyObject(object);
				}
			} catch (Exception e) {
				isOkey=false;
			}
		}
		// Silinemeyen obje kaldıysa liste yeniden alınıp bir kez daha denenir
		if(!isOkey) {
			// The list is fetched again because objects destroyed in the first pass are gone and
			// their handles no longer apply.
			objects = getObjects(session, null, maxObjectCount);
			isOkey = true;
			for (iaik.pkcs.pkcs11.objects.Object object : objects) {
				try {
					if(!Objects.equals(object.getAttribute(Attribute.ID),null) && Objects.equals(object.getAttribute(Attribute.ID).toString(), objectId)) {
						session.destroyObject(object);
					}
				} catch (Exception e) {
					isOkey = false;
				}
			}
		}
		session.logout();
		session.closeSession();
		// close finalizes the module and clears the singleton. The next getInstance call has to
		// initialize the library again. False tells that an object stayed after both passes.
		close();
		return isOkey;
	}

	@SuppressWarnings("unchecked")
	private static List<iaik.pkcs.pkcs11.objects.Object> getObjects(Session session, iaik.pkcs.pkcs11.objects.Object template, int maxNo) throws Exception {
		List<iaik.pkcs.pkcs11.objects.Object> objList = new LinkedList<iaik.pkcs.pkcs11.objects.Object>();
		try {
			session.findObjectsInit(template);
			while (objList.size() < maxNo) {
				iaik.pkcs.pkcs11.objects.Object[] foundObjects = session.findObjects(1);
				if (foundObjects == null || foundObjects.length == 0)
					break;
				else {
					for (iaik.pkcs.pkcs11.objects.Object object : foundObjects) {
						try {
							// The Storage cast filters the list: objects that are not Storage
							// throw ClassCastException, which is caught so they are left out.
							objList.add((Storage) object);
						} catch (Exception e) {
						}
					}
				}
			}
		} catch (TokenException ex) {
			System.out.println(ex.getMessage());
		} finally {
			try {
				session.findObjectsFinal();
			} catch (Exception e) {
			}
		}
		return objList;
	}

	/**
	 * Request oluşturur.
	 *
	 * @param session
	 *            :Request için yapılacak olan session.
	 * @param subjectPublicKey
	 *            :Request'in bağlanacağı public key.(Karttaki sertifikanın PublicKey bilgisi)
	 * @param subjectName
	 *            :Request'in subject bilgisi..
	 * @return byte[] :request.
	 * @throws InvalidKeyException
	 * @throws TokenException
	 * @throws SignatureException
	 * @throws Exception
	 */
	public synchronized byte[] createPKCS10(Session session, RSAPublicKey subjectPublicKey, String subjectName)
			throws InvalidKeyException, TokenException, SignatureException, Exception {
		// subject datasında request subject'ine gidecek olan değerler hesaplanıyor
		RFC2253NameParser nameParser = new RFC2253NameParser(subjectName);
		// subjectName is parsed as an RFC 2253 string such as "CN=Test,O=Example,C=TR"; text that
		// does not parse makes the parser throw before anything touches the card.
		Name subject = nameParser.parse();
		CertificateRequest certificateRequest = new CertificateRequest(subjectPublicKey, subject);
		// imzalanacak olan data parse ediliyor.
		byte[] dataToBe = certificateRequest.getCertificateRequestInfo();

		// İmzalamada kullanılacak private key'in karttaki bilgilerine göre template'i yapılıyor.
		RSAPrivateKey searchTemplate = new RSAPrivateKey();
		// The key is matched by modulus, which the token stores as unsigned bytes.
		// BigInteger.toByteArray adds a sign byte, so a 2048-bit modulus would give 257 bytes
		// instead of 256 and not match. Private keys are visible only to a logged-in session, so
		// the caller's session must already be logged in.
		byte[] modulus = Util.unsignedBigIntergerToByteArray(subjectPublicKey.getModulus());
		searchTemplate.getModulus().setByteArrayValue(modulus);
		searchTemplate.getSign().setBooleanValue(Boolean.TRUE);

		// Karttaki verilere göre bulunacak private key için kullanılacak mekanizma belirleniyor.
		// Bundan sonraki adımlarda belirlenen mekanizmaya göre imzalanıyor.
		Mechanism signatureMechanism = Mechanism.RSA_PKCS;

		// Karttaki verilere ulaşılan alana giriş yapılıyor.
		session.findObjectsInit(searchTemplate);

		RSAPrivateKey signatureKey = null;
		iaik.pkcs.pkcs11.objects.Object[] matchingKeys;
		// Only the first private key with this modulus and the sign flag is used.
		if ((matchingKeys = session.findObjects(1)).length > 0) {
			signatureKey = (RSAPrivateKey) matchingKeys[0];
			session.findObjectsFinal();
			session.signInit(signatureMechanism, signatureKey);

			// RSA_PKCS only pads and applies RSA, so the hash and DigestInfo are built here.
			// SHA-256 is fixed, matching sha256WithRSAEncryption set below.
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(dataToBe);

			DigestInfo digestInfoEngine = new DigestInfo(AlgorithmID.sha256, md.digest());
			byte[] toBeEncrypted = digestInfoEngine.toByteArray();
			// The card returns the raw PKCS#1 v1.5 signature, as long as the modulus, e.g. 256
			// bytes for a 2048-bit key.
			byte[] signatureValue = session.sign(toBeEncrypted);
			certificateRequest.setSignature(AlgorithmID.sha256WithRSAEncryption, signatureValue);
			return certificateRequest.toByteArray();
		} else {
			session.findObjectsFinal();
			throw new Exception("Not found key is matched certificate id.. ");
		}
	}

	/**
	 * Yeni RSA key pair çiftleri üretir. Belirlenen key uzunluğuna göre üretim yapar. Üretilen keypair
	 * içerisinden PublicKey alınır ve onunla birlikte createPKCS10() methoduna yollanılıp Request oluşturulur.
	 * publicKeyInCard verilmişse key üretilmez, Request bu public key ile oluşturulur.
	 * 
	 * @param slotNo
	 *            :Hardtoken'ın slot numarası.
	 * @param pin
	 *            :Tokenimizin userPin numarası.
	 * @param label
	 *            :Üretilen key pair çiftini ifadeden label.
	 * @param keySize
	 *            :Üretilen keypair uzunluğu.(2048,1024 vb.)
	 * @param subjectName
	 *            :Oluşturulacak olan request'in subject bilgisi.
	 * @param publicKeyInCard
	 *            :Kartta bulunan public key, yoksa null.
	 * @return Object[] : <br/>
	 *         byte[] request <br/>
	 *         String hardtoken serial number<br/>
	 *         long slot number full<br/>
	 * @throws Exception
	 */
	public synchronized Object[] generateKeyPairAndCreatePKCS10(int slotNo, String pin, String label, String keySize , String subjectName,PublicKey publicKeyInCard) throws Exception {
		// Produces a PKCS#10 request signed on the card. It uses a freshly generated key pair when
		// publicKeyInCard is null, otherwise that given key. Returns Object[3]: request DER, token
		// serial number and token ID. The session is read-write and logged in, because generation
		// and private-key search need it.
		java.security.interfaces.RSAPublicKey cardPublicKey;
		RSAPublicKey subjectPublicKey ;
		Slot[] slots = pkcs11Module.getSlotList(false);
		Token token = slots[slotNo].getToken();
		long slotLongNumber = token.getTokenID();
		String hardTokenSN = token.getTokenInfo().getSerialNumber();
		Session session = token.openSession(true, true, null, null);
		session.login(true, pin.toCharArray());
		
		if(publicKeyInCard == null) {
			Mechanism keyPairGenerationMechanism = Mechanism.get(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN);
			iaik.pkcs.pkcs11.objects.RSAPublicKey rsaPublicKeyTemplate = new iaik.pkcs.pkcs11.objects.RSAPublicKey();
			RSAPrivateKey rsaPrivateKeyTemplate = new RSAPrivateKey();

			// keySize is parsed as a number, e.g. "2048" gives 2048 modulus bits; a non-numeric
			// string throws NumberFormatException before any key is generated.
			rsaPublicKeyTemplate.getModulusBits().setLongValue(new Long(keySize));
			// Bytes 01 00 01 encode the public exponent 65537.
			byte[] publicExponent = new byte[] { (byte) 0x01, (byte) 0x00, (byte) 0x01 };
			rsaPublicKeyTemplate.getPublicExponent().setByteArrayValue(publicExponent);
			rsaPublicKeyTemplate.getToken().setBooleanValue(true);
			// The same 20 random bytes become CKA_ID of both keys. importCertificate copies the
			// private key's ID onto the certificate, which lets deletion by ID later remove the
			// certificate and both keys together.
			byte[] id = new byte[20];
			Random random = new Random();
			random.nextBytes(id);
			rsaPublicKeyTemplate.getId().setByteArrayValue(id);
			rsaPublicKeyTemplate.getLabel().setCharArrayValue(label.toCharArray());
			rsaPublicKeyTemplate.getDerive().setBooleanValue(false);
			rsaPublicKeyTemplate.getModifiable().setBooleanValue(false);
			rsaPublicKeyTemplate.getWrap().setBooleanValue(false);
			// The private key is kept on the token, marked sensitive and non-extractable, and
			// allowed to sign but not decrypt or unwrap.
			rsaPrivateKeyTemplate.getSensitive().setBooleanValue(true);
			rsaPrivateKeyTemplate.getToken().setBooleanValue(true);
			rsaPrivateKeyTemplate.getPrivate().setBooleanValue(true);
			rsaPrivateKeyTemplate.getId().setByteArrayValue(id);
			rsaPrivateKeyTemplate.getLabel().setCharArrayValue(label.toCharArray());
			rsaPrivateKeyTemplate.getDerive().setBooleanValue(false);
			rsaPrivateKeyTemplate.getExtractable().setBooleanValue(false);
			rsaPrivateKeyTemplate.getModifiable().setBooleanValue(false);
			rsaPrivateKeyTemplate.getUnwrap().setBooleanValue(false);
			rsaPrivateKeyTemplate.getSign().setBooleanValue(true);
			rsaPrivateKeyTemplate.getDecrypt().setBooleanValue(false);
			rsaPublicKeyTemplate.getVerify().setBooleanValue(true);
			rsaPublicKeyTemplate.getEncrypt().setBooleanValue(false);
			// setPresent marks key type and class to be sent in the generation templates even
			// though no value is set on them here.
			rsaPublicKeyTemplate.getKeyType().setPresent(true);
			rsaPublicKeyTemplate.getObjectClass().setPresent(true);
			rsaPrivateKeyTemplate.getKeyType().setPresent(true);
			rsaPrivateKeyTemplate.getObjectClass().setPresent(true);
			KeyPair generatedKeyPair = session.generateKeyPair(keyPairGenerationMechanism, rsaPublicKeyTemplate, rsaPrivateKeyTemplate);

			iaik.pkcs.pkcs11.objects.RSAPublicKey generatedRSAPublicKey = (iaik.pkcs.pkcs11.objects.RSAPublicKey) generatedKeyPair.getPublicKey();
			System.out.println("Generate key pair success.");
			System.out.println("Public key is :" + generatedRSAPublicKey);
			 // BigInteger(1, bytes) reads the token's unsigned modulus and exponent as positive
			 // numbers.
			 subjectPublicKey = new RSAPublicKey(new BigInteger(1, generatedRSAPublicKey.getModulus().getByteArrayValue()), new BigInteger(1, generatedRSAPublicKey.getPublicExponent().getByteArrayValue())); 
		}else {
			cardPublicKey = (java.security.interfaces.RSAPublicKey) publicKeyInCard;
			// A positive BigInteger's toByteArray round-trips through the signed constructor
			// unchanged. A non-RSA key throws ClassCastException at the cast above.
			subjectPublicKey = new RSAPublicKey(new BigInteger(cardPublicKey.getModulus().toByteArray()), new BigInteger(cardPublicKey.getPublicExponent().toByteArray()));
		}
		// createPKCS10 finds the signing key by this modulus, so with publicKeyInCard the matching
		// private key must already be on this token.
		byte[] pkcs10Req = createPKCS10(session, subjectPublicKey, subjectName);
		System.out.println(Base64.getEncoder().encodeToString(pkcs10Req));
		session.closeSession();
		Object[] obj = new Object[3];
		obj[0] = pkcs10Req;
		obj[1] = hardTokenSN;
		obj[2] = slotLongNumber;
		return obj;
	}

	/**
	 * İmzalanmış Certificate'ı karta yazar. Karta yazılacak olan sertifikanın keypair'di ile sertifika içerisindeki public
	 * key uyuşmalıdır. Aksi halde sertifika karta yüklenmez.
	 * 
	 * @param slotNo
	 *            : Slot numarası
	 * @param pin
	 * @param cert
	 * @param label
	 * @return
	 * @throws Exception
	 */
	public synchronized boolean importCertificate(int slotNo, String pin, X509Certificate cert, String label)
			throws Exception {
		// Writes a certificate object onto the token next to its private key, found by the
		// certificate's public modulus. It throws when the token holds no such signing key, so a
		// certificate is never stored without its key.
		Slot[] slots = pkcs11Module.getSlotList(false);
		Token token = slots[slotNo].getToken();
		Session session = token.openSession(true, true, null, null);
		session.login(true, pin.toCharArray());

		java.security.interfaces.RSAPublicKey publicKey = (java.security.interfaces.RSAPublicKey) cert.getPublicKey();
		RSAPrivateKey searchTemplate = new RSAPrivateKey();
		byte[] modulus = Util.unsignedBigIntergerToByteArray(publicKey.getModulus());
		searchTemplate.getModulus().setByteArrayValue(modulus);
		searchTemplate.getSign().setBooleanValue(Boolean.TRUE);
		byte[] objectID = null;
		// Karttaki verilere ulaşılan alana giriş yapılıyor.
		session.findObjectsInit(searchTemplate);

		RSAPrivateKey signatureKey = null;
		iaik.pkcs.pkcs11.objects.Object[] matchingKeys;

		if ((matchingKeys = session.findObjects(1)).length > 0) {
			signatureKey = (RSAPrivateKey) matchingKeys[0];
			// The certificate takes the private key's CKA_ID, which is what getCertificates
			// reports and what ID-based sign and delete look for.
			objectID = signatureKey.getId().getByteArrayValue();
			session.findObjectsFinal();

			X509PublicKeyCertificate pkcs11X509PublicKeyCertificate = new X509PublicKeyCertificate();

			// convert cert data for pkcs11: CKA_SUBJECT and CKA_ISSUER hold the DER names
			byte[] encodedSubject = cert.getSubjectX500Principal().getEncoded();
			byte[] encodedIssuer = cert.getIssuerX500Principal().getEncoded();
			// Signed two's-complement bytes of the serial, the same content as the DER INTEGER in
			// the certificate.
			byte[] serialNumber = cert.getSerialNumber().toByteArray();

			// create Attribute template
			pkcs11X509PublicKeyCertificate.getToken().setBooleanValue(true);
			// Marked non-private, so the certificate can be read without a login, as
			// getCertificates and getAllObjectWithoutPin do.
			pkcs11X509PublicKeyCertificate.getPrivate().setBooleanValue(false);
			pkcs11X509PublicKeyCertificate.getLabel().setCharArrayValue(label.toCharArray());
			pkcs11X509PublicKeyCertificate.getId().setByteArrayValue(objectID);

			pkcs11X509PublicKeyCertificate.getSubject().setByteArrayValue(encodedSubject);
			pkcs11X509PublicKeyCertificate.getIssuer().setByteArrayValue(encodedIssuer);
			pkcs11X509PublicKeyCertificate.getSerialNumber().setByteArrayValue(serialNumber);
			pkcs11X509PublicKeyCertificate.getValue().setByteArrayValue(cert.getEncoded());

			// add attributes to create on pkcs#11 device
			session.createObject(pkcs11X509PublicKeyCertificate);
			session.closeSession();

			return true;
		} else {
			session.findObjectsFinal();
			throw new Exception("Not found key is matched certificate id.. ");
		}
	}

	/**
	 * Sertifikalı/private-publickeyli bir kart istenilen datayı imzalar.
	 * 
	 * @param dataToBe
	 *            :imzalanacak data.
	 * @param cert
	 *            :data'yı imzalarken kullanacak olan sertifika.
	 * @param signatureAlgorithm
	 *            : imzalamada kullanılacak algoritma.Keys bağlı olduğu algoritma uyuşmalıdır.
	 * @param slotNo
	 *            :slot numarası.
	 * @param pin
	 *            :kartın user pin numarası.
	 * @return byte[]: oluşan imza
	 * @throws Exception
	 */
	public synchronized byte[] sign(int slotNo,String pin,byte[] dataToBe,X509Certificate cert,SignatureAlgorithm signatureAlgorithm) throws Exception {
		// Looks up the certificate's CKA_ID by scanning the card, then signs with the ID-based
		// overload. A certificate not on the card yields a null ID, and that overload then uses
		// the first RSA private key found.
		@SuppressWarnings("unchecked")
		HashMap<X509Certificate, String> certListWithID = (HashMap<X509Certificate, String>)getCertificates(slotNo)[2];
		String certId = certListWithID.get(cert);
		return sign(slotNo, pin, dataToBe, certId, signatureAlgorithm);
	}
	
	/**
	 * Signs with the private key whose modulus equals the certificate's public modulus, rather
	 * than going by CKA_ID. The digest named by signatureAlgorithm is computed in Java and wrapped
	 * in a DigestInfo before RSA_PKCS.
	 */
	public synchronized byte[] signWithCertificate(int slotNo, String pin, byte[] dataToBe, X509Certificate cert,
			SignatureAlgorithm signatureAlgorithm) throws Exception {
		Mechanism signatureMechanism = null;
		String digestAlgoritma = null;
		AlgorithmID digestAlgId = null;
		// Each of the four enum constants sets all three values; a null signatureAlgorithm throws
		// NullPointerException at the switch.
		switch (signatureAlgorithm) {
		case RSA_With_SHA1:
			signatureMechanism = Mechanism.RSA_PKCS;
			digestAlgoritma = "SHA-1";
			digestAlgId = AlgorithmID.sha1;
			break;
		case RSA_with_SHA256:
			signatureMechanism = Mechanism.RSA_PKCS;
			digestAlgoritma = "SHA-256";
			digestAlgId = AlgorithmID.sha256;
			break;
		case RSA_With_SHA384:
			signatureMechanism = Mechanism.RSA_PKCS;
			digestAlgoritma = "SHA-384";
			digestAlgId = AlgorithmID.sha384;
			break;
		case RSA_With_SHA512:
			signatureMechanism = Mechanism.RSA_PKCS;
			digestAlgoritma = "SHA-512";
			digestAlgId = AlgorithmID.sha512;
			break;
		default:
			break;
		}
		Slot[] slots = pkcs11Module.getSlotList(false);
		Token token = slots[slotNo].getToken();
		// A read-only session with a user login is enough for signing, since nothing is created or
		// destroyed.
		Session session = token.openSession(true, false, null, null);
		session.login(true, pin.toCharArray());

		java.security.interfaces.RSAPublicKey publicKey = (java.security.interfaces.RSAPublicKey) cert.getPublicKey();
		RSAPrivateKey searchTemplate = new RSAPrivateKey();
		byte[] modulus = Util.unsignedBigIntergerToByteArray(publicKey.getModulus());
		searchTemplate.getModulus().setByteArrayValue(modulus);
		searchTemplate.getSign().setBooleanValue(Boolean.TRUE);
		
		session.findObjectsInit(searchTemplate);

		RSAPrivateKey signatureKey = null;
		iaik.pkcs.pkcs11.objects.Object[] matchingKeys;
		
		if ((matchingKeys = session.findObjects(1)).length > 0){
			signatureKey = (RSAPrivateKey) matchingKeys[0];
			session.findObjectsFinal();
			
			session.signInit(signatureMechanism, signatureKey);

			MessageDigest md = MessageDigest.getInstance(digestAlgoritma);
			md.update(dataToBe);

			// For SHA-256 the 32-byte hash becomes a 51-byte DigestInfo, the input that RSA_PKCS
			// turns into a PKCS#1 v1.5 signature.
			DigestInfo digestInfoEngine = new DigestInfo(digestAlgId, md.digest());
			byte[] toBeEncrypted = digestInfoEngine.toByteArray();
			byte[] signatureValue = session.sign(toBeEncrypted);
			session.closeSession();
			return signatureValue;
		} else {
			session.findObjectsFinal();
			throw new Exception("Not found key is matched certificate id.. ");
		}
	}

	/**
	 * Signs with an RSA private key chosen by CKA_ID text, or the first one found when certId is
	 * null or empty. The empty template matches every RSA private key visible to the logged-in
	 * user, up to 9999 in one call.
	 */
	public synchronized byte[] sign(int slotNo,String pin,byte[] dataToBe,String certId,SignatureAlgorithm signatureAlgorithm) throws Exception {
		Mechanism signatureMechanism = null;
		String digestAlgoritma = null;
		AlgorithmID digestAlgId = null;
		switch (signatureAlgorithm) {
		case RSA_With_SHA1:
			signatureMechanism = Mechanism.RSA_PKCS;
			digestAlgoritma = "SHA-1";
			digestAlgId = AlgorithmID.sha1;
			break;
		case RSA_with_SHA256:
			signatureMechanism = Mechanism.RSA_PKCS;
			digestAlgoritma = "SHA-256";
			digestAlgId = AlgorithmID.sha256;
			break;
		case RSA_With_SHA384:
			signatureMechanism = Mechanism.RSA_PKCS;
			digestAlgoritma = "SHA-384";
			digestAlgId = AlgorithmID.sha384;
			break;
		case RSA_With_SHA512:
			signatureMechanism = Mechanism.RSA_PKCS;
			digestAlgoritma = "SHA-512";
			digestAlgId = AlgorithmID.sha512;
			break;
		default:
			break;
		}
		Slot[] slots = pkcs11Module.getSlotList(false);
		Token token = slots[slotNo].getToken();
		Session session = token.openSession(true, false, null, null);
		session.login(true, pin.toCharArray());

		RSAPrivateKey searchTemplate = new RSAPrivateKey();
		session.findObjectsInit(searchTemplate);

		RSAPrivateKey signatureKey = null;
		iaik.pkcs.pkcs11.objects.Object[] matchingKeys;
		if ((matchingKeys = session.findObjects(9999)).length > 0){
			if(Objects.equals(certId, "") || Objects.equals(certId, null)) {
				signatureKey = (RSAPrivateKey) matchingKeys[0];
			}else {
				for (int i = 0; i < matchingKeys.length; i++) {
					iaik.pkcs.pkcs11.objects.Object object = matchingKeys[i];
					// Compares against the same Attribute toString form that getCertificates
					// stores, and stops at the first key whose ID matches.
					if(Objects.equals(object.getAttribute(Attribute.ID).toString(), certId)) {
						signatureKey = (RSAPrivateKey) object;
						break;
					}
				}
			}
			session.findObjectsFinal();
			session.signInit(signatureMechanism, signatureKey);

			MessageDigest md = MessageDigest.getInstance(digestAlgoritma);
			md.update(dataToBe);

			DigestInfo digestInfoEngine = new DigestInfo(digestAlgId, md.digest());
			byte[] toBeEncrypted = digestInfoEngine.toByteArray();
			byte[] signatureValue = session.sign(toBeEncrypted);
			session.closeSession();
			return signatureValue;
		} else {
			session.findObjectsFinal();
			throw new Exception("Not found key is matched certificate id.. ");
		}
	}

	/**
	 * Reads identity data without opening a session. Index 0 holds the token ID and index 1 the
	 * serial number; index 2 is left null.
	 */
	public synchronized Object[] getTokenSN(int slotNo) throws CertificateException, TokenException {
		Slot[] slots = pkcs11Module.getSlotList(false);
		Token token = slots[slotNo].getToken();
		long tokenFullSlotNumber = token.getTokenID();
		String hardTokenSN = token.getTokenInfo().getSerialNumber();
		System.out.println(token.getTokenInfo());
		Object[] obj = new Object[3];
		obj[0] = tokenFullSlotNumber;
		obj[1] = hardTokenSN;
		return obj;
	}

	/**
	 * Maps the handle of every object visible to the logged-in user to its object. The session is
	 * read-only, and the module stays initialized afterward.
	 */
	public Hashtable<Long, iaik.pkcs.pkcs11.objects.Object> getAllObjects(int slotNo, String pin) throws CertificateException, TokenException {
		Slot[] slots = pkcs11Module.getSlotList(false);
		Token token = slots[slotNo].getToken();
		Session session = token.openSession(true, false, null, null);
		session.login(true, pin.toCharArray());
		session.findObjectsInit(null);
		iaik.pkcs.pkcs11.objects.Object[] objects = session.findObjects(1);
		Hashtable<Long, iaik.pkcs.pkcs11.objects.Object> objectHandleToObject = new Hashtable<Long, iaik.pkcs.pkcs11.objects.Object>(20);
		while (objects.length > 0) {
			for (iaik.pkcs.pkcs11.objects.Object object : objects) {
				long objectHandle = object.getObjectHandle();
				objectHandleToObject.put(new Long(objectHandle), object);
			}
			objects = session.findObjects(1);
		}
		session.findObjectsFinal();
		session.closeSession();
		System.out.println("obje size : " + objectHandleToObject.values().size());
		return objectHandleToObject;
	}

	/**
	 * Destroys every object the logged-in user session finds, one per search step. The handle map
	 * is filled as it goes but not returned, and the module stays initialized.
	 */
	public void allObjectsDelete(int slotNo, String pin) throws CertificateException, TokenException {
		Slot[] slots = pkcs11Module.getSlotList(false);
		Token token = slots[slotNo].getToken();
		Session session = token.openSession(true, true, null, null);
		session.login(true, pin.toCharArray());
		session.findObjectsInit(null);
		iaik.pkcs.pkcs11.objects.Object[] objects = session.findObjects(1);
		Hashtable<Long, iaik.pkcs.pkcs11.objects.Object> objectHandleToObject = new Hashtable<Long, iaik.pkcs.pkcs11.objects.Object>(20);
		while (objects.length > 0) {
			for (iaik.pkcs.pkcs11.objects.Object object : objects) {
				long objectHandle = object.getObjectHandle();
				objectHandleToObject.put(new Long(objectHandle), object);
				session.destroyObject(object);
			}
			objects = session.findObjects(1);
		}
		session.findObjectsFinal();
		session.closeSession();
	}

	/**
	 * Deletes objects whose label equals label, optionally narrowed to the one handle key. Objects
	 * with no label are never touched, and the module is closed at the end.
	 */
	public void objectDelete(int slotNo, String pin, String label, Long key) throws CertificateException, TokenException {
		Slot[] slots = pkcs11Module.getSlotList(false);
		Token token = slots[slotNo].getToken();
		Session session = token.openSession(true, true, null, null);
		session.login(true, pin.toCharArray());
		session.findObjectsInit(null);
		iaik.pkcs.pkcs11.objects.Object[] objects = session.findObjects(1);
		Hashtable<Long, iaik.pkcs.pkcs11.objects.Object> objectHandleToObject = new Hashtable<Long, iaik.pkcs.pkcs11.objects.Object>(20);
		while (objects.length > 0) {
			for (iaik.pkcs.pkcs11.objects.Object object : objects) {
				long objectHandle = object.getObjectHandle();
				objectHandleToObject.put(new Long(objectHandle), object);
				if (!Objects.equals(object.getAttribute(Attribute.LABEL), null)) {
					// Example: key null and label "x" destroys every object labelled "x"; key 5
					// destroys only handle 5, and only if its label is also "x".
					if (!Objects.equals(key, null)) {
						if (Objects.equals(key, Long.valueOf(objectHandle))) {
							if (Objects.equals(object.getAttribute(Attribute.LABEL).toString(), label)) {
								session.destroyObject(object);
							}
						}
					} else {
						if (Objects.equals(object.getAttribute(Attribute.LABEL).toString(), label)) {
							session.destroyObject(object);
						}
					}
				}
			}
			objects = session.findObjects(1);
		}
		session.findObjectsFinal();
		session.closeSession();
		close();
	}

	/**
	 * Single pass of the ID matching used by deleteCertificateAndKeyPairOfCertificate. Errors on
	 * individual objects are ignored, and the module is closed at the end.
	 */
	public void objectDeleteWithID(int slotNo, String pin, String objectId) throws Exception {
		Slot[] slots = pkcs11Module.getSlotList(false);
		Token token = slots[slotNo].getToken();
		Session session = token.openSession(true, true, null, null);
		session.login(true, pin.toCharArray());
		List<iaik.pkcs.pkcs11.objects.Object> objects = getObjects(session, null, 9999);
		for (iaik.pkcs.pkcs11.objects.Object object : objects) {
			try {
				if(!Objects.equals(object.getAttribute(Attribute.ID),null) && Objects.equals(object.getAttribute(Attribute.ID).toString(), objectId)) {
					session.destroyObject(object);
				}
			} catch (Exception e) {
			}
		}
		session.closeSession();
		close();
	}
	
	public boolean changeUserPin(int slotNo, String oldPIN, String newPIN) throws TokenException {
		// true selects the normal user rather than the security officer for login and PIN change.
		return changePin(slotNo, oldPIN, newPIN, true);
	}

	/**
	 * 
	 * @param slotLongNumber
	 * @param oldPIN
	 * @param newPIN
	 * @return
	 * @throws TokenException
	 * 
	 *             Verilen slot id ile eşleşen slot bulunur, o slottaki Token üzerinde user pin değiştirilir.
	 *             Herhangi bir hata alınırsa false döner.
	 */
	@SuppressWarnings("unused")
	public boolean controlUserPin(long slotLongNumber, String oldPIN, String newPIN) throws TokenException {
		// Chooses the slot by its PKCS#11 slot ID, not by array position, then changes the user
		// PIN. When no slot matches, token stays null; the resulting exception is caught like any
		// other failure, so the method returns false.
		try {
			Slot[] slots = pkcs11Module.getSlotList(false);
			Token token = null;
			for (Slot slot : slots) {
				if (Objects.equals(slot.getSlotID(), slotLongNumber)) {
					token = slot.getToken();
					break;
				}
			}
			Session session = token.openSession(true, true, null, null);
			session.login(true, oldPIN.toCharArray());
			session.setPIN(oldPIN.toCharArray(), newPIN.toCharArray());
			session.logout();
			session.closeSession();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	public boolean changeSoPin(int slotNo, String oldPIN, String newPIN) throws TokenException {
		// false logs in as security officer, so the SO PIN is the one changed.
		return changePin(slotNo, oldPIN, newPIN, false);
	}

	/**
	 * SO PIN ile karta giriş yapar. Karta yeni bir user pini atar.
	 * 
	 * @param slotNo
	 * @param soPIN
	 * @param newUserPIN
	 * @return
	 * @throws TokenException
	 */
	public boolean initializePin(int slotNo, String soPIN, String newUserPIN) throws TokenException {
		// Logs in as security officer and sets a new user PIN. Unlike changePin, any failure
		// propagates as an exception instead of returning false.
		Slot[] slots = pkcs11Module.getSlotList(false);
		Token token = slots[slotNo].getToken();
		Session session = token.openSession(true, true, null, null);
		session.login(false, soPIN.toCharArray());
		session.initPIN(newUserPIN.toCharArray());
		session.logout();
		session.closeSession();
		return true;
	}

	/**
	 * Logs in with oldPIN as user or officer according to userType, then setPIN changes that login
	 * type's PIN. Every exception is printed and reported as false.
	 */
	private boolean changePin(int slotNo, String oldPIN, String newPIN, boolean userType) {
		try {
			Slot[] slots = pkcs11Module.getSlotList(false);
			Token token = slots[slotNo].getToken();
			Session session = token.openSession(true, true, null, null);
			session.login(userType, oldPIN.toCharArray());
			session.setPIN(oldPIN.toCharArray(), newPIN.toCharArray());
			session.logout();
			session.closeSession();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * instance is cleared only after finalize succeeds; if finalize throws, instance stays set and
	 * getInstance keeps returning this object.
	 */
	public void close() {
		System.out.println("Releasing token context");
		try {
			pkcs11Module.finalize(null);
			instance = null;
		} catch (Throwable ex) {
			System.out.println("Error while releasing context");
		}
	}

	/**
	 * İmza işlemlerinde kullanılacak algoritmalar
	 */
	public enum SignatureAlgorithm {
		/**
		 * Each constant maps to RSA_PKCS with the digest of the same name in both sign methods.
		 */
		RSA_With_SHA1, RSA_with_SHA256, RSA_With_SHA384, RSA_With_SHA512
	}

	/**
	 * Karta PIN ile giriş yapmadan public key ve sertifikaları çekmek için yazılmış bir method.
	 * 
	 * @param slotNo
	 * @return List<X509Certificate><br/>
	 *         List<RSAPublicKey><br/>
	 *         String hardtoken serial number<br/>
	 *         long slot number
	 * @throws Exception
	 */
	public Object[] getAllObjectWithoutPin(int slotNo) throws Exception {
		// Reads without any login, so only public objects are visible, up to 999 of them. Returns
		// Object[4]: certificates, RSA public keys, token serial number, and slotNo exactly as
		// passed in rather than the token ID. The module is closed before returning.
		List<X509Certificate> certList = new ArrayList<X509Certificate>();
		List<RSAPublicKey> pubKeyList = new ArrayList<RSAPublicKey>();
		CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
		Slot[] slots = pkcs11Module.getSlotList(false);
		Token token = slots[slotNo].getToken();
		String hardTokenSN = token.getTokenInfo().getSerialNumber();
		Session session = token.openSession(true, false, null, null);
		List<iaik.pkcs.pkcs11.objects.Object> objects = getObjects(session, null, 999);
		// Cert'leri alıyor
		for (iaik.pkcs.pkcs11.objects.Object c : objects) {
			try {
				// Objects that are not certificates fail the cast and are skipped; the second loop
				// picks out public keys the same way.
				X509PublicKeyCertificate x509 = (X509PublicKeyCertificate) c;
				byte[] derCert = x509.getValue().getByteArrayValue();
				X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(derCert));
				certList.add(cert);
			} catch (Exception e) {
				continue;
			}

		}
		// Pubkey'leri alıyor
		for (iaik.pkcs.pkcs11.objects.Object c : objects) {
			try {
				iaik.pkcs.pkcs11.objects.RSAPublicKey publicKeyObject = (iaik.pkcs.pkcs11.objects.RSAPublicKey) c;
				// The modulus is parsed as base-16 text from the attribute's toString, while the
				// exponent uses the signed byte constructor; for 01 00 01 the leading byte is
				// below 0x80, so it stays positive 65537.
				RSAPublicKey subjectPublicKey = new RSAPublicKey(new BigInteger(publicKeyObject.getModulus().toString(), 16),
						new BigInteger(publicKeyObject.getPublicExponent().getByteArrayValue()));
				pubKeyList.add(subjectPublicKey);
			} catch (Exception e) {
				continue;
			}
		}
		session.closeSession();
		close();
		Object[] obj = new Object[4];
		obj[0] = certList;
		obj[1] = pubKeyList;
		obj[2] = hardTokenSN;
		obj[3] = Long.valueOf(slotNo);
		return obj;
	}

	/**
	 * Null until a 32-bit, non-Unix initialization has extracted the dll.
	 */
	public static String getWrapperPath() {
		return wrapperPath;
	}

}
