package tr.com.lormelix.gui;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class PinPukGirisPanel extends JPanel {
	public JTextField textField;
	public JTextField textField_1;
	public JTextField textField_2;


	/**
	 * Create the panel.
	 */
	public PinPukGirisPanel() {
		setLayout(null);
		
		JLabel lblGvenlikKodu = new JLabel("Güvenlik Kodu: ");
		lblGvenlikKodu.setBounds(89, 46, 76, 14);
		add(lblGvenlikKodu);
		
		textField = new JTextField();
		textField.setColumns(10);
		textField.setBounds(182, 43, 134, 20);
		add(textField);
		
		textField_1 = new JTextField();
		textField_1.setColumns(10);
		textField_1.setBounds(182, 90, 134, 20);
		add(textField_1);
		
		JLabel lblPin = new JLabel("Pin");
		lblPin.setBounds(89, 93, 55, 14);
		add(lblPin);
		
		JLabel lblPinTekrar = new JLabel("Pin Tekrar");
		lblPinTekrar.setBounds(89, 134, 76, 14);
		add(lblPinTekrar);
		
		textField_2 = new JTextField();
		textField_2.setColumns(10);
		textField_2.setBounds(182, 131, 134, 20);
		add(textField_2);
		
		JButton btnTamam = new JButton("Tamam");
		btnTamam.setBounds(179, 180, 137, 23);
		add(btnTamam);

	}

	public String getTextPuk() {
		return textField.getText();
	}
	
	
}
