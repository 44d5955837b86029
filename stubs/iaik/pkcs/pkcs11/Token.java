/*
 * Stand-in for the IAIK PKCS#11 wrapper's object API (not served by any registry), written from
 * the calls this project makes. The PKCS#11 work is done by the served org.xipki:ipkcs11wrapper.
 */
package iaik.pkcs.pkcs11;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

/** The token in a slot. */
public class Token {

    private final Module module;
    private final long slotID;

    Token(Module module, long slotID) {
        this.module = module;
        this.slotID = slotID;
    }

    public long getTokenID() {
        return slotID;
    }

    public TokenInfo getTokenInfo() throws TokenException {
        return new TokenInfo(TokenException.call(() -> module.getPKCS11Module().C_GetTokenInfo(slotID)));
    }

    public Session openSession(boolean serialSession, boolean rwSession, Object application, Object notify)
            throws TokenException {
        long flags = (serialSession ? PKCS11Constants.CKF_SERIAL_SESSION : 0L)
                | (rwSession ? PKCS11Constants.CKF_RW_SESSION : 0L);
        // The notify argument is ignored, unlike the IAIK wrapper, which passes it on.
        return new Session(module.getPKCS11Module(),
                TokenException.call(() -> module.getPKCS11Module().C_OpenSession(slotID, flags, application, null)));
    }
}
