/*
 * Stand-in for the IAIK PKCS#11 wrapper's constants interface, which the served
 * org.xipki:ipkcs11wrapper leaves out: the names this project uses, with the served library's values.
 */
package iaik.pkcs.pkcs11.wrapper;

public interface PKCS11Constants {

    long CKA_CLASS = org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_CLASS;
    long CKF_SERIAL_SESSION = org.xipki.pkcs11.wrapper.PKCS11Constants.CKF_SERIAL_SESSION;
    long CKU_USER = org.xipki.pkcs11.wrapper.PKCS11Constants.CKU_USER;
    long CKM_RSA_PKCS = org.xipki.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS;
    long CKO_PUBLIC_KEY = org.xipki.pkcs11.wrapper.PKCS11Constants.CKO_PUBLIC_KEY;
    long CKO_PRIVATE_KEY = org.xipki.pkcs11.wrapper.PKCS11Constants.CKO_PRIVATE_KEY;
    long CKM_RSA_PKCS_KEY_PAIR_GEN = org.xipki.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN;
}
