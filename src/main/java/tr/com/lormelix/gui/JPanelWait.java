/*
 * Shows a modal wait dialog whose bar a SwingWorker fills in steps of 10 every 200 ms before
 * disposing the dialog; with a maximum of 100 that is 10 steps, about 2 seconds. start() begins
 * the worker before showing the dialog, because showing it blocks the caller. close() fills the
 * bar and ends the wait early.
 */
package tr.com.lormelix.gui;

import java.awt.Dialog;
import java.awt.Dimension;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

public class JPanelWait extends JPanel {

    public JProgressBar jProgressBarActive;
    public JLabel jLabProgresBar;
    private JDialog m_jDialog = null;

    public String certInfo = null;

    public JPanelWait(JFrame frame, int progressBarMaxValue, int width, int height, String message) {

        setLayout(null);

        jProgressBarActive = new JProgressBar();
        jProgressBarActive.setBounds(10, 50, 325, 37);
        add(jProgressBarActive);


        jLabProgresBar = new JLabel(message);
        jLabProgresBar.setBounds(73, 22, 325, 14);
        add(jLabProgresBar);

        jProgressBarActive.setMaximum(progressBarMaxValue);

        m_jDialog = new JDialog(frame, true);
        m_jDialog.setModal(true);
        m_jDialog.setAlwaysOnTop(true);
        m_jDialog.setSize(361, 150);
        m_jDialog.setContentPane(this);
        // Document modality blocks only the windows that share the owner's top-level window,
        // unlike the application-wide modality of the install dialog.
        m_jDialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
        m_jDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        m_jDialog.setMaximumSize(new Dimension(width, height));
        m_jDialog.setLocationRelativeTo(null);
        m_jDialog.setTitle("E-Tuğra Bilişim Teknolojileri A.Ş.");
    }

    public void incBarValue(int value, JProgressBar jProgressBarActive) {
        jProgressBarActive.setValue(jProgressBarActive.getValue() + value);
    }

    private void waitProcess() {
        SwingWorker worker = new SwingWorker() {
            @Override
            protected Boolean doInBackground() throws Exception {
                // Runs ceil(maximum/10) times: a maximum of 95 gives 10 steps, and the final value
                // of 100 is clamped to 95.
                for (int i = 0; i < jProgressBarActive.getMaximum(); i += 10) {
                    incBarValue(10, jProgressBarActive);
                    Thread.sleep(200);
                }

                m_jDialog.dispose();
                return true;
            }
        };
        worker.execute();

    }

    public void start() {
        waitProcess();
        this.m_jDialog.setVisible(true);
    }

    public void close() {
        jProgressBarActive.setValue(jProgressBarActive.getMaximum());
        m_jDialog.dispose();
    }

}
