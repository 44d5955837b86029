/*
 * Detects the inserted smart card by its ATR, loads a PKCS#11 library for that card type and works
 * on the card's objects through IAIK sessions. It covers login and logout, searches for
 * certificates and RSA keys, pairing by ID or modulus, PKCS#10 requests, digest signing, storing
 * and deleting objects, key generation, decryption of wrapped certificates and PUK values, and PIN
 * and PUK changes. Shared state sits in EtugramContext: card type, library, slot ID, logged flag,
 * token password, signer certificate and module. findCardTypes runs before initSecurityModules.
 * Most failures are rethrown as EtugramCardException codes.
 */
package tr.com.lormelix.utils;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.SlotInfo;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.CK_TOKEN_INFO;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;
import javax.swing.JProgressBar;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import tr.com.lormelix.enums.CardType;
import tr.com.lormelix.enums.EtugramContext;
import tr.com.lormelix.enums.LogType;
import tr.com.lormelix.exceptions.EtugramCardException;
import tr.com.lormelix.fonk.pkcs11.InitilizePkcs11;
import tr.com.lormelix.fonk.pkcs11.P11Module;
import tr.com.lormelix.fonk.pkcs11.SlotHome;
import tr.com.lormelix.fonk.pkcs11.TokenData;
import tr.com.lormelix.model.DdsCertificate;

/**
 * Every member is static; besides the three ATR arrays it keeps no state of its own and shares the
 * rest through EtugramContext and the caller's Session.
 */
public class SecurityUtil {

    /**
     * Uppercase hex ATR strings, one array per card family, filled by setATRList and compared
     * whole against the inserted card's ATR in findCardTypes; they stay null until the first
     * findCardTypes call.
     */
    private static String[] akisAtrlList = null;
    private static String[] safeAtrList = null;
    private static String[] etokenAtrList = null;

    /**
     * Rebuilds all three ATR arrays on every call, so findCardTypes compares against freshly
     * filled lists. Entries must stay uppercase and in the form bin2hex produces, because the
     * card's ATR is converted with bin2hex, uppercased and tested with an exact equals; a
     * lowercase entry would never match.
     */
    private static void setATRList() throws EtugramCardException{
        try{
            akisAtrlList = new String[]{
            "3BBA11008131FE4D55454B41452056312E30AE",
            "3B9F968131FE45806755454B41451112318073B3A180E9",
            "3B9F968131FE45806755454B41451212318073B3A180EA",
            "3B9F968131FE45806755454B41451213318073B3A180EB",
            "3B9F968131FE45806755454B41451252318073B3A180AA",
            "3B9F968131FE45806755454B41451253318073B3A180AB",
            "3B9F158131FE45806755454B41451221318073B3A1805A",
            "3B9F968131FE45806755454B41451221318073B3A180D9",
            "3B9F138131FE45806755454B41451221318073B3A1805C",
            "3B9F138131FE45806755454B41451261318073B3A1801C",
            "3B9F158131FE45806755454B41451261318073B3A1801A",
            "3B9F968131FE45806755454B41451261318073B3A18099",
            "3B9F968131FE458065544320201231C073F621808105B3",
            "3B9F968131FE45806755454B41451292318073B3A1806A",
            "3B9F968131FE45806755454B41451293318073B3A1806B",
            "3B9F968131FE45806755454B41451312318073B3A180EB",
            "3B9F968131FE45806755454B414512A4318073B3A1805C",
            "3B9F968131FE45806755454B414512A5318073B3A1805D",
            "3B9F978131FE458065544312210031C073F62180810593"
            };

            safeAtrList = new String[]{
            "3BF2180002C10A31FE58C80874",
            "3BBB1800C01031FE4580670412B00303000081053C",
            "3BFA1800FF8131FE454A434F5032315632333165",
            "3BF81800FF8131FE454A434F507632343143"
            };


            etokenAtrList = new String[]{
            "3BD518008131FE7D8073C82110F4"
            };
        }
        catch (Exception ex) {
            // Any failure while building the arrays is reported under the CARD_SET_ATRCODE_LIST
            // code with the cause's message.
            throw new EtugramCardException(EtugramCardException.CARD_SET_ATRCODE_LIST, "Can't be setted ATR code list caused by : " + ex.getMessage());
        }
    }

    /**
     * Finds exactly one reachable card across all PC/SC readers and stores its type in
     * EtugramContext. Each reader reporting a card gets up to five connect attempts, and each
     * reader where insertedCard is set afterwards raises the count. Zero connected cards, more
     * than one, or an ATR found in none of the lists each end in a different EtugramCardException
     * code. Example: two readers, only the second holding a card that connects on its first try,
     * gives a count of 1, and that card's ATR is looked up.
     */
    public static void findCardTypes() throws EtugramCardException{
        // The lists are filled first because the lookups at the end of this method read them.
        setATRList();
        TerminalFactory factory = TerminalFactory.getDefault();
        List<CardTerminal> terminals = null;
        try {
            // A failure to list readers is only logged; terminals stays null and the check below
            // turns that into ANY_CARD_INSERTED.
            terminals = factory.terminals().list();
        }
        catch (Exception ex) {
            BaseUtil.printLog(LogType.WARN, "Terminal can't be operation caused by : " + ex.getMessage());
        }
        if (terminals == null || terminals.isEmpty()) {
            throw new EtugramCardException(EtugramCardException.ANY_CARD_INSERTED,
                                             "Bilgisayarınıza Takılı Herhangi bir Kart Bulunamadı!  Lütfen E-İmzanızı Bilgisayarınıza Takınız! Takılı ise kartı kontrol ediniz!");
        }
        if (terminals.size() > 0){
            int insertedCardCount = 0;
            Card insertedCard = null;
            for (int i = 0; i < terminals.size(); i++){
                CardTerminal terminal = terminals.get(i);
                boolean isCardPresent = false;
                try {
                    // A reader that cannot report its card state aborts the whole detection at
                    // once instead of being skipped.
                    isCardPresent = terminal.isCardPresent();
                }
                catch (CardException ex) {
                    throw new EtugramCardException(EtugramCardException.CARD_PRESENT_ERROR,
                                                     "Kart ATR Durum Bilgisi Alınırken Hata Oluştu!");
                }
                if (isCardPresent){
                    BaseUtil.printLog(LogType.INFO, terminal.getName() + " is present");
                    // Up to five attempts with a 1200 ms pause after each failure, including the
                    // last, so a reader that never accepts costs about 5 × 1.2 = 6 seconds; the
                    // "*" protocol lets the reader pick any protocol.
                    for (int j = 0; j < 5; j++){
                        try {
                            insertedCard = terminal.connect("*");
                            BaseUtil.printLog(LogType.ERROR, "Connected to Terminal " + terminal.getName());
                            break;
                        }
                        catch (Exception ex){
                            BaseUtil.printLog(LogType.ERROR, "Connect fail to Terminal " + terminal.getName() + " " + ex.getMessage());
                            try {
                                Thread.sleep(1200L);
                            }
                            catch (InterruptedException ex1){
                                // An interrupt only cuts the pause short; it is printed and the
                                // next attempt follows at once.
                                ex1.printStackTrace();
                            }
                        }
                    }
                    // insertedCard keeps the card from the latest successful connect, and that is
                    // the card examined below when the count is 1.
                    if (insertedCard != null){
                        ++insertedCardCount;
                        continue;
                    }
                    BaseUtil.printLog(LogType.WARN, "Token not present in inserted Card !");
                }
            }
            // Checked before any ATR lookup, so two cards fail even when both are of a known type.
            if (insertedCardCount > 1){
                throw new EtugramCardException(EtugramCardException.MANY_CARD_INSERTED,
                                                 "Sistem Üzerinde Birden Fazla Akıllı Kart Bulundu!");
            }
            if (insertedCardCount == 1){
                // The ATR bytes are turned into an uppercase hex string so they can be compared by
                // equals with the list entries.
                String atrCode = BaseUtil.bin2hex(insertedCard.getATR().getBytes()).toUpperCase();
                // The lists are searched in the order AKIS, SAFESIGN, ETOKEN, and the first match
                // sets the card type and returns.
                for (String item : akisAtrlList){
                    if (item.equals(atrCode)){
                        EtugramContext.setCardType(CardType.AKIS);
                        try {
                            // disconnect(true) resets the card before returning; a failure here is
                            // printed and the chosen card type is kept.
                            insertedCard.disconnect(true);
                        }
                        catch (CardException e){
                            e.printStackTrace();
                        }
                        return;
                    }
                }
                for (String item : safeAtrList){
                    if (item.equals(atrCode)){
                        EtugramContext.setCardType(CardType.SAFESIGN);
                        return;
                    }
                }
                for (String item : etokenAtrList){
                    if (item.equals(atrCode)){
                        EtugramContext.setCardType(CardType.ETOKEN);
                        return;
                    }
                }
                // The card connected but its ATR is in none of the three lists.
                throw new EtugramCardException(EtugramCardException.CANT_FIND_CARDTYPE, "Kart Tipi Tesbit Edilemedi!");
            }else if (insertedCardCount == 0){
                throw new EtugramCardException(EtugramCardException.CARD_CANT_CONNECTED,
                                                 "İmza SimCard ile Bağlantı Sağlanamadı!");
            }
        }
    }

    /**
     * Maps the card type chosen by findCardTypes to a PKCS#11 library file name, stores that same
     * name as the library path, and constructs InitilizePkcs11; the new object is discarded, so
     * only its constructor's effects count. Any card type outside the three known ones falls back
     * to the AKIS library. Every failure, including one thrown inside the constructor, becomes
     * SECURITY_MODULE_NOT_INITIALIZED and the cause's message is not kept.
     */
    public static void initSecurityModules() throws EtugramCardException{
        try {
            switch (EtugramContext.getCardType()) {
                case CardType.SAFESIGN:
                    EtugramContext.setPkcs11Lib("aetpkss1.dll");
                    break;
                case CardType.AKIS:
                    EtugramContext.setPkcs11Lib("akisp11.dll");
                    break;
                case CardType.ETOKEN:
                    EtugramContext.setPkcs11Lib("etpkcs11.dll");
                    break;
                default:
                    EtugramContext.setPkcs11Lib("akisp11.dll");
            }
            EtugramContext.setPkcs11Path(EtugramContext.getPkcs11Lib());
            new InitilizePkcs11();
        }catch(Exception ex){
            throw new EtugramCardException(EtugramCardException.SECURITY_MODULE_NOT_INITIALIZED, "Akıllı Kart Modulu Başlatılamadı!");
        }
    }

