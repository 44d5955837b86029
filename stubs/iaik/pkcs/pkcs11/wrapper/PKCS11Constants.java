/*
 * Stand-in for the IAIK PKCS#11 wrapper's constants that the served org.xipki:ipkcs11wrapper
 * leaves out, with the values of the PKCS#11 standard.
 */
package iaik.pkcs.pkcs11.wrapper;

public interface PKCS11Constants {

    long CKA_CLASS = 0x00000000L;
    long CKF_SERIAL_SESSION = 0x00000004L;
    long CKU_USER = 0x00000001L;
    long CKM_RSA_PKCS = 0x00000001L;
    long CKO_PUBLIC_KEY = 0x00000002L;
    long CKO_PRIVATE_KEY = 0x00000003L;
    long CKM_RSA_PKCS_KEY_PAIR_GEN = 0x00000000L;
}
