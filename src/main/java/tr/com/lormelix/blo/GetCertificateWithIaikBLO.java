/*
 * Works out which smart card is inserted and reads its certificates, RSA public keys and token
 * details through PKCS#11, then pulls display fields out of a certificate. In getCertificate2,
 * findCardTypes matches the single connected card's hex ATR against the lists from setATRList and
 * records the card type in EtugramContext. getCertificate2 then picks a PKCS#11 library from that
 * type before reading certificates, a session and keys. getCertificate and
 * getHardTokenSNandDeviceFilePathAndslotFullNumber instead take the ATR from GetSmartCardAtrBLO
 * and match it against entries from GenerateIaikTokenBLO.setupConfig to choose a device file for
 * IaikTokenManager. Results travel as positional Object or String arrays.
 */
package tr.com.lormelix.blo;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.security.rsa.RSAPublicKey;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;
import javax.xml.bind.DatatypeConverter;

import tr.com.lormelix.dvo.GenerateIaikTokenDVO;
import tr.com.lormelix.dvo.GetCertificateDVO;
import tr.com.lormelix.enums.CardType;
import tr.com.lormelix.enums.EtugramContext;
import tr.com.lormelix.enums.LogType;
import tr.com.lormelix.exceptions.EtugramCardException;
import tr.com.lormelix.fonk.pkcs11.InitilizePkcs11;
import tr.com.lormelix.model.DdsCertificate;
import tr.com.lormelix.utils.BaseUtil;
import tr.com.lormelix.utils.SecurityUtil;

