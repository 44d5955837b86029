/*
 * Controls a JavaFX form where the user enters a PUK and a new PIN twice; FXMLLoader injects the
 * @FXML fields and then calls initialize. The continue button compares the PUK's MD5-Base64 digest
 * with EtugramContext.getSecurityCode(). On a match it checks the two PINs locally, and it writes
 * any error to lblError.
 */
package tr.com.lormelix.blo;

import java.util.Base64;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import tr.com.lormelix.enums.EtugramContext;

public class KilitCozEHC {

	@FXML
	private Button btnDevamEt;

	@FXML
	private PasswordField txtAnahtar;

	@FXML
	private PasswordField txtAnahtar1;

	@FXML
	private PasswordField txtPuk;

	@FXML
	private Label lblError;

	@FXML
	private Label lblKodTekrar;

	@FXML
	private GridPane pane;

	@FXML
	private void initialize() {
		// The handler reads all three fields at click time, and the PIN checks run only after the
		// PUK matches.
		btnDevamEt.setOnAction(event -> {
			String pukGirilen = this.txtPuk.getText();
			String pin = this.txtAnahtar.getText();
			String pinTekrar = this.txtAnahtar1.getText();
			if (pukKontrol(pukGirilen)) {
				pinKontrol(pin, pinTekrar);
			} else {
				Platform.runLater(new Runnable() {
					public void run() {
						KilitCozEHC.this.lblError.setText("LÃ¼tren Sms ile gÃ¶nderilen anahtarÄ± doÄŸru giriniz!.");
					}
				});
			}
		});

		// Pressing Enter anywhere in the pane triggers the same action as clicking the button.
		this.pane.addEventHandler(KeyEvent.KEY_PRESSED, ev -> {
			if (ev.getCode() == KeyCode.ENTER) {
				this.btnDevamEt.fire();
				ev.consume();
			}
		});
		// Focus moves on when a field reaches 8, 4 and 4 characters, leading from the PUK to the
		// PIN, then the repeat, then the button.
		this.txtPuk.textProperty().addListener((observable, oldValue, newValue) -> {
			if (this.txtPuk.getText().length() == 8) {
				this.txtAnahtar.requestFocus();
			}
		});
		this.txtAnahtar.textProperty().addListener((observable, oldValue, newValue) -> {
			if (this.txtAnahtar.getText().length() == 4) {
				this.txtAnahtar1.requestFocus();
			}
		});
		this.txtAnahtar1.textProperty().addListener((observable, oldValue, newValue) -> {
			if (this.txtAnahtar1.getText().length() == 4) {
				this.btnDevamEt.requestFocus();
			}
		});
	}

	private boolean pukKontrol(String pukKontrol) {
		boolean b = false;

		String newPukEncoded1 = "";
		try {
			java.security.MessageDigest digest = java.security.MessageDigest.getInstance("md5");
			digest.update(pukKontrol.getBytes());
			byte[] bytes = digest.digest();
			newPukEncoded1 = Base64.getEncoder().encodeToString(bytes);
			// Any exception, such as a missing MD5 algorithm, leaves b false, so the PUK counts as
			// wrong.
			b = newPukEncoded1.trim().equals(EtugramContext.getSecurityCode());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * Returns true only when both PINs are equal and exactly 4 characters long; otherwise it
	 * queues an error text for lblError on the JavaFX application thread.
	 */
	private boolean pinKontrol(String pin, String pinTekrar) {
		// Local pin kontrolü
		boolean b = false;
		if (pin.equals(pinTekrar)) {

			if (pin.length() == 4) {
				b = true;
				return b;
			}
			Platform.runLater(new Runnable() {
				public void run() {
					KilitCozEHC.this.lblError.setText("Pin Kodunuzu 4 Haneli olarak giriniz!");
				}
			});
		} else {
			Platform.runLater(new Runnable() {
				public void run() {
					KilitCozEHC.this.lblError.setText("Pinler Uy\u00c5\u0178mad\u00c4\u00b1!");
				}
			});
		}
		return b;
	}

}
