/*
 * Computes an MD5 digest of the default PUK constant and prints it Base64-encoded, so the encoded
 * form of that constant can be checked by hand.
 */
package tr.com.lormelix.jxbrowser;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import tr.com.lormelix.enums.EtugramCardConstants;

public class EncodeTest {
	public static void main(String[] args) throws NoSuchAlgorithmException {
		String puk =EtugramCardConstants.AKIS_DEFAULT_PUK;
		MessageDigest digest = MessageDigest.getInstance("md5");
		// getBytes uses the platform default charset, so non-ASCII PUK characters could hash
		// differently between machines.
		digest.update(puk.getBytes());
        byte[] digestBytes = digest.digest();
       String enc = Base64.getEncoder().encodeToString(digestBytes);
       System.out.println(enc);
        
	}
}