public class GetCertificateWithIaikBLO {
	/**
	 * Both lists stay null until setATRList runs, so findCardTypes calls it before any comparison.
	 */
	String[] akisAtrlList=null;
	String[] safeAtrList=null;
	
	
	/**
	 * Rebuilds both arrays on every call: the 19 entries map to AKIS and the 4 entries map to
	 * SAFESIGN in findCardTypes. Any failure is rethrown as CARD_SET_ATRCODE_LIST.
	 */
	public void setATRList() throws EtugramCardException{
		try {
			// Entries are compared with String.equals against an uppercase hex ATR.
			akisAtrlList = new String[19];	
			akisAtrlList[0] = "3BBA11008131FE4D55454B41452056312E30AE";
			akisAtrlList[1] = "3B9F968131FE45806755454B41451112318073B3A180E9";
			akisAtrlList[2] = "3B9F968131FE45806755454B41451212318073B3A180EA";
			akisAtrlList[3] = "3B9F968131FE45806755454B41451213318073B3A180EB";
			akisAtrlList[4] = "3B9F968131FE45806755454B41451252318073B3A180AA";
			akisAtrlList[5] = "3B9F968131FE45806755454B41451253318073B3A180AB";
			akisAtrlList[6] = "3B9F158131FE45806755454B41451221318073B3A1805A";
			akisAtrlList[7] = "3B9F968131FE45806755454B41451221318073B3A180D9";
			akisAtrlList[8] = "3B9F138131FE45806755454B41451221318073B3A1805C";
			akisAtrlList[9] = "3B9F138131FE45806755454B41451261318073B3A1801C";
			akisAtrlList[10] = "3B9F158131FE45806755454B41451261318073B3A1801A";
			akisAtrlList[11] = "3B9F968131FE45806755454B41451261318073B3A18099";
			akisAtrlList[12] = "3B9F968131FE458065544320201231C073F621808105B3";
			akisAtrlList[13] = "3B9F968131FE45806755454B41451292318073B3A1806A";
			akisAtrlList[14] = "3B9F968131FE45806755454B41451293318073B3A1806B";
			akisAtrlList[15] = "3B9F968131FE45806755454B41451312318073B3A180EB";
			akisAtrlList[16] = "3B9F968131FE45806755454B414512A4318073B3A1805C";
			akisAtrlList[17] = "3B9F968131FE45806755454B414512A5318073B3A1805D";
			akisAtrlList[18] = "3B9F978131FE458065544312210031C073F62180810593";
			
			safeAtrList = new String[4];
			safeAtrList[0] = "3BF2180002C10A31FE58C80874";
			safeAtrList[1] = "3BBB1800C01031FE4580670412B00303000081053C"; 
			safeAtrList[2] = "3BFA1800FF8131FE454A434F5032315632333165";
			safeAtrList[3] = "3BF81800FF8131FE454A434F507632343143";
		} catch (Exception ex) {
			throw new EtugramCardException(EtugramCardException.CARD_SET_ATRCODE_LIST,
	                "Can't be setted ATR code list caused by : "+ex.getMessage());
		}
	}
	
	
	/**
	 * Sets the card type in EtugramContext only when exactly one terminal yields a connected card
	 * whose ATR is in a list. An unmatched ATR returns without setting anything. Every exception,
	 * including the EtugramCardExceptions thrown inside the try, is rewrapped as
	 * CANT_FIND_CARDTYPE with the inner message appended.
	 */
	public void findCardTypes() throws EtugramCardException {
		try {
			
			setATRList();
			TerminalFactory factory = TerminalFactory.getDefault();
			List<CardTerminal> terminals = null;
			try {
				// A listing failure is only logged, so terminals stays null and the check below
				// reports that no reader is present.
				terminals = factory.terminals().list();
			} catch (Exception  ex) {
				BaseUtil.printLog(LogType.WARN,
						"Terminal can't be operation caused by : " + ex.getMessage());
			}

			if (terminals == null || terminals.isEmpty()) {
				throw new EtugramCardException(EtugramCardException.ANY_CARD_INSERTED,
						"Any CardReader Inserted!");
			}
			if (terminals.size() > 0) {
				Card insertedCard = null;
				int insertedCardCount=0;
				for (int i = 0; i < terminals.size(); i++) {
					CardTerminal terminal = terminals.get(i);
					boolean isCardPresent = terminal.isCardPresent();
					if (isCardPresent) {
						BaseUtil.printLog(LogType.INFO,terminal.getName()+ " is present"); 
						// up to 5 connection attempts per terminal
						for (int cs = 0; cs < 5; cs++) {
							try {
								// Protocol "*" lets the provider pick any protocol. Each failure
								// waits 1.2 s, so a card that never connects costs about 6 s over
								// the five tries.
								insertedCard = terminal.connect("*");
								BaseUtil.printLog(LogType.ERROR,"Connected to Terminal "+terminal.getName()); 
								break;
							} catch (Exception e) {
								BaseUtil.printLog(LogType.ERROR,"Connect fail to Terminal "+terminal.getName()+" "+e.getMessage()); 
								Thread.sleep(1200);
							}
						}
						if(insertedCard!=null){
							insertedCardCount++;
						}else{
							BaseUtil.printLog(LogType.WARN, "Token not present in inserted Card !");
						}
					}
					
				}
				if(insertedCardCount>1){
					throw new EtugramCardException(EtugramCardException.MANY_CARD_INSERTED,
							"Many CardReader Inserted!");
				}
				else if(insertedCardCount==1){
					// The result is uppercased so it can equal the list strings exactly.
					String atrCode = BaseUtil.bin2hex(insertedCard.getATR().getBytes()).toUpperCase();
					// AKIS is checked first, and on a match the card is disconnected with reset
					// before returning.
					for (String item : akisAtrlList) {
						if(item.equals(atrCode)){
							EtugramContext.setCardType(CardType.AKIS);
							insertedCard.disconnect(true);
							return;
						}
					}
					for (String item: safeAtrList) {
						if(item.equals(atrCode)){
							EtugramContext.setCardType(CardType.SAFESIGN);
							return;
						}
					}
				}
				else if(insertedCardCount==0){
					throw new EtugramCardException(EtugramCardException.CARD_CANT_CONNECTED,
							"Card Can't be  Connected!");
				}
			}
		} catch (Exception ex) {
			throw new EtugramCardException(EtugramCardException.CANT_FIND_CARDTYPE,
					"Can't be found cardtype caused by : " + ex.getMessage());
		}
	}
	