    /**
     * Opens a read-write session on the first slot that holds a token and, when a password is
     * given, logs in there as the normal user. Slots without a token are skipped, but only the
     * first slot with one is tried: any error there ends the method instead of moving on to the
     * next slot. With a null module, or no token in any slot, the call ends in the generic "Any
     * slot is not present" exception.
     */
    public static Session loginIaik(Module pkcs11Module, char[] tokenPassword) throws TokenException, Exception{
        Slot[] slots = null;
        if (pkcs11Module != null){
            // false asks for every slot, with or without a token, which is why the token check
            // below is needed; getPresentSlots passes true instead.
            slots = pkcs11Module.getSlotList(false);
            BaseUtil.printLog(LogType.INFO, "Available Slots : "+slots.length);
        }
        for (int i = 0; slots != null && i < slots.length; i++){
            SlotInfo slotInfo = slots[i].getSlotInfo();
            if (slotInfo.isTokenPresent()){
                Token tok = slots[i].getToken();
                Session pkcs11Session = null;
                try {
                    // The two true flags ask for a serial, read-write session; write access is
                    // what the key generation, store and delete methods need later.
                    pkcs11Session = tok.openSession(true, true, null, null);
                    BaseUtil.printLog(LogType.INFO, "Pkcs11 session opened");
                    if (tokenPassword != null){
                        // true selects the normal user rather than the security officer.
                        pkcs11Session.login(true, tokenPassword);
                        BaseUtil.printLog(LogType.INFO, "Pkcs11 session  logged in");
                    }
                    // Reached only when opening and login both succeed; after an ALREADY_LOGGED_IN
                    // error the session is still returned, but the slot ID in EtugramContext is
                    // left as it was.
                    EtugramContext.setSlotID(slots[i].getSlotID());
                }
                catch (TokenException ex){
                    // A login held by another session of the application reports
                    // ALREADY_LOGGED_IN; since PKCS#11 login state is shared by all sessions of a
                    // token, the new session is usable and the error is treated as success.
                    if (!ex.getMessage().contains("ALREADY_LOGGED_IN")){
                        throw ex;
                    }
                    BaseUtil.printLog(LogType.INFO, "Already Logged in ");
                }
                catch (Exception ex) {
                    // Failures that are not TokenException are wrapped in a plain Exception
                    // carrying the cause's message.
                    throw new Exception("Slot can 't be logged in  caused by " + ex.getMessage());
                }
                return pkcs11Session;
            }
        }
        throw new Exception("can't be completed caused by Any slot is not present to logged in ");
    }

    /**
     * Logs the session in and, on success, records the logged flag and the password in
     * EtugramContext, where signWithCertificate later reads the password for its own raw session.
     * userType true is the normal user, false the security officer. The token's error name picks
     * the outcome: locked, wrong and bad-length PINs get their own codes; an existing login is
     * logged out and repeated; an invalid session handle reinitialises the modules and retries
     * once on the same Session; anything else is LOGIN_FAILED.
     */
    public static void loginSession(Session pkcs11Session, char[] tokenPassword, boolean userType)throws EtugramCardException{
        try{
            pkcs11Session.login(userType, tokenPassword);
            EtugramContext.setLogged(true);
            EtugramContext.setTokenPassword(tokenPassword);
            BaseUtil.printLog(LogType.INFO, "Pkcs11 session  logged in");
        }
        catch (TokenException ex){
            // The three PIN cases need the message to equal the error name exactly, while the
            // later cases only need it to contain the text.
            if (ex.getMessage().equals("CKR_PIN_LOCKED")){
                throw new EtugramCardException(EtugramCardException.PIN_LOCKED, "Şifre Kilitlenmiş!");
            }else if (ex.getMessage().equals("CKR_PIN_INCORRECT")){
                throw new EtugramCardException(EtugramCardException.PIN_INNCORRECT, "Şifre Yanlış!");
            }else if (ex.getMessage().equals("CKR_PIN_LEN_RANGE")){
                throw new EtugramCardException(EtugramCardException.PIN_INVALID_LEN_RENGE, "Şifre Geçersiz Uzunlukta ve Uygun Değil!");
            }else if (ex.getMessage().contains("ALREADY_LOGGED_IN")){
                BaseUtil.printLog(LogType.INFO, "Already Logged in ");
                // Logging out first lets the login run again with the given userType and password,
                // for example to move from a user login to a security officer login.
                try{
                    pkcs11Session.logout();
                }
                catch (Exception ex2){
                    throw new EtugramCardException(EtugramCardException.LOGOUT_FAILED, "Logout İşlemi Başarısız Oldu! Sebep: "+ex2.getMessage());
                }
                try{
                    pkcs11Session.login(userType, tokenPassword);
                    EtugramContext.setLogged(true);
                    EtugramContext.setTokenPassword(tokenPassword);
                }
                catch (Exception ex3){
                    throw new EtugramCardException(EtugramCardException.LOGIN_FAILED, "Login İşlemi Başarısız Oldu! Sebep: "+ex.getMessage());
                }
            }else if (ex.getMessage().contains("CKR_SESSION_HANDLE_INVALID")){
                // initSecurityModules runs again with the card type still held in EtugramContext,
                // then the login is retried once on the same Session; a second failure becomes
                // LOGIN_FAILED.
                SecurityUtil.initSecurityModules();
                try{
                    pkcs11Session.login(userType, tokenPassword);
                }
                catch (Exception ex4){
                    throw new EtugramCardException(EtugramCardException.LOGIN_FAILED, "Login İşlemi Başarısız Oldu! Sebep: "+ex.getMessage());
                }
            }else{
                throw new EtugramCardException(EtugramCardException.LOGIN_FAILED, "Login İşlemi Başarısız Oldu! Sebep: "+ex.getMessage());
            }
        }
    }

    /**
     * Logs the session out and clears the logged flag in EtugramContext; the flag is cleared in
     * the same way when the token reports that no one was logged in.
     */
    public static void logoutSession(Session pkcs11Session) throws EtugramCardException{
        try {
            pkcs11Session.logout();
            EtugramContext.setLogged(false);
            BaseUtil.printLog(LogType.INFO, "Pkcs11 session  logged out");
        }
        catch (TokenException ex) {
            // a session that is not logged in is logged out already
            if (!ex.getMessage().contains("CKR_USER_NOT_LOGGED_IN")) {
                throw new EtugramCardException(EtugramCardException.LOGOUT_FAILED, "Logout İşlemi Sırasında bir hata Oluştu! Sebep: "+ex.getMessage());
            }
            EtugramContext.setLogged(false);
        }
    }

    /**
     * Closes the session; any token error becomes SESSION_CLOSE_FAILED, and the Session must not
     * be used for further operations afterwards.
     */
    public static void closeSession(Session pkcs11Session) throws EtugramCardException{
        try {
            pkcs11Session.closeSession();
            BaseUtil.printLog(LogType.INFO, "Pkcs11 session  logged out");
        }
        catch (TokenException ex) {
            throw new EtugramCardException(EtugramCardException.SESSION_CLOSE_FAILED, "Kart Oturum Kapanması  Sırasında bir hata Oluştu! Sebep: "+ex.getMessage());
        }
    }

    /**
     * Returns only slots that currently hold a token; with a null module it returns null rather
     * than an empty array, so callers have to check for null.
     */
    public static Slot[] getPresentSlots(Module pkcs11Module) throws EtugramCardException{
        try {
            Slot[] slots = null;
            if (pkcs11Module != null){
                slots = pkcs11Module.getSlotList(true);
                BaseUtil.printLog(LogType.INFO, "Available Slots : " + slots.length);
            }
            return slots;
        }
        catch (Exception ex) {
            throw new EtugramCardException(EtugramCardException.CARD_SLOT_NOT_DETACT,
                                             "SmartCard slots can't be detached  Caused by : " + ex.getMessage());
        }
    }

    /**
     * Lists certificate objects with an empty X509PublicKeyCertificate template, which matches any
     * certificate of that class. findObjects(20) returns at most 20 handles, so a token with 25
     * certificates yields only 20. The search is closed before returning, which frees the session
     * for the next search or operation. Only TokenException is turned into
     * CERTIFICATE_SEARCHING_FAILED; other exceptions pass through unchanged.
     */
    public static iaik.pkcs.pkcs11.objects.Object[] finX509Certs(Session pkcs11Session) throws EtugramCardException{
        iaik.pkcs.pkcs11.objects.Object[] certs = null;
        try {
            BaseUtil.printLog(LogType.INFO, "X509PublicCert finding started");
            X509PublicKeyCertificate templCert = new X509PublicKeyCertificate();
            pkcs11Session.findObjectsInit(templCert);
            certs = pkcs11Session.findObjects(20);
            BaseUtil.printLog(LogType.INFO, "X509Certs count :" + certs.length);
            pkcs11Session.findObjectsFinal();
            BaseUtil.printLog(LogType.INFO, "X509PublicCert finding completed");
            return certs;
        }
        catch (TokenException ex) {
            throw new EtugramCardException(EtugramCardException.CERTIFICATE_SEARCHING_FAILED,
                                             "Sertifika Bulunması Sırasında Hata Oluştu Sebep :" + ex.getMessage());
        }
    }

    /**
     * Same search pattern as finX509Certs, here for RSA private keys, capped at 20 results and
     * reported as PRIVATEKEY_SEARCHING_FAILED.
     */
    public static iaik.pkcs.pkcs11.objects.Object[] findPrivateKeys(Session pkcs11Session) throws EtugramCardException{
        iaik.pkcs.pkcs11.objects.Object[] privateObjects = null;
        try {
            BaseUtil.printLog(LogType.INFO, "PrivateKey finding started");
            RSAPrivateKey privateKeyTemplate = new RSAPrivateKey();
            pkcs11Session.findObjectsInit(privateKeyTemplate);
            privateObjects = pkcs11Session.findObjects(20);
            BaseUtil.printLog(LogType.INFO, "PrivateObjects count :" + privateObjects.length);
            pkcs11Session.findObjectsFinal();
            BaseUtil.printLog(LogType.INFO, "PrivateKey finding completed");
            return privateObjects;
        }
        catch (TokenException ex) {
            throw new EtugramCardException(EtugramCardException.PRIVATEKEY_SEARCHING_FAILED,
                                             "Private Key Bulunması Sırasında Hata Oluştu Sebep :" + ex.getMessage());
        }
    }

