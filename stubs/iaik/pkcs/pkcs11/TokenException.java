/*
 * Stand-in for the IAIK PKCS#11 wrapper's object API (not served by any registry), written from
 * the calls this project makes. The PKCS#11 work is done by the served org.xipki:ipkcs11wrapper.
 */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;
import org.xipki.pkcs11.wrapper.PKCS11Constants;

/** A failed PKCS#11 call; the message is the CKR name of the module's return code. */
public class TokenException extends Exception {

    public TokenException(String message) {
        super(message);
    }

    interface Call<T> {
        T run() throws PKCS11Exception;
    }

    static <T> T call(Call<T> call) throws TokenException {
        try {
            return call.run();
        } catch (PKCS11Exception ex) {
            throw new TokenException(PKCS11Constants.ckrCodeToName(ex.getErrorCode()));
        }
    }
}
