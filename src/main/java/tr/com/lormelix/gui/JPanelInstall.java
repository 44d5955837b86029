/*
 * Shows a modal progress dialog while an installer file is downloaded in the background and then
 * run through the Windows command shell. start() launches a SwingWorker and then shows the dialog,
 * which blocks the caller until the worker hides or disposes it, or until the user confirms
 * closing. The worker reuses an existing download of at least 9 MiB; otherwise it fetches the URL
 * with retries and advances the bar once per chunk. It then runs the installer, waits for it to
 * exit and sets EtugramContext.isInstProccessCompleted. Failures are logged and shown to the user,
 * and the worker then returns false.
 */
package tr.com.lormelix.gui;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.TrayIcon;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

import tr.com.lormelix.enums.EtugramContext;
import tr.com.lormelix.enums.LogType;
import tr.com.lormelix.utils.BaseUtil;

public class JPanelInstall extends JPanel {

    public JProgressBar jProgressBarActive;
    public JLabel jLabProgresBar;
    private JDialog m_jDialog = null;

    /**
     * The dialog itself is fixed at 361 by 150; width and height only set its maximum size.
     */
    public JPanelInstall(JFrame frame, int progressBarMaxValue, int width, int height) {

        setLayout(null);

        jProgressBarActive = new JProgressBar();
        jProgressBarActive.setBounds(10, 50, 325, 37);
        add(jProgressBarActive);


        jLabProgresBar = new JLabel("Driver İndiriliyor Lütfen Bekleyiniz");
        jLabProgresBar.setBounds(73, 22, 206, 14);
        add(jLabProgresBar);

        // The bar advances one step per read of up to 1024 bytes, so a maximum near the file size
        // in KB fills it as the download ends; it is set to its maximum afterwards anyway.
        jProgressBarActive.setMaximum(progressBarMaxValue);

        m_jDialog = new JDialog(frame, true);
        m_jDialog.setModal(true);
        m_jDialog.setAlwaysOnTop(true);
        m_jDialog.setSize(361, 150);
        m_jDialog.setContentPane(this);
        m_jDialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        // Closing is routed to the listener below, so the dialog only goes away when the user
        // answers yes.
        m_jDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        m_jDialog.setMaximumSize(new Dimension(width, height));
        m_jDialog.setLocationRelativeTo(null);
        m_jDialog.setTitle("E-Tuğra Bilişim Teknolojileri A.Ş Aktivasyon Uygulaması.");

        m_jDialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {

                int confirmed = JOptionPane.showConfirmDialog(m_jDialog,
                        "Bilgisayarınıza Kurulumlarınız Eksik. Bu şekilde İşlemlerinize Devam Edemezsiniz",
                        "Kullanıcı Çıkış Onaylama", JOptionPane.YES_NO_OPTION);

                if (confirmed == JOptionPane.YES_OPTION) {
                    exit(m_jDialog);
                }
            }

            private void exit(JDialog m_jDialog2) {
                BaseUtil.printLog(LogType.INFO, "Confirm Certificate window  closed by User");
                m_jDialog2.dispose();

            }
        });


    }

    /**
     * Adds to the current value, and the bar's model clamps the result to its maximum: with
     * maximum 100 and value 99, an increment of 5 gives 100.
     */
    public void incBarValue(int value, JProgressBar jProgressBarActive) {
        jProgressBarActive.setValue(jProgressBarActive.getValue() + value);
    }

    private void downloadAndExecute(String downloadURL, String downloadFilePath) {
        SwingWorker worker = new SwingWorker() {
            @Override
            protected Boolean doInBackground() throws Exception {
                try {
                    File downloadFile = new File(downloadFilePath);
                    //check file size
                    if (downloadFile.exists()) {
                        // Integer division truncates to whole MiB. An 8.99 MiB file gives 8 and is
                        // deleted and downloaded again, while a 9.0 MiB file gives 9 and is kept.
                        long mbSize = (downloadFile.length() / (1024 * 1024));
                        if (mbSize < 9) { //MB cinsinden
                            //delete file
                            downloadFile.delete();
                            BaseUtil.printLog(LogType.INFO, downloadFile.getPath() + " deleted.");
                        }
                    }

                    // Checked again because the file may have just been deleted; an existing large
                    // file skips straight to being run.
                    if (!downloadFile.exists()) {

                        //file does not exist, start download

                        jProgressBarActive.setStringPainted(true);
                        jProgressBarActive.setVisible(true);
                        jLabProgresBar.setVisible(true);

                        BufferedInputStream in = null;
                        FileOutputStream fout = null;
                        try {

                            // Makes up to 15 attempts, pausing one second after each failed one.
                            // If all fail, in stays null, the read below throws and the outer
                            // catch reports the error; the empty file left behind is under the
                            // size limit, so the next run removes it.
                            for (int i = 0; i < 15; i++) {
                                try {
                                    in = new BufferedInputStream(new URL(downloadURL).openStream());
                                    break;
                                } catch (IOException ex) {
                                    BaseUtil.printLog(LogType.ERROR,
                                            " data can not be read from  " + downloadURL + " caused by :" + ex.getMessage());
                                }
                                Thread.sleep(1000);
                            }

                            fout = new FileOutputStream(downloadFilePath);

                            final byte data[] = new byte[1024];
                            int count;
                            // read may return fewer than 1024 bytes, so a file of N KB takes at
                            // least N steps.
                            while ((count = in.read(data, 0, 1024)) != -1) {
                                incBarValue(1, jProgressBarActive);
                                fout.write(data, 0, count);
                            }
                        } finally {
                            if (in != null) in.close();
                            if (fout != null) fout.close();
                        }

                        jProgressBarActive.setValue(jProgressBarActive.getMaximum());
                        BaseUtil.showMessage(TrayIcon.MessageType.INFO,
                                "Lütfen Birazdan Açılacak Tüm  Pencereleri Onaylayarak Kurulumu tamamlayınız.",
                                m_jDialog);
                    }

                    // For a URL containing the marker below, the file is installed through
                    // msiexec; otherwise its path is passed to cmd /C to be run.
                    String komut = "cmd.exe /C ";

                    if (downloadURL.contains("AKIS")) {
                        komut = "cmd /c msiexec /i " + downloadFilePath;
                    } else {
                        komut += downloadFilePath;
                    }

                    // Hiding the modal dialog returns control to the caller of start() while the
                    // installer is still running.
                    m_jDialog.setVisible(false);

                    int exitVal = 2;

                    Runtime r = Runtime.getRuntime();

                    // Runtime.exec(String) splits the command on whitespace, so the download path
                    // must contain no spaces to be passed as one argument.
                    Process p = r.exec(komut);

                    // Blocks the worker thread until the installer process exits; the flag below
                    // is set whatever exit code the process returns.
                    exitVal = p.waitFor();

                    EtugramContext.isInstProccessCompleted = true;

                    m_jDialog.dispose();

                    return true;
                } catch (Exception ex) {
                    BaseUtil.printLog(LogType.ERROR,
                            "LormelixID can't be downloaded caused by : " + ex.getMessage());

                    BaseUtil.showMessage(TrayIcon.MessageType.ERROR,
                            "Kurulum Dosyası İndirilmesi Sırasında bir problem oluştu!",
                            m_jDialog);

                    return false;
                }

            }

        };

        worker.execute();

    }

    /**
     * The worker is started before the dialog is shown, because setVisible(true) on the modal
     * dialog blocks here until the dialog is hidden or disposed.
     */
    public void start(String downloadURL, String downloadFilePath) {

        downloadAndExecute(downloadURL, downloadFilePath);

        this.m_jDialog.setVisible(true);

    }

}
