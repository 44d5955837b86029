/*
 * Writes a certificate onto a PKCS#11 token and changes the token's PIN and PUK, all through the
 * session held by EtugramContext. importToCard decrypts the Base64 certificate on the card and,
 * for a renewal on a CardType.SAFESIGN card, may repair the card first. It then stores the
 * certificate, removes older ones on renewal and runs a card-type check whose outcome is only
 * logged. changePuk2 collects a PUK and a PIN from a Swing dialog, checks the PUK against an
 * MD5-Base64 code and hands it to changePuk. The three text fields are created once and reused by
 * every dialog this object opens.
 */
package tr.com.lormelix.blo;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javafx.stage.Stage;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import tr.com.lormelix.enums.CardType;
import tr.com.lormelix.enums.EtugramContext;
import tr.com.lormelix.enums.LogType;
import tr.com.lormelix.exceptions.EtugramCardException;
import tr.com.lormelix.utils.BaseUtil;
import tr.com.lormelix.utils.SecurityUtil;

public class ImportToCardBLO {

	Stage stageKilitCoz;

	boolean bekleForPinAndPuk = true;

	private double[] marks = new double[3];

	/**
	 * Index 0 holds the PUK (typing capped at 8 digits), 1 the PIN and 2 its repeat (4 digits
	 * each); they keep their text between dialogs.
	 */
	private JTextField pukPinFields[] = new JTextField[3];
	private JLabel resultLabel;

	public ImportToCardBLO() {
		pukPinFields[0] = new JTextField(10);
		pukPinFields[1] = new JTextField(4);
		pukPinFields[2] = new JTextField(4);
	}

