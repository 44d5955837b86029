/*
 * Stand-in for the IAIK PKCS#11 wrapper's object API (not served by any registry), written from
 * the calls this project makes. The PKCS#11 work is done by the served org.xipki:ipkcs11wrapper.
 */
package iaik.pkcs.pkcs11.objects;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.*;

/** A private RSA key. */
public class RSAPrivateKey extends Key {

    /**
     * Unlike the IAIK class, this stub has no private exponent or prime attributes, so a found key
     * never carries them and a template cannot set them.
     */
    public RSAPrivateKey() {
        super(CKO_PRIVATE_KEY);
        put(new BooleanAttribute(CKA_SENSITIVE));
        put(new BooleanAttribute(CKA_DECRYPT));
        put(new BooleanAttribute(CKA_SIGN));
        put(new BooleanAttribute(CKA_SIGN_RECOVER));
        put(new BooleanAttribute(CKA_UNWRAP));
        put(new BooleanAttribute(CKA_EXTRACTABLE));
        put(new BooleanAttribute(CKA_ALWAYS_SENSITIVE));
        put(new BooleanAttribute(CKA_NEVER_EXTRACTABLE));
        put(new ByteArrayAttribute(CKA_MODULUS));
        put(new ByteArrayAttribute(CKA_PUBLIC_EXPONENT));
    }

    public BooleanAttribute getSensitive() {
        return get(CKA_SENSITIVE);
    }

    public BooleanAttribute getDecrypt() {
        return get(CKA_DECRYPT);
    }

    public BooleanAttribute getSign() {
        return get(CKA_SIGN);
    }

    public BooleanAttribute getSignRecover() {
        return get(CKA_SIGN_RECOVER);
    }

    public BooleanAttribute getUnwrap() {
        return get(CKA_UNWRAP);
    }

    public BooleanAttribute getExtractable() {
        return get(CKA_EXTRACTABLE);
    }

    public BooleanAttribute getAlwaysSensitive() {
        return get(CKA_ALWAYS_SENSITIVE);
    }

    public BooleanAttribute getNeverExtractable() {
        return get(CKA_NEVER_EXTRACTABLE);
    }

    public ByteArrayAttribute getModulus() {
        return get(CKA_MODULUS);
    }

    public ByteArrayAttribute getPublicExponent() {
        return get(CKA_PUBLIC_EXPONENT);
    }
}
