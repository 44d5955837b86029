/*
 * Stand-in for the IAIK PKCS#11 wrapper's object API (not served by any registry), written from
 * the calls this project makes. The PKCS#11 work is done by the served org.xipki:ipkcs11wrapper.
 */
package iaik.pkcs.pkcs11.objects;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.*;

/** An X.509 certificate object. */
public class X509PublicKeyCertificate extends Storage {

    public X509PublicKeyCertificate() {
        getObjectClass().setLongValue(CKO_CERTIFICATE);
        this.<LongAttribute>put(new LongAttribute(CKA_CERTIFICATE_TYPE)).setLongValue(CKC_X_509);
        put(new ByteArrayAttribute(CKA_ID));
        put(new ByteArrayAttribute(CKA_SUBJECT));
        put(new ByteArrayAttribute(CKA_ISSUER));
        put(new ByteArrayAttribute(CKA_SERIAL_NUMBER));
        put(new ByteArrayAttribute(CKA_VALUE));
    }

    public ByteArrayAttribute getId() {
        return get(CKA_ID);
    }

    public ByteArrayAttribute getSubject() {
        return get(CKA_SUBJECT);
    }

    public ByteArrayAttribute getIssuer() {
        return get(CKA_ISSUER);
    }

    public ByteArrayAttribute getSerialNumber() {
        return get(CKA_SERIAL_NUMBER);
    }

    public ByteArrayAttribute getValue() {
        return get(CKA_VALUE);
    }
}
