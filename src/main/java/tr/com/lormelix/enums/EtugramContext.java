/*
 * Keeps the state of one token session in static fields, so the whole application shares a single
 * copy: the parent UI component, the PKCS#11 library, module, session and slot, token identity
 * such as serial, model and manufacturer, the holder's details, certificates, signing digest and
 * value, and host architecture facts. Callers set values through the static setters as a process
 * goes on and read them later from anywhere, with no synchronization and no checks on the values.
 * finalizeItems puts a chosen subset back to its starting value and leaves the rest to carry into
 * the next use.
 */
package tr.com.lormelix.enums;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;

import java.awt.Component;
import java.math.BigInteger;
import java.security.cert.X509Certificate;

import tr.com.lormelix.model.DdsCertificate;

public class EtugramContext {
	private static Component _parentComponent = null;

	public static void setParentComponent(Component comp) {
		_parentComponent = comp;
	}

	public static Component getParentComponent() {
		return _parentComponent;
	}

	/**
	 * The setter stores the array reference it is given, so later changes the caller makes to that
	 * array show here, and the reverse.
	 */
	private static char[] _tokenPassword = null;

	public static char[] getTokenPassword() {
		return _tokenPassword;
	}

	private static boolean _logged = false;
	private static boolean _renew = false;
	
	private static String _pkcs11Lib = null;

	public static boolean isRenew() {
		return _renew;
	}

	public static void setRenew(boolean _renew) {
		EtugramContext._renew = _renew;
	}

	public static void setTokenPassword(char[] _tokenPassword) {
		EtugramContext._tokenPassword = _tokenPassword;
	}

	public static String getPkcs11Lib() {
		return _pkcs11Lib;
	}

	public static void setPkcs11Lib(String _pkcs11Lib) {
		EtugramContext._pkcs11Lib = _pkcs11Lib;
	}

	public static boolean isLogged() {
		return _logged;
	}

	public static void setLogged(boolean _logged) {
		EtugramContext._logged = _logged;
	}

	/**
	 * Starts at -1 before a slot is set, and finalizeItems does not reset it, so a slot from an
	 * earlier run stays.
	 */
	private static Long _slotID = -1L;

	public static Long getSlotID() {
		return _slotID;
	}

	public static void setSlotID(Long _slotID) {
		EtugramContext._slotID = _slotID;
	}

	private static boolean Production = false;
	private static String _uretimId;
	private static String _subjectCN;
	private static String _tcKimlikNo;
	private static String _CaKey;

	public static boolean isProduction() {
		return Production;
	}

	/**
	 * Only SAFESIGN and AKIS have a name; UNKNOWN, NETID, ETOKEN and any other value fall through
	 * the switch to the final text. The case labels compile because CardType's values are
	 * compile-time constants.
	 */
	public static String getCardTypeName() {
		switch (_cardType) {
		case CardType.SAFESIGN:
			return "SAFESIGN";
		case CardType.AKIS:
			return "AKÄ°S";
		}
		return "TESBÄ°T EDÄ°LEMEDÄ°!";
	}

	public static void setProduction(boolean Production) {
		EtugramContext.Production = Production;
	}

	public static String getUretimId() {
		return _uretimId;
	}

	public static void setUretimId(String _uretimId) {
		EtugramContext._uretimId = _uretimId;
	}

	public static String getSubjectCN() {
		return _subjectCN;
	}

	public static void setSubjectCN(String _subjectCN) {
		EtugramContext._subjectCN = _subjectCN;
	}

	public static String getTcKimlikNo() {
		return _tcKimlikNo;
	}

	public static void setTcKimlikNo(String _tcKimlikNo) {
		EtugramContext._tcKimlikNo = _tcKimlikNo;
	}

	public static String getCaKey() {
		return _CaKey;
	}

	public static void setCaKey(String _CaKey) {
		EtugramContext._CaKey = _CaKey;
	}

	/**
	 * A method may use a field declared further down, since Java limits forward references only in
	 * initializers; the same holds for _signValue and _puk.
	 */
	private static int _cardType = CardType.UNKNOWN;

	public static int getCardType() {
		return _cardType;
	}

	public static void setCardType(int _cardType) {
		EtugramContext._cardType = _cardType;
	}
	
	/**
	 * Digest and signature bytes are kept as the arrays passed in, without copying, and
	 * finalizeItems leaves both set.
	 */
	private static byte[] _signDigest = null;
	public static byte[] getSignDigest() {
		return _signDigest;
	}

	public static void setSignDigest(byte[] _signDigest) {
		EtugramContext._signDigest = _signDigest;
	}

	public static byte[] getSignValue() {
		return _signValue;
	}

	public static void setSignValue(byte[] _signValue) {
		EtugramContext._signValue = _signValue;
	}

	private static byte[] _signValue = null;

	private static String _messageCode = null;

	public static String getMessageCode() {
		return _messageCode;
	}

	public static void setMessageCode(String _messageCode) {
		EtugramContext._messageCode = _messageCode;
	}

	private static String _hardTokenSN = null;

	public static String getHardTokenSN() {
		return _hardTokenSN;
	}

	public static void setHardTokenSN(String _hardTokenSN) {
		EtugramContext._hardTokenSN = _hardTokenSN;
	}

	private static BigInteger _certificateSN = null;

	public static BigInteger getCertificateSN() {
		return _certificateSN;
	}

	public static void setCertificateSN(BigInteger _certificateSN) {
		EtugramContext._certificateSN = _certificateSN;
	}

	private static String _pkcs11Path = null;

	public static String getPkcs11Path() {
		return _pkcs11Path;
	}