    /**
     * Same search pattern for RSA public keys, capped at 20 results, with token errors reported as
     * PUBLICKEY_SEARCHING_FAILED.
     */
    public static iaik.pkcs.pkcs11.objects.Object[] findPublicKeys(Session pkcs11Session) throws EtugramCardException{
        iaik.pkcs.pkcs11.objects.Object[] publicObjects = null;
        try {
            BaseUtil.printLog(LogType.INFO, "PublicKey finding started");
            RSAPublicKey publicKeyTemplate = new RSAPublicKey();
            pkcs11Session.findObjectsInit(publicKeyTemplate);
            publicObjects = pkcs11Session.findObjects(20);
            BaseUtil.printLog(LogType.INFO, "PublicObjects count :" + publicObjects.length);
            pkcs11Session.findObjectsFinal();
            BaseUtil.printLog(LogType.INFO, "PublicKey finding completed");
            return publicObjects;
        }
        catch (TokenException ex) {
            throw new EtugramCardException(EtugramCardException.PUBLICKEY_SEARCHING_FAILED,
                                             "Public Key Bulunması Sırasında Hata Oluştu Sebep: " + ex.getMessage());
        }
    }

    /**
     * Parses encoded certificate bytes with the standard X.509 CertificateFactory; bytes that do
     * not form a certificate throw CertificateException to the caller.
     */
    public static X509Certificate getX509CertFromByte(byte[] cert) throws CertificateException{
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        InputStream in = new ByteArrayInputStream(cert);
        return (X509Certificate)certFactory.generateCertificate(in);
    }

    /**
     * Picks the first RSA private key, among at most ten found, whose ID attribute holds a value;
     * keys without an ID are passed over. Returns null when no key has an ID or when anything
     * fails, the failure being only logged, so every caller must handle null. storeX509Cert copies
     * this key's ID into a new certificate, and the decrypt methods use this key for RSA
     * decryption.
     */
    public static iaik.pkcs.pkcs11.objects.Object findX509PrivateKey(Session p11Session){
        iaik.pkcs.pkcs11.objects.Object findObject = null;
        try {
            RSAPrivateKey privateTemplate = new RSAPrivateKey();
            p11Session.findObjectsInit(privateTemplate);
            BaseUtil.printLog(LogType.INFO, "Start to Find PrivateKey Templete");
            iaik.pkcs.pkcs11.objects.Object[] privateObjects = p11Session.findObjects(10);
            BaseUtil.printLog(LogType.INFO, "PrivateKey Temp Count : " + privateObjects.length);
            for (final iaik.pkcs.pkcs11.objects.Object obje : privateObjects){
                RSAPrivateKey rsaPrivateKey = (RSAPrivateKey)obje;
                if (rsaPrivateKey.getId().getByteArrayValue() != null){
                    findObject = obje;
                    break;
                }
            }
            p11Session.findObjectsFinal();
            return findObject;
        }
        catch (Exception ex) {
            BaseUtil.printLog(LogType.ERROR, ex.toString() + " can't findTokenCerts caused by : " + ex.getMessage());
        }
        return findObject;
    }

    /**
     * Returns the first RSA public key found, among at most ten, without any ID or modulus check;
     * it returns null when none exists or when the search fails, because errors are only logged
     * despite the throws clause.
     */
    public static iaik.pkcs.pkcs11.objects.Object findX509PublicKey(Session p11Session) throws Exception{
        iaik.pkcs.pkcs11.objects.Object findObject = null;
        try {
            RSAPublicKey templKey = new RSAPublicKey();
            p11Session.findObjectsInit(templKey);
            BaseUtil.printLog(LogType.INFO, "Start to Find PublicKey Templete");
            iaik.pkcs.pkcs11.objects.Object[] keys = p11Session.findObjects(10);
            BaseUtil.printLog(LogType.INFO, "PublicKey Temp Count : " + keys.length);
            if (keys.length > 0){
                findObject = keys[0];
            }
            p11Session.findObjectsFinal();
        }
        catch (Exception ex) {
            BaseUtil.printLog(LogType.ERROR, ex.toString() + " can't be  found PublicKey  any Template Object  caused by : " + ex.getMessage());
        }
        return findObject;
    }

    /**
     * Returns the last of at most ten certificates found. With no certificate, reading index -1
     * throws, and that is reported as PUBLICKEY_SEARCHING_FAILED like every other failure in this
     * method.
     */
    public static iaik.pkcs.pkcs11.objects.Object findX509Cert(Session p11Session) throws EtugramCardException{
        iaik.pkcs.pkcs11.objects.Object findObject;
        try {
            X509PublicKeyCertificate templCert = new X509PublicKeyCertificate();
            p11Session.findObjectsInit(templCert);
            BaseUtil.printLog(LogType.INFO, "Start to Find PublicKey Templete");
            iaik.pkcs.pkcs11.objects.Object[] certs = p11Session.findObjects(10);
            BaseUtil.printLog(LogType.INFO, "PublicKey Temp Count : " + certs.length);
            findObject = certs[certs.length - 1];
            p11Session.findObjectsFinal();
            return findObject;
        }
        catch (Exception ex) {
            throw new EtugramCardException(EtugramCardException.PUBLICKEY_SEARCHING_FAILED,
                                             "Public Key Bulunması Sırasında Hata Oluştu Sebep: " + ex.getMessage());
        }
    }

    /**
     * Builds a signed PKCS#10 request for subject cName from the first public key and the first
     * private key with an ID on the token; pairing is by search order only, the two keys are not
     * compared. The public key's modulus and exponent are rebuilt as a Java RSA key, the request
     * info is hashed with SHA-256 and signed on the token through signHash, and the DER request is
     * returned. A missing key fails on the cast or null value and becomes
     * PKCS10REQUEST_CANTBE_CREATED_PUBLICKEY.
     */
    public static byte[] genPKCS10WithPublicKey(Session pkcs11Session, String cName) throws EtugramCardException{
        try {
            BaseUtil.printLog(LogType.INFO, "PKCS10 will be prepared with PublicKey");
            RSAPublicKey rsaPublicKey = (RSAPublicKey)findX509PublicKey(pkcs11Session);
            RSAPrivateKey rsaPrivateKey = (RSAPrivateKey)findX509PrivateKey(pkcs11Session);
            // BigInteger with signum 1 reads the token's bytes as unsigned: a leading byte 0x80
            // gives 128 rather than -128, so a modulus whose top bit is set stays positive.
            BigInteger modulus = new BigInteger(1, rsaPublicKey.getModulus().getByteArrayValue());
            BigInteger exponent = new BigInteger(1, rsaPublicKey.getPublicExponent().getByteArrayValue());
            final PublicKey publicKey = new iaik.security.rsa.RSAPublicKey(new RSAPublicKeySpec(modulus, exponent));
            final CertificateRequest pkcs10Request = new CertificateRequest(publicKey, new Name(cName));
            // The digest covers the encoded CertificateRequestInfo, the part of the request the
            // signature protects; signHash puts the prefix in front and the token signs the
            // result.
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(pkcs10Request.getCertificateRequestInfo());
            final byte[] signedValue = signHash(pkcs11Session, rsaPrivateKey, digest);
            // The algorithm declared here has to agree with the SHA-256 digest computed above,
            // otherwise the request's own verify fails.
            pkcs10Request.setSignature(AlgorithmID.sha256WithRSAEncryption, signedValue);
            // The verify result is only logged; the request bytes are returned either way, so a
            // caller can receive a request whose signature does not check.
            final boolean verify = pkcs10Request.verify();
            if (verify){
                BaseUtil.printLog(LogType.INFO, "PKCS10 Prepared as valid");
            }else{
                BaseUtil.printLog(LogType.INFO, "PKCS10 Request inValid");
            }
            return pkcs10Request.toByteArray();
        }
        catch (Exception ex) {
            throw new EtugramCardException(EtugramCardException.PKCS10REQUEST_CANTBE_CREATED_PUBLICKEY,
                                             "Pkcs10Request cant be created with PublicKey caused by : " + ex.getMessage());
        }
    }

    /**
     * Builds the PKCS#10 request from a certificate already on the token: each certificate's RSA
     * public key is paired with the first private key whose ID, as hex, equals the certificate's
     * ID, and the first such pair signs the request with SHA-256. The private key search is rerun
     * for every certificate. When nothing matches, PKCS10REQUEST_NOTMATCH_PRIVATEKEY is thrown
     * outside the try, so it is not rewrapped; any other failure becomes
     * PKCS10REQUEST_CANTBE_CREATED_X509CERT.
     */
    public static byte[] genPKCS10WithX509Cert(Session pkcs11Session, String cName) throws EtugramCardException{
        try {
            BaseUtil.printLog(LogType.INFO, "PKCS10 will be prepared with X509Cert");
            for (iaik.pkcs.pkcs11.objects.Object x509PublicKeyObject : finX509Certs(pkcs11Session)){
                final X509PublicKeyCertificate x509PublicKeyCert = (X509PublicKeyCertificate)x509PublicKeyObject;
                final CertificateFactory certFact = CertificateFactory.getInstance("X.509");
                final X509Certificate x509Cert = (X509Certificate)certFact.generateCertificate(new ByteArrayInputStream(x509PublicKeyCert.getValue()
                                                                                                                               .getByteArrayValue()));
                // The cast requires an RSA certificate; any other key type throws and ends the
                // whole method without trying the remaining certificates.
                final java.security.interfaces.RSAPublicKey rsaPublicKey = (java.security.interfaces.RSAPublicKey)x509Cert.getPublicKey();
                final String publicKeyID = BaseUtil.bin2hex(x509PublicKeyCert.getId().getByteArrayValue());
                for (iaik.pkcs.pkcs11.objects.Object rsaPrivateKeyObject : findPrivateKeys(pkcs11Session)){
                    final RSAPrivateKey rsaPrivateKey = (RSAPrivateKey)rsaPrivateKeyObject;
                    final byte[] privateIDKeyEncode = rsaPrivateKey.getId().getByteArrayValue();
                    // A private key without an ID cannot be paired with any certificate and is
                    // passed over.
                    if (privateIDKeyEncode == null)
                        continue;
                    final String privateKeyID = BaseUtil.bin2hex(privateIDKeyEncode);
                    if (privateKeyID.equals(publicKeyID)){
                        // The certificate's modulus and exponent are placed in an IAIK RSA key
                        // object, the type CertificateRequest is given here, with values
                        // unchanged.
                        final PublicKey publicKey = new iaik.security.rsa.RSAPublicKey(new RSAPublicKeySpec(rsaPublicKey.getModulus(),
                                                                                                            rsaPublicKey.getPublicExponent()));
                        final CertificateRequest pkcs10Request = new CertificateRequest(publicKey, new Name(cName));
                        final byte[] digest = MessageDigest.getInstance("SHA-256").digest(pkcs10Request.getCertificateRequestInfo());
                        final byte[] signedValue = signHash(pkcs11Session, rsaPrivateKey, digest);
                        pkcs10Request.setSignature(AlgorithmID.sha256WithRSAEncryption, signedValue);
                        final boolean verify = pkcs10Request.verify();
                        if (verify){
                            BaseUtil.printLog(LogType.INFO, "PKCS10 Prepared as valid");
                        }else{
                            BaseUtil.printLog(LogType.INFO, "PKCS10 Request inValid");
                        }
                        return pkcs10Request.toByteArray();
                    }
                }
            }
        }
        catch (Exception ex) {
            throw new EtugramCardException(EtugramCardException.PKCS10REQUEST_CANTBE_CREATED_X509CERT,
                                             "Pkcs10Request cant be created with x509Cert caused by : " + ex.getMessage());
        }
        throw new EtugramCardException(EtugramCardException.PKCS10REQUEST_NOTMATCH_PRIVATEKEY, "X509Cert not match privatekey PKCS10Request");
    }