	/**
	 * Fills a six-slot array and leaves index 1 null. The library chosen from the card type is
	 * stored in EtugramContext as both library and path before any PKCS#11 call, so that order
	 * must be kept. SAFESIGN and any other type use the same library.
	 */
	@SuppressWarnings("deprecation")
	public Object[] getCertificate2() throws Exception{
		Object[] returnObj = new Object[6];
		
		findCardTypes();
		
		BaseUtil.printLog(LogType.INFO, "CardType  : " + EtugramContext.getCardTypeName());
		
		switch (EtugramContext.getCardType()) {
		case CardType.AKIS:
			EtugramContext.setPkcs11Lib("akisp11.dll");
			break;
		case CardType.SAFESIGN:
			EtugramContext.setPkcs11Lib("aetpkss1.dll");
			break;
		default:
			EtugramContext.setPkcs11Lib("aetpkss1.dll");
			break;
		} 
		EtugramContext.setPkcs11Path(EtugramContext.getPkcs11Lib()); 
		
		
		InitilizePkcs11 initPkcs11 = new InitilizePkcs11();
		List<DdsCertificate> listCert = SecurityUtil.getListCertificates(initPkcs11);
		
		// The session opened here is also stored in EtugramContext.
		Session pkcs11Session = SecurityUtil.loginIaik(EtugramContext.getPkcs11Module(), null);
		EtugramContext.setPkcs11Session(pkcs11Session);
		
		iaik.pkcs.pkcs11.objects.Object[] objects = SecurityUtil.findPublicKeys(pkcs11Session);
		List<RSAPublicKey> pubKeyList = new ArrayList<RSAPublicKey>();
		for (iaik.pkcs.pkcs11.objects.Object object : objects) {
			try {
				// Each found object is cast to an RSA public key object. Any object that fails the
				// cast or the conversion is skipped by the empty catch.
				iaik.pkcs.pkcs11.objects.RSAPublicKey publicKeyObject = (iaik.pkcs.pkcs11.objects.RSAPublicKey) object;
				// The modulus is parsed from its toString text as base 16. The exponent is built
				// from its raw bytes, which BigInteger reads as a signed big-endian value.
				RSAPublicKey subjectPublicKey = new RSAPublicKey(
						new BigInteger(publicKeyObject.getModulus().toString(), 16), new BigInteger(
								publicKeyObject.getPublicExponent().getByteArrayValue()));
				pubKeyList.add(subjectPublicKey);
			} catch (Exception ex) {
			}
		}
		
		// [0] certificates, [2] PKCS#11 library, [3] slot id, [4] public keys, [5] token serial number
		returnObj[0] = listCert; 
		returnObj[2] = EtugramContext.getPkcs11Lib(); 
		// The slot id comes from the first certificate when there is any. Otherwise it comes from
		// the first present slot, narrowed from long to int, and an exception is thrown if no slot
		// is present.
		if (listCert.size() > 0){
			returnObj[3] = listCert.get(0).getSlotId();
		}else{
			Slot[] slots = SecurityUtil.getPresentSlots(EtugramContext.getPkcs11Module());
			if (slots.length == 0){
				throw new Exception("Slots size length is not be zero");
			}
			returnObj[3] =  Long.valueOf(slots[0].getSlotID()).intValue();
		}
		returnObj[4] = pubKeyList;
		returnObj[5] = initPkcs11.hardTokenSn;
		
		return returnObj;
	}
	
	/**
	 * Unlike getCertificate2, token errors are caught, printed and returned in index 1 rather than
	 * thrown, while the other entries keep their empty or null defaults. The loop does not stop at
	 * a match, so when several config entries match the ATR, the last one's values win.
	 */
	@SuppressWarnings("null")
	public Object[] getCertificate() throws Exception {
		List<X509Certificate> certList = new ArrayList<X509Certificate>();
		List<RSAPublicKey> pubKeyList = new ArrayList<RSAPublicKey>();
		String hardTokenSN = null;
		String error = null;
		
		GetSmartCardAtrBLO atrBLO = new GetSmartCardAtrBLO();
		HashMap<Integer, String> atr;
		atr = atrBLO.getAtr();
		
		String driverFilePath = null ;
		
		// The slot number is the first key of the ATR map, which getAtrList sets to the terminal's
		// position in the list.
		int slotNo=(Integer) atr.keySet().toArray()[0];
			
			
		try {
			List<GenerateIaikTokenDVO> hsms = GenerateIaikTokenBLO.setupConfig();
			for (GenerateIaikTokenDVO tokenListFromCardConfig : hsms) {
				System.out.println("atr :"+atr.get(atr.keySet().toArray()[0]));
				if(tokenListFromCardConfig.getAtrFromCardConfig().contains(atr.get(atr.keySet().toArray()[0]) )){
					Object[] arr;
					// getAllObjectWithoutPin returns certificates, public keys, token serial and
					// slot number in positions 0 to 3, read below in that order.
					arr = IaikTokenManager.getInstance(tokenListFromCardConfig.getCardDeviceFilePath()).getAllObjectWithoutPin(slotNo);
					
					certList = (List<X509Certificate>) arr[0];
					pubKeyList = (List<RSAPublicKey>) arr[1];
					hardTokenSN = (String) arr[2];
					long slotLongNumber = (long) arr[3];
					// The slot number is written back into the matching config entry.
					tokenListFromCardConfig.setSlotLongNumber(slotLongNumber);
					driverFilePath = tokenListFromCardConfig.getCardDeviceFilePath();
					System.out.println("driver full path in GetCertificate :"+driverFilePath);
					}
				}
			} catch (Exception e1) {
				
				e1.printStackTrace();
				error = e1.getMessage();
			}
		
		System.out.println("after get certificate path :"+driverFilePath);
		// [0] certificates, [1] error, [2] driver path, [3] slot, [4] public keys, [5] token serial number
		Object[] returnObj = new Object[6];
		returnObj[0] = certList;
		returnObj[1] = error;
		returnObj[2] = driverFilePath;
		returnObj[3] = slotNo;
		returnObj[4] = pubKeyList;
		returnObj[5] = hardTokenSN;
		
		return returnObj;
	}
	
	
	/**
	 * Parses the subject DN as text. tc is the SERIALNUMBER value up to the next comma, and the
	 * user name is everything after a leading "CN=" up to the first comma, so the DN must begin
	 * with CN and must not end with SERIALNUMBER, or substring throws. The serial number becomes
	 * uppercase hex of its two's-complement bytes: for example, 255 gives bytes 0x00 0xFF and so
	 * "00FF".
	 */
	public GetCertificateDVO getCertInfo(X509Certificate x509Certificate) throws Exception {
		String subjectName = x509Certificate.getSubjectDN().getName();
		String serialNumber = DatatypeConverter.printHexBinary(x509Certificate.getSerialNumber().toByteArray());
        
        String tc = subjectName.substring(subjectName.indexOf("SERIALNUMBER="));
        tc = tc.substring("SERIALNUMBER=".length(), tc.indexOf(","));
        String userFullName =  subjectName.substring("CN=".length(), subjectName.indexOf(","));
        
        // Token serial, device path and slot number come from a fresh ATR and config lookup, not
        // from the certificate.
        String [] tokenInfo = getHardTokenSNandDeviceFilePathAndslotFullNumber();
        
        // oName1 starts at the "=" of the O attribute; the next line takes its value up to the
        // following comma.
        String oName1 =  subjectName.substring(subjectName.indexOf("O=") + 1, subjectName.length());
        String oName =  oName1.substring(1, oName1.indexOf(","));
        // Both validity dates use full month names in the Turkish locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy", new Locale("tr"));
        String startDate = sdf.format(x509Certificate.getNotBefore());
        String finishDate = sdf.format(x509Certificate.getNotAfter());
		
		GetCertificateDVO returnDVO = new GetCertificateDVO();
		returnDVO.setOrganizationName(oName);
		returnDVO.setTc(tc);
		returnDVO.setUserName(userFullName);
		returnDVO.setCertSerialNumber(serialNumber);
		returnDVO.setHardTokenSN(tokenInfo[0]);
		returnDVO.setCardFilePath(tokenInfo[1]);
		// The slot number travels as decimal text in tokenInfo and is parsed back to long here.
		returnDVO.setSlotLongNumber(Long.parseLong(tokenInfo[2]));
		returnDVO.setCertStartDate(startDate);
		returnDVO.setCertFinishDate(finishDate);
		// The complete DER encoding is stored as standard Base64.
		returnDVO.setCertificate(Base64.getEncoder().encodeToString(x509Certificate.getEncoded()));

		return returnDVO;
	}

