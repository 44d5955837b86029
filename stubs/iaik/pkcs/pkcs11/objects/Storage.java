/*
 * Stand-in for the IAIK PKCS#11 wrapper's object API (not served by any registry), written from
 * the calls this project makes. The PKCS#11 work is done by the served org.xipki:ipkcs11wrapper.
 */
package iaik.pkcs.pkcs11.objects;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

/** An object kept by the token. */
public class Storage extends Object {

    public Storage() {
        put(new BooleanAttribute(PKCS11Constants.CKA_TOKEN));
        put(new BooleanAttribute(PKCS11Constants.CKA_PRIVATE));
        put(new BooleanAttribute(PKCS11Constants.CKA_MODIFIABLE));
        put(new CharArrayAttribute(PKCS11Constants.CKA_LABEL));
    }

    public BooleanAttribute getToken() {
        return get(PKCS11Constants.CKA_TOKEN);
    }

    public BooleanAttribute getPrivate() {
        return get(PKCS11Constants.CKA_PRIVATE);
    }

    public BooleanAttribute getModifiable() {
        return get(PKCS11Constants.CKA_MODIFIABLE);
    }

    public CharArrayAttribute getLabel() {
        return get(PKCS11Constants.CKA_LABEL);
    }
}
