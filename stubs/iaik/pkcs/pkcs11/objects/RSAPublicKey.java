/*
 * Stand-in for the IAIK PKCS#11 wrapper's object API (not served by any registry), written from
 * the calls this project makes. The PKCS#11 work is done by the served org.xipki:ipkcs11wrapper.
 */
package iaik.pkcs.pkcs11.objects;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.*;

/** A public RSA key. */
public class RSAPublicKey extends Key {

    public RSAPublicKey() {
        super(CKO_PUBLIC_KEY);
        put(new BooleanAttribute(CKA_ENCRYPT));
        put(new BooleanAttribute(CKA_VERIFY));
        put(new BooleanAttribute(CKA_VERIFY_RECOVER));
        put(new BooleanAttribute(CKA_WRAP));
        put(new ByteArrayAttribute(CKA_MODULUS));
        put(new LongAttribute(CKA_MODULUS_BITS));
        put(new ByteArrayAttribute(CKA_PUBLIC_EXPONENT));
    }

    public BooleanAttribute getEncrypt() {
        return get(CKA_ENCRYPT);
    }

    public BooleanAttribute getVerify() {
        return get(CKA_VERIFY);
    }

    public BooleanAttribute getVerifyRecover() {
        return get(CKA_VERIFY_RECOVER);
    }

    public BooleanAttribute getWrap() {
        return get(CKA_WRAP);
    }

    public ByteArrayAttribute getModulus() {
        return get(CKA_MODULUS);
    }

    public LongAttribute getModulusBits() {
        return get(CKA_MODULUS_BITS);
    }

    public ByteArrayAttribute getPublicExponent() {
        return get(CKA_PUBLIC_EXPONENT);
    }
}
