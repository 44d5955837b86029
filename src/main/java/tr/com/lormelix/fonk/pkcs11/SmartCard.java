/*
 * Wraps one PKCS#11 token for card enrollment. The constructor opens a serial read-write session
 * on the first slot that holds a token, and every public operation then works through that one
 * shared session. createPKCS10 logs in, makes sure an RSA key or a certificate exists (generating
 * keys if neither does) and returns the token serial with a certificate request. initPin resets
 * the user PIN under the PUK, and imnportToCard stores an issued certificate. Each of these logs
 * out and closes the session when it succeeds, so one instance serves a single operation unless a
 * new session is set.
 */
package tr.com.lormelix.fonk.pkcs11;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.util.Base64;

import tr.com.lormelix.enums.EtugramContext;
import tr.com.lormelix.enums.LogType;
import tr.com.lormelix.exceptions.EtugramCardException;
import tr.com.lormelix.utils.BaseUtil;
import tr.com.lormelix.utils.SecurityUtil;

public class SmartCard {

    private Token p11Token = null;
    private Session p11Session = null;

    /**
     * getSlotList(true) lists only slots with a token present, so an empty reader raises the
     * CARD_SLOT_NOT_DETACT error instead of leaving the token null.
     */
    public SmartCard(Module pkcs11Module) throws TokenException, EtugramCardException {
        Slot[] slots = pkcs11Module.getSlotList(true);
        if (slots.length == 0) {
            throw new EtugramCardException(EtugramCardException.CARD_SLOT_NOT_DETACT, "SmartCard slot with a card not found!");
        }

        // With several cards inserted, only the first listed slot is used; the slotNo later passed
        // to createPKCS10 does not change this choice.
        p11Token = slots[0].getToken();

        p11Session = p11Token.openSession(true, true, null, null);
    }

