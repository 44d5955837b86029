/*
 * Stand-in for the IAIK PKCS#11 wrapper's object API (not served by any registry), written from
 * the calls this project makes. The PKCS#11 work is done by the served org.xipki:ipkcs11wrapper.
 */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

/** A PKCS#11 mechanism without parameters. */
public class Mechanism {

    public static final Mechanism RSA_PKCS = new Mechanism(PKCS11Constants.CKM_RSA_PKCS);
    public static final Mechanism RSA_PKCS_KEY_PAIR_GEN = new Mechanism(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN);

    private final long mechanismCode;

    public Mechanism(long mechanismCode) {
        this.mechanismCode = mechanismCode;
    }

    public static Mechanism get(long mechanismCode) {
        return new Mechanism(mechanismCode);
    }

    public long getMechanismCode() {
        return mechanismCode;
    }

    CK_MECHANISM toCkMechanism() {
        CK_MECHANISM mechanism = new CK_MECHANISM();
        mechanism.mechanism = mechanismCode;
        return mechanism;
    }
}
