/*
 * Defines the checked exception used by the card and PKCS#11 code. Each instance carries an int
 * error code from the constants below, a message and an optional nested throwable. The code is put
 * in front of every message. A nested throwable is appended to the message and is printed instead
 * of this exception's own stack trace. Two static helpers build an instance and throw it in one
 * call.
 */
package tr.com.lormelix.exceptions;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * The constructors accept any int and keep it as given, with no check against this list. The
 * constants are grouped in blocks: 10 to 17 for module loading, 25 to 34 for certificates, 40 to
 * 52 for login and sessions, 60 to 66 for PIN and PUK, 70 to 79 for card details.
 */
public class EtugramCardException extends Exception {

	/* Genel Hatalar */
	public static final int ERR_OK = 0; // No error.
	public static final int ERR_UNKNOWN = 1; // Unknown error.

	/* PKCS lib yüklemesi ve ilk yapılmas gerekler */
	public static final int SECURITY_MODULE_NOT_INITIALIZED = 10;

	public static final int PKCS11_MODULE_NOT_LOADED = 11;
	/**
	 * The PKCS#11 setup code throws PKCS11MODULE_NOT_EXIST when the module library cannot be
	 * loaded. It throws PKCS11_INITIALIZED_ERROR when initialization fails for any reason other
	 * than the module already being initialized.
	 */
	public static final int PKCS11MODULE_NOT_EXIST = 12;
	public static final int PKCS11_INSTANCE_NOT_CREATED = 13;
	public static final int PKCS11_DRIVER_NOT_INSTALLED = 14;
	public static final int PKCS11_INITIALIZED_ERROR = 15;
	public static final int PKCS11_FINALIZED_ERROR = 16;
	public static final int PKCS11_NOT_CLEAR = 17;

	/* Sertifika Hataları */
	public static final int CERTIFICATE_NOT_DETECHED_CONFUSED = 25;
	public static final int CERTIFICATE_NOT_FOUND = 26;
	public static final int CERTIFICATE_CANNOT_STORE_CARD = 27;
	public static final int CERTIFICATE_NOT_DELETE_FROM_CARD = 28;
	public static final int CERTIFICATE_CANNOT_DEYCYRPTED = 29;
	public static final int CERTIFICATE_KEY_NOT_CONTROLED = 30;
	public static final int CERTIFICATE_SIGN_NOT_VERIFIED = 31;
	public static final int CERTIFICATE_NOT_CONTROLED = 32;
	public static final int CERTIFICATE_OLD_CLEAR_FAILED = 33;
	public static final int CERTIFICATE_SEARCHING_FAILED = 34;

	/* Oturum işlemleri */
	public static final int LOGIN_FAILED = 40;
	public static final int LOGOUT_FAILED = 41;
	public static final int SESSION_CLOSE_FAILED = 50;
	public static final int SESSION_OPEN_FAILED = 51;
	public static final int SESSION_INVALID = 52;

	/* PIN PUK durumları */
	public static final int PIN_INNCORRECT = 60;
	public static final int PIN_LOCKED = 61;
	public static final int PIN_INVALID_LEN_RENGE = 62;
	public static final int PUK_CHANGE_FAILED = 63;
	public static final int PIN_CHANGE_FAILED = 64;
	public static final int PUK_CANNOT_DEYCYRPTED = 65;
	public static final int PIN_CANNOT_BE_NULL = 66;

	/* Kart Bilgilerinden Olan Hatalar */
	public static final int CANT_FIND_CARDTYPE = 70;
	public static final int ANY_CARD_INSERTED = 71;
	public static final int MANY_CARD_INSERTED = 72;
	public static final int CARD_PRESENT_ERROR = 73;
	public static final int CARD_CANT_CONNECTED = 74;
	public static final int CARD_SLOT_NOT_DETACT = 75;
	/**
	 * Token discovery raises codes 76, 78 and 79 when reading the serial, model or manufacturer
	 * fails with CKR_TOKEN_NOT_RECOGNIZED.
	 */
	public static final int CARD_NOT_HANDLE_HARDTOKENSN = 76;
	public static final int CARD_SET_ATRCODE_LIST = 77;
	public static final int CARD_NOT_HANDLE_HARDTOKENMODEL = 78;
	public static final int CARD_NOT_HANDLE_MANUFACTUREID = 79;

