/*
 * Stand-in for a class of the IAIK-JCE toolkit (commercial, not served by any registry), written
 * from the calls this project makes; BouncyCastle does the ASN.1 and signature work.
 */
package iaik.utils;

import iaik.asn1.structures.Name;

/** Reads an RFC 2253 distinguished name. */
public class RFC2253NameParser {

    private final String name;

    public RFC2253NameParser(String name) {
        this.name = name;
    }

    public Name parse() {
        return new Name(name);
    }
}
