/*
 * Stand-in for the IAIK PKCS#11 wrapper's object API (not served by any registry), written from
 * the calls this project makes. The PKCS#11 work is done by the served org.xipki:ipkcs11wrapper.
 */
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

/** One attribute of an object: its CKA type and, when present, its value. */
public class Attribute {

    public static final Long ID = PKCS11Constants.CKA_ID;
    public static final Long LABEL = PKCS11Constants.CKA_LABEL;
    public static final Long MODULUS = PKCS11Constants.CKA_MODULUS;

    final long type;
    java.lang.Object value;
    boolean present;

    Attribute(long type) {
        this.type = type;
    }

    void setValue(java.lang.Object value) {
        this.value = value;
        this.present = true;
    }

    public void setPresent(boolean present) {
        this.present = present;
    }

    CK_ATTRIBUTE toCkAttribute() {
        CK_ATTRIBUTE attribute = new CK_ATTRIBUTE();
        attribute.type = type;
        attribute.pValue = value;
        return attribute;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
