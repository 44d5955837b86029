/*
 * Stand-in for the IAIK PKCS#11 wrapper's object API (not served by any registry), written from
 * the calls this project makes. The PKCS#11 work is done by the served org.xipki:ipkcs11wrapper.
 */
package iaik.pkcs.pkcs11.objects;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

/** A key object. */
public class Key extends Storage {

    public Key() {
        // Only these key attributes are kept; the IAIK class also has start and end dates.
        put(new LongAttribute(PKCS11Constants.CKA_KEY_TYPE));
        put(new ByteArrayAttribute(PKCS11Constants.CKA_ID));
        put(new BooleanAttribute(PKCS11Constants.CKA_DERIVE));
        put(new BooleanAttribute(PKCS11Constants.CKA_LOCAL));
        put(new MechanismAttribute(PKCS11Constants.CKA_KEY_GEN_MECHANISM));
    }

    /** An object of this class and RSA key type. */
    Key(long objectClass) {
        this();
        getObjectClass().setLongValue(objectClass);
        getKeyType().setLongValue(PKCS11Constants.CKK_RSA);
    }

    public LongAttribute getKeyType() {
        return get(PKCS11Constants.CKA_KEY_TYPE);
    }

    public ByteArrayAttribute getId() {
        return get(PKCS11Constants.CKA_ID);
    }

    public BooleanAttribute getDerive() {
        return get(PKCS11Constants.CKA_DERIVE);
    }

    public BooleanAttribute getLocal() {
        return get(PKCS11Constants.CKA_LOCAL);
    }

    public MechanismAttribute getKeyGenMechanism() {
        return get(PKCS11Constants.CKA_KEY_GEN_MECHANISM);
    }
}