    private static final byte[] sha1AlgPrefix = new byte[] { 48, 33, 48, 9, 6, 5, 43, 14, 3, 2, 26, 5, 0, 4, 20 };
    /**
     * Fixed prefix bytes that signHash and checkCoreSign place in front of a 32-byte SHA-256
     * digest before raw RSA_PKCS signing; the array is 19 bytes long, so the signed input is 51
     * bytes.
     */
    private static final byte[] sha256AlgPrefix = new byte[] { 48, 49, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 1, 5, 0, 4, 32 };

    /**
     * Signs a ready SHA-256 digest with the given token key: the prefix and the digest are joined
     * and passed to RSA_PKCS, which pads and signs them as given without hashing again. Example: a
     * 32-byte digest gives 19 + 32 = 51 bytes of input. Both PKCS#10 builders pass a 32-byte
     * SHA-256 digest. Token errors become CORE_SIGNING_ERROR.
     */
    public static byte[] signHash(Session pkcs11Session, RSAPrivateKey rsaPrivateKey, byte[] digest) throws EtugramCardException{
        try {
            byte[] ddata = new byte[sha256AlgPrefix.length + digest.length];
            System.arraycopy(sha256AlgPrefix, 0, ddata, 0, sha256AlgPrefix.length);
            System.arraycopy(digest, 0, ddata, sha256AlgPrefix.length, digest.length);
            final Mechanism signatureMechanism = Mechanism.RSA_PKCS;
            // signInit must directly precede sign on the same session; an open search or another
            // pending operation on that session would make it fail.
            pkcs11Session.signInit(signatureMechanism, rsaPrivateKey);
            final byte[] signedValue = pkcs11Session.sign(ddata);
            BaseUtil.printLog(LogType.INFO, "Returned String Object : " + signedValue.toString());
            return signedValue;
        }
        catch (TokenException ex) {
            throw new EtugramCardException(EtugramCardException.CORE_SIGNING_ERROR,
                                             "İmzalama İşlemi Sırasında Hata Oluştu Sebep : " + ex.getMessage());
        }
    }

    /**
     * Signs dataToBe on a raw PKCS#11 session of its own, using the private key whose modulus
     * equals that of EtugramContext's signer certificate. It opens a session on the first slot,
     * logs in with the password stored by loginSession, finds one key by class and modulus, starts
     * RSA_PKCS signing, hashes the data with SHA224, SHA256, SHA384 or SHA512, wraps the hash in a
     * DER DigestInfo and signs that. The session is closed in finally whether signing succeeds or
     * fails.
     */
    public static byte[] signWithCertificate(byte[] dataToBe, String digestAlgorithm) throws Exception{ 
        Mechanism signatureMechanism = null;
        String digestAlgoritma = null;
        ASN1ObjectIdentifier digestAlgorithmOI = null;
        Digest messageDigest = null;
        long sessionHandle = 0L;
        try {
            PKCS11 p11 = EtugramContext.getPkcs11Module().getPKCS11Module();
            // Only the first listed slot is used, whether or not it holds a token; with no slots
            // at all, slotList[0] throws.
            long[] slotList = p11.C_GetSlotList(false);
            try {
                // Only CKF_SERIAL_SESSION is set, so the session is read-only; signing needs no
                // write access.
                sessionHandle = p11.C_OpenSession(slotList[0], PKCS11Constants.CKF_SERIAL_SESSION, null, null);
            }
            catch (PKCS11Exception ex) {
                if (ex.getMessage().contains("ALREADY")) {
                    p11.C_CloseSession(slotList[0]);
                    sessionHandle = p11.C_OpenSession(slotList[0], PKCS11Constants.CKF_SERIAL_SESSION, null, null);
                }
            }
            try {
                // The password comes from EtugramContext; a login the application already holds on
                // this token is accepted, since PKCS#11 login state spans all of its sessions.
                p11.C_Login(sessionHandle, PKCS11Constants.CKU_USER, EtugramContext.getTokenPassword(), true);
            }
            catch (PKCS11Exception ex) {
                if (!ex.getMessage().contains("CKR_USER_ALREADY_LOGGED_IN")) {
                    throw ex;
                }
            }
            // The template matches objects of the private key class whose modulus equals the
            // signer certificate's, which ties the key to the certificate without relying on IDs.
            CK_ATTRIBUTE[] attributeTemplateList = new CK_ATTRIBUTE[2];
            attributeTemplateList[0] = new CK_ATTRIBUTE();
            attributeTemplateList[0].type = PKCS11Constants.CKA_CLASS;
            attributeTemplateList[0].pValue = PKCS11Constants.CKO_PRIVATE_KEY;
            attributeTemplateList[1] = new CK_ATTRIBUTE();
            attributeTemplateList[1].type = Attribute.MODULUS;
            final java.security.interfaces.RSAPublicKey publicKey = (java.security.interfaces.RSAPublicKey)EtugramContext.getSignerCert().getPublicKey();
            byte[] modulus = Util.unsignedBigIntergerToByteArray(publicKey.getModulus());
            attributeTemplateList[1].pValue = modulus;
            p11.C_FindObjectsInit(sessionHandle, attributeTemplateList, true);
            // Asks for at most one handle; with no matching key the array is empty,
            // foundObjects[0] throws, and the error reaches the caller after the session is
            // closed.
            long[] foundObjects = p11.C_FindObjects(sessionHandle, 1L);
            // the search ends before the signing starts: a session runs one operation at a time
            p11.C_FindObjectsFinal(sessionHandle);
            CK_MECHANISM ckMechanism = new CK_MECHANISM();
            ckMechanism.mechanism = PKCS11Constants.CKM_RSA_PKCS;
            // Signing starts before the algorithm name is checked, so an unsupported name throws
            // with the operation pending, and closing the session in finally ends it.
            p11.C_SignInit(sessionHandle, ckMechanism, foundObjects[0], true);
            switch (digestAlgorithm) {
                case "SHA224": {
                    signatureMechanism = Mechanism.RSA_PKCS;
                    digestAlgoritma = "SHA-224";
                    messageDigest = new SHA224Digest();
                    digestAlgorithmOI = NISTObjectIdentifiers.id_sha224;
                    break;
                }
                case "SHA256": {
                    signatureMechanism = Mechanism.RSA_PKCS;
                    digestAlgoritma = "SHA-256";
                    messageDigest = new SHA256Digest();
                    digestAlgorithmOI = NISTObjectIdentifiers.id_sha256;
                    break;
                }
                case "SHA384": {
                    signatureMechanism = Mechanism.RSA_PKCS;
                    digestAlgoritma = "SHA-384";
                    messageDigest = new SHA384Digest();
                    digestAlgorithmOI = NISTObjectIdentifiers.id_sha384;
                    break;
                }
                case "SHA512": {
                    signatureMechanism = Mechanism.RSA_PKCS;
                    digestAlgoritma = "SHA-512";
                    messageDigest = new SHA512Digest();
                    digestAlgorithmOI = NISTObjectIdentifiers.id_sha512;
                    break;
                }
                default: {
                    throw new Exception("Your selected digest algorithm is not supported...");
                }
            }
            MessageDigest md = MessageDigest.getInstance(digestAlgoritma);
            md.update(dataToBe);
            // Registering BouncyCastle again on later calls has no effect, since addProvider
            // ignores a provider whose name is already installed.
            Security.addProvider(new BouncyCastleProvider());
            // The BouncyCastle digest engine computes the hash, and its size sets the buffer: 28
            // bytes for SHA224, 32 for SHA256, 48 for SHA384 and 64 for SHA512.
            byte[] digestedDTB = new byte[messageDigest.getDigestSize()];
            messageDigest.update(dataToBe, 0, dataToBe.length);
            messageDigest.doFinal(digestedDTB, 0);
            // The hash is wrapped in a DigestInfo naming its algorithm, because RSA_PKCS signs the
            // bytes exactly as given and a PKCS#1 verifier expects a DigestInfo inside the
            // signature.
            DigestInfo digestInfoEngine = new DigestInfo(new AlgorithmIdentifier(digestAlgorithmOI), digestedDTB);
            byte[] toBeEncrypted = digestInfoEngine.getEncoded();
            return p11.C_Sign(sessionHandle, toBeEncrypted);
        }
        finally {
            // A handle of 0 means no session was opened, so there is nothing to close.
            if (sessionHandle != 0L) {
                EtugramContext.getPkcs11Module().getPKCS11Module().C_CloseSession(sessionHandle);
            }
        }
    }

