/*
 * Checked exception that carries only a message, with no code or cause.
 */
package tr.com.lormelix.fonk.pkcs11;

public class NativeException extends Exception {

	private static final long serialVersionUID = 1L;

	public NativeException(String message) {
		super(message);
	}
}
