/*
 * Runs the PIN initialization step with a fixed encoded value as its argument.
 */
package tr.com.lormelix.jxbrowser;

import tr.com.lormelix.blo.InitializePinBLO;

public class DialogTest {
	public static void main(String[] args) throws Exception{
		InitializePinBLO blo = new InitializePinBLO();
		blo.initializePin3("ivGVfvJIRJIMhRq2RLIJfg==");
	}
}
