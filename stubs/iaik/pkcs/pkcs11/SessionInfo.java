/*
 * Stand-in for the IAIK PKCS#11 wrapper's object API (not served by any registry), written from
 * the calls this project makes. The PKCS#11 work is done by the served org.xipki:ipkcs11wrapper.
 */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.CK_SESSION_INFO;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

/** What a session reports of itself. */
public class SessionInfo {

    private final CK_SESSION_INFO info;

    SessionInfo(CK_SESSION_INFO info) {
        this.info = info;
    }

    public boolean isRwSession() {
        return (info.flags & PKCS11Constants.CKF_RW_SESSION) != 0;
    }
}
