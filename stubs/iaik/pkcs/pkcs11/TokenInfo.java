/*
 * Stand-in for the IAIK PKCS#11 wrapper's object API (not served by any registry), written from
 * the calls this project makes. The PKCS#11 work is done by the served org.xipki:ipkcs11wrapper.
 */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.CK_TOKEN_INFO;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

/** What a token reports of itself; the texts without their blank padding. */
public class TokenInfo {

    private final CK_TOKEN_INFO info;

    TokenInfo(CK_TOKEN_INFO info) {
        this.info = info;
    }

    public String getLabel() {
        return new String(info.label).trim();
    }

    public String getManufacturerID() {
        return new String(info.manufacturerID).trim();
    }

    public String getModel() {
        return new String(info.model).trim();
    }

    public String getSerialNumber() {
        return new String(info.serialNumber).trim();
    }

    public boolean isProtectedAuthenticationPath() {
        return (info.flags & PKCS11Constants.CKF_PROTECTED_AUTHENTICATION_PATH) != 0;
    }

    @Override
    public String toString() {
        // Shows five fields, where the IAIK wrapper's text lists every token-info field.
        return "Label: " + getLabel() + "\nManufacturer ID: " + getManufacturerID() + "\nModel: " + getModel()
                + "\nSerial Number: " + getSerialNumber() + "\nProtected Authentication Path: "
                + isProtectedAuthenticationPath();
    }
}