    /**
     * Hashes toSigned itself, unlike the three-argument signHash that takes a finished digest,
     * wraps the hash in a DER DigestInfo for the chosen algorithm and signs it on the given
     * session with RSA_PKCS. It accepts SHA256, SHA384 and SHA512; SHA224, which
     * signWithCertificate takes, is rejected here with DIGEST_ALGORITM_INVALID. Example: "SHA384"
     * gives a 48-byte hash before wrapping.
     */
    public static byte[] signHash(Session pkcs11Session, RSAPrivateKey rsaPrivateKey, byte[] toSigned, String digestAlgorithm) throws EtugramCardException{
        Mechanism signatureMechanism = null;
        String digestAlgoritma = null;
        ASN1ObjectIdentifier digestAlgorithmOI = null;
        Digest messageDigest = null;
        try {
            switch (digestAlgorithm) {
                case "SHA256": {
                    signatureMechanism = Mechanism.RSA_PKCS;
                    digestAlgoritma = "SHA-256";
                    messageDigest = new SHA256Digest();
                    digestAlgorithmOI = NISTObjectIdentifiers.id_sha256;
                    break;
                }
                case "SHA384": {
                    signatureMechanism = Mechanism.RSA_PKCS;
                    digestAlgoritma = "SHA-384";
                    messageDigest = new SHA384Digest();
                    digestAlgorithmOI = NISTObjectIdentifiers.id_sha384;
                    break;
                }
                case "SHA512": {
                    signatureMechanism = Mechanism.RSA_PKCS;
                    digestAlgoritma = "SHA-512";
                    messageDigest = new SHA512Digest();
                    digestAlgorithmOI = NISTObjectIdentifiers.id_sha512;
                    break;
                }
                default: {
                    throw new EtugramCardException(EtugramCardException.DIGEST_ALGORITM_INVALID, "Geçersiz Özet Algoritması!   " + digestAlgorithm);
                }
            }
            // Registering BouncyCastle again on later calls has no effect, since addProvider
            // ignores a provider whose name is already installed.
            Security.addProvider(new BouncyCastleProvider());
            byte[] digestedDTB = new byte[messageDigest.getDigestSize()];
            messageDigest.update(toSigned, 0, toSigned.length);
            messageDigest.doFinal(digestedDTB, 0);
            DigestInfo digestInfoEngine = new DigestInfo(new AlgorithmIdentifier(digestAlgorithmOI), digestedDTB);
            byte[] toBeEncrypted = digestInfoEngine.getEncoded();
            pkcs11Session.signInit(Mechanism.RSA_PKCS, rsaPrivateKey);
            return pkcs11Session.sign(toBeEncrypted);
        }
        catch (EtugramCardException ex2) {
            // The method's own exception is rethrown as is, so the invalid-algorithm code survives
            // instead of becoming CORE_SIGNING_ERROR in the generic catch below.
            throw ex2;
        }
        catch (Exception ex) {
            throw new EtugramCardException(EtugramCardException.CORE_SIGNING_ERROR,
                                             "İmzalama İşlemi Sırasında Hata Oluştu Sebep : " + ex.getMessage());
        }
    }

    /**
     * Writes userCert to the token as a persistent, public certificate object labelled "Non
     * Repudiction", whose ID is copied from the private key findX509PrivateKey returns. That
     * shared ID is what checkCryptoSign, checkCoreSign and genPKCS10WithX509Cert use to pair the
     * certificate with its key. The certificate is parsed for its subject before the object is
     * created, so bytes that do not parse fail before anything is written. Creating a token object
     * needs a read-write session.
     */
    public static void storeX509Cert(byte[] userCert, Session p11Session) throws EtugramCardException{
        BaseUtil.printLog(LogType.INFO, "CardType Kod : " + EtugramContext.getCardType());
        try {
            iaik.pkcs.pkcs11.objects.Object privateKeyObject = findX509PrivateKey(p11Session);
            // Without a private key there is no ID to give the certificate, so nothing is stored.
            if (privateKeyObject == null){
                throw new Exception("PrivateKey can't be handle to store X509Certificate!");
            }
            RSAPrivateKey rsaPKey = (RSAPrivateKey)privateKeyObject;
            X509PublicKeyCertificate x509Cert = new X509PublicKeyCertificate();
            // Token true keeps the object on the card after the session ends; private false lets
            // it be read without a login.
            x509Cert.getToken().setBooleanValue(true);
            x509Cert.getPrivate().setBooleanValue(false);
            x509Cert.getLabel().setCharArrayValue("Non Repudiction".toCharArray());
            x509Cert.getValue().setByteArrayValue(userCert);
            x509Cert.getSubject().setByteArrayValue(getX509CertFromByte(userCert).getSubjectX500Principal().getEncoded());
            x509Cert.getId().setByteArrayValue(rsaPKey.getId().getByteArrayValue());
            p11Session.createObject(x509Cert);
        }
        catch (Exception ex) {
            throw new EtugramCardException(EtugramCardException.CERTIFICATE_CANNOT_STORE_CARD,
                                             "Sertifika Kart'a yüklenmesi Sırasında Hata Oluştu Sebep : " + ex.getMessage());
        }
    }

    /**
     * Tests that signing with the key paired to the first certificate works: it finds the private
     * key with the same ID, signs the prefix plus a 32-byte zero-filled test digest with RSA_PKCS,
     * and verifies the signature on the token with the first public key found. Returns true when
     * verification passes and false when there is no certificate or no private key shares its ID;
     * any error, a failed verification included, becomes CERTIFICATE_NOT_CONTROLED.
     */
    public static boolean checkCoreSign(Session p11Session) throws EtugramCardException{
        try {
            BaseUtil.printLog(LogType.INFO, "Control  CoreSigning is started");
            byte[] controlDigest = new byte[32];
            iaik.pkcs.pkcs11.objects.Object[] x509PublicKeyObjects = finX509Certs(p11Session);
            iaik.pkcs.pkcs11.objects.Object[] rsaPrivateKeyObjects = findPrivateKeys(p11Session);
            if (x509PublicKeyObjects.length > 0){
                X509PublicKeyCertificate x509PublicKeyCert = (X509PublicKeyCertificate)x509PublicKeyObjects[0];
                final String publicKeyID = BaseUtil.bin2hex(x509PublicKeyCert.getId().getByteArrayValue());
                for (iaik.pkcs.pkcs11.objects.Object rsaPrivateKeyObject : rsaPrivateKeyObjects){
                    final RSAPrivateKey rsaPrivateKey = (RSAPrivateKey)rsaPrivateKeyObject;
                    final String privateKeyID = BaseUtil.bin2hex(rsaPrivateKey.getId().getByteArrayValue());
                    if (publicKeyID.equals(privateKeyID)){
                        // Same 51-byte layout that signHash builds for a real digest.
                        byte[] ddata = new byte[sha256AlgPrefix.length + controlDigest.length];
                        System.arraycopy(sha256AlgPrefix, 0, ddata, 0, sha256AlgPrefix.length);
                        System.arraycopy(controlDigest, 0, ddata, sha256AlgPrefix.length, controlDigest.length);
                        final Mechanism signatureMechanism = Mechanism.RSA_PKCS;
                        p11Session.signInit(signatureMechanism, rsaPrivateKey);
                        final byte[] signatureValue = p11Session.sign(ddata);
                        // The verification key is the first RSA public key on the token, searched
                        // for only after sign has finished so the two operations do not overlap on
                        // the session.
                        final iaik.pkcs.pkcs11.objects.Object publicKeyObject = findX509PublicKey(p11Session);
                        p11Session.verifyInit(signatureMechanism, (Key)publicKeyObject);
                        p11Session.verify(ddata, signatureValue);
                        BaseUtil.printLog(LogType.INFO, "Control CoreSigning is completed");
                        return true;
                    }
                }
            }
        }
        catch (Exception ex) {
            throw new EtugramCardException(EtugramCardException.CERTIFICATE_NOT_CONTROLED,
                                             "Produce Certificate can't control caused by :" + ex.getMessage());
        }
        BaseUtil.printLog(LogType.INFO, "Control CoreSigning is Failed");
        return false;
    }

    /**
     * Checks only that some certificate and some private key share an ID value, comparing their
     * hex strings; nothing is signed. Every certificate is tried against every private key that
     * has an ID, and the first match returns true. Search failures propagate with the codes of
     * finX509Certs and findPrivateKeys.
     */
    public static boolean checkCryptoSign(Session pkcs11Session) throws EtugramCardException{
        BaseUtil.printLog(LogType.INFO, "CryptoSign Control started");
        iaik.pkcs.pkcs11.objects.Object[] x509PublicKeyObjects = finX509Certs(pkcs11Session);
        iaik.pkcs.pkcs11.objects.Object[] rsaPrivateKeyObjects = findPrivateKeys(pkcs11Session);
        for (iaik.pkcs.pkcs11.objects.Object x509PublicKeyObject : x509PublicKeyObjects){
            final X509PublicKeyCertificate x509PublicKeyCert = (X509PublicKeyCertificate)x509PublicKeyObject;
            final String publicKeyID = BaseUtil.bin2hex(x509PublicKeyCert.getId().getByteArrayValue());
            for (iaik.pkcs.pkcs11.objects.Object rsaPrivateKeyObject : rsaPrivateKeyObjects){
                final RSAPrivateKey rsaPrivateKey = (RSAPrivateKey)rsaPrivateKeyObject;
                final byte[] privateIDKeyEncode = rsaPrivateKey.getId().getByteArrayValue();
                if (privateIDKeyEncode != null){
                    final String privateKeyID = BaseUtil.bin2hex(privateIDKeyEncode);
                    if (privateKeyID.equals(publicKeyID)){
                        BaseUtil.printLog(LogType.INFO, "Crypto Control is ok ");
                        return true;
                    }
                }
            }
        }
        BaseUtil.printLog(LogType.INFO, "Crypto Control is fail ");
        return false;
    }

