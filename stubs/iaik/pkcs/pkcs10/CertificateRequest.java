/*
 * Stand-in for a class of the IAIK-JCE toolkit (commercial, not served by any registry), written
 * from the calls this project makes; BouncyCastle does the ASN.1 and signature work.
 */
package iaik.pkcs.pkcs10;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;

/** A PKCS#10 request whose signature is made elsewhere (on the card) and set afterwards. */
public class CertificateRequest {

    private final PublicKey publicKey;
    private final CertificationRequestInfo requestInfo;
    private AlgorithmID signatureAlgorithm;
    private byte[] signature;

    public CertificateRequest(PublicKey publicKey, Name subject) {
        this.publicKey = publicKey;
        this.requestInfo = new CertificationRequestInfo(subject.toX500Name(),
                SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()), new DERSet());
    }

    /** The DER CertificationRequestInfo, the part that is signed. */
    public byte[] getCertificateRequestInfo() throws IOException {
        return requestInfo.getEncoded("DER");
    }

    public void setSignature(AlgorithmID signatureAlgorithm, byte[] signature) {
        this.signatureAlgorithm = signatureAlgorithm;
        this.signature = signature.clone();
    }

    /** Checks the signature with the request's own public key. */
    public boolean verify() throws GeneralSecurityException, IOException {
        Signature verifier = Signature.getInstance(signatureAlgorithm.getJcaName());
        verifier.initVerify(publicKey);
        verifier.update(getCertificateRequestInfo());
        return verifier.verify(signature);
    }

    /** The DER PKCS#10 request. */
    public byte[] toByteArray() throws IOException {
        return new CertificationRequest(requestInfo, signatureAlgorithm.toAlgorithmIdentifier(),
                new DERBitString(signature)).getEncoded("DER");
    }
}