	/**
	 * Needs an open session in EtugramContext. Input that is not valid Base64 makes the decoder
	 * throw IllegalArgumentException before the card is touched. A failed SAFESIGN repair surfaces
	 * as EtugramCardException, while a failed final card check is only printed.
	 */
	public void importToCard(String base64Certificate, String driverFullPath, String pin, boolean isRenewal)
			throws EtugramCardException {
		// cozulmus sertifika
		byte[] decryptedCert = SecurityUtil.decyptCert(Base64.getDecoder().decode(base64Certificate),
				EtugramContext.getPkcs11Session());

		// When the crypto check fails on a renewal, the card's current certificate is found and
		// stored again, and then the first of several certificate objects is destroyed.
		if (isRenewal && EtugramContext.getCardType() == CardType.SAFESIGN) {

			boolean isCryptoControl = SecurityUtil.checkCryptoSign(EtugramContext.getPkcs11Session());
			if (!isCryptoControl) {
				BaseUtil.printLog(LogType.INFO, "CryptoControl is Failed.");
				try {
					X509PublicKeyCertificate x509PublicKeyCert = (X509PublicKeyCertificate) SecurityUtil
							.findX509Cert(EtugramContext.getPkcs11Session());

					SecurityUtil.storeX509Cert(x509PublicKeyCert.getValue().getByteArrayValue(),
							EtugramContext.getPkcs11Session());

					final X509PublicKeyCertificate templCert = new X509PublicKeyCertificate();

					EtugramContext.getPkcs11Session().findObjectsInit(templCert);

					// The empty template matches every X509 public-key certificate object, and
					// this call returns at most 20 of them.
					iaik.pkcs.pkcs11.objects.Object[] certs = EtugramContext.getPkcs11Session().findObjects(20);

					BaseUtil.printLog(LogType.INFO, "X509Certs count :" + certs.length);

					// Birden fazla sertifika varsa index0 silinir
					if (certs.length > 1) {
						// certs[0] is whichever object the token lists first; with exactly one
						// certificate nothing is removed.
						EtugramContext.getPkcs11Session().destroyObject(certs[0]);
						BaseUtil.printLog(LogType.INFO, "Index0 Cert Remoded");
					}
					// PKCS#11 allows only one active object search per session, so the search is
					// closed here so that later searches on this session can start.
					EtugramContext.getPkcs11Session().findObjectsFinal();

				} catch (Exception ex) {
					try {
						// Closes a search that may still be open after the failure; its own error
						// is ignored, so the caller sees the repair failure.
						EtugramContext.getPkcs11Session().findObjectsFinal();
					} catch (Exception ex2) {
					}
					throw new EtugramCardException(EtugramCardException.CRYPTO_CONTROL_NOT_FIXED, "CryotoControl Başarısız olan Kart Düzeltilemedi!");
				}
			}
		}

		// sertifikayi karta yaz
		SecurityUtil.storeX509Cert(decryptedCert, EtugramContext.getPkcs11Session());
		// Runs after the new certificate is stored and passes its bytes, so clearsOldX509Certs
		// gets the certificate that was just written.
		if (isRenewal) {
			BaseUtil.printLog(LogType.INFO, "Clear OldCerts");
			SecurityUtil.clearsOldX509Certs(EtugramContext.getPkcs11Session(), decryptedCert);
		}
		// The checks below do not change the outcome: a pass, a fail or an exception is only
		// logged or printed, and importToCard returns normally.
		if (EtugramContext.getCardType() == CardType.SAFESIGN) {
			try {
				boolean isCheckCoreSign = SecurityUtil.checkCoreSign(EtugramContext.getPkcs11Session());
				if (isCheckCoreSign) {
					BaseUtil.printLog(LogType.INFO, "Safesign check successfull");
				} else {
					BaseUtil.printLog(LogType.INFO, "Safesign check failed!");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (EtugramContext.getCardType() == CardType.AKIS) {
			// akis
			try {
				boolean isEdited = SecurityUtil.checkKeyModulus(EtugramContext.getPkcs11Session(), null, 1);
				if (isEdited) {
					BaseUtil.printLog(LogType.INFO, "Akis check successfull");
				} else {
					BaseUtil.printLog(LogType.INFO, "Akis check failed!");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public boolean changePuk(String puk, String newPuk) throws EtugramCardException {
		return SecurityUtil.changePUK(puk, newPuk, EtugramContext.getPkcs11Session());
	}

	public boolean changePin(String pin, String newPin) throws EtugramCardException {
		return SecurityUtil.changePIN(pin, newPin, EtugramContext.getPkcs11Session());
	}

	/**
	 * Returns three slots: [0] whether changePuk succeeded, [1] the PUK typed in, [2] the typed
	 * PIN. Each rejected entry shows a message and calls this method again, which reopens the
	 * dialog with the earlier text still in place. Cancel sets only [0] to false; closing the
	 * dialog any other way leaves all three slots null.
	 */
	public Object[] changePuk2(String pukEncoded, String puk) throws InterruptedException, IOException, TokenException, EtugramCardException, NoSuchAlgorithmException {
		Object[] returnObj = new Object[3];
		String newPuk = "";
		String pin = "";
		String pinTekrar = "";
		String pukEncoded2 = "";

		int selection = openDialog();
		if (selection == JOptionPane.OK_OPTION) {
			newPuk = pukPinFields[0].getText();
			pin = pukPinFields[1].getText();
			pinTekrar = pukPinFields[2].getText();

			// The PIN must be exactly 4 characters and equal to its repeat; the repeat has no
			// length check of its own beyond that match.
			if (!newPuk.equals("") && !pin.equals("") && pin.length() == 4) {
				if (!pin.equals(pinTekrar)) {
					BaseUtil.printLog(LogType.WARN, "Pinler Uyuşmadı");
					JOptionPane.showMessageDialog(null, "Pinler Uyuşmadı!");
					return changePuk2(pukEncoded, puk);
				}

				// The typed PUK is hashed over its platform-default bytes. The 16-byte digest
				// always Base64-encodes to 24 characters ending in "==", and that text must equal
				// pukEncoded exactly.
				MessageDigest digest = MessageDigest.getInstance("md5");
				digest.update(newPuk.getBytes());
				byte[] bytes = digest.digest();
				pukEncoded2 = Base64.getEncoder().encodeToString(bytes);
				if (pukEncoded2.trim().equals(pukEncoded)) {
					// The puk argument is the current code handed to SecurityUtil.changePUK, and
					// the typed value becomes the new code.
					boolean pukChanged = changePuk(puk, newPuk);
					returnObj[0] = pukChanged;
					returnObj[1] = newPuk;
					returnObj[2] = pin;
					return returnObj;
				} else {
					BaseUtil.printLog(LogType.WARN, "Güvenlik Kodları Uyuşmadı");
					JOptionPane.showMessageDialog(null, "Güvenlik Kodunu Yanlış Girdiniz!");
					return changePuk2(pukEncoded, puk);
				}
			} else {
				BaseUtil.printLog(LogType.WARN, "Bilgiler eksik ya da yanlış girildi");
				JOptionPane.showMessageDialog(null, "Bilgiler eksik ya da yanlış girildi");
				return changePuk2(pukEncoded, puk);
			}
		} else if (selection == JOptionPane.CANCEL_OPTION) {
			returnObj[0] = false;
		}

		return returnObj;
	}
	
	private JPanel getPanel() {
		JPanel basePanel = new JPanel();
		basePanel.setOpaque(true);
		basePanel.setBackground(Color.BLUE.darker());

		JPanel centerPanel = new JPanel();
		centerPanel.setLayout(new GridLayout(3, 2, 5, 5));
		centerPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		centerPanel.setOpaque(true);
		centerPanel.setBackground(Color.WHITE);
		JLabel mLabel1 = new JLabel("Puk : ");
		JLabel mLabel2 = new JLabel("Pin : (4 Haneli Sayı Olmalıdır)");
		JLabel mLabel3 = new JLabel("Pin Tekrar : ");
		centerPanel.add(mLabel1);
		centerPanel.add(pukPinFields[0]);
		centerPanel.add(mLabel2);
		centerPanel.add(pukPinFields[1]);
		centerPanel.add(mLabel3);
		centerPanel.add(pukPinFields[2]);
		basePanel.add(centerPanel);

		// the fields are kept across a reopened dialog, so their listeners are added once
		if (pukPinFields[0].getKeyListeners().length == 0) {
			pukPinFields[0].addKeyListener(getKeyAdapterForLength(8, pukPinFields[0]));
			pukPinFields[1].addKeyListener(getKeyAdapterForLength(4, pukPinFields[1]));
			pukPinFields[2].addKeyListener(getKeyAdapterForLength(4, pukPinFields[2]));

			pukPinFields[0].addKeyListener(getKeyAdapterForDigits());
			pukPinFields[1].addKeyListener(getKeyAdapterForDigits());
			pukPinFields[2].addKeyListener(getKeyAdapterForDigits());
		}

		return basePanel;
	}

	private int openDialog() {
		return JOptionPane.showConfirmDialog(null, getPanel(), "Lütfen Bilgileri Giriniz : ", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
	}

	public KeyAdapter getKeyAdapterForLength(final int length, final JTextField textField) {

		KeyAdapter adapterLength = new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				// Consumes the keystroke once the field already holds length characters; with
				// length 4 and text "1234", the fifth key is dropped.
				if (textField.getText().length() >= length) { // limit textfield to given length
					e.consume();
				}
			}
		};

		return adapterLength;
	}

	public KeyAdapter getKeyAdapterForDigits() {

		KeyAdapter adapterDigits = new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				char c = e.getKeyChar();
				// Any character that Character.isDigit rejects is consumed before it reaches the
				// field.
				if (!Character.isDigit(c)) {
					e.consume();
				}
			}
		};

		return adapterDigits;
	}
}
