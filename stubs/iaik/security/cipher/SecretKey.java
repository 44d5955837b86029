/*
 * Stand-in for a class of the IAIK-JCE toolkit (commercial, not served by any registry), written
 * from the calls this project makes; BouncyCastle does the ASN.1 and signature work.
 */
package iaik.security.cipher;

import javax.crypto.spec.SecretKeySpec;

/** A secret key from its raw bytes, which the JDK's ciphers take. */
public class SecretKey extends SecretKeySpec {

    public SecretKey(byte[] key, String algorithm) {
        super(key, algorithm);
    }
}
