/*
 * Stand-in for the IAIK PKCS#11 wrapper's object API (not served by any registry), written from
 * the calls this project makes. The PKCS#11 work is done by the served org.xipki:ipkcs11wrapper.
 */
package iaik.pkcs.pkcs11.objects;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.*;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A PKCS#11 object, or a template of one: a template sends the attributes that are set, and a
 * found object holds the attributes the token reveals.
 */
public class Object {

    private final Map<Long, Attribute> attributes = new LinkedHashMap<>();
    private long objectHandle = -1;

    public Object() {
        put(new LongAttribute(CKA_CLASS));
    }

    <A extends Attribute> A put(A attribute) {
        attributes.put(attribute.type, attribute);
        return attribute;
    }

    @SuppressWarnings("unchecked")
    <A extends Attribute> A get(long type) {
        return (A) attributes.get(type);
    }

    public LongAttribute getObjectClass() {
        return get(CKA_CLASS);
    }

    /** The attribute of that type, or null where the object has none. */
    public Attribute getAttribute(Long type) {
        Attribute attribute = attributes.get(type);
        return attribute != null && attribute.present ? attribute : null;
    }

    public long getObjectHandle() {
        return objectHandle;
    }

    /** The attributes that are set, as a template for the module. */
    public CK_ATTRIBUTE[] toTemplate() {
        List<CK_ATTRIBUTE> template = new ArrayList<>();
        for (Attribute attribute : attributes.values()) {
            if (attribute.present) {
                template.add(attribute.toCkAttribute());
            }
        }
        return template.toArray(new CK_ATTRIBUTE[0]);
    }

    /** Reads an object of the token as the class its kind calls for. */
    public static Object read(PKCS11 pkcs11, long sessionHandle, long objectHandle) {
        java.lang.Object objectClass = value(pkcs11, sessionHandle, objectHandle, CKA_CLASS);
        java.lang.Object keyType = value(pkcs11, sessionHandle, objectHandle, CKA_KEY_TYPE);
        boolean rsa = Long.valueOf(CKK_RSA).equals(keyType);
        Object object;
        // Only X.509 certificates and RSA keys get their own class; other key types and objects
        // fall to Key or Storage, unlike the IAIK wrapper.
        if (Long.valueOf(CKO_CERTIFICATE).equals(objectClass)
                && Long.valueOf(CKC_X_509).equals(value(pkcs11, sessionHandle, objectHandle, CKA_CERTIFICATE_TYPE))) {
            object = new X509PublicKeyCertificate();
        } else if (rsa && Long.valueOf(CKO_PRIVATE_KEY).equals(objectClass)) {
            object = new RSAPrivateKey();
        } else if (rsa && Long.valueOf(CKO_PUBLIC_KEY).equals(objectClass)) {
            object = new RSAPublicKey();
        } else if (keyType != null) {
            object = new Key();
        } else {
            object = new Storage();
        }
        object.objectHandle = objectHandle;
        for (Attribute attribute : object.attributes.values()) {
            attribute.present = false;
            attribute.value = null;
            java.lang.Object value = value(pkcs11, sessionHandle, objectHandle, attribute.type);
            if (value != null) {
                attribute.setValue(value);
            }
        }
        return object;
    }

    private static java.lang.Object value(PKCS11 pkcs11, long sessionHandle, long objectHandle, long type) {
        CK_ATTRIBUTE[] template = { new CK_ATTRIBUTE() };
        template[0].type = type;
        try {
            pkcs11.C_GetAttributeValue(sessionHandle, objectHandle, template, true);
            return template[0].pValue;
        } catch (PKCS11Exception ex) {
            return null;
        }
    }
}