	/**
	 * Returns token serial, device path and slot number as text for the first config entry whose
	 * ATR matches. Any exception is wrapped, and when nothing matches the fixed message below is
	 * thrown.
	 */
	public String[] getHardTokenSNandDeviceFilePathAndslotFullNumber() throws Exception {
		String[] tokenInfo = new String[3];
		
		GetSmartCardAtrBLO atrBLO = new GetSmartCardAtrBLO();
		// getAtr is called twice, and each call scans and connects to every terminal. The ATR is
		// read from the second result using a key taken from the first.
		String atr = atrBLO.getAtr().get(atrBLO.getAtr().keySet().toArray()[0]);
		
		try {
			List<GenerateIaikTokenDVO> hsms = GenerateIaikTokenBLO.setupConfig();
			for (GenerateIaikTokenDVO tokenListFromCardConfig : hsms) {
				if(tokenListFromCardConfig.getAtrFromCardConfig().contains(atr )){
					Object[] slotFullNumberAndHardTokenSN = IaikTokenManager.getInstance(tokenListFromCardConfig.getCardDeviceFilePath())
							.getTokenSN(tokenListFromCardConfig.getSlotNo());
					
					String hardTokenSN = (String) slotFullNumberAndHardTokenSN[1];
					String deviceFilePath = tokenListFromCardConfig.getCardDeviceFilePath();
					tokenInfo[0] = hardTokenSN;
					tokenInfo[1] = deviceFilePath;
					
					// The slot number from getTokenSN at position 0 is stored as decimal text.
					long slotLongNumber = (long) slotFullNumberAndHardTokenSN[0];
					tokenInfo[2] = String.valueOf(slotLongNumber);
					System.out.println("GetCertificateBLO 84 :"+tokenInfo[2]);
					return tokenInfo;
					
					}
			}
		} catch (Exception e) {
			throw new Exception(e);
		}
		throw new Exception("L\u00c3\u00bctfen bilgisayar\u00c4\u00b1n\u00c4\u00b1za kart\u00c4\u00b1n\u00c4\u00b1z\u00c4\u00b1 tak\u00c4\u00b1n\u00c4\u00b1z.");
		
	}

}
