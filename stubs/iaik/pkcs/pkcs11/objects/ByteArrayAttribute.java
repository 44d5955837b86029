/*
 * Stand-in for the IAIK PKCS#11 wrapper's object API (not served by any registry), written from
 * the calls this project makes. The PKCS#11 work is done by the served org.xipki:ipkcs11wrapper.
 */
package iaik.pkcs.pkcs11.objects;

import java.util.HexFormat;

/** A byte-array attribute; its text is its value in hex. */
public class ByteArrayAttribute extends Attribute {

    ByteArrayAttribute(long type) {
        super(type);
    }

    public byte[] getByteArrayValue() {
        return (byte[]) value;
    }

    public void setByteArrayValue(byte[] value) {
        setValue(value);
    }

    @Override
    public String toString() {
        return value == null ? "" : HexFormat.of().formatHex((byte[]) value);
    }
}
