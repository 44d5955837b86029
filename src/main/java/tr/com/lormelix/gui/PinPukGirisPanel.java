/*
 * Panel holding the same security code and double PIN entry fields, placed at fixed positions. The
 * fields are public so the containing code can read them directly; the panel does no matching
 * check of its own, and getTextPuk returns the security code field's current text.
 */
package tr.com.lormelix.gui;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class PinPukGirisPanel extends JPanel {
	public JTextField textPuk;
	public JTextField textPin;
	public JTextField textPinTekrar;


	/**
	 * Create the panel.
	 */
	public PinPukGirisPanel() {
		// With a null layout every component is placed by the absolute bounds below, so resizing
		// the panel does not move them.
		setLayout(null);
		
		JLabel lblGuvenlikKodu = new JLabel("Güvenlik Kodu: ");
		lblGuvenlikKodu.setBounds(89, 46, 76, 14);
		add(lblGuvenlikKodu);
		
		textPuk = new JTextField();
		textPuk.setColumns(10);
		textPuk.setBounds(182, 43, 134, 20);
		add(textPuk);
		
		textPin = new JTextField();
		textPin.setColumns(10);
		textPin.setBounds(182, 90, 134, 20);
		add(textPin);
		
		JLabel lblPin = new JLabel("Pin");
		lblPin.setBounds(89, 93, 55, 14);
		add(lblPin);
		
		JLabel lblPinTekrar = new JLabel("Pin Tekrar");
		lblPinTekrar.setBounds(89, 134, 76, 14);
		add(lblPinTekrar);
		
		textPinTekrar = new JTextField();
		textPinTekrar.setColumns(10);
		textPinTekrar.setBounds(182, 131, 134, 20);
		add(textPinTekrar);
		
		JButton btnTamam = new JButton("Tamam");
		btnTamam.setBounds(179, 180, 137, 23);
		add(btnTamam);

	}

	public String getTextPuk() {
		return textPuk.getText();
	}
	
	
}
