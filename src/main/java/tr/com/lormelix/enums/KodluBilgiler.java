/*
 * Groups coded values in three nested classes: string step codes, integer import error codes and
 * card defaults.
 */
package tr.com.lormelix.enums;

public class KodluBilgiler {

	/**
	 * Non-static inner classes may hold these static final fields because they are compile-time
	 * constants, so callers reach them as KodluBilgiler.IslemTuru.pinGiris without any instance.
	 */
	public class IslemTuru {
		public static final String anahtarDogrulama = "1";
		public static final String pukBelirleme = "2";
		public static final String pinBelirleme = "3";
		public static final String bekleme = "4";
		public static final String pinGiris = "5";
		public static final String kilitCoz = "6";
		public static final String hataGoruntule = "7";
		public static final String showCertInfo = "8";
		public static final String askDialog = "9";

	}

	public class ImportToCardError {
		public static final int pukGirisiIptal = 302;
		public static final int smardCardOlusmadi = 303;
		public static final int pukGonderTalebi = 304;
	}

	/**
	 * Holds the same values as EtugramCardConstants plus JAVA_PROGRAM, as separate constants, so
	 * changing one set does not change the other.
	 */
	public class CardConstants {
		public static final String AKIS_DEFAULT_PIN = "12345";
		public static final String AKIS_DEFAULT_PUK = "12345";
		public static final String SAFESIGN_DEFAULT_PIN = "99999";
		public static final String SAFESING_DEFAULT_PUK = "99999";
		public static final String SAFESIGN_PROGRAM_INSTALL_NAME = "A.E.T. Europe B.V";
		public static final String AKIS_PROGRAM_INSTALL_NAME = "AKIS\\AKiA";
		public static final String JAVA_PROGRAM = "Java";
		public static final int INVALID_KEYSIZE = 1024;
	}
}
