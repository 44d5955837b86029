/*
 * Fixed card defaults, installer names, a key size and digest names, all compile-time constants
 * that Java copies into the classes using them, so a change needs those classes recompiled.
 */
package tr.com.lormelix.enums;

public class EtugramCardConstants {
	public static final String AKIS_DEFAULT_PIN = "12345";
	public static final String AKIS_DEFAULT_PUK = "12345";
	public static final String SAFESIGN_DEFAULT_PIN = "99999";
	public static final String SAFESING_DEFAULT_PUK = "99999";
	public static final String SAFESIG_PROGRAM_INSTALL_NAME = "A.E.T. Europe B.V";
	/**
	 * The doubled backslash in Java source yields a single backslash in the value.
	 */
	public static final String AKIS_PROGRAM_INSTALL_NAME = "AKIS\\AKiA";
	public static final int INVALID_KEYSIZE = 1024;
	public static final String DIGEST_SHA256 = "SHA256";
	public static final String DIGEST_SHA384 = "SHA384";
	public static final String DIGEST_SHA512 = "SHA512";
}