    /**
     * Brings the token's RSA keys in line with its non-repudiation certificate. The modulus of the
     * last certificate whose key usage has bit 1, nonRepudiation, set becomes the reference; then
     * every private key with an ID but another modulus, every private key without an ID, and every
     * public key with another modulus is destroyed. Private keys holding an ID but no modulus
     * value are kept. Returns true if anything was destroyed; a given progress bar grows by
     * incValue at up to four points.
     */
    public static boolean checkKeyModulus(Session pkcs11Session, JProgressBar jProgressBar, int incValue) throws EtugramCardException{
        boolean isEdited = false;
        try {
            if (jProgressBar !=null)
                jProgressBar.setValue(jProgressBar.getValue() + incValue);
            BaseUtil.printLog(LogType.INFO, "Keys Control started");
            iaik.pkcs.pkcs11.objects.Object[] x509PublicKeyObjects = finX509Certs(pkcs11Session);
            if (jProgressBar !=null)jProgressBar.setValue(jProgressBar.getValue() + incValue);
            byte[] x509PublicModulus = null;
            for (final iaik.pkcs.pkcs11.objects.Object x509PublicKeyObject : x509PublicKeyObjects){
                final X509PublicKeyCertificate x509PublicKeyCert = (X509PublicKeyCertificate)x509PublicKeyObject;
                final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                final X509Certificate x509Cert = (X509Certificate)certificateFactory.generateCertificate(new ByteArrayInputStream(x509PublicKeyCert.getValue()
                                                                                                                                               .getByteArrayValue()));
                final boolean[] keyUsages = x509Cert.getKeyUsage();
                // Certificates without key usage, with an array of two entries or fewer, or
                // without the nonRepudiation bit are skipped; a later qualifying certificate
                // overwrites the modulus taken from an earlier one.
                if (keyUsages == null || keyUsages.length <= 2 || !keyUsages[1])
                    continue;
                final java.security.interfaces.RSAPublicKey rsaPublicKey = (java.security.interfaces.RSAPublicKey)x509Cert.getPublicKey();
                // toByteArray gives the signed form: a 2048-bit modulus has its top bit set, so it
                // yields 257 bytes with a leading 0x00; the key moduli below go through the same
                // toByteArray, so both sides carry that byte and still compare equal.
                x509PublicModulus = rsaPublicKey.getModulus().toByteArray();
            }
            // Without a qualifying certificate no key is touched and the method returns false.
            if (x509PublicModulus != null){
                pkcs11Session.findObjectsInit(new RSAPrivateKey());
                iaik.pkcs.pkcs11.objects.Object[] rsaPrivateKeyObjects = pkcs11Session.findObjects(20);
                BaseUtil.printLog(LogType.INFO, "RSAPrivateKey Count : " + rsaPrivateKeyObjects.length);
                if (rsaPrivateKeyObjects.length == 0){
                    // An empty private key list counts as an error here; it is raised with code 87
                    // and rewrapped as KEYPAIR_CANT_CHECK by the catch below.
                    throw new EtugramCardException(87, "SmardCard RSAPrivateKey not exist");
                }
                if (jProgressBar != null) jProgressBar.setValue(jProgressBar.getValue()+incValue);

                for (final iaik.pkcs.pkcs11.objects.Object rsaPrivateKeyObject : rsaPrivateKeyObjects) {
                    final RSAPrivateKey rsaPrivateKey = (RSAPrivateKey)rsaPrivateKeyObject;
                    if (rsaPrivateKey.getId().getByteArrayValue() != null) {
                        if (rsaPrivateKey.getModulus().getByteArrayValue() == null) continue;
                        // Read as unsigned and then re-encoded with toByteArray, so it has the
                        // same form as x509PublicModulus; equal hex strings then mean equal bytes.
                        final BigInteger modulus = new BigInteger(1, rsaPrivateKey.getModulus().getByteArrayValue());
                        if (BaseUtil.bin2hex(modulus.toByteArray()).equals(BaseUtil.bin2hex(x509PublicModulus))) continue;
                        pkcs11Session.destroyObject(rsaPrivateKeyObject);
                        isEdited = true;
                        BaseUtil.printLog(LogType.INFO, "RSAPrivateKey Item Control is succes and edited.");
                    }
                    else {
                        // A private key without an ID cannot be paired with any certificate, so it
                        // is removed regardless of its modulus.
                        pkcs11Session.destroyObject(rsaPrivateKeyObject);
                        isEdited = true;
                        BaseUtil.printLog(LogType.INFO, " PrivateKey Edited caused by  RSAPrivateKeyID Encode is not null!");
                    }
                }
                pkcs11Session.findObjectsFinal();
                BaseUtil.printLog(LogType.INFO, "RSAPrivateKey Finalize");
                pkcs11Session.findObjectsInit(new RSAPublicKey());
                iaik.pkcs.pkcs11.objects.Object[] rsaPublicKeyObjects = pkcs11Session.findObjects(20);
                BaseUtil.printLog(LogType.INFO, "RSAPublicKey Count : " + rsaPublicKeyObjects.length);
                if (rsaPublicKeyObjects.length > 0){
                    if (jProgressBar != null) jProgressBar.setValue(jProgressBar.getValue() + incValue);
                    for (final iaik.pkcs.pkcs11.objects.Object rsaPublicKeyObject : rsaPublicKeyObjects){
                        final RSAPublicKey rsaPublicKey2 = (RSAPublicKey)rsaPublicKeyObject;
                        rsaPublicKey2.getId().getByteArrayValue();
                        final BigInteger modulus2 = new BigInteger(1, rsaPublicKey2.getModulus().getByteArrayValue());
                        // Public keys are compared in the same way as private keys, with no ID
                        // check, and any mismatch is destroyed.
                        if (!BaseUtil.bin2hex(modulus2.toByteArray()).equals(BaseUtil.bin2hex(x509PublicModulus))){
                            pkcs11Session.destroyObject(rsaPublicKeyObject);
                            isEdited = true;
                            BaseUtil.printLog(LogType.INFO, "RSAPublicKey Item Control is succes and edited.");
                        }
                    }
                }
                pkcs11Session.findObjectsFinal();
                BaseUtil.printLog(LogType.INFO, "RSAPublicKey Finalize");
            }
            // The log wording follows isEdited only: "successfull" means at least one key was
            // removed, "failed" that none was, including the case where every key already matched.
            if (isEdited){
                BaseUtil.printLog(LogType.INFO, "Card Modulus check successfull");
            }else{
                BaseUtil.printLog(LogType.INFO, "Card Modulus check failed!");
            }
        }
        catch (Exception ex) {
            throw new EtugramCardException(EtugramCardException.KEYPAIR_CANT_CHECK,
                                             "Anahtar Çifti Kontrolü Yapılamadı! : " + ex.getMessage());
        }
        return isEdited;
    }