	/* Kriptografik işlemler */
	public static final int KEYPAIR_NOT_CREATED = 80;
	public static final int KEYPAIR_CANT_CHECK = 81;
	public static final int KEYPAIR_ISNOT_MATCH = 82;
	public static final int CRYPTO_CONTROL_NOT_FIXED = 83;
	public static final int PRIVATEKEY_SEARCHING_FAILED = 84;
	public static final int PUBLICKEY_SEARCHING_FAILED = 85;
	public static final int PRIVATE_KEYS_NOT_EXIST = 86;
	public static final int PUBLIC_KEYS_NOT_EXIST = 87;
	public static final int X509PUBLIC_KEY_CERT_NOT_EXIST = 88;
	public static final int DIGEST_ALGORITM_INVALID = 89;

	public static final int TOKEN_PASSWORD_ISNOT_NULL = 95;
	public static final int TOKEN_PUK_ISNOT_NULL = 96;
	public static final int TOKEN_EXCEPTION = 97;

	/* Sertifika uretim */
	public static final int PKCS10REQUEST_CANTBE_CREATED_X509CERT = 105;
	public static final int PKCS10REQUEST_NOTMATCH_PRIVATEKEY = 106;
	public static final int PKCS10REQUEST_CANTBE_CREATED_PUBLICKEY = 107;

	public static final int CORE_SIGNING_ERROR = 108;
	public static final int PDF_SIGNATURE_ERROR = 109;

	public static final int CANT_READ_LOGFILE = 110;
	public static final int NOT_COMPLETED_INSTALL = 111;

	public static final int CANT_GET_TEMP_PATH = 112;

	public static final int CANT_HANDLE_MACADDRESS = 113;

	private int m_code;

	// to store our original exception
	private Throwable m_detail = null;

	/**
	 * The detail is kept only in m_detail and is not passed to the superclass as its cause, so
	 * getCause does not report it. Reach it through getNestedException or the overridden message
	 * and stack trace methods.
	 */
	public EtugramCardException(int errCode, String message, Throwable detail) {
		super(message);
		m_code = errCode;
		m_detail = detail;
	}

	public EtugramCardException(int errCode, String message) {
		super(message);
		m_code = errCode;
	}

	public int getCode() {
		return m_code;
	}

	@Override
	public String getMessage() {

		// Without a detail, code 26 with message "x" gives "ERROR: 26 x". With a detail, the code
		// and message are joined without a space, and the detail's toString follows on a new,
		// tab-indented line.
		if (m_detail == null) {
			return "ERROR: " + m_code + " " + super.getMessage();
		} else {
			return "ERROR: " + m_code + super.getMessage() + "; nested exception is: \n\t" + m_detail.toString();
		}
	}

	public String toString() {
		// getMessage already begins with the code, so the prefix appears twice: code 40 with
		// message "m" yields "ERROR: 40 - ERROR: 40 m".
		StringBuilder buf = new StringBuilder("ERROR: ");
		buf.append(m_code);
		if (getMessage() != null) {
			buf.append(" - ");
			buf.append(getMessage());
		}
		return buf.toString();
	}

	/**
	 * Always throws. The new exception's message is the fully qualified class name of ex, and ex
	 * becomes the nested detail, so ex must not be null.
	 */
	public static void handleException(Exception ex, int code) throws EtugramCardException {
		throw new EtugramCardException(code, ex.getClass().getName(), ex);
	}

	public static void handleException(String msj, int code) throws EtugramCardException {
		throw new EtugramCardException(code, msj);
	}

	/**
	 * Returns the actual nested exception, or null is no such exception exists.
	 */
	public Throwable getNestedException() {
		return m_detail;
	}

	public void printStackTrace(PrintStream ps) {
		if (m_detail == null) {
			super.printStackTrace(ps);
		} else {
			// Locking the stream keeps this exception's line and the nested trace together when
			// other threads print to the same stream. This exception's own frames are not printed
			// in this branch.
			synchronized (ps) {
				ps.println(this);
				m_detail.printStackTrace(ps);
			}
		}
	}

	public void printStackTrace(PrintWriter pw) {
		if (m_detail == null) {
			super.printStackTrace(pw);
		} else {
			synchronized (pw) {
				pw.println(this);
				m_detail.printStackTrace(pw);
			}
		}
	}

}
