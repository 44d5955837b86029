/*
 * Stand-in for a class of the IAIK-JCE toolkit (commercial, not served by any registry), written
 * from the calls this project makes; BouncyCastle does the ASN.1 and signature work.
 */
package iaik.asn1.structures;

import org.bouncycastle.asn1.x500.X500Name;

/** A distinguished name, such as "CN=,C=TR" or one with SERIALNUMBER and O. */
public class Name {

    private final X500Name name;

    public Name(String name) {
        this.name = new X500Name(name);
    }

    public X500Name toX500Name() {
        return name;
    }
}
