/*
 * Standalone frame that collects a security code and a PIN typed twice. Pressing the button
 * compares the two PIN entries. If they are equal, it copies the code and PIN into static fields
 * shared by every instance; otherwise it shows a mismatch message and keeps nothing. getPuk reads
 * the text field directly, so it returns whatever is typed even if the button was never pressed.
 */
package tr.com.lormelix.gui;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class PinPukGiris extends JFrame {

    private JPanel contentPane;
    private JTextField textPuk;
    private JTextField textPin;
    private JTextField textPinTekrar;

    /**
     * Static, so the last confirmed entry from any instance overwrites earlier ones.
     */
    private static String puk;
    private static String pin;

    /**
     * Launch the application.
     */
    public static void main(String[] args) {
        // Builds and shows the frame on the event dispatch thread.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    PinPukGiris frame = new PinPukGiris();
                    frame.setVisible(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Create the frame.
     */
    public PinPukGiris() {
        // Closing this frame ends the whole JVM, not just the window.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setBounds(100, 100, 450, 300);
        contentPane = new JPanel();
        contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
        setContentPane(contentPane);
        contentPane.setLayout(null);

        JPanel panel = new JPanel();
        panel.setBounds(0, 0, 434, 261);
        contentPane.add(panel);
        panel.setLayout(null);

        textPuk = new JTextField();
        textPuk.setBounds(215, 42, 86, 20);
        panel.add(textPuk);
        textPuk.setColumns(10);

        textPin = new JTextField();
        textPin.setBounds(215, 89, 86, 20);
        panel.add(textPin);
        textPin.setColumns(10);

        textPinTekrar = new JTextField();
        textPinTekrar.setColumns(10);
        textPinTekrar.setBounds(215, 130, 86, 20);
        panel.add(textPinTekrar);

        JLabel lblGuvenlikKodu = new JLabel("Güvenlik Kodu: ");
        lblGuvenlikKodu.setBounds(122, 45, 46, 14);
        panel.add(lblGuvenlikKodu);

        JLabel lblPin = new JLabel("Pin");
        lblPin.setBounds(122, 92, 46, 14);
        panel.add(lblPin);

        JLabel lblPinTekrar = new JLabel("Pin Tekrar");
        lblPinTekrar.setBounds(122, 133, 46, 14);
        panel.add(lblPinTekrar);

        JButton btnTamam = new JButton("Tamam");
        btnTamam.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Uses exact string comparison, so two empty fields count as matching.
                if (!textPin.getText().equals(textPinTekrar.getText())) {
                    JOptionPane.showMessageDialog(null, "Pinler Uyuşmadı!");
                    return;
                }
                //pin ve puk olarak verileri tuttuk.
                puk = textPuk.getText();
                pin = textPin.getText();
            }
        });
        btnTamam.setBounds(212, 179, 89, 23);
        panel.add(btnTamam);
    }

    public String getPuk() {
        return textPuk.getText();
    }
}
