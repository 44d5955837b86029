/*
 * Resets a token's user PIN by logging in as security officer with the PUK, either directly
 * through initializePin or after collecting the values in a Swing dialog through initializePin3.
 * The dialog's PUK is accepted only when its MD5 digest, Base64-encoded, equals the pukEncoded
 * given by the caller, and invalid entries reopen the dialog. The three password fields are
 * created once and reused by every dialog this object opens.
 */
package tr.com.lormelix.blo;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.security.MessageDigest;
import java.util.Base64;

import javafx.stage.Stage;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import tr.com.lormelix.enums.EtugramContext;
import tr.com.lormelix.enums.LogType;
import tr.com.lormelix.exceptions.EtugramCardException;
import tr.com.lormelix.utils.BaseUtil;

public class InitializePinBLO {

	Stage stageKilitCoz;
	boolean bekleForPinAndPuk = true;
	private double[] marks = new double[3];
	/**
	 * Typed as JTextField so the shared key adapters fit, but each slot holds a JPasswordField: 0
	 * the PUK, 1 the PIN, 2 the PIN repeat.
	 */
	private JTextField pukPinFields[] = new JPasswordField[3];
	private JLabel resultLabel;
	private JLabel labelError;

	public InitializePinBLO() {
		pukPinFields[0] = new JPasswordField(10);
		pukPinFields[1] = new JPasswordField(4);
		pukPinFields[2] = new JPasswordField(4);
	}

	/**
	 * Any earlier login is ended first, and its errors are ignored, because a PKCS#11 session
	 * refuses a new login while a user is logged in. Only TokenException is mapped to
	 * EtugramCardException code 40, after a best-effort logout; other exceptions pass through
	 * unchanged.
	 */
	public void initializePin(String puk, String newPin) throws EtugramCardException {
		try {
			try {
				EtugramContext.getPkcs11Session().logout();
			} catch (Exception ex) {
			}
			EtugramContext.getPkcs11Session().login(Session.UserType.SO, puk.toCharArray());
			EtugramContext.getPkcs11Session().initPIN(newPin.toCharArray());
			EtugramContext.getPkcs11Session().logout();
		} catch (TokenException ex) {
			try {
				EtugramContext.getPkcs11Session().logout();
			} catch (Exception ex2) {
			}
			BaseUtil.printLog(LogType.ERROR, "InitPin Proccess is failed caused by :" + ex.getMessage());
			throw new EtugramCardException(40, "Pin Belirlenmesi Sırasında Hata Oluştu Sebep  :" + ex.getMessage());
		}
	}

	/**
	 * Returns true once the PIN has been set and false when the dialog is cancelled or closed; an
	 * error from initializePin propagates instead of reopening the dialog.
	 */
	public boolean initializePin3(String pukEncoded) throws Exception {
		String puk = "";
		String pin = "";
		String pinTekrar = "";
		String pukEncoded2 = "";

		int selection = openDialog();

		if (selection == JOptionPane.OK_OPTION) {
			puk = pukPinFields[0].getText();
			pin = pukPinFields[1].getText();
			pinTekrar = pukPinFields[2].getText();

			// Checks run in order: empty PUK, then an empty or non-4-character PIN, then the
			// repeat, so the mismatch message appears only for well-formed input.
			if (puk.equals("") || pin.equals("") || pin.length() != 4) {
				BaseUtil.printLog(LogType.WARN, "Bilgiler eksik ya da yanlış girildi");
				JOptionPane.showMessageDialog(null, "Bilgiler eksik ya da yanlış girildi");
				return initializePin3(pukEncoded);
			}

			if (!pin.equals(pinTekrar)) {
				BaseUtil.printLog(LogType.WARN, "Pinler Uyuşmadı");
				JOptionPane.showMessageDialog(null, "Pinler Uyuşmadı!");
				return initializePin3(pukEncoded);
			}

			// The digest covers the PUK's platform-default bytes. For any input the Base64 text is
			// 24 characters long, so pukEncoded must match that form exactly.
			MessageDigest digest = MessageDigest.getInstance("md5");
			digest.update(puk.getBytes());
			byte[] bytes = digest.digest();
			pukEncoded2 = Base64.getEncoder().encodeToString(bytes);
			if (pukEncoded2.trim().equals(pukEncoded)) {
				initializePin(puk, pin);
				return true;
			} else {

				BaseUtil.printLog(LogType.WARN, "Güvenlik Kodları Uyuşmadı");
				JOptionPane.showMessageDialog(null, "Güvenlik Kodunu Yanlış Girdiniz!");
				return initializePin3(pukEncoded);

			}
		}
		return false;
	}

	private int openDialog() {
		return JOptionPane.showConfirmDialog(null, getPanel(), "Lütfen Bilgileri Giriniz : ",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
	}

	/**
	 * Each call builds a new panel around the same fields, so text typed before a rejected attempt
	 * is still shown when the dialog reopens.
	 */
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

	public KeyAdapter getKeyAdapterForLength(final int length, final JTextField textField) {

		KeyAdapter adapterLength = new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				// With length 8 on the PUK field, a ninth keystroke is consumed once eight
				// characters are present.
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
				// Consumes every character that Character.isDigit rejects, so typing can put only
				// digits into the field.
				if (!Character.isDigit(c)) {
					e.consume();
				}
			}
		};

		return adapterDigits;
	}
}
