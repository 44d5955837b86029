/*
 * Stand-in for the IAIK PKCS#11 wrapper's object API (not served by any registry), written from
 * the calls this project makes. The PKCS#11 work is done by the served org.xipki:ipkcs11wrapper.
 */
package iaik.pkcs.pkcs11.objects;

public class BooleanAttribute extends Attribute {

    BooleanAttribute(long type) {
        super(type);
    }

    public void setBooleanValue(Boolean value) {
        setValue(value);
    }
}
