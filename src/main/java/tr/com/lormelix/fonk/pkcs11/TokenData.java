package tr.com.lormelix.fonk.pkcs11;

import iaik.pkcs.pkcs11.Token;

import java.security.cert.X509Certificate;
import java.util.Hashtable;

import tr.com.lormelix.utils.BaseUtil;

/**
 * class to read and maintain Data about a token inserted in the slot
 */
public class TokenData {
    /**
     * slot id of the token
     */
    private int m_nSlot;
    /**
     * interface pointer to the token
     */
    private Token m_tok;
    /**
     * name of the current token
     */
    private String m_tokName;
    /**
     * the list of certs available in the token
     */
    private Hashtable m_certs;


    /**
     * Creates a new TokenData object.
     *
     * @param slot  the slot id
     * @param token the token
     * @param certs the hashtable with certificates
     */
    public TokenData(int slot, Token token, Hashtable certs) {
        // The table is kept by reference, so later changes made by the caller show up here.
        m_nSlot = slot;
        m_tok = token;
        m_certs = certs;
    }

    /**
     * returns the slot id of the token
     */
    public int getSlotId() {
        return m_nSlot;
    }

    /**
     * returns the token held
     */
    public Token getToken() {
        return m_tok;
    }

    /**
     * Returns the token label, or null if reading token info fails; the error goes to stderr.
     */
    public String getTokenName() {
        try {
            return m_tok.getTokenInfo().getLabel();
        } catch (Exception ex) {
            System.err.println("Error reading token name: " + ex);
        }
        return null;
    }

    /**
     * returns the number of certs available in this token
     */
    public int getNumCerts() {
        return (m_certs == null) ? 0 : m_certs.size();
    }

    /**
     * returns the hashtable with all the certs
     */
    public Hashtable getCerts() {
        return m_certs;
    }

    /**
     * returns a particular cert in a token given its key-name
     *
     * @param key key name of the cert in the hashtable
     */
    public X509Certificate getCert(String key) {
        // Returns null for a missing table or key. A value that is not an X509Certificate makes
        // the cast throw.
        return (m_certs == null) ? null : (X509Certificate) m_certs.get(key);
    }

    /**
     * returns a particular cert in a token given its key-name
     *
     * @param key key name of the cert in the hashtable
     * @return hex String containing the cert
     */
    @SuppressWarnings("rawtypes")
    public String getCertHex(String key) {
        // An encoding failure also yields null, so callers cannot tell it apart from a missing
        // certificate.
        try {
            X509Certificate cert = getCert(key);
            return (cert == null) ? null : BaseUtil.bin2hex(cert.getEncoded());
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * sets a new slot number for this slot
     */
    public void setSlotId(int slot) {
        m_nSlot = slot;
    }

    /**
     * sets the token held
     */
    public void setToken(Token token) {
        m_tok = token;
    }

    /**
     * sets a hashtable of certs for the current token
     */
    public void setCerts(Hashtable certs) {
        m_certs = certs;
    }
}