	public static void setPkcs11Path(String _pkcs11Path) {
		EtugramContext._pkcs11Path = _pkcs11Path;
	}

	private static DdsCertificate _userCert = null;

	public static DdsCertificate getUserCert() {
		return _userCert;
	}

	public static void setUserCert(DdsCertificate _userCert) {
		EtugramContext._userCert = _userCert;
	}

	/**
	 * Starts true, and finalizeItems restores true rather than null.
	 */
	private static Boolean _isJavax86 = true;

	public static Boolean getIsJavaX86() {
		return _isJavax86;
	}

	public static void setIsJavaX86(Boolean _isX86) {
		EtugramContext._isJavax86 = _isX86;
	}

	/**
	 * finalizeItems clears the session but not this module reference, so the module survives a
	 * reset.
	 */
	private static Module _pkcs11Module = null;

	public static Module getPkcs11Module() {
		return _pkcs11Module;
	}

	public static void setPkcs11Module(Module _pkcs11Module) {
		EtugramContext._pkcs11Module = _pkcs11Module;
	}

	/**
	 * Read through isProdFailed and written through setIsProdFailed; finalizeItems does not reset
	 * it.
	 */
	private static boolean _ProdFailed = false;

	public static boolean isProdFailed() {
		return _ProdFailed;
	}

	public static void setIsProdFailed(boolean _isProdFailed) {
		EtugramContext._ProdFailed = _isProdFailed;
	}


	
	private static String _hardTokenModel = null;
	private static String _manufacturerId = null;

	public static String getManufacturerId() {
		return _manufacturerId;
	}

	public static void setManufacturerId(String _manufacturerId) {
		EtugramContext._manufacturerId = _manufacturerId;
	}

	public static String getHardTokenModel() {
		return _hardTokenModel;
	}

	public static void setHardTokenModel(String _hardTokenModel) {
		EtugramContext._hardTokenModel = _hardTokenModel;
	}

	private static String _version = null;

	public static String getVersion() {
		return _version;
	}

	/**
	 * The parameter is named _pkcs11Version, but the value lands in _version, which getVersion
	 * reads.
	 */
	public static void setVersion(String _pkcs11Version) {
		EtugramContext._version = _pkcs11Version;
	}

	private static String _providerName = null;

	public static String getProviderName() {
		return _providerName;
	}

	public static void setProviderName(String _providerName) {
		EtugramContext._providerName = _providerName;		
	}

	private static String _securityCode = null;

	public static String getSecurityCode() {
		return _securityCode;
	}

	public static void setSecurityCode(String _securityCode) {
		EtugramContext._securityCode = _securityCode;
	}
	
	public static String getPuk() {
		return _puk;
	}

	public static void setPuk(String _puk) {
		EtugramContext._puk = _puk;
	}
	private static String _puk = null;

	/**
	 * finalizeItems sets this to null without calling any method on the session.
	 */
	private static Session _pkcs11Session = null;
	public static void setPkcs11Session(Session _pkcs11Session){
		EtugramContext._pkcs11Session = _pkcs11Session;
	}
	public static Session getPkcs11Session(){
		return _pkcs11Session;
	}
	
	private static String _javaArch = null;
	private static String _macArch;
	private static String _macID;
	private static String _macOS;

	public static String getJavaArch() {
		return _javaArch;
	}

	public static void setJavaArch(String javaArch) {
		_javaArch = javaArch;
	}

	public static String getMacArch() {
		return _macArch;
	}

	public static void setMacArch(String _macArch) {
		EtugramContext._macArch = _macArch;
	}
	public static void setMacID(String _macID) {
		EtugramContext._macID = _macID;
	}
	public static String getMacID() {
		return _macID;
	}
	public static void setMacOS(String _macOS) {
		EtugramContext._macOS = _macOS;
	}
	public static String getMacOS() {
		return _macOS;
	}
	private static X509Certificate _signerCert = null;
	public static X509Certificate getSignerCert() {
		return _signerCert;
	}

	public static void setSignerCert(X509Certificate _signerCert) {
		EtugramContext._signerCert = _signerCert;
	}
	
	/**
	 * A public field written directly rather than through a setter; finalizeItems leaves it
	 * unchanged.
	 */
	public static boolean isInstProccessCompleted = false;
	
	
	
	
	/**
	 * Resets the PKCS#11 session, library and path, the logged and renew flags, CA key, token
	 * serial and model, PUK, token password, user certificate, subjectCN, tcKimlikNo, message
	 * code, provider name, macArch and macID to their starting values, and sets the card type to
	 * UNKNOWN. It leaves the slot, module, signer certificate, signing bytes, certificate serial,
	 * production flags, uretimId, security code, version, manufacturer, Java arch, macOS, parent
	 * component and install flag as they were.
	 */
	public static void finalizeItems(){
		EtugramContext.setPkcs11Session(null);
		EtugramContext.setCaKey(null);
		EtugramContext.setHardTokenSN(null);
		EtugramContext.setIsJavaX86(true);
		EtugramContext.setLogged(false);
		EtugramContext.setMessageCode(null);
		EtugramContext.setPkcs11Lib(null);
		EtugramContext.setPkcs11Path(null);
		EtugramContext.setProviderName(null);
		EtugramContext.setPuk(null);
		EtugramContext.setRenew(false);
		EtugramContext.setSubjectCN(null);
		EtugramContext.setTcKimlikNo(null);
		
		EtugramContext.setTokenPassword(null);
		EtugramContext.setUserCert(null);
		EtugramContext.setCardType(CardType.UNKNOWN);
		
		EtugramContext.setMacArch(null);
		EtugramContext.setMacID(null);
		EtugramContext.setHardTokenModel(null);
		
	}
}