    /**
     * Returns the certificate with the latest notAfter date among at most ten on the token. The
     * first one parsed is the starting point, and a later one replaces it only when its date is
     * strictly later, so on equal dates the earlier one in search order wins. With no certificate
     * at all the call ends in CERTIFICATE_NOT_FOUND.
     */
    public static X509Certificate getLastestCertificate(Session p11Session) throws Exception{
        X509Certificate latestCertificate;
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            X509PublicKeyCertificate tempFindCert = new X509PublicKeyCertificate();
            p11Session.findObjectsInit(tempFindCert);
            iaik.pkcs.pkcs11.objects.Object[] certs = p11Session.findObjects(10);
            latestCertificate = null;
            if (certs.length > 0){
                latestCertificate = (X509Certificate)certificateFactory.generateCertificate(new ByteArrayInputStream(((X509PublicKeyCertificate)certs[0]).getValue()
                                                                                                                                                             .getByteArrayValue()));
            }
            BaseUtil.printLog(LogType.INFO, "X509Certificate Count: " + certs.length);
            for (iaik.pkcs.pkcs11.objects.Object x509PublicKeyObject : certs){
                final X509PublicKeyCertificate x509PublicKeyCert = (X509PublicKeyCertificate)x509PublicKeyObject;
                final X509Certificate x509Cert = (X509Certificate)certificateFactory.generateCertificate(new ByteArrayInputStream(x509PublicKeyCert.getValue()
                                                                                                                                               .getByteArrayValue()));
                // Example: starting value ending at T1; a certificate ending at T2 after T1
                // replaces it, while another also ending at T2 leaves it in place.
                if (!x509Cert.getNotAfter().after(latestCertificate.getNotAfter()))
                    continue;
                latestCertificate = x509Cert;
                BaseUtil.printLog(LogType.INFO, "toRemoved Certificate  EndDate : " + x509Cert.getNotAfter());
            }
            p11Session.findObjectsFinal();
            BaseUtil.printLog(LogType.INFO, "X509Certificate : " + latestCertificate.getSubjectDN().getName());
            return latestCertificate;
        }
        catch (Exception ex) {
            throw new EtugramCardException(EtugramCardException.CERTIFICATE_NOT_FOUND, "Sertifika Bulunamadı Sebep:" + ex.getMessage());
        }
    }

    /**
     * Deletes every certificate, among at most ten found, whose notAfter differs from that of
     * renewCert, keeping only those that expire at exactly the same instant. Example: certificates
     * expiring at T1 and T2 with renewCert expiring at T2 leave only the T2 one on the card.
     * Comparison is by date alone, so the renewed certificate must already be stored, otherwise
     * every certificate found is removed. Failures become CERTIFICATE_OLD_CLEAR_FAILED.
     */
    public static void clearsOldX509Certs(Session p11Session, byte[] renewCert) throws EtugramCardException{
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            X509Certificate renewX509Cert = (X509Certificate)certificateFactory.generateCertificate(new ByteArrayInputStream(renewCert));
            X509PublicKeyCertificate tempFindCert = new X509PublicKeyCertificate();
            p11Session.findObjectsInit(tempFindCert);
            iaik.pkcs.pkcs11.objects.Object[] certs = p11Session.findObjects(10);
            BaseUtil.printLog(LogType.INFO, "X509Certificate Count: " + certs.length);
            for (iaik.pkcs.pkcs11.objects.Object x509PublicKeyObject : certs){
                final X509PublicKeyCertificate x509PublicKeyCert = (X509PublicKeyCertificate)x509PublicKeyObject;
                final X509Certificate x509Cert = (X509Certificate)certificateFactory.generateCertificate(new ByteArrayInputStream(x509PublicKeyCert.getValue()
                                                                                                                                               .getByteArrayValue()));
                if (x509Cert.getNotAfter().compareTo(renewX509Cert.getNotAfter()) == 0)
                    continue;
                BaseUtil.printLog(LogType.INFO, "toRemoved Certificate  EndDate : " + x509Cert.getNotAfter());
                p11Session.destroyObject(x509PublicKeyObject);
                BaseUtil.printLog(LogType.INFO, x509PublicKeyObject + " .index destroyed");
            }
            p11Session.findObjectsFinal();
        }
        catch (Exception ex) {
            throw new EtugramCardException(EtugramCardException.CERTIFICATE_OLD_CLEAR_FAILED,
                                             "Süresi Bitmiş Sertifika Kart'dan silinirken bir hata oluştu Sebep :" + ex.getMessage());
        }
    }

    /**
     * Destroys every certificate object among at most ten found; errors are only logged despite
     * the throws clause, so a caller sees the same outcome for a partial removal as for a complete
     * one.
     */
    public static void clearsX509Certs(Session p11Session) throws Exception{
        try {
            X509PublicKeyCertificate templCert = new X509PublicKeyCertificate();
            p11Session.findObjectsInit(templCert);
            BaseUtil.printLog(LogType.INFO, "Start to Find X509Certificate Templete");
            iaik.pkcs.pkcs11.objects.Object[] certs = p11Session.findObjects(10);
            BaseUtil.printLog(LogType.INFO, "x509Cert Temp Count : " + certs.length);
            for (int j = 0; j < certs.length; ++j){
                p11Session.destroyObject(certs[j]);
                BaseUtil.printLog(LogType.INFO, certs[j] + " .index destroyed");
            }
            p11Session.findObjectsFinal();
        }
        catch (Exception ex) {
            BaseUtil.printLog(LogType.ERROR, ex.toString() + " can't find X509 Templete  caused by : " + ex.getMessage());
        }
    }

    /**
     * Same pattern as clearsX509Certs for RSA private keys: up to ten are destroyed and errors are
     * only logged.
     */
    public static void clearsX509PrivateKey(Session p11Session) throws Exception{
        try {
            RSAPrivateKey templKey = new RSAPrivateKey();
            p11Session.findObjectsInit(templKey);
            BaseUtil.printLog(LogType.INFO, "Start to Find PrivateKey Templete");
            iaik.pkcs.pkcs11.objects.Object[] keys = p11Session.findObjects(10);
            BaseUtil.printLog(LogType.INFO, "PrivateKey Temp Count : " + keys.length);
            for (int j = 0; j < keys.length; ++j){
                p11Session.destroyObject(keys[j]);
                BaseUtil.printLog(LogType.INFO, keys[j] + " .index destroyed");
            }
            p11Session.findObjectsFinal();
        }
        catch (Exception ex) {
            BaseUtil.printLog(LogType.ERROR, ex.toString() + " can't X509PrivateKey caused by : " + ex.getMessage());
        }
    }

    /**
     * Same pattern for RSA public keys: up to ten are destroyed and errors are only logged.
     */
    public static void clearsX509PublicKey(Session p11Session) throws Exception{
        try {
            RSAPublicKey templKey = new RSAPublicKey();
            p11Session.findObjectsInit(templKey);
            BaseUtil.printLog(LogType.INFO, "Start to Find PublicKey Templete");
            iaik.pkcs.pkcs11.objects.Object[] keys = p11Session.findObjects(10);
            BaseUtil.printLog(LogType.INFO, "PublicKey Temp Count : " + keys.length);
            for (int j = 0; j < keys.length; ++j){
                p11Session.destroyObject(keys[j]);
                BaseUtil.printLog(LogType.INFO, keys[j] + " .index destroyed");
            }
            p11Session.findObjectsFinal();
        }
        catch (Exception ex) {
            BaseUtil.printLog(LogType.ERROR, ex.toString() + " can't findTokenCerts caused by : " + ex.getMessage());
        }
    }

    /**
     * Generates a 2048-bit RSA key pair on the token with public exponent 65537. Both keys are
     * persistent token objects: the public key is public and allowed to wrap, encrypt, verify and
     * verify-recover, while the private key is private, sensitive and not extractable and allowed
     * to decrypt, sign, sign-recover and unwrap. Returns true on success; every failure is logged
     * and rethrown as KEYPAIR_NOT_CREATED.
     */
    public static boolean genKeyPair(Session p11Session) throws TokenException,EtugramCardException{
        try{
            BaseUtil.printLog(LogType.INFO, "KeyPair ");
        final iaik.pkcs.pkcs11.Mechanism keyPairGenerationMechanism = iaik.pkcs.pkcs11.Mechanism.RSA_PKCS_KEY_PAIR_GEN;
        iaik.pkcs.pkcs11.objects.RSAPublicKey rsaPublicKeyTemplate = new iaik.pkcs.pkcs11.objects.RSAPublicKey();
        rsaPublicKeyTemplate.getId().setByteArrayValue(BaseUtil.stringToByte("1"));
        rsaPublicKeyTemplate.getLabel().setCharArrayValue("PUBLIC".toCharArray());
        rsaPublicKeyTemplate.getObjectClass().setLongValue(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKO_PUBLIC_KEY);
        rsaPublicKeyTemplate.getToken().setBooleanValue(Boolean.TRUE);
        rsaPublicKeyTemplate.getWrap().setBooleanValue(Boolean.TRUE);
        rsaPublicKeyTemplate.getEncrypt().setBooleanValue(Boolean.TRUE);
        rsaPublicKeyTemplate.getVerify().setBooleanValue(Boolean.TRUE);
        // toByteArray of 65537 gives the three bytes 1, 0, 1, with no extra sign byte since the
        // first byte's top bit is clear.
        rsaPublicKeyTemplate.getPublicExponent().setByteArrayValue(new java.math.BigInteger("65537",10).toByteArray());
        rsaPublicKeyTemplate.getModulusBits().setLongValue(new Long(2048));
        rsaPublicKeyTemplate.getPrivate().setBooleanValue(Boolean.FALSE);
        rsaPublicKeyTemplate.getKeyType().setPresent(true );
        rsaPublicKeyTemplate.getVerifyRecover().setBooleanValue(Boolean.TRUE);

        //Private Key Template
        iaik.pkcs.pkcs11.objects.RSAPrivateKey rsaPrivateKeyTemplate = new iaik.pkcs.pkcs11.objects.RSAPrivateKey();
        rsaPrivateKeyTemplate.getId().setByteArrayValue(BaseUtil.stringToByte("2"));
        rsaPrivateKeyTemplate.getObjectClass().setLongValue(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKO_PRIVATE_KEY);
        rsaPrivateKeyTemplate.getLabel().setCharArrayValue("PRIVATE".toCharArray());
        rsaPrivateKeyTemplate.getToken().setBooleanValue(Boolean.TRUE);
        rsaPrivateKeyTemplate.getPrivate().setBooleanValue(Boolean.TRUE);
        rsaPrivateKeyTemplate.getKeyType().setPresent(true );

        rsaPrivateKeyTemplate.getSensitive().setBooleanValue(Boolean.TRUE);
        rsaPrivateKeyTemplate.getDecrypt().setBooleanValue(Boolean.TRUE);
        rsaPrivateKeyTemplate.getSign().setBooleanValue(Boolean.TRUE);
        rsaPrivateKeyTemplate.getSignRecover().setBooleanValue(Boolean.TRUE);
        rsaPrivateKeyTemplate.getUnwrap().setBooleanValue(Boolean.TRUE);
        // Sensitive true together with extractable false keeps the private key material inside the
        // token, so only operations run by the token can use it.
        rsaPrivateKeyTemplate.getExtractable().setBooleanValue( Boolean.FALSE );
        p11Session.generateKeyPair(iaik.pkcs.pkcs11.Mechanism.RSA_PKCS_KEY_PAIR_GEN, rsaPublicKeyTemplate, rsaPrivateKeyTemplate);
        BaseUtil.printLog(LogType.INFO, "KeyPair is generated as success");
        return true;
        }catch(Exception ex){
            BaseUtil.printLog(LogType.ERROR, "KeyPair Creation Failed Caused By : "+ex.getMessage());
            throw new EtugramCardException(EtugramCardException.KEYPAIR_NOT_CREATED, "KeyPair can't be created! Caused By " + ex.getMessage());
        }
    }

    /**
     * Decrypts an AES-encrypted certificate: the AES key is first RSA-decrypted on the token with
     * the key findX509PrivateKey returns, then used with Cipher.getInstance("AES") to decrypt
     * encryptedX509Cert. The result is returned as raw bytes without being parsed, unlike the
     * two-argument overload. Any failure, including the absence of a private key, becomes
     * CERTIFICATE_CANNOT_DEYCYRPTED.
     */
    public static byte[] decyptCert(byte[] encryptedSecretKey, byte[] encryptedX509Cert, Session p11Session) throws EtugramCardException{
        try {
            RSAPrivateKey rsaPrivateKey = (RSAPrivateKey)findX509PrivateKey(p11Session);
            p11Session.decryptInit(iaik.pkcs.pkcs11.Mechanism.RSA_PKCS, rsaPrivateKey);
            byte[] decryptedSecretKey = p11Session.decrypt(encryptedSecretKey);
            SecretKey sc = new iaik.security.cipher.SecretKey(decryptedSecretKey, "AES");
            Cipher dcipher = Cipher.getInstance("AES");
            
            dcipher.init(Cipher.DECRYPT_MODE, sc);           
            return dcipher.doFinal(encryptedX509Cert);
        }
        catch (Exception ex) {
            throw new EtugramCardException(EtugramCardException.CERTIFICATE_CANNOT_DEYCYRPTED,
                                             "x509Certificate can't be decypted ! Caused By " + ex.getMessage());
        }
    }

    /**
     * Changes the security officer's PIN: any existing login is ended, the session logs in with
     * userType false, the security officer, using oldPuk, and setPIN replaces that officer's PIN
     * with newPUK before logging out again. On success the session is left logged out, so user
     * operations need a fresh login. Returns true; failures become PUK_CHANGE_FAILED.
     */
    public static Boolean changePUK(String oldPuk, String newPUK, Session p11Session) throws EtugramCardException{
        try {
            try{
                // Errors are only printed, so a session that was not logged in still goes on to
                // the login below.
                p11Session.logout();
            }catch(Exception ex){
                ex.printStackTrace();
            }
            try {
                p11Session.login(false, oldPuk.toCharArray());
                BaseUtil.printLog(LogType.INFO, "Pkcs11 session  logged in");
            }
            catch (TokenException ex) {
                if (!ex.getMessage().contains("ALREADY_LOGGED_IN")){
                    throw ex;
                }
                BaseUtil.printLog(LogType.INFO, "Already Logged in ");
            }
            catch (Exception ex2) {
                throw new Exception("Slot can 't be logged in  caused by " + ex2.getMessage());
            }
            p11Session.setPIN(oldPuk.toCharArray(), newPUK.toCharArray());
            p11Session.logout();
            BaseUtil.printLog(LogType.INFO, "Puk is defined");
            return true;
        }
        catch (Exception ex3) {
            throw new EtugramCardException(EtugramCardException.PUK_CHANGE_FAILED,
                                             "Kart PUK Tanımlanırken bir hata Oluştu Sebep  : " + ex3.getMessage());
        }
    }

    /**
     * setPIN changes the PIN of the user logged in on this session, so the caller logs in first as
     * the user whose PIN is to change. Returns true; any failure becomes PIN_CHANGE_FAILED.
     */
    public static Boolean changePIN(String oldPIN, String newPIN, Session p11Session) throws EtugramCardException{
        try {
            p11Session.setPIN(oldPIN.toCharArray(), newPIN.toCharArray());
            BaseUtil.printLog(LogType.INFO, "Pin is defined");
            return true;
        }
        catch (Exception ex) {
            throw new EtugramCardException(EtugramCardException.PIN_CHANGE_FAILED,
                                             "Pin Tanımlanırken Hata oluştu Sebep : " + ex.getMessage());
        }
    }

    /**
     * Collects every certificate of every token that InitilizePkcs11.findTokens returns into
     * DdsCertificate entries, each tagged with the key it is stored under, the token's slot,
     * manufacturer, model, label and serial number. When none is found, the module's session is
     * closed. A null module or a TokenException goes to EtugramCardException.handleException; if
     * that call returns, the list built so far is returned.
     */
    public static List<DdsCertificate> getListCertificates(InitilizePkcs11 iaikPkcs11) throws EtugramCardException{
        final List<DdsCertificate> listCer = new ArrayList<DdsCertificate>();
        try {
            Vector vecTokens = null;
            if (iaikPkcs11 != null) {
                vecTokens = iaikPkcs11.findTokens();
                for (int i = 0; vecTokens != null && i < vecTokens.size(); ++i) {
                    TokenData t = (TokenData)vecTokens.elementAt(i);
                    int slotId = t.getSlotId();
                    Enumeration eKeys = t.getCerts().keys();
                    while (eKeys.hasMoreElements()) {
                        String key = (String)eKeys.nextElement();
                        X509Certificate cert = t.getCert(key);
                        final DdsCertificate crt = new DdsCertificate();
                        crt.setId(key);
                        crt.setManufactureId(t.getToken().getTokenInfo().getManufacturerID());
                        crt.setHardTokenModel(t.getToken().getTokenInfo().getModel());
                        crt.setHardTokenLabel(t.getToken().getTokenInfo().getLabel());
                        crt.setCert(cert);
                        crt.setSlotId(slotId);
                        crt.setHardTokenSn(t.getToken().getTokenInfo().getSerialNumber());
                        listCer.add(crt);
                    }
                }
                if (listCer.isEmpty()) {
                    iaikPkcs11.closeSession();
                }
            }
            else {
               EtugramCardException.handleException("Pkcs11 module instance not created!", 3);
            }
        }
        catch (TokenException ex) {
            EtugramCardException.handleException(ex, 7);
        }

        return listCer;
    }

    /**
     * Decrypts a PUK sent as Base64 text: the bytes become a string, are Base64-decoded,
     * RSA-decrypted on the token with the key findX509PrivateKey returns, and the plaintext bytes
     * are turned back into a string. Any failure becomes PUK_CANNOT_DEYCYRPTED.
     */
    public static String decyrptPuk(byte[] encryptedPuk, Session p11Session) throws EtugramCardException{
        try {
            RSAPrivateKey rsaPrivateKey = (RSAPrivateKey)findX509PrivateKey(p11Session);
            p11Session.decryptInit(iaik.pkcs.pkcs11.Mechanism.RSA_PKCS, rsaPrivateKey);
            String encodedKey = BaseUtil.byteToString(encryptedPuk);
            byte[] decodedPuk = Base64.getDecoder().decode(encodedKey);
            byte[] decryptedPuk = p11Session.decrypt(decodedPuk);
            BaseUtil.printLog(LogType.INFO, "Puk is Decryted.");
            return BaseUtil.byteToString(decryptedPuk);
        }
        catch (Exception ex) {
            throw new EtugramCardException(EtugramCardException.PUK_CANNOT_DEYCYRPTED,
                                             "PukValue can't be decypted ! Caused By " + ex.getMessage());
        }
    }
    
    /**
     * Decrypts a certificate sent as "certPart;keyPart", two Base64 fields: keyPart is
     * RSA-decrypted on the token into an AES key whose bytes also serve as the CBC IV, then
     * certPart is decrypted with AES/CBC/PKCS5Padding and parsed as X.509, so only bytes that form
     * a certificate are returned, re-encoded. Input without a second field makes index 1 throw,
     * and every failure becomes CERTIFICATE_CANNOT_DEYCYRPTED.
     */
    public static byte[] decyptCert(byte[] encryptedX509Cert, Session p11Session) throws EtugramCardException{
        try {
            BaseUtil.printLog(LogType.INFO, "encryptedX509Cert  :" + encryptedX509Cert);
            String encryptedSequence = BaseUtil.byteToString(encryptedX509Cert);
            BaseUtil.printLog(LogType.INFO, "encryptedSequence  :" + encryptedSequence);
            String base64EncryptedValues[] = encryptedSequence.split(";");
            // split drops trailing empty strings, so input such as ";" gives an empty array and is
            // rejected here, while "abc" gives one field and fails later at index 1.
            if(base64EncryptedValues.length == 0)
                throw new Exception("Encoded dataSequence can't be parsed!");
            iaik.pkcs.pkcs11.objects.Object findX509PrivateKey = findX509PrivateKey(p11Session);
            BaseUtil.printLog(LogType.INFO, "found private key  ");
            RSAPrivateKey rsaPrivateKey = (RSAPrivateKey)findX509PrivateKey;
            BaseUtil.printLog(LogType.INFO, "rsaPrivateKey  :" + rsaPrivateKey.toString());
            p11Session.decryptInit(iaik.pkcs.pkcs11.Mechanism.RSA_PKCS, rsaPrivateKey);
            BaseUtil.printLog(LogType.INFO, "DecryptInit rsaPrivateKey  ");
            byte[] decryptedSecretKey = p11Session.decrypt(Base64.getDecoder().decode(base64EncryptedValues[1]));
            BaseUtil.printLog(LogType.INFO, "decryptedSecretKey :  " + decryptedSecretKey);
            SecretKey sc = new iaik.security.cipher.SecretKey(decryptedSecretKey, "AES");
            BaseUtil.printLog(LogType.INFO, "SecretKey :  " + sc.toString());
            Cipher dcipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            BaseUtil.printLog(LogType.INFO, "Cipher created. ");
            // An AES/CBC IV must be 16 bytes, so this works only when the decrypted key is 16
            // bytes long; a 32-byte key would make init throw.
            IvParameterSpec ivParameterSpec = new IvParameterSpec(decryptedSecretKey);
            BaseUtil.printLog(LogType.INFO, "ivParameterSpec :  " + ivParameterSpec.toString());
            dcipher.init(Cipher.DECRYPT_MODE, sc,ivParameterSpec);
            BaseUtil.printLog(LogType.INFO, "Cipher initalized. ");
            final byte[] decryptedCert = dcipher.doFinal(Base64.getDecoder().decode(base64EncryptedValues[0]));
            BaseUtil.printLog(LogType.INFO, "decryptedCert :  " + decryptedCert);
            final CertificateFactory certFact = CertificateFactory.getInstance("X.509");
            BaseUtil.printLog(LogType.INFO, "CertificateFactory created. ");
            final X509Certificate x509Cert = (X509Certificate)certFact.generateCertificate(new ByteArrayInputStream(decryptedCert));
            return x509Cert.getEncoded();
        }
        catch (Exception ex) {
            throw new EtugramCardException(EtugramCardException.CERTIFICATE_CANNOT_DEYCYRPTED,
                                             "x509Certificate can't be decypted ! Caused By " + ex.getMessage());
        }
    }

    /**
     * Answers the first PasswordCallback in a batch, either with a fixed password or, when none
     * was given, by prompting on the console with the token's label.
     */
    private static class PasswordCallbackHandler implements CallbackHandler
    {

        private final char[] password;
        private final char[] prompt;

        /**
         * A non-null, non-empty password is used as given; otherwise the prompt is taken from the
         * token info's label, which then requires a non-null tokenInfo.
         */
        private PasswordCallbackHandler(char[] password, CK_TOKEN_INFO tokenInfo){
            if (password != null && password.length != 0){
                this.password = password;
                this.prompt = null;
            }
            else{
                this.password = null;
                this.prompt = tokenInfo.label;
            }
        }

        PasswordCallbackHandler(char[] pw){
            this(pw, null);
        }

        PasswordCallbackHandler(CK_TOKEN_INFO tokenInfo){
            this(null, tokenInfo);
        }

        @Override
        public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
        {
            int i;
            // The empty loop only moves i to the first PasswordCallback; without one, i ends equal
            // to callbacks.length and the check below returns doing nothing. Example: three
            // callbacks with the password callback at index 1 stop the loop at i = 1.
            for (i = 0; i < callbacks.length && !(callbacks[i] instanceof PasswordCallback); ++i)
            {
            }
            if (callbacks.length < i + 1){
                return;
            }
            final PasswordCallback callBack = (PasswordCallback)callbacks[i];
            if (this.password != null){
                callBack.setPassword(this.password);
                return;
            }
            // The label is printed in quotes before the callback's own prompt on standard error,
            // and the password is read from the console without echo.
            System.err.print('\'' + new String(this.prompt) + "' " + callBack.getPrompt());
            System.err.flush();
            callBack.setPassword(System.console().readPassword());
        }
    }

    /**
     * Generates a 2048-bit key pair through P11Module and SlotHome instead of the IAIK session
     * calls genKeyPair uses, opening slotID with tokenPassword handed over by a
     * PasswordCallbackHandler. Any failure becomes KEYPAIR_NOT_CREATED.
     */
    public static void genKeyPairWithJCE(String pkcs11Lib, long slotID, char[] tokenPassword)throws EtugramCardException{
        try{
            P11Module p11Module = new P11Module(false, pkcs11Lib, false, false);
            //Kart'a bağlanılmaya calısılıyor....
            SlotHome slot = p11Module.getSlot(slotID, new PasswordCallbackHandler(tokenPassword));
            slot.generate(2048);
            BaseUtil.printLog(LogType.INFO,"KeyPair is created");        
        }catch(Exception ex){
            throw new EtugramCardException(EtugramCardException.KEYPAIR_NOT_CREATED, "Anahtar Çifti Oluşturulamadı! Sebep: " + ex.getMessage());
        }
    }

    /**
     * Opens the slot in the same way as genKeyPairWithJCE and returns it without generating
     * anything; failures are reported with the KEYPAIR_NOT_CREATED code.
     */
    public static SlotHome getSlotHome(String pkcs11Lib, long slotID, char[] tokenPassword)throws EtugramCardException{
        try{
            P11Module p11Module = new P11Module(false, pkcs11Lib, false, false);
            //Kart'a bağlanılmaya calısılıyor....
            return p11Module.getSlot(slotID, new PasswordCallbackHandler(tokenPassword));
        }catch(Exception ex){
            throw new EtugramCardException(EtugramCardException.KEYPAIR_NOT_CREATED, "Anahtar Çifti Oluşturulamadı! Sebep: " + ex.getMessage());
        }
    }

}