    /**
     * Returns a two-element array: index 0 is the token serial number read from the token info,
     * and index 1 is the CSR bytes. Any TokenException raised in the body becomes an
     * EtugramCardException with code 40.
     */
    public Object[] createPKCS10(String pin, String subjectName, boolean isRenewal, int slotNo) throws EtugramCardException, TokenException {

        Object[] returnObj = new Object[2];
        byte[] csr = null;

        try {

            try {
                // Any login failure, not only a TokenException, is reported as LOGIN_FAILED, so a
                // wrong PIN stops here before any key search.
                SecurityUtil.loginSession(p11Session, pin.toCharArray(), true);
            } catch (Exception e) {
                e.printStackTrace();
                throw new EtugramCardException(EtugramCardException.LOGIN_FAILED, "Login iÅŸlemi baÅŸarÄ±sÄ±z oldu! Sebep :" + e.getMessage());
            }
            try {
                // The result is only logged and exceptions are swallowed, so this check never
                // blocks request creation.
                boolean isEdited = SecurityUtil.checkKeyModulus(p11Session, null, 1);
                if (isEdited) {
                    BaseUtil.printLog(LogType.INFO, "Card Modulus check successfull");
                } else {
                    BaseUtil.printLog(LogType.INFO, "Card Modulus check failed!");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            RSAPublicKey pubKey = null;

            // take the first public key that is an RSA key
            Object[] pubs = SecurityUtil.findPublicKeys(p11Session);
            // A ClassCastException from a non-RSA key is caught and the loop moves on; an empty
            // result leaves pubKey null and leads to the certificate check below.
            for (Object object : pubs) {
                try {
                    pubKey = (RSAPublicKey) object;
                    break;
                } catch (Exception e) {

                }
            }

            // Keys are generated only when the card has neither an RSA public key nor an X.509
            // certificate object; a card with certificates but no public key goes straight to
            // request creation.
            if (pubKey == null) {
                Object[] x509Objects = SecurityUtil.finX509Certs(p11Session);

                if (x509Objects.length == 0) {
                    try {
                        // Stays null when the configured path and library name match neither
                        // driver marker.
                        String pkcs11lib = null;
                        if (EtugramContext.getPkcs11Path().contains("aetpkss")) {
                            pkcs11lib = "aetpkss1.dll";
                        } else if (EtugramContext.getPkcs11Lib().contains("akisp")) {
                            pkcs11lib = "akisp11.dll";
                        }
                        SecurityUtil.genKeyPairWithJCE(pkcs11lib, slotNo, pin.toCharArray());
                    } catch (Exception e) {
                        BaseUtil.printLog(LogType.ERROR, e.getMessage());
                        // Logs out before the second attempt, which uses the full configured
                        // module path instead of a bare library file name.
                        SecurityUtil.logoutSession(p11Session);
                        BaseUtil.printLog(LogType.INFO, "Pkcs11 logged out ");
                        try {
                            SecurityUtil.genKeyPairWithJCE(EtugramContext.getPkcs11Path(), slotNo, pin.toCharArray());
                        } catch (Exception e2) {
                            if (pubKey == null) {
                                // Reached only when both generation attempts have failed.
                                throw new EtugramCardException(40, "SmartCard create pkcs10  failed caused by :" + e2.getMessage());
                            }
                        }

                    }
                }
            }

            // A renewal builds the request from the certificate already on the card, while a new
            // enrollment builds it from the public key.
            if (isRenewal) {
                csr = SecurityUtil.genPKCS10WithX509Cert(p11Session, subjectName);
            } else {
                csr = SecurityUtil.genPKCS10WithPublicKey(p11Session, subjectName);
            }

            // Runs only on success; the session is closed here, so a later call on this instance
            // needs a new session.
            p11Session.logout();
            p11Session.closeSession();
        } catch (TokenException ex) {
            BaseUtil.printLog(LogType.ERROR, "create pkcs10 Proccess is failed caused by :" + ex.getMessage());
            throw new EtugramCardException(40, "SmartCard create pkcs10  failed caused by :" + ex.getMessage());
        }
        // Read through the token rather than through the session, which is already closed at this
        // point.
        returnObj[0] = p11Token.getTokenInfo().getSerialNumber();
        returnObj[1] = csr;

        return returnObj;
    }

    /**
     * Sets a new user PIN by logging in as security officer (login with false) using the PUK and
     * then calling initPIN, since PKCS#11 requires an officer login for that call. On a
     * TokenException it makes a best-effort logout and close before raising code 40.
     */
    public void initPin(String puk, String newPin) throws EtugramCardException {

        try {
            // Only prints whether the session is read/write; a failure here is printed and
            // ignored.
            System.out.println("read write m\u00c4\u00b1  ::::" + p11Session.getSessionInfo().isRwSession());
        } catch (TokenException e1) {
            e1.printStackTrace();
        }

        try {

            try {
                // Clears any existing login first, because a session that is already logged in
                // cannot log in again; the error raised when nobody is logged in is ignored.
                p11Session.logout();
            } catch (Exception e) {

            }

            p11Session.login(false, puk.toCharArray());

            p11Session.initPIN(newPin.toCharArray());

            p11Session.logout();
            p11Session.closeSession();
        } catch (TokenException ex) {
            // Logout and close are each tried on their own, so a failure in one does not skip the
            // other.
            try {
                p11Session.logout();
            } catch (TokenException ex2) {
            }
            try {
                p11Session.closeSession();
            } catch (TokenException ex2) {
            }
            BaseUtil.printLog(LogType.ERROR, "InitPin Proccess is failed caused by :" + ex.getMessage());
            throw new EtugramCardException(40, "SmartCard initPin failed caused by :" + ex.getMessage());
        }

    }

    /**
     * Logs in as user, decrypts the Base64-encoded certificate with the card's key and stores it;
     * for a renewal it also removes older certificates. Returns true on success. Only a
     * TokenException is mapped (code 402); any other exception, such as invalid Base64, propagates
     * to the caller.
     */
    public boolean imnportToCard(String cert, String pin, boolean isRenewal, String driverFullPath) throws Exception {
        try {
            p11Session.login(true, pin.toCharArray());

            byte[] decryptedCert = SecurityUtil.decyptCert(Base64.getDecoder().decode(cert), p11Session);
            boolean isCryptoControl;

            // The signing check and cleanup below run only for renewals through the driver whose
            // path contains this marker.
            if (isRenewal && driverFullPath.contains("aetpkss")) {
                isCryptoControl = SecurityUtil.checkCryptoSign(p11Session);
                if (!isCryptoControl) {
                    BaseUtil.printLog(LogType.INFO, "CryptoControl is Failed.");
                    // When the check fails, the card's current certificate is stored again before
                    // one certificate is removed.
                    X509PublicKeyCertificate x509PublicKeyCert = (X509PublicKeyCertificate) SecurityUtil.findX509Cert(p11Session);
                    SecurityUtil.storeX509Cert(x509PublicKeyCert.getValue().getByteArrayValue(), p11Session);

                    // if more than one certificate is on the card, remove the first one
                    X509PublicKeyCertificate templCert = new X509PublicKeyCertificate();
                    // An empty template matches every X.509 certificate object; findObjectsFinal
                    // must end the search before another one can start on this session.
                    p11Session.findObjectsInit(templCert);

                    // At most 20 matches are returned, and which one sits at index 0 depends on
                    // the order in which the token lists them.
                    iaik.pkcs.pkcs11.objects.Object[] certs = p11Session.findObjects(20);
                    BaseUtil.printLog(LogType.INFO, "X509Certs count :" + certs.length);

                    if (certs.length > 1) {
                        p11Session.destroyObject(certs[0]);
                        BaseUtil.printLog(LogType.INFO, "Index0 Cert Remoded");
                    }
                    p11Session.findObjectsFinal();
                }
            }

            // Stored in every case, after any cleanup above.
            SecurityUtil.storeX509Cert(decryptedCert, p11Session);

            if (isRenewal) {
                BaseUtil.printLog(LogType.INFO, "Clear OldCerts");
                // The new certificate is passed in so that it is kept while older ones are
                // cleared.
                SecurityUtil.clearsOldX509Certs(p11Session, decryptedCert);
            }

            // Only the first matching driver marker runs its check. Results are only logged and
            // exceptions are swallowed, so neither check affects the return value.
            if (driverFullPath.contains("aetpkss")) {
                try {
                    boolean isCheckCoreSign = SecurityUtil.checkCoreSign(p11Session);
                    if (isCheckCoreSign) {
                        BaseUtil.printLog(LogType.INFO, "Safesign check successfull");
                    } else {
                        BaseUtil.printLog(LogType.INFO, "Safesign check failed!");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (driverFullPath.contains("akis")) {
                try {
                    boolean isEdited = SecurityUtil.checkKeyModulus(p11Session, null, 1);
                    if (isEdited) {
                        BaseUtil.printLog(LogType.INFO, "Akis check successfull");
                    } else {
                        BaseUtil.printLog(LogType.INFO, "Akis check failed!");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            p11Session.logout();
            p11Session.closeSession();
            return true;
        } catch (TokenException ex) {
            BaseUtil.printLog(LogType.ERROR, "Import to Card Proccess is failed caused by :" + ex.getMessage());
            throw new EtugramCardException(402, "Import to Card failed caused by :" + ex.getMessage());
        }
    }

    public Token getP11Token() {
        return p11Token;
    }

    public void setP11Token(Token p11Token) {
        this.p11Token = p11Token;
    }

    public Session getP11Session() {
        return p11Session;
    }

    /**
     * Replacing the session lets the operations above run again after one of them has closed the
     * previous session.
     */
    public void setP11Session(Session p11Session) {
        this.p11Session = p11Session;
    }

}
