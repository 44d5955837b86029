/*
 * Stand-in for a class of the IAIK-JCE toolkit (commercial, not served by any registry), written
 * from the calls this project makes; BouncyCastle does the ASN.1 and signature work.
 */
package iaik.asn1.structures;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/** An algorithm identifier, with NULL parameters. */
public class AlgorithmID {

    public static final AlgorithmID sha1 = new AlgorithmID(OIWObjectIdentifiers.idSHA1, "SHA1");
    public static final AlgorithmID sha256 = new AlgorithmID(NISTObjectIdentifiers.id_sha256, "SHA256");
    public static final AlgorithmID sha384 = new AlgorithmID(NISTObjectIdentifiers.id_sha384, "SHA384");
    public static final AlgorithmID sha512 = new AlgorithmID(NISTObjectIdentifiers.id_sha512, "SHA512");
    public static final AlgorithmID sha256WithRSAEncryption = new AlgorithmID(
            PKCSObjectIdentifiers.sha256WithRSAEncryption, "SHA256withRSA");

    private final AlgorithmIdentifier identifier;
    private final String jcaName;

    /**
     * Private here, so only these five identifiers exist; IAIK's class has public constructors.
     */
    private AlgorithmID(ASN1ObjectIdentifier oid, String jcaName) {
        this.identifier = new AlgorithmIdentifier(oid, DERNull.INSTANCE);
        this.jcaName = jcaName;
    }

    public AlgorithmIdentifier toAlgorithmIdentifier() {
        return identifier;
    }

    public String getJcaName() {
        return jcaName;
    }
}
