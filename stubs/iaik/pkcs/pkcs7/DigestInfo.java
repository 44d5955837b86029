/*
 * Stand-in for a class of the IAIK-JCE toolkit (commercial, not served by any registry), written
 * from the calls this project makes; BouncyCastle does the ASN.1 and signature work.
 */
package iaik.pkcs.pkcs7;

import java.io.IOException;

import iaik.asn1.structures.AlgorithmID;

/** The DER DigestInfo that a PKCS#1 v1.5 signature covers. */
public class DigestInfo {

    private final org.bouncycastle.asn1.x509.DigestInfo digestInfo;

    public DigestInfo(AlgorithmID digestAlgorithm, byte[] digest) {
        this.digestInfo = new org.bouncycastle.asn1.x509.DigestInfo(digestAlgorithm.toAlgorithmIdentifier(), digest);
    }

    public byte[] toByteArray() throws IOException {
        return digestInfo.getEncoded("DER");
    }
}
